/*
 * Drives one client through the account screens in a fixed order, and each test starts on the
 * screen the previous one left. The run begins with a fresh asset download that ends on the login
 * panel, then goes through registration, login, character creation and the way back to login. The
 * @BeforeAll step deletes the local asset folders before the servers and the game start, so the
 * first test can check that files were fetched. All tests share the one Main and game server set
 * up here, so none of them can run alone or in another order.
 */
package io.github.evvemex;

import static io.github.evvemex.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1 to 4 and the way back to the login panel, against the stand-in servers. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountTest {
    @BeforeAll
    static void start() throws Exception {
        // Nothing downloaded yet, so the asset check has every listed file to fetch.
        for (String folder : new String[] {"gui", "items", "sprites"}) {
            // Absent folders are skipped, because Files.walk throws on a missing start path.
            if (!Files.exists(Path.of(folder))) continue;
            try (Stream<Path> files = Files.walk(Path.of(folder))) {
                // Reverse path order visits children before their parent, so each directory is
                // already empty when File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // The servers come up before the game, so the asset check at start-up finds them
        // listening.
        startServers();
        startGame();
    }

    @AfterAll
    static void stop() {
        stopGame();
        game.stop();
    }

    @Test
    @Order(1)
    void startDownloadsTheMissingAssetsThenShowsTheLoginPanelOnline() {
        waitFor("the login panel", () -> showsButton("ENTRAR"));
        // The whole label is compared, so an OFFLINE or half-built status keeps the wait going
        // until ONLINE shows or 20 seconds pass.
        waitFor("the server status", () -> "Server Status: ONLINE".equals(labelStarting("Server Status")));
        for (String file : new String[] {"sprites/slime.png", "items/espada.png", "gui/login/bg.jpeg"}) {
            assertTrue(Files.exists(Path.of(file)), file + " downloaded");
        }
    }

    @Test
    @Order(2)
    void registerShowsTheServersAnswer() {
        clickButton("Criar Nova Conta");
        clickButton("REGISTRAR");
        waitFor("the refusal of an empty name", () -> showsText("Usuario e senha sao obrigatorios."));
        type("Username", "ana");
        type("Password", "senha");
        clickButton("REGISTRAR");
        waitFor("the new account", () -> showsText("Conta criada! Faca login."));
        // The name and password are the same as in the previous request, so this second REGISTRAR
        // must be refused.
        clickButton("REGISTRAR");
        waitFor("the refusal of a taken name", () -> showsText("Usuario ja existe."));
        clickButton("Voltar ao Login");
    }

    @Test
    @Order(3)
    void loginFailsWithAWrongPasswordAndOpensTheCharacterListWithTheRightOne() {
        type("Username", "ana");
        type("Password", "errada");
        clickButton("ENTRAR");
        // The fields keep what was typed, so only the password is typed again below.
        waitFor("the failure", () -> showsText("Login failed: Usuario ou senha incorretos."));
        type("Password", "senha");
        clickButton("ENTRAR");
        waitFor("the character list", () -> showsText("Select Character") && showsButton("+ Create New Character"));
        assertFalse(onGl(() -> showsButton("ENTRAR")));
    }

    @Test
    @Order(4)
    void createCharacterIgnoresAnEmptyNameCancelsAndAddsTheNewOneToTheList() {
        clickButton("+ Create New Character");
        waitFor("the form", () -> showsText("Create Character"));
        clickButton("Create");
        // A refused empty name gives no message to wait for, so a fixed half second passes before
        // checking that the form is still up.
        sleep(500);
        assertTrue(onGl(() -> showsText("Create Character") && !showsText("Personagem criado")));
        clickButton("Cancel");
        waitFor("the list again", () -> showsText("Select Character"));
        clickButton("+ Create New Character");
        type("Character Name", "Aria");
        clickButton("Create");
        waitFor("the new character", () -> showsButton("Aria (Lv 1 Guerreiro)"));
    }

    @Test
    @Order(5)
    void backToLoginShowsTheLoginPanel() {
        clickButton("Back to Login");
        waitFor("the login panel", () -> showsButton("ENTRAR") && !showsText("Select Character"));
        type("Username", "ana");
        type("Password", "senha");
        clickButton("ENTRAR");
        waitFor("the same list", () -> showsButton("Aria (Lv 1 Guerreiro)"));
        // Exactly one button starting with "Aria" shows that the second login leaves no duplicate
        // entry in the list.
        assertEquals(1, (int) onGl(() -> shown(com.badlogic.gdx.scenes.scene2d.ui.TextButton.class, b -> b.getText().toString().startsWith("Aria")).size()));
    }
}
