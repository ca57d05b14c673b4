package io.github.evvemex;

import static io.github.evvemex.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 1 with no server on this machine: the asset check fails and the login panel shows OFFLINE. */
class StartTest {
    @AfterAll
    static void stop() {
        stopGame();
    }

    @Test
    void withNoServerTheLoginPanelShowsOffline() {
        startGame();
        waitFor("the login panel", () -> showsButton("ENTRAR") && showsButton("Criar Nova Conta"));
        waitFor("the server status", () -> "Server Status: OFFLINE".equals(labelStarting("Server Status")));
        // The asset check is over: its status line is cleared.
        assertFalse(onGl(() -> showsText("Verificando")));
        assertEquals("Server Status: OFFLINE", onGl(() -> labelStarting("Server Status")));
    }
}
