/*
 * Plays one character, bia/Bia, through the world in a fixed order: the map and HUD on entry, an
 * on-demand sprite download, targeting and fighting mobs, and picking up drops. It goes on to the
 * inventory and equipment, the potion slot, the character window, chat channels, a map change,
 * movement with the camera, and leaving. Each test starts from what the previous one left behind:
 * position, killed mob, gold, potion count, open panels and the current map. Checks read Main's
 * private fields and the engine's components by reflection through GameDriver, so names such as
 * inventorySlots, hudHpPotionLabel and tiledMap must stay as they are.
 */
package io.github.evvemex;

import static io.github.evvemex.GameDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.ashley.core.Entity;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import io.github.evvemex.components.ItemDropComponent;
import io.github.evvemex.components.MobComponent;
import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;
import io.github.evvemex.components.RenderableComponent;
import io.github.evvemex.systems.MovementSystem;
import io.github.evvemex.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

/** One player in the world against the stand-in: jobs 5, 6, 8 to 16 and 18, in a player's order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldTest {
    @BeforeAll
    static void start() throws Exception {
        startServers();
        startGame();
        // The asset check must end before the delete, so it cannot fetch the file back at
        // start-up.
        waitFor("the asset check", () -> showsButton("ENTRAR"));
        // Missing here, so the player's own sprite has to come from the asset server when drawn.
        Files.deleteIfExists(Path.of("sprites/guerreiro.png"));
        enterWorld("bia", "Bia");
    }

    @AfterAll
    static void stop() {
        stopGame();
        game.stop();
    }

    static List<Entity> mobs() {
        return entitiesWith(MobComponent.class);
    }

    static Entity drop(String name) {
        // Returns the first drop with that name, or null when none is on the map.
        for (Entity e : entitiesWith(ItemDropComponent.class)) if (name.equals(e.getComponent(ItemDropComponent.class).name)) return e;
        return null;
    }

    static boolean floatingText(String text) {
        // Reads RenderSystem's list of floating texts directly, so a text counts only while it is
        // still in that list.
        for (RenderSystem.DamageText t : engine().getSystem(RenderSystem.class).damageTexts) if (t.text.equals(text)) return true;
        return false;
    }

    static Image slot(int index) throws ReflectiveOperationException {
        // Index into Main's slot images: the tests use 0 and 1 for the bag and 102 for the Weapon
        // slot.
        return ((Image[]) field(main, "inventorySlots"))[index];
    }

    static String amount(int index) throws ReflectiveOperationException {
        return ((Label[]) field(main, "inventoryAmounts"))[index].getText().toString();
    }

    /**
     * The key stays held on the test thread for the given time while frames keep running.
     */
    static void hold(int glfwKey, long ms) {
        key(glfwKey, true);
        sleep(ms);
        key(glfwKey, false);
    }

    @Test
    @Order(1)
    void selectingACharacterShowsTheMapTheHudThePlayerAndTheMapsMobsAndDrops() {
        PositionComponent pos = onGl(GameDriver::localPosition);
        // The tests expect the character to appear at (400, 336) on entering the first map.
        assertEquals(400f, pos.x);
        assertEquals(336f, pos.y);
        assertEquals("Bia", onGl(() -> localPlayer().getComponent(PlayerComponent.class).username));
        // The first map's width property is 50; the map-change test tells the second map apart by
        // its width of 40.
        assertEquals(50, (int) onGl(() -> ((TiledMap) field(main, "tiledMap")).getProperties().get("width", Integer.class)));
        waitFor("the HUD", () -> showsText("100 / 100") && showsText("50 / 50") && showsText("LVL 1 - 0%") && labelStarting("FPS: ") != null);
        // The tests expect three mobs and a potion lying on the first map.
        waitFor("the map's mobs and drop", () -> mobs().size() == 3 && drop("Pocao de Vida") != null);
    }

    @Test
    @Order(2)
    void texturesMissingHereAreFetchedOnDemand() {
        // animations stays null until the sprite sheet has been fetched and loaded.
        waitFor("the player's sprite", () -> localPlayer().getComponent(RenderableComponent.class).animations != null);
        assertTrue(Files.exists(Path.of("sprites/guerreiro.png")));
        assertEquals(4, (int) onGl(() -> localPlayer().getComponent(RenderableComponent.class).animations.length));
    }

    @Test
    @Order(3)
    void clickingAMobTargetsItAndAttacksCycleHitAndKillIt() {
        PlayerComponent me = onGl(() -> localPlayer().getComponent(PlayerComponent.class));
        List<float[]> inReach = onGl(() -> {
            List<float[]> list = new ArrayList<>();
            PositionComponent p = localPosition();
            for (Entity m : mobs()) {
                PositionComponent mp = m.getComponent(PositionComponent.class);
                // Reach is the straight-line distance to the mob's position: from (400, 336), a
                // mob at (430, 376) is 50 away. The networkId is stored as a float next to x and
                // y.
                if (Math.hypot(mp.x - p.x, mp.y - p.y) <= me.attackRange) list.add(new float[] {m.getComponent(MobComponent.class).networkId, mp.x, mp.y});
            }
            return list;
        });
        // Exactly two of the three mobs must be in reach, so the cycling below alternates between
        // them.
        assertEquals(2, inReach.size());
        int first = (int) inReach.get(0)[0], second = (int) inReach.get(1)[0];
        // The world keeps its 4:3 view inside the wider window, and a click far from its centre
        // still lands on the mob drawn there. Auto-attack drops a target out of reach on the next
        // frame, so the target is read right after the touch.
        assertTrue(onGl(() -> {
            for (Entity m : mobs()) {
                int id = m.getComponent(MobComponent.class).networkId;
                // Skips both mobs in reach, so only the one out of reach is touched.
                if (id == first || id == second) continue;
                touchWorld(m.getComponent(PositionComponent.class).x, m.getComponent(PositionComponent.class).y);
                return me.targetEntityId == id;
            }
            return false;
        }), "the mob out of reach is targeted");
        clickWorld(inReach.get(0)[1], inReach.get(0)[2]);
        waitFor("the target", () -> me.targetEntityId == first);
        // ATACAR while a target is set moves to the other mob in reach, and SPACE below moves back
        // to the first, since only two are in reach.
        clickButton("ATACAR");
        waitFor("the next mob in reach", () -> me.targetEntityId == second);
        hold(GLFW.GLFW_KEY_SPACE, 100);
        waitFor("the first mob again", () -> me.targetEntityId == first);
        // -10 matches the Total Attack of 10 that the character window shows later.
        waitFor("a damage number", () -> floatingText("-10"));
        // Auto-attack goes on every attackSpeed seconds until the mob dies.
        waitFor("the mob's death", () -> mobs().stream().noneMatch(m -> m.getComponent(MobComponent.class).networkId == first));
        // Either sign is enough here, since the floating text may already have faded before the
        // poll.
        waitFor("the EXP gained", () -> floatingText("+40 EXP") || showsText("LVL 1 - 40%"));
        waitFor("the HUD's EXP", () -> showsText("LVL 1 - 40%"));
        assertTrue(me.hp < me.maxHp, "the mob struck back");
        // -1 marks that no target is set.
        waitFor("the target cleared", () -> me.targetEntityId == -1);
    }

    @Test
    @Order(4)
    void clickingADropNextToThePlayerPicksItUp() throws Exception {
        // The gold is expected where the killed mob was.
        waitFor("the gold that the mob dropped", () -> drop("Ouro") != null);
        PositionComponent gold = onGl(() -> drop("Ouro").getComponent(PositionComponent.class));
        clickWorld(gold.x, gold.y);
        // 10 gold after this pickup means the character held no gold before it.
        waitFor("the gold picked up", () -> drop("Ouro") == null && localPlayer().getComponent(PlayerComponent.class).gold == 10);
        waitFor("the HUD's gold", () -> "10".equals(((Label) field(main, "goldLabel")).getText().toString()));
        PositionComponent potion = onGl(() -> drop("Pocao de Vida").getComponent(PositionComponent.class));
        clickWorld(potion.x, potion.y);
        // The count label of slot 0 must read 6 after picking up the potion.
        waitFor("the potion in the bag", () -> drop("Pocao de Vida") == null && "6".equals(amount(0)));
    }

    @Test
    @Order(5)
    void inventoryShowsTheItemsAndItsMenuEquipsAndUnequips() throws Exception {
        clickButton("MENU");
        clickButton("INV");
        waitFor("the inventory", () -> showsText("INVENTARIO"));
        hold(GLFW.GLFW_KEY_I, 50);
        waitFor("the inventory closed by I", () -> !showsText("INVENTARIO"));
        hold(GLFW.GLFW_KEY_I, 50);
        waitFor("the inventory opened by I", () -> showsText("INVENTARIO"));
        assertNotNull(onGl(() -> slot(0).getDrawable()));
        hover(() -> slot(0));
        waitFor("the name on hover", () -> showsText("Pocao de Vida"));
        click(() -> slot(0));
        // A potion's menu offers Usar and one entry for each of the two HUD slots.
        waitFor("the item menu", () -> showsButton("Usar") && showsButton("Equipar Slot 2") && showsButton("Cancelar"));
        clickButton("Equipar Slot 1");
        // After equipping to HUD slot 1, the HUD label shows the stack count as x6.
        waitFor("the HUD slot", () -> "x6".equals(((Label) field(main, "hudHpPotionLabel")).getText().toString()));
        // The choice is kept in the DarkMMORPGOpts preferences as the item's icon path.
        assertEquals("items/pocao_hp.png", onGl(() -> Gdx.app.getPreferences("DarkMMORPGOpts").getString("equippedSlot1IconPath")));

        click(() -> slot(1));
        clickButton("Equipar");
        // Equipping moves the sword's image from bag slot 1 to the Weapon slot at index 102.
        waitFor("the sword in the Weapon slot", () -> slot(102).getDrawable() != null && slot(1).getDrawable() == null);
        // Total attack rises from 10 to 15 while the sword is equipped.
        waitFor("the attack with the sword", () -> localPlayer().getComponent(PlayerComponent.class).totalAttack == 15);
        // The Weapon slot at index 102 becomes clickable once the character window is open.
        clickButton("CHAR");
        click(() -> slot(102));
        clickButton("Desequipar");
        waitFor("the sword back in the bag", () -> slot(1).getDrawable() != null);
        assertNull(onGl(() -> slot(102).getDrawable()), "the Weapon slot is empty again");
        // Closes the character window again, since the next test reopens it.
        clickButton("CHAR");
    }

    @Test
    @Order(6)
    void theHudPotionSlotUsesThePotionAndCountsDownItsCooldown() throws Exception {
        PlayerComponent me = onGl(() -> localPlayer().getComponent(PlayerComponent.class));
        int hp = me.hp;
        click(() -> (Actor) field(main, "hudHpPotionButton"));
        // The cooldown shows as one digit, a dot, one digit and "s", for example 2.5s.
        waitFor("the cooldown", () -> ((Label) field(main, "hudHpPotionLabel")).getText().toString().matches("\\d\\.\\ds"));
        waitFor("the heal", () -> me.hp > hp);
        // The server's floating text, in its colour, above the player.
        String heal = "+" + Math.min(30, 100 - hp) + " HP";
        waitFor("the floating text in green", () -> engine().getSystem(RenderSystem.class).damageTexts.stream()
            .anyMatch(t -> t.text.equals(heal) && t.g == 1f && t.r < 0.3f && t.b < 0.3f));
        // One use takes the stack from x6 to x5.
        waitFor("one potion fewer", () -> "x5".equals(((Label) field(main, "hudHpPotionLabel")).getText().toString()));
    }

    @Test
    @Order(7)
    void theCharacterWindowShowsStatsSkillsAndEquipmentSlots() {
        clickButton("CHAR");
        waitFor("the character window", () -> showsText("PERSONAGEM & EQUIPAMENTOS"));
        // Only a prefix is checked for HP, since the mob's hits and the potion leave its value
        // open.
        waitFor("the stats", () -> showsText("Level: 1") && labelStarting("HP: ") != null && showsText("MP: 50 / 50")
            && showsText("Total Attack: 10") && showsText("Total Defense: 2"));
        assertTrue(onGl(() -> showsText("Distance: Lv 1 (0.0%)") && showsText("Vitality: Lv 1 (0.0%)")));
        // The Sword line must differ from its starting text, because the hits in the fight raised
        // the skill.
        assertNotEquals("Sword: Lv 1 (0.0%)", onGl(() -> labelStarting("Sword: ")), "the sword skill grew with the hits");
        assertTrue(onGl(() -> showsText("Helmet") && showsText("Weapon") && showsText("Ring")));
        clickButton("CHAR");
    }

    @Test
    @Order(8)
    void chatSendsToTheActiveChannelKeepsEachHistoryAndSendsCommands() throws Exception {
        click(() -> (Actor) field(main, "chatToggleButton"));
        waitFor("the chat", () -> ((Table) field(main, "chatTable")).isVisible());
        clickButton("GLB");
        type("Digite sua mensagem...", "ola a todos");
        // Enter goes to the multiplexer as a keyDown, which sends the message and leaves the
        // field.
        onGl(() -> input().keyDown(Keys.ENTER));
        waitFor("the message in GLB", () -> showsText("[Bia]: ola a todos"));
        assertNull(onGl(() -> stage().getKeyboardFocus()), "Enter leaves the field");
        clickButton("AREA");
        // Each channel keeps its own history, so the GLB line is absent from AREA.
        assertFalse(onGl(() -> showsText("ola a todos")));
        type("Digite sua mensagem...", "/abc");
        // A message starting with "/" is sent as a command, and its answer is expected in the SYS
        // channel.
        onGl(() -> input().keyDown(Keys.ENTER));
        clickButton("SYS");
        waitFor("the command's answer", () -> showsText("Comando desconhecido: /abc"));
        clickButton("GLB");
        waitFor("GLB's history", () -> showsText("[Bia]: ola a todos"));
        type("Digite sua mensagem...", "x");
        // Esc must also leave the field, here with unsent text still in it.
        onGl(() -> input().keyDown(Keys.ESCAPE));
        assertNull(onGl(() -> stage().getKeyboardFocus()), "Esc leaves the field");
    }

    @Test
    @Order(9)
    void walkingIntoTheTeleportAreaLoadsTheSecondMapWithItsBounds() {
        // D stays held until the second map loads, walking right from the first map's start
        // position into the teleport area.
        key(GLFW.GLFW_KEY_D, true);
        waitFor("the second map", () -> ((TiledMap) field(main, "tiledMap")).getProperties().get("width", Integer.class) == 40);
        key(GLFW.GLFW_KEY_D, false);
        waitFor("its mob and drop", () -> mobs().size() == 1 && "Lobo".equals(mobs().get(0).getComponent(MobComponent.class).name) && drop("Ouro") != null);
        // MovementSystem's mapWidth must now match the second map, or the player would be clamped
        // to the first map's bounds.
        assertEquals(1280f, (float) onGl(() -> field(engine().getSystem(MovementSystem.class), "mapWidth")));
        assertTrue(onGl(() -> localPosition().x) < 400, "placed at the second map's start");
    }

    @Test
    @Order(10)
    void movingWithKeysOrTheTouchpadWalksAndTheCameraFollowsInsideTheMap() throws Exception {
        OrthographicCamera camera = field(main, "camera");
        PositionComponent pos = onGl(GameDriver::localPosition);
        float y0 = pos.y;
        hold(GLFW.GLFW_KEY_W, 400);
        // With the camera not held at a map edge, its centre follows the player's y exactly.
        waitFor("the walk up", () -> pos.y > y0 + 20 && camera.position.y == pos.y);
        // 2.5 seconds of LEFT is enough to reach x 0, where the player is held.
        hold(GLFW.GLFW_KEY_LEFT, 2500);
        assertEquals(0f, (float) onGl(() -> pos.x), "held at the map's edge");
        // At x 0 the camera centre stays at 400, half the view's width, so the view does not pass
        // the map's left edge.
        assertEquals(400f, (float) onGl(() -> camera.position.x), "the camera stays inside the map");

        // Stage point (200, 200) is taken as the touchpad's centre, and (290, 200) drags it 90
        // units to the right.
        Vector2 pad = onGl(() -> stage().stageToScreenCoordinates(new Vector2(200, 200)));
        Vector2 right = onGl(() -> stage().stageToScreenCoordinates(new Vector2(290, 200)));
        onGl(() -> {
            input().touchDown((int) pad.x, (int) pad.y, 0, 0);
            return input().touchDragged((int) right.x, (int) right.y, 0);
        });
        waitFor("the walk right by touchpad", () -> pos.x > 20);
        onGl(() -> input().touchUp((int) right.x, (int) right.y, 0, 0));

        // Empty text still gives the chat field focus, and movement keys must then be ignored.
        type("Digite sua mensagem...", "");
        float x = onGl(() -> pos.x);
        hold(GLFW.GLFW_KEY_D, 300);
        assertEquals(x, (float) onGl(() -> pos.x), "no walking while typing in the chat");
        onGl(() -> input().keyDown(Keys.ESCAPE));
        // Esc left the field, and this click hides the chat again.
        click(() -> (Actor) field(main, "chatToggleButton"));
    }

    @Test
    @Order(11)
    void sairAndSimGoBackToTheCharacterList() {
        // Sair asks for confirmation, and Sim confirms leaving.
        clickButton("Sair");
        clickButton("Sim");
        waitFor("the character list", () -> showsButton("Bia (Lv 1 Guerreiro)") && !showsButton("Sair"));
        // Leaving the world must remove every entity from the engine.
        assertEquals(0, (int) onGl(() -> engine().getEntities().size()));
    }
}
