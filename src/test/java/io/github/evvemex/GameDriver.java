/*
 * Static helpers shared by the test classes: startServers and startGame bring up the servers and a
 * real Main on its own daemon thread. Every read and every input then runs through onGl on the
 * render thread. waitFor polls a condition through onGl every 50 ms for up to 20 seconds and
 * counts failures as not yet true. Lookups such as shown, showsText and clickButton walk only the
 * visible actors of the stage that Main puts first in its InputMultiplexer. Main's private fields
 * are read by reflection, so renaming viewport, engine or the other named fields breaks these
 * helpers.
 */
package io.github.evvemex;

import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.utils.viewport.Viewport;

import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubs.AssetServerStandIn;
import stubs.GameServerStandIn;

/**
 * Runs the real Main in a Lwjgl3 window (under Xvfb) and drives it as a player would: pointer and key
 * events go to the InputMultiplexer that Main hands to Gdx.input, keys are held through the backend's
 * own key callback, and checks read what the player sees (visible labels, buttons, engine entities).
 */
final class GameDriver {
    /**
     * startGame sets this before the window exists; engine(), touchWorld and the reflective field
     * reads all look in this instance.
     */
    static Main main;
    /**
     * A new instance replaces this one on each startServers call, so tests can stop the game
     * server and later bring up a fresh one.
     */
    static GameServerStandIn game;
    /**
     * Created only on the first startServers call and kept across later calls, unlike the game
     * server.
     */
    static AssetServerStandIn assets;

    private GameDriver() {}

    static void startServers() throws Exception {
        // Needs the basedir system property; if it is unset, System.getProperty returns null and
        // Path.of throws.
        if (assets == null) assets = new AssetServerStandIn(Path.of(System.getProperty("basedir"), "stubs", "assets"), 80);
        game = new GameServerStandIn();
        game.start();
    }

    static void startGame() {
        main = new Main();
        // The Lwjgl3Application constructor runs the render loop and returns only when the
        // application exits, so it needs a thread of its own.
        Thread t = new Thread(() -> {
            Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
            config.setWindowedMode(1280, 720);
            config.disableAudio(true);
            // Local preferences are stored relative to the working directory, where tests can read
            // them back through Gdx.app.getPreferences.
            config.setPreferencesConfig("prefs", Files.FileType.Local);
            new Lwjgl3Application(main, config);
        }, "game");
        // As a daemon, a window that never closes does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Returns only once Main has installed its InputMultiplexer, which input() and stage()
        // cast and read.
        waitFor("Main's input multiplexer", () -> Gdx.input != null && Gdx.input.getInputProcessor() instanceof InputMultiplexer);
    }

    static void stopGame() {
        // exit only asks the loop to stop and returns without waiting for the window to close.
        if (Gdx.app != null) Gdx.app.exit();
    }

    /** Runs on the render thread, between frames, and returns its result. */
    static <T> T onGl(Callable<T> call) {
        CompletableFuture<T> done = new CompletableFuture<>();
        // postRunnable queues the call for the next frame, and the future carries its result or
        // exception back to the calling thread.
        Gdx.app.postRunnable(() -> {
            try {
                done.complete(call.call());
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        try {
            // Waits at most 20 seconds. A timeout, an interruption or the call's own exception
            // (wrapped in ExecutionException) all come out as AssertionError.
            return done.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                // Gdx.app is null until the application starts, so early polls only sleep; a false
                // or null result also counts as not yet.
                if (Gdx.app != null && Boolean.TRUE.equals(onGl(condition))) return;
            } catch (AssertionError | RuntimeException ignored) {
                // Not there yet.
            }
            // Each attempt may block up to 20 seconds inside onGl, so a stalled render thread can
            // stretch the total wait past the deadline.
            sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static InputProcessor input() {
        return Gdx.input.getInputProcessor();
    }

    static Stage stage() {
        // Assumes the stage is the first processor in Main's multiplexer; any other first
        // processor makes this cast throw.
        return (Stage) ((InputMultiplexer) input()).getProcessors().first();
    }

    /** Every actor of the type that is on the stage and shown. */
    static <A extends Actor> List<A> shown(Class<A> type, Predicate<A> p) {
        List<A> found = new ArrayList<>();
        collect(stage().getRoot(), type, p, found);
        return found;
    }

    private static <A extends Actor> void collect(Actor a, Class<A> type, Predicate<A> p, List<A> found) {
        // An invisible actor hides its whole subtree, so nothing below it is collected even if
        // marked visible.
        if (!a.isVisible()) return;
        if (type.isInstance(a) && p.test(type.cast(a))) found.add(type.cast(a));
        // Parents are checked before their children, so index 0 of the result is the first match
        // in tree order.
        if (a instanceof Group) for (Actor child : ((Group) a).getChildren()) collect(child, type, p, found);
    }

    static boolean showsText(String text) {
        // Labels match by substring, while showsButton needs the exact button text.
        return !shown(Label.class, l -> l.getText().toString().contains(text)).isEmpty();
    }

    static boolean showsButton(String text) {
        return !shown(TextButton.class, b -> b.getText().toString().equals(text)).isEmpty();
    }

    static String labelStarting(String prefix) {
        List<Label> l = shown(Label.class, x -> x.getText().toString().startsWith(prefix));
        return l.isEmpty() ? null : l.get(0).getText().toString();
    }

    static void clickButton(String text) {
        // Waiting first lets the button finish appearing; the click then looks the button up again
        // on the render thread.
        waitFor("button " + text, () -> showsButton(text));
        click(() -> shown(TextButton.class, b -> b.getText().toString().equals(text)).get(0));
    }

    static Vector2 screenCenter(Actor a) {
        // Takes the actor's centre in its own coordinates and maps it to stage and then to screen
        // pixels, with y counted from the top as input events expect.
        return stage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
    }

    /** A touch down and up in the middle of the actor, in screen coordinates. */
    static void click(Callable<Actor> actor) {
        onGl(() -> {
            Vector2 p = screenCenter(actor.call());
            // A down and an up at the same point with pointer 0 reach the stage as one click on
            // the actor under that point.
            input().touchDown((int) p.x, (int) p.y, 0, 0);
            input().touchUp((int) p.x, (int) p.y, 0, 0);
            return null;
        });
    }

    /** Moves the mouse over the actor, as hovering does. */
    static void hover(Callable<Actor> actor) {
        onGl(() -> {
            Vector2 p = screenCenter(actor.call());
            // Only a move is sent, so the pointer stays over the actor until the next pointer
            // event.
            input().mouseMoved((int) p.x, (int) p.y);
            return null;
        });
    }

    /** Touches the world where (x, y) is drawn, inside the world's viewport; on the render thread. */
    static void touchWorld(float x, float y) throws ReflectiveOperationException {
        Viewport viewport = field(main, "viewport");
        // project gives window coordinates with y counted from the bottom. Touch events count y
        // from the top, so y is flipped against the window height: a projected y of 100 in a
        // 720-high window becomes 620.
        Vector2 p = viewport.project(new Vector2(x, y));
        int sy = Gdx.graphics.getHeight() - (int) p.y;
        input().touchDown((int) p.x, sy, 0, 0);
        input().touchUp((int) p.x, sy, 0, 0);
    }

    /** Clicks the world where (x, y) is drawn. */
    static void clickWorld(float x, float y) {
        onGl(() -> {
            touchWorld(x, y);
            return null;
        });
    }

    /** Clicks the shown text field with this hint and types the text into it. */
    static void type(String hint, String text) {
        // Clicking the field gives it keyboard focus, which the block below reads back from the
        // stage.
        click(() -> shown(TextField.class, f -> hint.equals(f.getMessageText())).get(0));
        onGl(() -> {
            TextField f = (TextField) stage().getKeyboardFocus();
            // The old text is cleared first, so repeated calls replace the contents instead of
            // appending to them.
            f.setText("");
            for (char c : text.toCharArray()) input().keyTyped(c);
            return null;
        });
    }

    /** Presses or releases a key (a GLFW key code) as the window system reports it. */
    static void key(int glfwKey, boolean down) {
        onGl(() -> {
            // Calls the backend's private GLFW key callback by reflection, so Gdx.input records
            // the key as held, as it would for a real key.
            Method m = DefaultLwjgl3Input.class.getDeclaredMethod("keyCallback", long.class, int.class, int.class, int.class, int.class);
            m.setAccessible(true);
            // The window handle, scancode and mods are 0; action 1 is GLFW_PRESS and 0 is
            // GLFW_RELEASE.
            m.invoke(Gdx.input, 0L, glfwKey, 0, down ? 1 : 0, 0);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only in the owner's own class and not in its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller.
        return (T) f.get(owner);
    }

    static Engine engine() {
        try {
            return field(main, "engine");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<Entity> entitiesWith(Class<? extends com.badlogic.ashley.core.Component> type) {
        List<Entity> list = new ArrayList<>();
        // The matching entities are copied into a new list before returning.
        for (Entity e : engine().getEntitiesFor(Family.all(type).get())) list.add(e);
        return list;
    }

    static Entity localPlayer() {
        // Returns null until a local player exists, for example before the world loads or after
        // leaving it.
        for (Entity e : entitiesWith(PlayerComponent.class)) if (e.getComponent(PlayerComponent.class).isLocalPlayer) return e;
        return null;
    }

    static PositionComponent localPosition() {
        Entity e = localPlayer();
        return e == null ? null : e.getComponent(PositionComponent.class);
    }

    /** Registers an account, logs in, creates a character and enters the world with it. */
    static void enterWorld(String user, String character) {
        // Each clickButton waits for its button, so the steps follow the screens as they appear.
        waitFor("the login panel", () -> showsButton("ENTRAR") && showsText("ONLINE"));
        clickButton("Criar Nova Conta");
        type("Username", user);
        type("Password", "senha");
        clickButton("REGISTRAR");
        waitFor("the account", () -> showsText("Conta criada"));
        clickButton("Voltar ao Login");
        type("Username", user);
        type("Password", "senha");
        clickButton("ENTRAR");
        clickButton("+ Create New Character");
        type("Character Name", character);
        clickButton("Create");
        String entry = character + " (Lv 1 Guerreiro)";
        clickButton(entry);
        // The world counts as entered once a local player entity exists and the Sair button is
        // shown.
        waitFor("the world", () -> localPlayer() != null && showsButton("Sair"));
    }
}
