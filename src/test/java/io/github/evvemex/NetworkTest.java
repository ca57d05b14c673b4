/*
 * Checks multiplayer behaviour from two sides: the game, entered as caio/Caio at start, and a
 * second KryoNet Client that speaks the shared Network protocol directly as dani. The peer's
 * listener pushes every message it receives into a shared queue. receive drains that queue,
 * dropping messages of other types, until one of the wanted type arrives. The tests depend on each
 * other: the second reuses the peer made in the first to log in as caio, and the third stops and
 * restarts the game server.
 */
package io.github.evvemex;

import static io.github.evvemex.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;
import io.github.evvemex.shared.network.Network;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** Jobs 7 and 17: another player on the same map (a second client on the protocol), and disconnects. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NetworkTest {
    /**
     * KryoNet's thread adds to this queue and the test thread takes from it, so it must be a
     * thread-safe queue.
     */
    static final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    static Client peer;

    @BeforeAll
    static void start() throws Exception {
        startServers();
        startGame();
        enterWorld("caio", "Caio");
    }

    @AfterAll
    static void stop() {
        stopGame();
        peer.stop();
        game.stop();
    }

    /** Waits for the next message of this type that the other client receives. */
    static <T> T receive(Class<T> type) throws InterruptedException {
        // The deadline is 10 seconds. Each poll waits up to 100 ms, and a null poll fails
        // isInstance, so the loop simply goes on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object o = received.poll(100, TimeUnit.MILLISECONDS);
            // Messages of other types are dropped here, so a reply taken while waiting for a
            // different type cannot be received later.
            if (type.isInstance(o)) return type.cast(o);
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    static Entity remote(String name) {
        for (Entity e : entitiesWith(PlayerComponent.class)) if (name.equals(e.getComponent(PlayerComponent.class).username)) return e;
        return null;
    }

    @Test
    @Order(1)
    void anotherPlayerOnTheMapAppearsGlidesAndLeaves() throws Exception {
        peer = new Client();
        // Registers the protocol classes with Kryo before connecting, so both ends serialise the
        // messages alike.
        Network.register(peer);
        peer.start();
        // The listener is in place before connect, so no reply sent after connecting can be
        // missed.
        peer.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                received.add(object);
            }
        });
        peer.connect(5000, "127.0.0.1", Network.TCP_PORT, Network.UDP_PORT);
        Network.RegisterRequest register = new Network.RegisterRequest();
        register.username = "dani";
        register.password = "senha";
        peer.sendTCP(register);
        // Awaited only so the login goes out after registration is done; the response is not
        // checked.
        receive(Network.RegisterResponse.class);
        Network.LoginRequest login = new Network.LoginRequest();
        login.username = "dani";
        login.password = "senha";
        peer.sendTCP(login);
        // The first list follows the login. A second list follows character creation, and the
        // first entry of that one is selected.
        receive(Network.CharacterListResponse.class);
        Network.CreateCharacterRequest create = new Network.CreateCharacterRequest();
        create.name = "Dani";
        create.classId = 2;
        peer.sendTCP(create);
        Network.SelectCharacterRequest select = new Network.SelectCharacterRequest();
        select.characterId = receive(Network.CharacterListResponse.class).characters[0].id;
        peer.sendTCP(select);
        // This entityId is dani's id in PositionUpdate messages, used to move dani below.
        int dani = receive(Network.LoginResponse.class).entityId;

        waitFor("the other player", () -> remote("Dani") != null);
        // The component is read once; its fields keep changing as MovementSystem moves the entity.
        PositionComponent pos = onGl(() -> remote("Dani").getComponent(PositionComponent.class));
        Network.PositionUpdate move = new Network.PositionUpdate();
        move.entityId = dani;
        move.x = 480;
        move.y = 336;
        peer.sendTCP(move);
        // A value strictly between 400 and 480 can only be seen while the entity moves toward 480,
        // not after a jump straight to it.
        waitFor("the glide", () -> pos.x > 400 && pos.x < 480);
        // Exact equality checks that the movement stops on the target itself.
        waitFor("the arrival", () -> pos.x == 480);

        // The local player's steps reach the other player through the server.
        int caio = onGl(() -> localPlayer().getComponent(PlayerComponent.class).networkId);
        // Clearing the queue keeps older updates from being taken as the result of this key press.
        received.clear();
        // S stays held while updates for other entities are skipped, until one carries caio's id.
        key(GLFW.GLFW_KEY_S, true);
        Network.PositionUpdate seen = receive(Network.PositionUpdate.class);
        while (seen.entityId != caio) seen = receive(Network.PositionUpdate.class);
        key(GLFW.GLFW_KEY_S, false);
        assertTrue(seen.y < 336);

        // Logging the peer out should remove dani's entity from the game.
        peer.sendTCP(new Network.LogoutRequest());
        waitFor("the other player gone", () -> remote("Dani") == null);
    }

    @Test
    @Order(2)
    void loggingInElsewhereShowsTheServersMessageAndTheClientReconnects() {
        // The reason shows until the client has reconnected, which may be within two seconds, so
        // the status line and the login panel are read on every frame.
        List<String> frames = new CopyOnWriteArrayList<>();
        // Stops the self-posting sampler once both waits have passed.
        AtomicBoolean watching = new AtomicBoolean(true);
        // A one-element array lets the lambda refer to itself when it posts itself again.
        Runnable[] sample = new Runnable[1];
        sample[0] = () -> {
            try {
                // Each sample joins the status text and whether ENTRAR is shown with "|", as in
                // the string checked below.
                frames.add(((Label) field(main, "statusLabel")).getText() + "|" + showsButton("ENTRAR"));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // A runnable posted while runnables are running is run on a later frame, so samples
            // keep being taken until watching turns false.
            if (watching.get()) Gdx.app.postRunnable(sample[0]);
        };
        Gdx.app.postRunnable(sample[0]);
        Network.LoginRequest login = new Network.LoginRequest();
        login.username = "caio";
        login.password = "senha";
        // The peer logs in with the game's own account, which should close the game's session.
        peer.sendTCP(login);
        // The reason must show in the same frame as the login panel, which the sampled frames can
        // prove and a later poll could miss.
        waitFor("the server's reason on the login panel", () -> frames.contains("Outra conexao foi aberta com esta conta.|true"));
        // The last sample is read, so the status has moved on to the reconnect message since the
        // reason showed.
        waitFor("the reconnection", () -> frames.get(frames.size() - 1).startsWith("Connected. Please log in.")
            && "Server Status: ONLINE".equals(labelStarting("Server Status")));
        watching.set(false);
    }

    @Test
    @Order(3)
    void whenTheServerGoesAwayTheLoginPanelReturnsAndTheClientReconnects() throws Exception {
        // The previous test left the game on the login panel, so it logs in again with the same
        // account.
        type("Username", "caio");
        type("Password", "senha");
        clickButton("ENTRAR");
        clickButton("Caio (Lv 1 Guerreiro)");
        waitFor("the world", () -> localPlayer() != null);
        clickButton("MENU");
        clickButton("INV");
        waitFor("the inventory", () -> showsText("INVENTARIO"));
        // Only the game server stops; the asset server kept in GameDriver stays up.
        game.stop();
        waitFor("the login panel", () -> showsButton("ENTRAR") && showsText("Connection lost. Please reconnect.")
            && "Server Status: OFFLINE".equals(labelStarting("Server Status")));
        assertFalse(onGl(() -> showsText("INVENTARIO")), "the inventory is closed with the world");
        // enterWorld waits for "Conta criada", so it expects the new game server to hold no
        // account named caio.
        startServers();
        // No input is sent here; the client reconnects on its own once the server is back.
        waitFor("the reconnection", () -> "Server Status: ONLINE".equals(labelStarting("Server Status")));
        enterWorld("caio", "Caio");
        // The menu starts closed again, so one click opens it.
        clickButton("MENU");
        waitFor("the menu's buttons", () -> showsButton("INV"));
    }
}
