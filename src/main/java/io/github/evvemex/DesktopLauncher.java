package io.github.evvemex;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Masaustu baslaticisi: oyunu 1280x720 bir pencerede acar (arayuz bu boyuta gore dizilir).
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Client");
        config.setWindowedMode(1280, 720);
        // The game plays no sound.
        config.disableAudio(true);
        new Lwjgl3Application(new Main(), config);
    }
}
