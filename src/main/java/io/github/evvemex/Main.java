/*
 * Runs the game client as a libGDX application. create() loads the first tiled map, builds an
 * Ashley engine with its systems, connects the network client and builds every scene2d screen on
 * one stage. Screens switch only by visibility: a startup asset check hides the login panels until
 * missing files are fetched, then come login, character selection and finally the HUD, chat,
 * inventory and character windows. Network callbacks reach the UI through public methods, most of
 * which post their work to the render thread. render() advances the engine only while the login
 * table is hidden, then drives attacks, HUD values and potion timers before drawing the stage.
 */
package io.github.evvemex;

import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.utils.ImmutableArray;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ProgressBar;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.ScreenUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;

import io.github.evvemex.components.ItemDropComponent;
import io.github.evvemex.components.MobComponent;
import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;
import io.github.evvemex.network.GameClient;
import io.github.evvemex.shared.network.Network;
import io.github.evvemex.systems.CameraSystem;
import io.github.evvemex.systems.MovementSystem;
import io.github.evvemex.systems.PlayerControlSystem;
import io.github.evvemex.systems.RenderSystem;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One application listener owns the engine, client, map and all UI. The static helpers
 * downloadAsset and loadTexture reach the running instance through
 * Gdx.app.getApplicationListener() when they need to refresh slots.
 */
public class Main extends ApplicationAdapter {
    /** Game and asset server address; every run and test sets -Dserver.host=127.0.0.1. */
    private static final String SERVER_HOST = System.getProperty("server.host", "203.0.113.10");
    /**
     * Paths that downloadAsset is fetching right now. Its worker threads add and remove entries,
     * which is why the set is wrapped as synchronized. A path is removed when its thread ends,
     * whether the download worked or not, so a later miss can try again.
     */
    private static final Set<String> downloadingPaths = Collections.synchronizedSet(new HashSet<>());

    private Engine engine;
    /**
     * Created in create() and handed this instance, so it can call back into the public UI methods
     * such as onLoginSuccess or updateInventorySlot.
     */
    private GameClient client;
    private OrthographicCamera camera;
    /**
     * Game-world viewport in 800x600 world units. The UI stage has its own 1280x720 viewport, so
     * world clicks must be unprojected through this one and not the stage's.
     */
    private FitViewport viewport;
    private Table loginTable;
    private Stage uiStage;
    private TextField chatInput;
    private ScrollPane chatScroll;
    private Image bgImage;
    private Skin skin;
    private Label statusLabel;
    private ProgressBar hpBar;
    private ProgressBar mpBar;
    private ProgressBar expBar;
    private Label hpLabel;
    private Label mpLabel;
    private Label expLabel;
    private Table chatTable;
    private Label levelLabel;
    private Label fpsLabel;
    private Label goldLabel;
    private Label serverStatusLabel;
    private Group loginGroup;
    private Group registerGroup;
    private Group characterSelectionGroup;
    private Group createCharacterGroup;

    /**
     * Class list from the last showCharacterSelection call. showCreateCharacter fills the select
     * box from it, and the Create button maps the chosen name back to an id with it.
     */
    private Network.ClassData[] availableClasses;
    /**
     * Assigned inside createCreateCharacterGroup during setupUI. showCreateCharacter skips filling
     * it while it is still null.
     */
    private SelectBox<String> classSelectBox;

    private TiledMap tiledMap;
    private OrthogonalTiledMapRenderer mapRenderer;

    private Touchpad touchpad;
    private TextButton attackButton;
    private TextButton skillButton1, skillButton2, skillButton3;
    private TextButton inventoryToggleButton;
    private TextButton charToggleButton;
    /**
     * These flags mirror the visibility of inventoryWindow and charWindow. Every toggle path sets
     * flag and window together, so the next toggle flips from the real state.
     */
    private boolean isInventoryVisible = false;
    private boolean isCharVisible = false;
    private Table inventoryWindow;
    private Table charWindow;
    private Label charLevelLabel;
    private Label charHpLabel;
    private Label charMpLabel;
    private Label charTotalAttackLabel;
    private Label charTotalDefenseLabel;
    private Label charSwordLabel;
    private ProgressBar charSwordBar;
    private Label charDistanceLabel;
    private ProgressBar charDistanceBar;
    private Label charMagicLabel;
    private ProgressBar charMagicBar;
    private Label charDefenseLabel;
    private ProgressBar charDefenseBar;
    private Label charVitalityLabel;
    private ProgressBar charVitalityBar;
    /**
     * The slot arrays share one index space of 110 entries. setupUI creates widgets only for bag
     * slots 0 to 19 and equipment slots 100 to 107. The parallel name, color, icon, type and
     * cooldown arrays hold the server data for each slot and are kept by updateInventorySlot.
     */
    private Image[] inventorySlots = new Image[110];
    private Label[] inventoryAmounts = new Label[110];
    private String[] inventoryNames = new String[110];
    private Color[] inventoryColors = new Color[110];
    private String[] inventoryIconPaths = new String[110];
    private String[] inventoryTypes = new String[110];
    /**
     * Cooldown per slot in milliseconds. It is compared with differences of
     * System.currentTimeMillis, and zero means the item never has to wait.
     */
    private int[] inventoryCooldowns = new int[110];
    /**
     * Holds the attack, skill, target-swap and both potion buttons, so one setVisible call shows
     * or hides the whole in-game action cluster.
     */
    private Group actionButtonGroup;

    // HUD Potions
    private Button hudHpPotionButton;
    private Label hudHpPotionLabel;
    private Image hudHpPotionImage;
    private Button hudMpPotionButton;
    private Label hudMpPotionLabel;
    private Image hudMpPotionImage;
    /**
     * Icon paths bound to the two potion buttons, persisted through Preferences. Bindings match
     * against inventoryIconPaths rather than a slot index, so they survive an item moving to
     * another bag slot.
     */
    private String equippedSlot1IconPath = null;
    private String equippedSlot2IconPath = null;
    private Label itemHoverLabel;
    private Table itemActionTable;

    /**
     * Last use time in milliseconds per icon path, kept only on this client. Items that share an
     * icon path share one cooldown clock.
     */
    private Map<String, Long> lastItemUseTimes = new HashMap<>();

    private Table hudTable;
    private TextButton menuToggleButton;
    private boolean isMenuOpen = false;
    private TextButton trocarButton;
    /**
     * Set by receiveChatMessage when a system message reports another connection. onDisconnected
     * shows it once instead of the generic text and then clears it.
     */
    private String customDisconnectReason = null;
    /**
     * Texture cache keyed by icon path, plus the special key "fallback" for the gray placeholder.
     * All entries are disposed in dispose(). downloadAsset removes an entry so the freshly
     * downloaded file is loaded on the next slot update.
     */
    private Map<String, Texture> itemTextures = new HashMap<>();

    // Sistema de canais de chat
    private static final String[] CHAT_CHANNELS = {"global", "area", "guild", "party", "private", "system"};
    /**
     * Channel that receives typed messages and whose history is on screen. It starts on area, so
     * area messages show before any tab is clicked.
     */
    private String activeChatChannel = "area";
    /**
     * Formatted lines per channel, capped at 100 by receiveChatMessage. refreshChatDisplay
     * rebuilds the visible list from it on each tab switch.
     */
    private Map<String, Array<String>> chatHistory = new HashMap<>();
    private Table chatMessagesTable;
    private Table chatTabsTable;
    private Map<String, TextButton> chatTabButtons = new HashMap<>();
    private ImageButton chatToggleButton;
    /**
     * Seconds since the last attack was sent. It starts high so the first attack is not held back.
     * render advances it only while a local player exists, and performAttack resets it to zero
     * after each sendAttack.
     */
    private float autoAttackTimer = 999f;

    @Override
    public void create() {
        // 1. Core Setup
        camera = new OrthographicCamera();
        // The FitViewport keeps the 4:3 world visible in full and letterboxes other window shapes.
        viewport = new FitViewport(800, 600, camera);

        // 2. Graphics & Map
        tiledMap = new TmxMapLoader().load("Mapa01.tmx");
        mapRenderer = new OrthogonalTiledMapRenderer(tiledMap);

        // Map size in pixels is tile count times tile size: for example, 100 tiles of 32 px give
        // 3200. These bounds are passed to the movement and camera systems, and changeMap
        // recomputes them the same way.
        int mapW = tiledMap.getProperties().get("width", Integer.class);
        int mapH = tiledMap.getProperties().get("height", Integer.class);
        int tileW = tiledMap.getProperties().get("tilewidth", Integer.class);
        int tileH = tiledMap.getProperties().get("tileheight", Integer.class);
        float pixelMapWidth = mapW * tileW;
        float pixelMapHeight = mapH * tileH;

        // 3. ECS Setup
        engine = new Engine();

        // 4. Network Setup
        client = new GameClient(engine, this);

        // The client must exist before the systems are added, because MovementSystem takes it as a
        // constructor argument.
        client.connect(SERVER_HOST);

        // 5. Systems
        engine.addSystem(new PlayerControlSystem(this));
        engine.addSystem(new MovementSystem(client, this, pixelMapWidth, pixelMapHeight));
        engine.addSystem(new CameraSystem(camera, pixelMapWidth, pixelMapHeight));
        engine.addSystem(new RenderSystem(camera, mapRenderer));

        // 6. Setup UI
        loadEquippedPotions();
        // Potion bindings are read before this call, so the HUD potion buttons built here can use
        // the saved icon paths. setupUI ends by starting the asset updater, which hides the login
        // panels until it finishes.
        setupUI();
    }

    /**
     * Builds every screen once and leaves only the login table visible. Later state changes toggle
     * visibility or refill content and never rebuild the stage. Styles go into the skin under the
     * name default first, because widgets created as new X(text, skin) look up that name.
     */
    private void setupUI() {
        // UI coordinates below are in this 1280x720 space, whatever the window size. For example,
        // the attack button at (1080, 60) always sits near the bottom-right corner.
        uiStage = new Stage(new FitViewport(1280, 720));

        // The stage gets input first. When a widget handles a touch, the multiplexer stops there,
        // so pressing a button does not also retarget or pick up something in the world behind it.
        InputMultiplexer multiplexer = new InputMultiplexer();
        multiplexer.addProcessor(uiStage);
        multiplexer.addProcessor(new InputAdapter() {
            @Override
            public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                if (camera == null) return false;
                // Converts the screen point into map coordinates through the game viewport, so
                // letterbox bars and camera scrolling are taken into account.
                Vector3 worldPos = viewport.unproject(new Vector3(screenX, screenY, 0));
                
                // -1 means no target. A click that hits no mob leaves it at -1, and the loop below
                // then clears the current target.
                int newTarget = -1;
                ImmutableArray<Entity> mobs = engine.getEntitiesFor(Family.all(MobComponent.class, PositionComponent.class).get());
                for (Entity m : mobs) {
                    PositionComponent pos = m.getComponent(PositionComponent.class);
                    // The hit test is a 64 px square centred on the entity position, 32 px each
                    // way. The first match in engine order wins.
                    if (Math.abs(pos.x - worldPos.x) < 32 && Math.abs(pos.y - worldPos.y) < 32) {
                        newTarget = m.getComponent(MobComponent.class).networkId;
                        break;
                    }
                }
                
                // Drops are tested independently of mobs, so one click over both a mob and a drop
                // sets the target and also asks for the pickup.
                ImmutableArray<Entity> drops = engine.getEntitiesFor(Family.all(ItemDropComponent.class, PositionComponent.class).get());
                for (Entity d : drops) {
                    PositionComponent pos = d.getComponent(PositionComponent.class);
                    if (Math.abs(pos.x - worldPos.x) < 32 && Math.abs(pos.y - worldPos.y) < 32) {
                        client.sendPickupRequest(d.getComponent(ItemDropComponent.class).dropId);
                        break;
                    }
                }

                // Only the entity flagged as the local player receives the new target. Other
                // player entities on screen are left untouched.
                ImmutableArray<Entity> players = engine.getEntitiesFor(Family.all(PlayerComponent.class).get());
                for (Entity p : players) {
                    PlayerComponent pc = p.getComponent(PlayerComponent.class);
                    if (pc.isLocalPlayer) {
                        pc.targetEntityId = newTarget;
                        break;
                    }
                }
                // Returning false leaves the event unconsumed; no other processor follows this one
                // in the multiplexer.
                return false; 
            }
        });
        Gdx.input.setInputProcessor(multiplexer);

        skin = new Skin();

        // A 1x1 white texture, tinted through newDrawable, supplies every flat-coloured background
        // without separate image files.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        skin.add("white", new Texture(pixmap));
        skin.add("default", new BitmapFont());

        TextField.TextFieldStyle tfStyle = new TextField.TextFieldStyle();
        tfStyle.font = skin.getFont("default");
        tfStyle.fontColor = Color.WHITE;
        tfStyle.background = skin.newDrawable("white", new Color(0.1f, 0.1f, 0.1f, 1f));

        // Setup Cursor (White line)
        tfStyle.cursor = skin.newDrawable("white", Color.WHITE);
        tfStyle.cursor.setMinWidth(2); // Makes cursor thicker

        skin.add("default", tfStyle);

        TextButton.TextButtonStyle tbStyle = new TextButton.TextButtonStyle();
        tbStyle.up = skin.newDrawable("white", new Color(0.3f, 0.3f, 0.3f, 1f));
        tbStyle.down = skin.newDrawable("white", new Color(0.5f, 0.5f, 0.5f, 1f));
        tbStyle.font = skin.getFont("default");
        skin.add("default", tbStyle);

        Label.LabelStyle lStyle = new Label.LabelStyle();
        lStyle.font = skin.getFont("default");
        skin.add("default", lStyle);

        Window.WindowStyle wStyle = new Window.WindowStyle();
        wStyle.titleFont = skin.getFont("default");
        wStyle.background = skin.newDrawable("white", new Color(0.08f, 0.08f, 0.12f, 0.95f));
        wStyle.titleFontColor = Color.WHITE;
        skin.add("default", wStyle);

        ScrollPane.ScrollPaneStyle spStyle = new ScrollPane.ScrollPaneStyle();
        spStyle.background = skin.newDrawable("white", new Color(0, 0, 0, 0.5f));
        skin.add("default", spStyle);

        List.ListStyle listStyle = new List.ListStyle();
        listStyle.font = skin.getFont("default");
        listStyle.fontColorSelected = Color.WHITE;
        listStyle.fontColorUnselected = Color.LIGHT_GRAY;
        listStyle.selection = skin.newDrawable("white", new Color(0.3f, 0.3f, 0.8f, 1f));
        listStyle.background = skin.newDrawable("white", new Color(0.1f, 0.1f, 0.1f, 1f));
        skin.add("default", listStyle);

        SelectBox.SelectBoxStyle sbStyle = new SelectBox.SelectBoxStyle();
        sbStyle.font = skin.getFont("default");
        sbStyle.fontColor = Color.WHITE;
        sbStyle.background = skin.newDrawable("white", new Color(0.2f, 0.2f, 0.2f, 1f));
        // The select box reuses the scroll and list styles registered above, so its dropdown
        // matches the other lists.
        sbStyle.scrollStyle = spStyle;
        sbStyle.listStyle = listStyle;
        skin.add("default", sbStyle);

        // Touchpad Setup
        Pixmap bgPixmapTP = new Pixmap(200, 200, Pixmap.Format.RGBA8888);
        bgPixmapTP.setColor(new Color(0.1f, 0.1f, 0.1f, 0.5f));
        bgPixmapTP.fillCircle(100, 100, 100);
        bgPixmapTP.setColor(new Color(0.5f, 0.5f, 0.5f, 0.8f));
        bgPixmapTP.drawCircle(100, 100, 99);
        bgPixmapTP.drawCircle(100, 100, 98);
        TextureRegionDrawable tpBg = new TextureRegionDrawable(new Texture(bgPixmapTP));

        Pixmap knobPixmapTP = new Pixmap(60, 60, Pixmap.Format.RGBA8888);
        knobPixmapTP.setColor(new Color(0.8f, 0.8f, 0.8f, 0.7f));
        knobPixmapTP.fillCircle(30, 30, 30);
        knobPixmapTP.setColor(new Color(1f, 1f, 1f, 1f));
        knobPixmapTP.drawCircle(30, 30, 29);
        knobPixmapTP.drawCircle(30, 30, 28);
        TextureRegionDrawable tpKnob = new TextureRegionDrawable(new Texture(knobPixmapTP));

        Touchpad.TouchpadStyle touchpadStyle = new Touchpad.TouchpadStyle();
        touchpadStyle.background = tpBg;
        touchpadStyle.knob = tpKnob;
        // Deadzone of 10 px: knob movements that small around the centre report no direction.
        touchpad = new Touchpad(10, touchpadStyle);
        touchpad.setSize(200, 200);
        touchpad.setPosition(100, 100);
        touchpad.setVisible(false);
        uiStage.addActor(touchpad);

        // Quando o touchpad é usado, remove foco do chat
        touchpad.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Moving the joystick takes focus away from the chat field, so the keyboard
                // shortcuts in render, which are skipped while chat has focus, work again.
                if (uiStage.getKeyboardFocus() == chatInput) {
                    uiStage.setKeyboardFocus(null);
                }
            }
        });

        // Ação Buttons Setup - Damage/Skill Indicators
        
        // Regular Attack - Red circle
        Pixmap atkPixmap = new Pixmap(140, 140, Pixmap.Format.RGBA8888);
        // Button faces are drawn in code: a translucent filled circle plus two one-pixel rings
        // that make a 2 px border. Each pressed face is a darker fill without the rings.
        atkPixmap.setColor(new Color(0.8f, 0.2f, 0.2f, 0.6f)); // Red
        atkPixmap.fillCircle(70, 70, 70);
        atkPixmap.setColor(new Color(1f, 0.3f, 0.3f, 0.8f));
        atkPixmap.drawCircle(70, 70, 69);
        atkPixmap.drawCircle(70, 70, 68);
        TextureRegionDrawable atkBg = new TextureRegionDrawable(new Texture(atkPixmap));
        
        Pixmap atkPixmapDown = new Pixmap(140, 140, Pixmap.Format.RGBA8888);
        atkPixmapDown.setColor(new Color(0.6f, 0.1f, 0.1f, 0.8f)); // Dark red when pressed
        atkPixmapDown.fillCircle(70, 70, 70);
        TextureRegionDrawable atkBgDown = new TextureRegionDrawable(new Texture(atkPixmapDown));
        
        TextButton.TextButtonStyle atkStyle = new TextButton.TextButtonStyle();
        atkStyle.font = skin.getFont("default");
        atkStyle.up = atkBg;
        atkStyle.down = atkBgDown;
        atkStyle.fontColor = Color.WHITE;

        // Skills - Blue circles
        Pixmap skillPixmap = new Pixmap(100, 100, Pixmap.Format.RGBA8888);
        skillPixmap.setColor(new Color(0.2f, 0.3f, 0.5f, 0.6f)); // Blue
        skillPixmap.fillCircle(50, 50, 50);
        skillPixmap.setColor(new Color(0.5f, 0.7f, 1f, 0.8f));
        skillPixmap.drawCircle(50, 50, 49);
        skillPixmap.drawCircle(50, 50, 48);
        TextureRegionDrawable skillBg = new TextureRegionDrawable(new Texture(skillPixmap));
        
        Pixmap skillPixmapDown = new Pixmap(100, 100, Pixmap.Format.RGBA8888);
        skillPixmapDown.setColor(new Color(0.1f, 0.15f, 0.3f, 0.8f));
        skillPixmapDown.fillCircle(50, 50, 50);
        TextureRegionDrawable skillBgDown = new TextureRegionDrawable(new Texture(skillPixmapDown));
        
        TextButton.TextButtonStyle skillStyle = new TextButton.TextButtonStyle();
        skillStyle.font = skin.getFont("default");
        skillStyle.up = skillBg;
        skillStyle.down = skillBgDown;
        skillStyle.fontColor = Color.WHITE;

        // Target Swap - Orange circle
        Pixmap targetPixmap = new Pixmap(60, 60, Pixmap.Format.RGBA8888);
        targetPixmap.setColor(new Color(0.7f, 0.5f, 0.1f, 0.7f)); // Orange
        targetPixmap.fillCircle(30, 30, 30);
        targetPixmap.setColor(new Color(1f, 0.8f, 0.2f, 0.9f));
        targetPixmap.drawCircle(30, 30, 29);
        targetPixmap.drawCircle(30, 30, 28);
        TextureRegionDrawable targetBg = new TextureRegionDrawable(new Texture(targetPixmap));
        
        Pixmap targetPixmapDown = new Pixmap(60, 60, Pixmap.Format.RGBA8888);
        targetPixmapDown.setColor(new Color(0.5f, 0.3f, 0.05f, 0.9f));
        targetPixmapDown.fillCircle(30, 30, 30);
        TextureRegionDrawable targetBgDown = new TextureRegionDrawable(new Texture(targetPixmapDown));
        
        TextButton.TextButtonStyle targetStyle = new TextButton.TextButtonStyle();
        targetStyle.font = skin.getFont("default");
        targetStyle.up = targetBg;
        targetStyle.down = targetBgDown;
        targetStyle.fontColor = Color.WHITE;

        // The attack button is the largest, 160 px. The three skill buttons and the target-swap
        // button sit around its upper left, all in stage units.
        attackButton = new TextButton("ATACAR", atkStyle);
        attackButton.setSize(160, 160);
        attackButton.setPosition(1080, 60);

        skillButton1 = new TextButton("SKILL 1", skillStyle); skillButton1.setSize(90, 90); skillButton1.setPosition(960, 130); skillButton1.getLabel().setFontScale(0.7f);
        skillButton2 = new TextButton("SKILL 2", skillStyle); skillButton2.setSize(90, 90); skillButton2.setPosition(1020, 230); skillButton2.getLabel().setFontScale(0.7f);
        skillButton3 = new TextButton("SKILL 3", skillStyle); skillButton3.setSize(90, 90); skillButton3.setPosition(1130, 250); skillButton3.getLabel().setFontScale(0.7f);
        // Target swap button
        trocarButton = new TextButton("TROCAR", targetStyle);
        trocarButton.setSize(60, 60);
        trocarButton.setPosition(990, 310);
        trocarButton.getLabel().setFontScale(0.5f);

        actionButtonGroup = new Group();
        actionButtonGroup.addActor(attackButton);
        actionButtonGroup.addActor(skillButton1);
        actionButtonGroup.addActor(skillButton2);
        actionButtonGroup.addActor(skillButton3);
        actionButtonGroup.addActor(trocarButton);
        actionButtonGroup.setVisible(false);
        uiStage.addActor(actionButtonGroup);

        attackButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Manual attack: it may cycle to the next mob in range or pick the nearest one, as
                // performAttack describes.
                performAttack(true);
            }
        });

        // Chat Icon Setup
        Texture chatIconTexture = new Texture(Main.getAssetHandle("gui/chat/fc950.png"));
        TextureRegionDrawable chatIconDrawable = new TextureRegionDrawable(chatIconTexture);
        chatToggleButton = new ImageButton(chatIconDrawable);
        chatToggleButton.setSize(64, 64);
        chatToggleButton.setPosition(320, 100);
        chatToggleButton.setVisible(false);

        uiStage.addActor(chatToggleButton);

        // Chat listener - toggle chat visibility
        chatToggleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (chatTable != null) {
                    // Only the panel's visibility flips. Messages keep going into chatHistory
                    // while it is hidden.
                    chatTable.setVisible(!chatTable.isVisible());
                }
            }
        });

        // Potion Quick Slots Setup
        // HP Potion Button - Red circle with potion icon
        Pixmap hpPotPixmap = new Pixmap(60, 60, Pixmap.Format.RGBA8888);
        hpPotPixmap.setColor(new Color(0.5f, 0.1f, 0.1f, 0.7f)); // Dark red
        hpPotPixmap.fillCircle(30, 30, 30);
        hpPotPixmap.setColor(new Color(0.9f, 0.2f, 0.2f, 0.9f));
        hpPotPixmap.drawCircle(30, 30, 29);
        hpPotPixmap.drawCircle(30, 30, 28);
        TextureRegionDrawable hpPotBg = new TextureRegionDrawable(new Texture(hpPotPixmap));
        
        Pixmap hpPotPixmapDown = new Pixmap(60, 60, Pixmap.Format.RGBA8888);
        hpPotPixmapDown.setColor(new Color(0.3f, 0.05f, 0.05f, 0.9f));
        hpPotPixmapDown.fillCircle(30, 30, 30);
        TextureRegionDrawable hpPotBgDown = new TextureRegionDrawable(new Texture(hpPotPixmapDown));
        
        Button.ButtonStyle hpPotStyle = new Button.ButtonStyle();
        hpPotStyle.up = hpPotBg;
        hpPotStyle.down = hpPotBgDown;
        hudHpPotionButton = new Button(hpPotStyle);
        hudHpPotionButton.setSize(60, 60);
        hudHpPotionButton.setPosition(910, 60);
        hudHpPotionImage = new Image(); hudHpPotionImage.setScaling(Scaling.fit);
        // The icon is a centred 36 px table cell. The count label is added as a free actor at (35,
        // 5), drawn over the lower right of the button rather than laid out by the table.
        hudHpPotionButton.add(hudHpPotionImage).size(36, 36).center();
        hudHpPotionLabel = new Label("", skin); hudHpPotionLabel.setFontScale(0.75f);
        hudHpPotionButton.addActor(hudHpPotionLabel); hudHpPotionLabel.setPosition(35, 5);
        actionButtonGroup.addActor(hudHpPotionButton);

        hudHpPotionButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Reads the binding at click time, so rebinding slot 1 from the item menu takes
                // effect without a new listener. A null binding makes useEquippedPotion return at
                // once.
                useEquippedPotion(equippedSlot1IconPath);
            }
        });

        // MP Potion Button - Blue circle with potion icon
        Pixmap mpPotPixmap = new Pixmap(60, 60, Pixmap.Format.RGBA8888);
        mpPotPixmap.setColor(new Color(0.1f, 0.1f, 0.5f, 0.7f)); // Dark blue
        mpPotPixmap.fillCircle(30, 30, 30);
        mpPotPixmap.setColor(new Color(0.2f, 0.2f, 0.9f, 0.9f));
        mpPotPixmap.drawCircle(30, 30, 29);
        mpPotPixmap.drawCircle(30, 30, 28);
        TextureRegionDrawable mpPotBg = new TextureRegionDrawable(new Texture(mpPotPixmap));
        
        Pixmap mpPotPixmapDown = new Pixmap(60, 60, Pixmap.Format.RGBA8888);
        mpPotPixmapDown.setColor(new Color(0.05f, 0.05f, 0.3f, 0.9f));
        mpPotPixmapDown.fillCircle(30, 30, 30);
        TextureRegionDrawable mpPotBgDown = new TextureRegionDrawable(new Texture(mpPotPixmapDown));
        
        Button.ButtonStyle mpPotStyle = new Button.ButtonStyle();
        mpPotStyle.up = mpPotBg;
        mpPotStyle.down = mpPotBgDown;
        hudMpPotionButton = new Button(mpPotStyle);
        hudMpPotionButton.setSize(60, 60);
        hudMpPotionButton.setPosition(840, 60);
        hudMpPotionImage = new Image(); hudMpPotionImage.setScaling(Scaling.fit);
        hudMpPotionButton.add(hudMpPotionImage).size(36, 36).center();
        hudMpPotionLabel = new Label("", skin); hudMpPotionLabel.setFontScale(0.75f);
        hudMpPotionButton.addActor(hudMpPotionLabel); hudMpPotionLabel.setPosition(35, 5);
        actionButtonGroup.addActor(hudMpPotionButton);

        hudMpPotionButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same flow as the slot 1 button, but uses the slot 2 binding.
                useEquippedPotion(equippedSlot2IconPath);
            }
        });

        Pixmap invTogglePixmap = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        invTogglePixmap.setColor(new Color(0.2f, 0.5f, 0.2f, 0.7f));
        invTogglePixmap.fillCircle(32, 32, 32);
        invTogglePixmap.setColor(new Color(0.4f, 0.8f, 0.4f, 0.9f));
        invTogglePixmap.drawCircle(32, 32, 31);
        invTogglePixmap.drawCircle(32, 32, 30);
        TextureRegionDrawable invToggleBg = new TextureRegionDrawable(new Texture(invTogglePixmap));

        Pixmap invTogglePixmapDown = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        invTogglePixmapDown.setColor(new Color(0.1f, 0.3f, 0.1f, 0.9f));
        invTogglePixmapDown.fillCircle(32, 32, 32);
        TextureRegionDrawable invToggleBgDown = new TextureRegionDrawable(new Texture(invTogglePixmapDown));

        TextButton.TextButtonStyle invToggleStyle = new TextButton.TextButtonStyle();
        invToggleStyle.font = skin.getFont("default");
        invToggleStyle.up = invToggleBg;
        invToggleStyle.down = invToggleBgDown;
        invToggleStyle.fontColor = Color.WHITE;

        inventoryToggleButton = new TextButton("INV", invToggleStyle);
        inventoryToggleButton.setSize(64, 64);
        inventoryToggleButton.setPosition(1200, 560);
        inventoryToggleButton.getLabel().setFontScale(0.6f);
        inventoryToggleButton.setVisible(false);
        uiStage.addActor(inventoryToggleButton);

        inventoryToggleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                isInventoryVisible = !isInventoryVisible;
                inventoryWindow.setVisible(isInventoryVisible);
            }
        });

        TextButton.TextButtonStyle charToggleStyle = new TextButton.TextButtonStyle();
        charToggleStyle.font = skin.getFont("default");
        // The CHAR button shares the green drawables of the INV button; only the text and font
        // scale differ.
        charToggleStyle.up = invToggleBg;
        charToggleStyle.down = invToggleBgDown;
        charToggleStyle.fontColor = Color.WHITE;

        charToggleButton = new TextButton("CHAR", charToggleStyle);
        charToggleButton.setSize(64, 64);
        charToggleButton.setPosition(1200, 480);
        charToggleButton.getLabel().setFontScale(0.5f);
        uiStage.addActor(charToggleButton);

        menuToggleButton = new TextButton("MENU", invToggleStyle);
        menuToggleButton.setSize(64, 64);
        menuToggleButton.setPosition(1200, 640); // Top of stack
        menuToggleButton.getLabel().setFontScale(0.5f);
        menuToggleButton.setVisible(false);
        uiStage.addActor(menuToggleButton);
        charToggleButton.setVisible(false);

        menuToggleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Closing the menu also closes both windows and clears their flags, so reopening
                // the menu starts with both windows shut.
                isMenuOpen = !isMenuOpen;
                inventoryToggleButton.setVisible(isMenuOpen);
                charToggleButton.setVisible(isMenuOpen);
                if (!isMenuOpen) {
                    isInventoryVisible = false;
                    inventoryWindow.setVisible(false);
                    isCharVisible = false;
                    charWindow.setVisible(false);
                }
            }
        });

        charToggleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                isCharVisible = !isCharVisible;
                charWindow.setVisible(isCharVisible);
                // updateCharWindowDisplay returns early when the window is hidden, so this call
                // fills the values only when the window opens.
                updateCharWindowDisplay();
            }
        });

        // Item Action Menu
        itemActionTable = new Table();
        itemActionTable.setSize(200, 220);
        Pixmap actionBg = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        actionBg.setColor(new Color(0.15f, 0.15f, 0.15f, 0.95f));
        actionBg.fill();
        itemActionTable.setBackground(new TextureRegionDrawable(new Texture(actionBg)));
        itemActionTable.setVisible(false);
        uiStage.addActor(itemActionTable);

        // Login UI
        loginTable = new Table();
        loginTable.setFillParent(true);
        loginTable.center();

        // loadTexture returns null when the image is missing and starts a download, so the login
        // screen still builds without a background.
        Texture loginBg = loadTexture("gui/login/bg.jpeg");
        if (loginBg != null) {
            loginTable.setBackground(new TextureRegionDrawable(loginBg));
        }

        statusLabel = new Label("", skin);
        statusLabel.setAlignment(Align.center);

        // Stays yellow with the connecting text until setServerStatus reports online or offline.
        serverStatusLabel = new Label("Server Status: Connecting...", skin);
        serverStatusLabel.setAlignment(Align.center);
        serverStatusLabel.setColor(Color.YELLOW);

        // All four panels are 800x600 groups stacked in one Stack, so visibility alone decides
        // which panel is shown. Only the login group starts visible, and startAssetUpdater hides
        // it again until the update pass ends.
        characterSelectionGroup = createCharacterSelectionGroup();
        characterSelectionGroup.setVisible(false);

        createCharacterGroup = createCreateCharacterGroup();
        createCharacterGroup.setVisible(false);

        loginGroup = createLoginGroup();

        registerGroup = createRegisterGroup();
        registerGroup.setVisible(false);

        Table panelContainer = new Table();
        panelContainer.add(serverStatusLabel).padBottom(10).row();

        Stack panelStack = new Stack();
        panelStack.add(loginGroup);
        panelStack.add(registerGroup);
        panelStack.add(characterSelectionGroup);
        panelStack.add(createCharacterGroup);
        panelContainer.add(panelStack).width(800).height(600);
        panelContainer.row();
        // One status line below the panels is shared by login, register, asset download progress
        // and disconnect messages.
        panelContainer.add(statusLabel).padTop(20).width(800).height(40);

        loginTable.add(panelContainer);
        uiStage.addActor(loginTable);

        // HUD
        Texture barraHPBgTexture = new Texture(Main.getAssetHandle("gui/barras/barraHP.png"));
        TextureRegionDrawable pbHpBg = new TextureRegionDrawable(barraHPBgTexture);
        // The background reserves 60 px on the left and 16 px on the right, plus 9 px top and
        // bottom. The fill drawn as knobBefore is laid out only inside that inner track.
        pbHpBg.setLeftWidth(60);
        pbHpBg.setRightWidth(16);
        pbHpBg.setTopHeight(9);
        pbHpBg.setBottomHeight(9);

        Texture hpKnobTex = new Texture(Main.getAssetHandle("gui/barras/HP.png"));
        TextureRegionDrawable hpKnob = new TextureRegionDrawable(new TextureRegion(hpKnobTex)) {
            @Override
            public void draw(Batch batch, float x, float y, float width, float height) {
                // The fill is cropped instead of stretched. The region is narrowed to the drawn
                // share of the minimum width: with a 300 px texture drawn 150 px wide, the share
                // is 0.5, so the left 150 px are drawn at 1:1. The width is put back afterwards
                // because the same region is reused on every frame.
                TextureRegion r = getRegion();
                int oldWidth = r.getTexture().getWidth();
                float percent = width / getMinWidth();
                r.setRegionWidth((int)(oldWidth * percent));
                batch.draw(r, x, y, width, height);
                r.setRegionWidth(oldWidth);
            }
        };

        ProgressBar.ProgressBarStyle hpStyle = new ProgressBar.ProgressBarStyle(pbHpBg, null);
        hpStyle.knobBefore = hpKnob;

        Texture barraMPBgTexture = new Texture(Main.getAssetHandle("gui/barras/barraMP.png"));
        TextureRegionDrawable pbMpBg = new TextureRegionDrawable(barraMPBgTexture);
        pbMpBg.setLeftWidth(60);
        pbMpBg.setRightWidth(16);
        pbMpBg.setTopHeight(9);
        pbMpBg.setBottomHeight(9);

        Texture mpKnobTex = new Texture(Main.getAssetHandle("gui/barras/MP.png"));
        TextureRegionDrawable mpKnob = new TextureRegionDrawable(new TextureRegion(mpKnobTex)) {
            @Override
            public void draw(Batch batch, float x, float y, float width, float height) {
                // Same cropping as the HP fill, for the MP texture.
                TextureRegion r = getRegion();
                int oldWidth = r.getTexture().getWidth();
                float percent = width / getMinWidth();
                r.setRegionWidth((int)(oldWidth * percent));
                batch.draw(r, x, y, width, height);
                r.setRegionWidth(oldWidth);
            }
        };

        ProgressBar.ProgressBarStyle mpStyle = new ProgressBar.ProgressBarStyle(pbMpBg, null);
        mpStyle.knobBefore = mpKnob;

        Texture barraEXPBgTexture = new Texture(Main.getAssetHandle("gui/barras/barraEXP.png"));
        TextureRegionDrawable pbExpBg = new TextureRegionDrawable(barraEXPBgTexture);
        pbExpBg.setLeftWidth(60);
        pbExpBg.setRightWidth(16);
        pbExpBg.setTopHeight(9);
        pbExpBg.setBottomHeight(9);

        Texture expKnobTex = new Texture(Main.getAssetHandle("gui/barras/EXP.png"));
        TextureRegionDrawable expKnob = new TextureRegionDrawable(new TextureRegion(expKnobTex)) {
            @Override
            public void draw(Batch batch, float x, float y, float width, float height) {
                // Same cropping as the HP fill, for the EXP texture.
                TextureRegion r = getRegion();
                int oldWidth = r.getTexture().getWidth();
                float percent = width / getMinWidth();
                r.setRegionWidth((int)(oldWidth * percent));
                batch.draw(r, x, y, width, height);
                r.setRegionWidth(oldWidth);
            }
        };

        ProgressBar.ProgressBarStyle expStyle = new ProgressBar.ProgressBarStyle(pbExpBg, null);
        expStyle.knobBefore = expKnob;

        hudTable = new Table();
        hudTable.top().left();
        hudTable.setFillParent(true);
        hudTable.pad(20);

        levelLabel = new Label("LVL: 1", skin);
        hpLabel = new Label("100/100", skin);
        hpLabel.setAlignment(Align.center);
        mpLabel = new Label("50/50", skin);
        mpLabel.setAlignment(Align.center);

        expLabel = new Label("0", skin);
        expLabel.setAlignment(Align.center);
        expLabel.setFontScale(0.8f);

        // Adiciona o componente visual do ouro
        goldLabel = new Label("0", skin);
        goldLabel.setAlignment(Align.center);

        // Ranges start at 0 to 100. render sets each range to the current maximum every frame, so
        // these values only hold until the first HUD update.
        hpBar = new ProgressBar(0, 100, 1, false, hpStyle);
        mpBar = new ProgressBar(0, 100, 1, false, mpStyle);
        expBar = new ProgressBar(0, 100, 1, false, expStyle);

        Stack hpStack = new Stack();
        hpStack.add(hpBar);
        Table hpLabelTable = new Table();
        // padLeft(44) moves the centred text right, past the wider left part that the bar
        // background reserves.
        hpLabelTable.add(hpLabel).expand().center().padLeft(44);
        hpStack.add(hpLabelTable);

        Stack mpStack = new Stack();
        mpStack.add(mpBar);
        Table mpLabelTable = new Table();
        mpLabelTable.add(mpLabel).expand().center().padLeft(44);
        mpStack.add(mpLabelTable);

        Table hpTable = new Table();
        hpTable.add(hpStack).width(396).height(58);
        Table mpTable = new Table();
        mpTable.add(mpStack).width(396).height(58);

        Stack expStack = new Stack();
        expStack.add(expBar);
        Table expLabelTable = new Table();
        expLabelTable.add(expLabel).expand().center().padLeft(44);
        expStack.add(expLabelTable);

        Table expTable = new Table();
        expTable.add(expStack).width(396).height(58);

        Texture barraGoldTexture = new Texture(Main.getAssetHandle("gui/barras/barraGOLD.png"));
        Image goldBg = new Image(barraGoldTexture);
        Stack goldStack = new Stack();
        goldStack.add(goldBg);

        Table goldLabelTable = new Table();
        goldLabelTable.add(goldLabel).expand().center().padLeft(44);
        goldStack.add(goldLabelTable);

        Table goldTable = new Table();
        goldTable.add(goldStack).width(240).height(58); // Tamanho retangular menor

        hudTable.add(hpTable).left().padBottom(5).row();
        hudTable.add(mpTable).left().padBottom(5).row();
        hudTable.add(expTable).left().padBottom(5).row();
        hudTable.add(goldTable).left().padBottom(5).row();

        // Opens a confirmation dialog. Only its Yes button actually logs out.
        TextButton logoutGameBtn = new TextButton("Sair", skin);
        logoutGameBtn.setColor(new Color(0.8f, 0.2f, 0.2f, 1f));
        logoutGameBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                showLogoutConfirmation();
            }
        });

        hudTable.add(logoutGameBtn).left().padTop(20).width(120).height(40).row();

        fpsLabel = new Label("FPS: 0", skin);
        fpsLabel.setColor(Color.YELLOW);
        hudTable.add(fpsLabel).left().padTop(10).row();

        hudTable.setVisible(false);
        uiStage.addActor(hudTable);

        // --- CHAT UI ---

        // Inicializa histórico de cada canal
        for (String ch : CHAT_CHANNELS) {
            // Creating every channel's history up front means refreshChatDisplay finds a list for
            // each tab before any message arrives.
            chatHistory.put(ch, new Array<>());
        }

        chatTable = new Table();
        chatTable.setSize(480, 320);
        chatTable.setPosition(10, 350);
        Pixmap chatBgPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        chatBgPix.setColor(new Color(0.05f, 0.05f, 0.12f, 0.85f));
        chatBgPix.fill();
        chatTable.setBackground(new TextureRegionDrawable(new Texture(chatBgPix)));

        // --- Chat Tabs (Horizontal row of channel buttons) ---
        chatTabsTable = new Table();
        Pixmap tabBgPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        tabBgPix.setColor(new Color(0.08f, 0.08f, 0.18f, 0.95f));
        tabBgPix.fill();
        chatTabsTable.setBackground(new TextureRegionDrawable(new Texture(tabBgPix)));

        // Estilos para botões de tab
        Pixmap tabActivePix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        tabActivePix.setColor(new Color(0.25f, 0.35f, 0.95f, 0.9f));
        tabActivePix.fill();
        TextureRegionDrawable tabActiveDrawable = new TextureRegionDrawable(new Texture(tabActivePix));

        Pixmap tabInactivePix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        tabInactivePix.setColor(new Color(0.15f, 0.15f, 0.25f, 0.7f));
        tabInactivePix.fill();
        TextureRegionDrawable tabInactiveDrawable = new TextureRegionDrawable(new Texture(tabInactivePix));

        // Hover style para tabs
        Pixmap tabHoverPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        tabHoverPix.setColor(new Color(0.2f, 0.25f, 0.6f, 0.85f));
        tabHoverPix.fill();
        TextureRegionDrawable tabHoverDrawable = new TextureRegionDrawable(new Texture(tabHoverPix));

        String[] tabLabels = {"GLB", "AREA", "GUILD", "PARTY", "PRIV", "SYS"};
        Color[] tabColors = {
            Color.CYAN, Color.GREEN, Color.ORANGE, Color.YELLOW, Color.PINK, Color.GOLD
        };

        for (int i = 0; i < CHAT_CHANNELS.length; i++) {
            final String ch = CHAT_CHANNELS[i];

            TextButton.TextButtonStyle tStyle = new TextButton.TextButtonStyle();
            tStyle.font = skin.getFont("default");
            tStyle.up = tabInactiveDrawable;
            tStyle.down = tabActiveDrawable;
            tStyle.over = tabHoverDrawable;
            // Tab text colors follow the channel; addMessageToDisplay tints messages with mostly
            // the same colors.
            tStyle.fontColor = tabColors[i];

            TextButton tabBtn = new TextButton(tabLabels[i], tStyle);
            tabBtn.getLabel().setFontScale(0.75f);
            chatTabButtons.put(ch, tabBtn);

            tabBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    switchChatChannel(ch);
                }
            });

            // expandX with fillX gives all six tabs an equal share of the chat width.
            chatTabsTable.add(tabBtn).expandX().fillX().height(32).pad(1);
        }

        // Destaca a tab ativa atual
        updateChatTabStyles();

        // --- Chat Messages Area ---
        chatMessagesTable = new Table();
        // Messages stack from the bottom left, so a short history sits just above the input row.
        chatMessagesTable.bottom().left();
        chatMessagesTable.pad(6);

        chatScroll = new ScrollPane(chatMessagesTable, skin);
        chatScroll.setFadeScrollBars(true);
        // Horizontal scrolling is off; long lines wrap at the 450 px label width set in
        // addMessageToDisplay.
        chatScroll.setScrollingDisabled(true, false);
        chatScroll.setOverscroll(false, false);

        // --- Chat Input Area ---
        Table inputRow = new Table();
        Pixmap inputBgPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        inputBgPix.setColor(new Color(0.08f, 0.08f, 0.15f, 0.95f));
        inputBgPix.fill();
        inputRow.setBackground(new TextureRegionDrawable(new Texture(inputBgPix)));

        chatInput = new TextField("", skin);
        // Shows a hint text while the field is empty; the text is never sent.
        chatInput.setMessageText("Digite sua mensagem...");

        inputRow.add(chatInput).expandX().fillX().height(36).padLeft(4).padRight(4);

        // --- Assemble Chat Layout ---
        chatTable.add(chatTabsTable).expandX().fillX().row();
        chatTable.add(chatScroll).expand().fill().row();
        chatTable.add(inputRow).expandX().fillX().height(40).row();

        chatTable.setVisible(false);
        uiStage.addActor(chatTable);

        // --- INVENTORY UI SETUP ---
        inventoryWindow = new Table();
        inventoryWindow.setSize(400, 450);
        inventoryWindow.setPosition(440, 135);

        Pixmap invBg = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        invBg.setColor(new Color(0.1f, 0.1f, 0.1f, 0.9f));
        invBg.fill();
        inventoryWindow.setBackground(new TextureRegionDrawable(new Texture(invBg)));

        Label invTitle = new Label("INVENTARIO", skin);
        invTitle.setColor(Color.GOLD);
        inventoryWindow.add(invTitle).pad(10).row();

        Table slotsTable = new Table();
        // 20 bag slots, five per row: the row breaks after i = 4, 9, 14 and 19, giving four rows.
        // Each slot stacks a gray background, the item icon and a bottom-right amount label.
        for (int i = 0; i < 20; i++) {
            Pixmap slotBg = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
            slotBg.setColor(new Color(0.2f, 0.2f, 0.2f, 1f));
            slotBg.fill();
            slotBg.setColor(Color.GRAY);
            slotBg.drawRectangle(0, 0, 64, 64);

            Image bgImage = new Image(new Texture(slotBg));
            Image itemImage = new Image();
            itemImage.setScaling(Scaling.fit);
            Label amountLabel = new Label("", skin);
            amountLabel.setAlignment(Align.bottomRight);
            amountLabel.setFontScale(0.85f);

            Stack stack = new Stack();
            stack.add(bgImage);
            stack.add(itemImage);
            Table labelTable = new Table();
            labelTable.bottom().right().pad(2);
            labelTable.add(amountLabel);
            stack.add(labelTable);

            inventorySlots[i] = itemImage;
            inventoryAmounts[i] = amountLabel;

            slotsTable.add(stack).size(64, 64).pad(5);
            
            // The loop index is copied to a final local so each listener keeps its own slot
            // number.
            final int slotIndex = i;
            stack.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // A slot counts as filled if it shows an icon or a stack count. Clicks on
                    // empty slots do nothing.
                    if (inventoryAmounts[slotIndex].getText().length() > 0 || inventorySlots[slotIndex].getDrawable() != null) {
                        showItemActionMenu(slotIndex);
                    }
                }

                @Override
                public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                    // Pointer -1 means the mouse is moving without a touch, so the name tooltip
                    // appears only for mouse hover and not on touch taps.
                    if (pointer == -1 && inventoryNames[slotIndex] != null && !inventoryNames[slotIndex].isEmpty()) {
                        itemHoverLabel.setText(inventoryNames[slotIndex]);
                        itemHoverLabel.setColor(inventoryColors[slotIndex] != null ? inventoryColors[slotIndex] : Color.WHITE);
                        itemHoverLabel.setVisible(true);
                    }
                }

                @Override
                public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                    // Hides the tooltip on mouse exit only. The label's position is kept up to
                    // date by render while it is visible.
                    if (pointer == -1) {
                        itemHoverLabel.setVisible(false);
                    }
                }
            });

            if ((i + 1) % 5 == 0) {
                slotsTable.row();
            }
        }
        inventoryWindow.add(slotsTable).pad(10);
        inventoryWindow.setVisible(false);
        uiStage.addActor(inventoryWindow);

        // --- CHARACTER WINDOW UI SETUP ---
        charWindow = new Table();
        charWindow.setSize(550, 500);
        charWindow.setPosition(365, 110);
        charWindow.setBackground(new TextureRegionDrawable(new Texture(invBg)));

        Label charTitle = new Label("PERSONAGEM & EQUIPAMENTOS", skin);
        charTitle.setFontScale(1.2f);
        charTitle.setAlignment(Align.center);
        
        Table statsTable = new Table();
        charLevelLabel = new Label("Level: 1", skin);
        charHpLabel = new Label("HP: 100 / 100", skin);
        charMpLabel = new Label("MP: 50 / 50", skin);
        charTotalAttackLabel = new Label("Total Attack: 0", skin);
        charTotalDefenseLabel = new Label("Total Defense: 0", skin);

        // Skill bars: a transparent 1 px knob hides the position marker, leaving only the green
        // fill over a dark gray track.
        Pixmap pbBg = new Pixmap(150, 15, Pixmap.Format.RGBA8888);
        pbBg.setColor(Color.DARK_GRAY);
        pbBg.fill();
        Pixmap pbKnob = new Pixmap(1, 15, Pixmap.Format.RGBA8888);
        pbKnob.setColor(new Color(0,0,0,0));
        pbKnob.fill();
        Pixmap pbBefore = new Pixmap(150, 15, Pixmap.Format.RGBA8888);
        pbBefore.setColor(Color.GREEN);
        pbBefore.fill();

        ProgressBar.ProgressBarStyle pbStyle = new ProgressBar.ProgressBarStyle(
            new TextureRegionDrawable(new Texture(pbBg)), 
            new TextureRegionDrawable(new Texture(pbKnob))
        );
        pbStyle.knobBefore = new TextureRegionDrawable(new Texture(pbBefore));

        charSwordLabel = new Label("Sword: Lv 1 (0%)", skin);
        // Range 0 to 1 in 0.01 steps. updateCharWindowDisplay feeds it the exp fraction of the
        // current level directly.
        charSwordBar = new ProgressBar(0, 1, 0.01f, false, pbStyle);
        charDistanceLabel = new Label("Distance: Lv 1 (0%)", skin);
        charDistanceBar = new ProgressBar(0, 1, 0.01f, false, pbStyle);
        charMagicLabel = new Label("Magic: Lv 1 (0%)", skin);
        charMagicBar = new ProgressBar(0, 1, 0.01f, false, pbStyle);
        charDefenseLabel = new Label("Defense: Lv 1 (0%)", skin);
        charDefenseBar = new ProgressBar(0, 1, 0.01f, false, pbStyle);
        charVitalityLabel = new Label("Vitality: Lv 1 (0%)", skin);
        charVitalityBar = new ProgressBar(0, 1, 0.01f, false, pbStyle);

        statsTable.add(charLevelLabel).pad(2).left().row();
        statsTable.add(charHpLabel).pad(2).left().row();
        statsTable.add(charMpLabel).pad(2).left().row();
        statsTable.add(charTotalAttackLabel).pad(2).left().row();
        statsTable.add(charTotalDefenseLabel).padBottom(5).left().row();

        statsTable.add(new Label("--- SKILLS ---", skin)).padTop(5).padBottom(5).row();
        statsTable.add(charSwordLabel).pad(2).left().row();
        statsTable.add(charSwordBar).padBottom(5).left().row();
        statsTable.add(charDistanceLabel).pad(2).left().row();
        statsTable.add(charDistanceBar).padBottom(5).left().row();
        statsTable.add(charMagicLabel).pad(2).left().row();
        statsTable.add(charMagicBar).padBottom(5).left().row();
        statsTable.add(charDefenseLabel).pad(2).left().row();
        statsTable.add(charDefenseBar).padBottom(5).left().row();
        statsTable.add(charVitalityLabel).pad(2).left().row();
        statsTable.add(charVitalityBar).padBottom(5).left().row();

        Table equipTable = new Table();
        equipTable.add(new Label("Equipamentos", skin)).padBottom(10).colspan(2).row();
        
        String[] equipNames = {"Helmet", "Armor", "Weapon", "Shield", "Legs", "Boots", "Amulet", "Ring"};
        // Equipment slots use indices 100 to 107 of the shared inventory arrays, in the same order
        // as equipNames. showItemActionMenu treats any index of 100 or more as an equipped item.
        int[] equipIndices = {100, 101, 102, 103, 104, 105, 106, 107};

        Pixmap equipSlotBg = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        equipSlotBg.setColor(new Color(0.2f, 0.2f, 0.2f, 1f));
        equipSlotBg.fill();
        equipSlotBg.setColor(Color.GRAY);
        equipSlotBg.drawRectangle(0, 0, 64, 64);
        Texture equipSlotTex = new Texture(equipSlotBg);

        for (int i = 0; i < equipNames.length; i++) {
            int slotIndex = equipIndices[i];

            Stack stack = new Stack();
            Image bg = new Image(equipSlotTex);
            stack.add(bg);
            
            // Equipment slots create their icon and amount widgets here, so the same arrays serve
            // bag and equipment updates alike.
            inventorySlots[slotIndex] = new Image();
            inventorySlots[slotIndex].setScaling(Scaling.fit);
            stack.add(inventorySlots[slotIndex]);
            
            inventoryAmounts[slotIndex] = new Label("", skin);
            inventoryAmounts[slotIndex].setFontScale(0.8f);
            inventoryAmounts[slotIndex].setAlignment(Align.bottomRight);
            stack.add(inventoryAmounts[slotIndex]);

            stack.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Unlike bag slots, only an icon makes an equipment slot clickable; the amount
                    // label is not checked.
                    if (inventorySlots[slotIndex].getDrawable() != null) {
                        showItemActionMenu(slotIndex);
                    }
                }

                @Override
                public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                    if (pointer == -1 && inventoryNames[slotIndex] != null && !inventoryNames[slotIndex].isEmpty()) {
                        itemHoverLabel.setText(inventoryNames[slotIndex]);
                        itemHoverLabel.setColor(inventoryColors[slotIndex] != null ? inventoryColors[slotIndex] : Color.WHITE);
                        itemHoverLabel.setVisible(true);
                    }
                }

                @Override
                public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                    if (pointer == -1) {
                        itemHoverLabel.setVisible(false);
                    }
                }
            });

            Table rowTable = new Table();
            // Each row holds a 60 px name label and a 48 px slot. The 64 px slot texture is scaled
            // down to fit.
            rowTable.add(new Label(equipNames[i], skin)).width(60).left();
            rowTable.add(stack).size(48, 48).pad(2);
            equipTable.add(rowTable).pad(2).row();
        }

        charWindow.add(charTitle).colspan(2).pad(10).row();
        charWindow.add(statsTable).width(250).top().pad(10);
        charWindow.add(equipTable).width(250).top().pad(10);
        charWindow.setVisible(false);
        uiStage.addActor(charWindow);

        // Added last, so it draws above the windows. render also brings it to the front every
        // frame while it is shown.
        itemHoverLabel = new Label("", skin);
        itemHoverLabel.setVisible(false);
        uiStage.addActor(itemHoverLabel);

        // Enter sends message to active channel, or handles command
        chatInput.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode == Keys.ENTER) {
                    // Text is trimmed, so a line of only spaces counts as empty and is not sent.
                    String text = chatInput.getText().trim();
                    if (!text.isEmpty()) {
                        // Lines starting with a slash go out through the one-argument
                        // sendChatMessage with no channel, the same call checkTeleports uses for
                        // its command.
                        if (text.startsWith("/")) {
                            // Comandos
                            client.sendChatMessage(text);
                        } else {
                            // Mensagem normal no canal ativo
                            client.sendChatMessage(text, activeChatChannel);
                        }
                        chatInput.setText("");
                    }
                    // Focus is dropped even when nothing was sent, so Enter always hands the
                    // keyboard back to the game keys checked in render.
                    uiStage.setKeyboardFocus(null);
                    return true;
                } else if (keycode == Keys.ESCAPE) {
                    uiStage.setKeyboardFocus(null);
                    return true;
                }
                return false;
            }
        });

        // Runs last because it hides the panels just created and puts its own progress text in
        // statusLabel.
        startAssetUpdater();
    }

    // --- MAIN METHODS ---

    public boolean isChatFocused() {
        return uiStage != null && uiStage.getKeyboardFocus() == chatInput;
    }

    public void setServerStatus(boolean isOnline) {
        // The label change is posted to the render thread, so callers on other threads do not
        // touch scene2d directly.
        Gdx.app.postRunnable(() -> {
            if (serverStatusLabel == null) return;
            if (isOnline) {
                serverStatusLabel.setText("Server Status: ONLINE");
                serverStatusLabel.setColor(Color.GREEN);
            } else {
                serverStatusLabel.setText("Server Status: OFFLINE");
                serverStatusLabel.setColor(Color.RED);
            }
        });
    }

    public Touchpad getTouchpad() {
        return touchpad;
    }

    /**
     * Rebuilds the character list each time it is called and shows it in the shared login panel.
     * The HUD, chat, touchpad and action buttons are hidden, since this screen can also be reached
     * from inside the game.
     */
    public void showCharacterSelection(Network.CharacterData[] characters, Network.ClassData[] classes) {
        this.availableClasses = classes;

        // Hide Login & Register Groups
        loginGroup.setVisible(false);
        registerGroup.setVisible(false);
        createCharacterGroup.setVisible(false); // Garante que a tela de criar personagem também feche

        // Show Character Selection Group
        characterSelectionGroup.setVisible(true);

        // Ensure LoginTable is visible to show the Card/Panel
        loginTable.setVisible(true);
        statusLabel.setText("");
        hudTable.setVisible(false);
        chatTable.setVisible(false);
        if (chatToggleButton != null) chatToggleButton.setVisible(false);
        touchpad.setVisible(false);
        if (actionButtonGroup != null) actionButtonGroup.setVisible(false);

        // Clear previous content
        characterSelectionGroup.clearChildren();

        // Content is recreated after clearChildren, so nothing from an earlier list call remains.
        Label title = new Label("Select Character", skin);
        title.setFontScale(2f);
        title.setAlignment(Align.center);

        Table listTable = new Table();

        // Each button keeps its own CharacterData from the loop, so a click selects that
        // character's id.
        for (Network.CharacterData c : characters) {
            TextButton btn = new TextButton(c.name + " (Lv " + c.level + " " + c.className + ")", skin);
            btn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    client.sendSelectCharacter(c.id);
                }
            });
            listTable.add(btn).width(400).height(60).pad(10).row();
        }

        // The create button is offered only while fewer than 5 characters are listed.
        if (characters.length < 5) { // Max characters limit check
            TextButton createBtn = new TextButton("+ Create New Character", skin);
            createBtn.setColor(Color.GREEN);
            createBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    showCreateCharacter();
                }
            });
            listTable.add(createBtn).width(400).height(60).pad(10).row();
        }

        TextButton logoutBtn = new TextButton("Back to Login", skin);
        logoutBtn.setColor(Color.RED);
        logoutBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Back to login view
                characterSelectionGroup.setVisible(false);
                loginGroup.setVisible(true);
                // The UI goes back to login before the server is told, so the screen does not wait
                // for any answer.
                client.sendLogout();
            }
        });
        listTable.add(logoutBtn).width(400).height(60).padTop(30).row();

        characterSelectionGroup.addActor(title);
        characterSelectionGroup.addActor(listTable);

        // Manual layout within group since we aren't using LibGdx Table for this group
        title.setPosition(800/2, 600 - 80, Align.center);
        listTable.setPosition(800/2, 270, Align.center);
    }

    /**
     * Switches panels first and then refills the class names. With no classes received yet, the
     * select box keeps its previous items.
     */
    public void showCreateCharacter() {
        // Hide selection group, show create character group in same panel
        characterSelectionGroup.setVisible(false);
        createCharacterGroup.setVisible(true);

        // Populate classes
        if (availableClasses != null && classSelectBox != null) {
            // Only names are shown; the Create button later turns the selected name back into an
            // id by searching availableClasses.
            String[] classNames = new String[availableClasses.length];
            for (int i = 0; i < availableClasses.length; i++) {
                classNames[i] = availableClasses[i].name;
            }
            classSelectBox.setItems(classNames);
        }
    }

    /**
     * An empty group sized like the panel. showCharacterSelection fills it each time the server
     * sends the list.
     */
    private Group createCharacterSelectionGroup() {
        Group group = new Group();
        group.setSize(800, 600);
        return group;
    }

    private Group createCreateCharacterGroup() {
        Group group = new Group();
        group.setSize(800, 600);

        Table table = new Table();
        table.setFillParent(true);
        table.center();

        Label title = new Label("Create Character", skin);
        title.setFontScale(2f);

        TextField nameInput = new TextField("", skin);
        nameInput.setMessageText("Character Name");

        // Stored in a field so showCreateCharacter can refill it later; it starts empty.
        classSelectBox = new SelectBox<>(skin);

        TextButton createBtn = new TextButton("Create", skin);
        createBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                String name = nameInput.getText();
                // An empty name is ignored before any class lookup.
                if (name.isEmpty()) return;

                int classId = -1;
                // Looks up the id of the first class whose name equals the selection. If nothing
                // matches, classId stays -1 and no request is sent.
                for (Network.ClassData cd : availableClasses) {
                    if (cd.name.equals(classSelectBox.getSelected())) {
                        classId = cd.id;
                        break;
                    }
                }

                if (classId != -1) {
                    client.sendCreateCharacter(name, classId);
                }
            }
        });

        TextButton cancelBtn = new TextButton("Cancel", skin);
        cancelBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Cancel only swaps panels back; the typed name stays in the field for the next
                // visit.
                createCharacterGroup.setVisible(false);
                characterSelectionGroup.setVisible(true);
            }
        });

        table.add(title).colspan(2).padBottom(30).row();
        table.add(new Label("Name:", skin)).right().pad(10);
        table.add(nameInput).width(300).height(50).row();
        table.add(new Label("Class:", skin)).right().pad(10);
        table.add(classSelectBox).width(300).height(50).padBottom(30).row();
        table.add(cancelBtn).width(150).height(50).right().padRight(10);
        table.add(createBtn).width(150).height(50).left().row();

        group.addActor(table);
        return group;
    }

    /**
     * Widgets are placed at fixed coordinates inside the 800x600 group, with no table layout: for
     * example, the 340 px fields start at x = 230, which centres them.
     */
    private Group createLoginGroup() {
        Group group = new Group();
        group.setSize(800, 600);

        Label versionLabel = new Label("Alpha v1.5", skin);
        versionLabel.setPosition(360, 430);
        group.addActor(versionLabel);

        TextField userField = new TextField("", skin);
        userField.setMessageText("Username");
        userField.setAlignment(Align.center);
        userField.setSize(340, 50);
        userField.setPosition(230, 360);
        group.addActor(userField);

        TextField passField = new TextField("", skin);
        passField.setMessageText("Password");
        // Password mode with '*' hides the typed characters; getText() still returns the real text
        // sent to client.login.
        passField.setPasswordMode(true);
        passField.setPasswordCharacter('*');
        passField.setAlignment(Align.center);
        passField.setSize(340, 50);
        passField.setPosition(230, 260);
        group.addActor(passField);

        TextButton loginBtn = new TextButton("ENTRAR", skin);
        loginBtn.setSize(280, 60);
        loginBtn.setPosition(260, 160);
        group.addActor(loginBtn);

        TextButton toRegisterBtn = new TextButton("Criar Nova Conta", skin);
        toRegisterBtn.setSize(200, 40);
        toRegisterBtn.setPosition(300, 90);
        group.addActor(toRegisterBtn);

        loginBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The status text stays until a later setStatusMessage or screen change replaces
                // it.
                statusLabel.setText("Entrando...");
                client.login(userField.getText(), passField.getText());
            }
        });

        toRegisterBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Swaps to the register panel and clears any old login status.
                loginGroup.setVisible(false);
                registerGroup.setVisible(true);
                statusLabel.setText("");
            }
        });

        return group;
    }

    private Group createRegisterGroup() {
        Group group = new Group();
        group.setSize(800, 600);

        TextField userField = new TextField("", skin);
        userField.setMessageText("Username");
        userField.setAlignment(Align.center);
        userField.setSize(340, 50);
        userField.setPosition(230, 390);
        group.addActor(userField);

        TextField emailField = new TextField("", skin);
        emailField.setMessageText("Email");
        emailField.setAlignment(Align.center);
        emailField.setSize(340, 50);
        emailField.setPosition(230, 310);
        group.addActor(emailField);

        TextField passField = new TextField("", skin);
        passField.setMessageText("Password");
        passField.setPasswordMode(true);
        passField.setPasswordCharacter('*');
        passField.setAlignment(Align.center);
        passField.setSize(340, 50);
        passField.setPosition(230, 230);
        group.addActor(passField);

        TextButton registerBtn = new TextButton("REGISTRAR", skin);
        registerBtn.setSize(280, 60);
        registerBtn.setPosition(260, 130);
        group.addActor(registerBtn);

        TextButton toLoginBtn = new TextButton("Voltar ao Login", skin);
        toLoginBtn.setSize(200, 40);
        toLoginBtn.setPosition(300, 70);
        group.addActor(toLoginBtn);

        registerBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The status text stays until the server's answer causes another setStatusMessage
                // call.
                statusLabel.setText("Registrando...");
                client.register(userField.getText(), passField.getText());
            }
        });

        toLoginBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                registerGroup.setVisible(false);
                loginGroup.setVisible(true);
                statusLabel.setText("");
            }
        });

        return group;
    }

    public void showLogoutConfirmation() {
        Dialog dialog = new Dialog("", skin) {
            @Override
            protected void result(Object object) {
                // The dialog passes the object given with each button: true for Yes, false for No.
                // Only true logs out.
                if (object instanceof Boolean && (Boolean) object) {
                    client.sendLogout();
                    onLogoutSuccess();
                }
            }
        };
        
        Table contentTable = dialog.getContentTable();
        contentTable.pad(20);
        Label titleLabel = new Label("Sair do Jogo", skin);
        titleLabel.setColor(new Color(0.9f, 0.2f, 0.2f, 1f));
        titleLabel.setFontScale(1.3f);
        contentTable.add(titleLabel).padBottom(15).center().row();
        
        Label msgLabel = new Label("Deseja realmente sair do jogo?", skin);
        msgLabel.setFontScale(1.1f);
        contentTable.add(msgLabel).padBottom(20).center().row();
        
        TextButton yesBtn = new TextButton("Sim", skin);
        yesBtn.setColor(new Color(0.8f, 0.2f, 0.2f, 1f));
        dialog.button(yesBtn, true);
        
        TextButton noBtn = new TextButton("Não", skin);
        noBtn.setColor(new Color(0.2f, 0.6f, 0.2f, 1f));
        dialog.button(noBtn, false);
        
        Table buttonTable = dialog.getButtonTable();
        buttonTable.padBottom(15);
        // Every TextButton cell in the button row gets the same 120x40 size and 10 px padding.
        for (Actor button : buttonTable.getChildren()) {
            if (button instanceof TextButton) {
                buttonTable.getCell(button).width(120).height(40).pad(10);
            }
        }
        
        dialog.show(uiStage);
    }

    /**
     * Goes back from the game to character selection, not to login: the login table and selection
     * group are shown and every entity is removed from the engine. Unlike the network callbacks
     * below, it changes the UI without postRunnable.
     */
    public void onLogoutSuccess() {
        hudTable.setVisible(false);
        chatTable.setVisible(false);
        if (chatToggleButton != null) chatToggleButton.setVisible(false);
        if (inventoryToggleButton != null) inventoryToggleButton.setVisible(false);
        if (menuToggleButton != null) menuToggleButton.setVisible(false);
        if (charToggleButton != null) charToggleButton.setVisible(false);
        charWindow.setVisible(false);
        touchpad.setVisible(false);
        if (actionButtonGroup != null) actionButtonGroup.setVisible(false);
        inventoryWindow.setVisible(false);
        loginTable.setVisible(true);
        characterSelectionGroup.setVisible(true);
        engine.removeAllEntities();
    }

    /**
     * Switches from the login panel to the game screen. The menu starts closed: only MENU and the
     * chat icon are shown, while INV and CHAR stay hidden until the menu opens.
     * updateHudPotionButtons refreshes the potion icons from the saved bindings.
     */
    public void onLoginSuccess() {
        // Garantir execução na thread OpenGL
        Gdx.app.postRunnable(() -> {
            if (characterSelectionGroup != null) characterSelectionGroup.setVisible(false);
            if (uiStage != null) uiStage.setKeyboardFocus(null);
            
            loginTable.setVisible(false);
            if (bgImage != null) bgImage.setVisible(false);
            if (touchpad != null) touchpad.setVisible(true);
            if (actionButtonGroup != null) actionButtonGroup.setVisible(true);
            if (hudTable != null) hudTable.setVisible(true);
            if (chatToggleButton != null) chatToggleButton.setVisible(true);
            if (inventoryToggleButton != null) inventoryToggleButton.setVisible(false);
            if (charToggleButton != null) charToggleButton.setVisible(false);
            if (menuToggleButton != null) menuToggleButton.setVisible(true);
            if (chatTable != null) chatTable.setVisible(false);
            updateHudPotionButtons();
        });
    }

    /**
     * Resets everything to the login panel on the render thread: game widgets hidden, window flags
     * cleared, chat history emptied and all entities removed. Clearing isMenuOpen here keeps the
     * next MENU click in step with the hidden toggle buttons.
     */
    public void onDisconnected() {
        Gdx.app.postRunnable(() -> {
            loginTable.setVisible(true);
            loginGroup.setVisible(true);
            registerGroup.setVisible(false);
            characterSelectionGroup.setVisible(false);
            createCharacterGroup.setVisible(false);

            if (touchpad != null) touchpad.setVisible(false);
            if (actionButtonGroup != null) actionButtonGroup.setVisible(false);
            if (hudTable != null) hudTable.setVisible(false);

            if (chatToggleButton != null) chatToggleButton.setVisible(false);
            if (inventoryToggleButton != null) inventoryToggleButton.setVisible(false);
            if (menuToggleButton != null) menuToggleButton.setVisible(false);
            if (charToggleButton != null) charToggleButton.setVisible(false);
            charWindow.setVisible(false);
            isCharVisible = false;
            inventoryWindow.setVisible(false);
            isInventoryVisible = false;
            isMenuOpen = false;
            itemActionTable.setVisible(false);
            itemHoverLabel.setVisible(false);
            if (chatTable != null) chatTable.setVisible(false);

            // Both the shown labels and the stored history are cleared, so the next session starts
            // with an empty chat.
            if (chatMessagesTable != null) chatMessagesTable.clearChildren();
            for (Array<String> arr : chatHistory.values()) {
                arr.clear();
            }
            engine.removeAllEntities();

            // A reason taken from a system message is shown once and then reset, so a later plain
            // disconnect shows the generic text.
            if (customDisconnectReason != null) {
                setStatusMessage(customDisconnectReason);
                customDisconnectReason = null;
            } else {
                setStatusMessage("Connection lost. Please reconnect.");
            }
        });
    }

    /**
     * Posted to the render thread because callers include network callbacks and the asset updater.
     */
    public void setStatusMessage(String msg) {
        Gdx.app.postRunnable(() -> statusLabel.setText(msg));
    }

    /**
     * Stores a chat line in its channel's history and shows it only if that channel's tab is
     * active. Everything runs on the render thread, so the chat map and tables are only touched
     * from there. A null channel is dropped.
     */
    public void receiveChatMessage(String sender, String message, String channel) {
        Gdx.app.postRunnable(() -> {
            if (channel == null) return;
            
            // The system channel is also checked for a text about another connection; that message
            // becomes the next disconnect reason.
            if ("system".equals(channel) && message != null && message.contains("Outra conexao")) {
                customDisconnectReason = message;
            }

            // Stored already formatted, e.g. sender Ana and message hi become "[Ana]: hi", so
            // refreshChatDisplay can show history without the sender field.
            String formattedMsg = "[" + sender + "]: " + message;

            // Armazena no histórico do canal
            Array<String> history = chatHistory.get(channel);
            // Channels not in CHAT_CHANNELS get a history on first use. They have no tab, though,
            // so they are never displayed.
            if (history == null) {
                history = new Array<>();
                chatHistory.put(channel, history);
            }
            history.add(formattedMsg);
            // Keeps at most 100 lines per channel by dropping the oldest: the 101st message
            // removes the line at index 0.
            while (history.size > 100) {
                history.removeIndex(0);
            }

            // Se o canal ativo é o mesmo, exibe na UI
            if (channel.equals(activeChatChannel)) {
                addMessageToDisplay(formattedMsg, channel);
            }
        });
    }

    /**
     * Adds one wrapped label, tinted by channel, to the message table and scrolls to the bottom.
     * Unknown channels are drawn white.
     */
    private void addMessageToDisplay(String formattedMsg, String channel) {
        Label msgLabel = new Label(formattedMsg, skin);
        msgLabel.setWrap(true);
        msgLabel.setFontScale(0.85f);

        switch (channel) {
            case "global":  msgLabel.setColor(Color.CYAN); break;
            case "guild":   msgLabel.setColor(Color.ORANGE); break;
            case "party":   msgLabel.setColor(Color.YELLOW); break;
            case "private": msgLabel.setColor(Color.PINK); break;
            case "system":  msgLabel.setColor(new Color(1f, 0.85f, 0.3f, 1f)); break;
            case "area":    msgLabel.setColor(new Color(0.6f, 1f, 0.6f, 1f)); break;
            default:        msgLabel.setColor(Color.WHITE); break;
        }

        // layout() runs before setScrollPercentY so the new label's height is counted and the view
        // really ends at the last line.
        chatMessagesTable.add(msgLabel).width(450).left().padBottom(3).row();
        chatScroll.layout();
        chatScroll.setScrollPercentY(1);
    }

    /**
     * Order matters: the active channel is set first, so the tab styles and the rebuilt message
     * list both use the new channel.
     */
    private void switchChatChannel(String channel) {
        activeChatChannel = channel;
        updateChatTabStyles();
        refreshChatDisplay();
    }

    /**
     * The active tab is marked only by a larger font scale, 0.85 against 0.7; all tabs share the
     * same drawables.
     */
    private void updateChatTabStyles() {
        for (Map.Entry<String, TextButton> entry : chatTabButtons.entrySet()) {
            TextButton btn = entry.getValue();
            if (entry.getKey().equals(activeChatChannel)) {
                btn.getLabel().setFontScale(0.85f);
            } else {
                btn.getLabel().setFontScale(0.7f);
            }
        }
    }

    /**
     * Replaces the visible list with the stored history of the active channel, up to 100 lines,
     * and scrolls to the newest.
     */
    private void refreshChatDisplay() {
        chatMessagesTable.clearChildren();
        Array<String> history = chatHistory.get(activeChatChannel);
        if (history != null) {
            for (String msg : history) {
                addMessageToDisplay(msg, activeChatChannel);
            }
        }
        chatScroll.layout();
        chatScroll.setScrollPercentY(1);
    }

    /**
     * Forwards to the RenderSystem when the engine has one; otherwise the text is dropped.
     */
    public void spawnDamageText(String text, float x, float y) {
        RenderSystem rs = engine.getSystem(RenderSystem.class);
        if (rs != null) {
            rs.addDamageText(text, x, y);
        }
    }

    /**
     * Passes fixed RGB components 1, 1, 0 to the floating text.
     */
    public void spawnExpText(String text, float x, float y) {
        RenderSystem rs = engine.getSystem(RenderSystem.class);
        if (rs != null) {
            // Texto amarelo para XP
            rs.addFloatingText(text, x, y, 1f, 1f, 0f);
        }
    }

    /**
     * The hex string is parsed by Color.valueOf, and only its red, green and blue parts are passed
     * on, so any alpha in it is ignored.
     */
    public void spawnFloatingText(String text, String colorHex, float x, float y) {
        RenderSystem rs = engine.getSystem(RenderSystem.class);
        if (rs != null) {
            Color c = Color.valueOf(colorHex);
            rs.addFloatingText(text, x, y, c.r, c.g, c.b);
        }
    }

    // --- TELEPORT SYSTEM ---
    private boolean isTeleporting = false;

    /**
     * Called with the player's position. It sends the /tp 2 command once when the position lies
     * inside a rectangle object named teleporte1 on the layer teleport_01. The isTeleporting flag
     * blocks repeats until changeMap has swapped the map.
     */
    public void checkTeleports(float px, float py) {
        if (tiledMap == null || isTeleporting) return;

        // Maps without this layer never trigger a teleport.
        MapLayer teleportLayer = tiledMap.getLayers().get("teleport_01");
        if (teleportLayer == null) return;

        for (MapObject object : teleportLayer.getObjects()) {
            if ("teleporte1".equals(object.getName())) {
                if (object instanceof RectangleMapObject) {
                    Rectangle rect = ((RectangleMapObject) object).getRectangle();
                    if (rect.contains(px, py)) {
                        System.out.println("Teleporting to MapTest1.tmx");
                        // The flag is set before the command goes out, so the next frames, while
                        // the player still stands in the rectangle, send nothing more.
                        isTeleporting = true;
                        client.sendChatMessage("/tp 2");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Replaces the map on the render thread: disposes the old map, loads the new file, passes the
     * new pixel bounds to movement and camera, moves the local player to the start point and
     * removes other players, mobs and drops. The flag blocks teleports until the swap is done.
     */
    public void changeMap(String mapFile, float startX, float startY) {
        // Set at once, before the posted work runs, so checkTeleports cannot send another request
        // in the frames in between.
        isTeleporting = true;
        Gdx.app.postRunnable(() -> {
            // The renderer gets the new map at once through setMap, so it never draws the disposed
            // one.
            tiledMap.dispose();
            tiledMap = new TmxMapLoader().load(mapFile);
            mapRenderer.setMap(tiledMap);

            int mapW = tiledMap.getProperties().get("width", Integer.class);
            int mapH = tiledMap.getProperties().get("height", Integer.class);
            int tileW = tiledMap.getProperties().get("tilewidth", Integer.class);
            int tileH = tiledMap.getProperties().get("tileheight", Integer.class);
            float pixelMapWidth = mapW * tileW;
            float pixelMapHeight = mapH * tileH;

            // Atualiza os limites reais para impedir de sair do mapa
            engine.getSystem(MovementSystem.class).updateMapBounds(pixelMapWidth, pixelMapHeight);
            // Both systems must get the new bounds. Otherwise movement and camera would still be
            // clamped to the old map's size.
            engine.getSystem(CameraSystem.class).updateMapBounds(pixelMapWidth, pixelMapHeight);

            // Teleport local player
            ImmutableArray<Entity> allEntities = engine.getEntities();
            // Walks from the end because entities are removed inside the loop; removing at index i
            // leaves the entries below i where the loop expects them. Entities with none of the
            // three components stay in the engine.
            for (int i = allEntities.size() - 1; i >= 0; i--) {
                Entity e = allEntities.get(i);
                PlayerComponent pComp = e.getComponent(PlayerComponent.class);
                if (pComp != null) {
                    if (pComp.isLocalPlayer) {
                        PositionComponent pos = e.getComponent(PositionComponent.class);
                        pos.x = startX;
                        pos.y = startY;
                    } else {
                        engine.removeEntity(e);
                    }
                } else if (e.getComponent(MobComponent.class) != null) {
                    engine.removeEntity(e);
                } else if (e.getComponent(ItemDropComponent.class) != null) {
                    engine.removeEntity(e);
                }
            }
            // Cleared only after the player has been moved, so the new position is used when
            // teleport checks resume.
            isTeleporting = false;
        });
    }
    // ------------------------

    @Override
    public void resize(int width, int height) {
        // Each viewport is updated on its own; the stage camera is recentred with the true flag,
        // the world camera is left to CameraSystem.
        viewport.update(width, height);
        uiStage.getViewport().update(width, height, true);
    }

    /**
     * Fills the character window from the local player's component. A skill needs 100 times 1.5 to
     * the power of level minus 1 exp: level 3 needs 225, so 90 exp shows 40.0% and sets the bar to
     * 0.4. Nothing changes when the window is hidden or there is no local player.
     */
    private void updateCharWindowDisplay() {
        if (!isCharVisible) return;

        Entity player = null;
        ImmutableArray<Entity> entities = engine.getEntitiesFor(Family.all(PlayerComponent.class).get());
        for(Entity e : entities) {
             PlayerComponent pc = e.getComponent(PlayerComponent.class);
             if(pc != null && pc.isLocalPlayer) {
                 player = e; break;
             }
        }

        if (player != null) {
            PlayerComponent pc = player.getComponent(PlayerComponent.class);
            charLevelLabel.setText("Level: " + pc.level);
            charHpLabel.setText("HP: " + pc.hp + " / " + pc.maxHp);
            charMpLabel.setText("MP: " + pc.mp + " / " + pc.maxMp);
            charTotalAttackLabel.setText("Total Attack: " + pc.totalAttack);
            charTotalDefenseLabel.setText("Total Defense: " + pc.totalDefense);

            // The cast to float comes before the multiplication by 100, so the requirement is
            // computed in float. Level 1 needs exactly 100.
            float swordReq = (float) Math.pow(1.5, pc.swordLevel - 1) * 100;
            float swordPct = pc.swordExp / swordReq;
            // Locale.US keeps the decimal point a dot, whatever the device language.
            charSwordLabel.setText(String.format(Locale.US, "Sword: Lv %d (%.1f%%)", pc.swordLevel, swordPct * 100));
            charSwordBar.setValue(swordPct);

            float distReq = (float) Math.pow(1.5, pc.distanceLevel - 1) * 100;
            float distPct = pc.distanceExp / distReq;
            charDistanceLabel.setText(String.format(Locale.US, "Distance: Lv %d (%.1f%%)", pc.distanceLevel, distPct * 100));
            charDistanceBar.setValue(distPct);

            float magReq = (float) Math.pow(1.5, pc.magicLevel - 1) * 100;
            float magPct = pc.magicExp / magReq;
            charMagicLabel.setText(String.format(Locale.US, "Magic: Lv %d (%.1f%%)", pc.magicLevel, magPct * 100));
            charMagicBar.setValue(magPct);

            float defReq = (float) Math.pow(1.5, pc.defenseLevel - 1) * 100;
            float defPct = pc.defenseExp / defReq;
            charDefenseLabel.setText(String.format(Locale.US, "Defense: Lv %d (%.1f%%)", pc.defenseLevel, defPct * 100));
            charDefenseBar.setValue(defPct);

            float vitReq = (float) Math.pow(1.5, pc.vitalityLevel - 1) * 100;
            float vitPct = pc.vitalityExp / vitReq;
            charVitalityLabel.setText(String.format(Locale.US, "Vitality: Lv %d (%.1f%%)", pc.vitalityLevel, vitPct * 100));
            charVitalityBar.setValue(vitPct);
        }
    }

    /**
     * Stores one slot's server data and sets its icon and amount, on the render thread. A null
     * icon or an amount of zero or less empties the slot. Indices outside 0 to 109 are ignored,
     * and every accepted update also refreshes the potion buttons, since counts may have changed.
     */
    public void updateInventorySlot(int index, String iconPath, int amount, String name, String nameColor, int cooldown, String type) {
        Gdx.app.postRunnable(() -> {
            if (index >= 0 && index < 110) {
                if (iconPath != null && amount > 0) {
                    this.inventoryNames[index] = name;
                    this.inventoryIconPaths[index] = iconPath;
                    this.inventoryTypes[index] = type;
                    this.inventoryCooldowns[index] = cooldown;
                    // Only colors written with a leading # are parsed; the # is removed first, so
                    // "#FF0000" becomes red. Anything else, null included, becomes white.
                    if (nameColor != null && nameColor.startsWith("#")) this.inventoryColors[index] = Color.valueOf(nameColor.replace("#", ""));
                    else this.inventoryColors[index] = Color.WHITE;
                    Texture itemTex = itemTextures.get(iconPath);
                    // The icon path "default" is never loaded. Other paths go through the cache
                    // first; a cache miss calls loadTexture, which may start a download and return
                    // null.
                    if (itemTex == null && !iconPath.equals("default")) { itemTex = loadTexture(iconPath); if (itemTex != null) itemTextures.put(iconPath, itemTex); }
                    if (itemTex != null) this.inventorySlots[index].setDrawable(new TextureRegionDrawable(itemTex));
                    else {
                        // The gray 32x32 placeholder is created once and cached under "fallback",
                        // so every slot with a missing icon shares it.
                        if (!itemTextures.containsKey("fallback")) { Pixmap p = new Pixmap(32, 32, Pixmap.Format.RGBA8888); p.setColor(Color.LIGHT_GRAY); p.fill(); itemTextures.put("fallback", new Texture(p)); }
                        this.inventorySlots[index].setDrawable(new TextureRegionDrawable(itemTextures.get("fallback")));
                    }
                    // A stack of one shows no number. The HUD counters rely on this and count an
                    // empty label as one item.
                    if (amount > 1) this.inventoryAmounts[index].setText(String.valueOf(amount));
                    else this.inventoryAmounts[index].setText("");
                } else {
                    this.inventorySlots[index].setDrawable(null); this.inventoryAmounts[index].setText("");
                    this.inventoryNames[index] = null; this.inventoryColors[index] = null; this.inventoryIconPaths[index] = null; this.inventoryTypes[index] = null; this.inventoryCooldowns[index] = 0;
                }
                updateHudPotionButtons();
            }
        });
    }

    @Override
    public void render() {
        // Delta is read once per frame and used both by the engine and by the stage actions.
        float delta = Gdx.graphics.getDeltaTime();
        ScreenUtils.clear(0, 0, 0, 1);

        // Update Engine ONLY if NOT in Login Screen
        if (!loginTable.isVisible()) {
            // The world viewport is applied before the engine update, so rendering systems draw
            // with the 800x600 world projection; the stage viewport is applied again before the UI
            // is drawn.
            viewport.apply();
            engine.update(delta);

            if (isCharVisible) {
                updateCharWindowDisplay();
            }

            // Desktop input (Disabled if chatting with Spacebar)
            if (Gdx.input.isKeyJustPressed(Keys.SPACE) && !isChatFocused()) {
                // SPACE acts like the attack button.
                performAttack(true);
            }
            if (Gdx.input.isKeyJustPressed(Keys.I) && !isChatFocused()) {
                isInventoryVisible = !isInventoryVisible;
                inventoryWindow.setVisible(isInventoryVisible);
            }

            // autoAttack check
            ImmutableArray<Entity> localPlayers = engine.getEntitiesFor(Family.all(PlayerComponent.class).get());
            for (Entity p : localPlayers) {
                PlayerComponent pc = p.getComponent(PlayerComponent.class);
                if (pc.isLocalPlayer) {
                    // The timer only advances while a local player exists. For example, with
                    // attackSpeed 1.5 and a target set, an auto attack is tried once 1.5 s have
                    // passed since the last one.
                    autoAttackTimer += delta;
                    // With no target the timer keeps growing, so the next manual or auto attack
                    // can fire immediately.
                    if (pc.targetEntityId != -1 && autoAttackTimer >= pc.attackSpeed) {
                        performAttack(false); // Auto attack / retarget logic
                    }
                    break;
                }
            }

            // Update HUD Stats
            if (hudTable.isVisible()) {
                ImmutableArray<Entity> players = engine.getEntitiesFor(Family.all(PlayerComponent.class).get());
                for (Entity p : players) {
                    PlayerComponent pc = p.getComponent(PlayerComponent.class);
                    if (pc.isLocalPlayer) {
                        hpLabel.setText(pc.hp + " / " + pc.maxHp);
                        mpLabel.setText(pc.mp + " / " + pc.maxMp);

                        // Level exp requirement here is level times 100: level 4 needs 400, so 150
                        // exp shows 37% because the cast to int cuts off 37.5.
                        int maxExp = pc.level * 100;
                        int expPercent = 0;
                        if (maxExp > 0) expPercent = (int) ((pc.exp / (float) maxExp) * 100);

                        expLabel.setText("LVL " + pc.level + " - " + expPercent + "%");

                        // Atualiza o texto de ouro com formatação PT-BR (ex: 1.000)
                        String formattedGold = String.format(new Locale("pt", "BR"), "%,d", pc.gold);
                        goldLabel.setText(formattedGold);

                        // A zero maximum is replaced by 1, so the bar gets a range of 0 to 1 and
                        // shows empty.
                        hpBar.setRange(0, pc.maxHp > 0 ? pc.maxHp : 1);
                        hpBar.setValue(pc.hp);
                        mpBar.setRange(0, pc.maxMp > 0 ? pc.maxMp : 1);
                        mpBar.setValue(pc.mp);
                        expBar.setRange(0, maxExp > 0 ? maxExp : 1);
                        expBar.setValue(pc.exp);

                        fpsLabel.setText("FPS: " + Gdx.graphics.getFramesPerSecond());

                        // Atualiza cronômetros das poções
                        long now = System.currentTimeMillis();
                        if (equippedSlot1IconPath != null) {
                            // The cooldown comes from the first bag slot, 0 to 19, holding the
                            // bound icon. With no such slot it stays 0, and the count branch runs
                            // instead.
                            int cooldown = 0; for(int i=0;i<20;i++) { if(equippedSlot1IconPath.equals(inventoryIconPaths[i])) { cooldown = inventoryCooldowns[i]; break; } }
                            long lastUse = lastItemUseTimes.getOrDefault(equippedSlot1IconPath, 0L);
                            long elapsed = now - lastUse;
                            // The cooldown is in milliseconds: 2000 ms with the last use 500 ms
                            // ago shows 1.5s in yellow.
                            if (elapsed < cooldown) {
                                float rem = (cooldown - elapsed) / 1000f;
                                hudHpPotionLabel.setText(String.format(Locale.US, "%.1fs", rem));
                                hudHpPotionLabel.setColor(Color.YELLOW);
                            } else {
                                int totalAmount = 0;
                                // Adds up every bag slot with the bound icon, counting an empty
                                // amount label as 1: labels "5" and "" give x6. A total of 0 shows
                                // a red 0.
                                for(int i=0;i<20;i++) { if(equippedSlot1IconPath.equals(inventoryIconPaths[i])) { String amtStr = inventoryAmounts[i].getText().toString(); totalAmount += amtStr.isEmpty() ? 1 : Integer.parseInt(amtStr); } }
                                hudHpPotionLabel.setText(totalAmount > 0 ? "x" + totalAmount : "0");
                                hudHpPotionLabel.setColor(totalAmount > 0 ? Color.WHITE : Color.RED);
                            }
                        }

                        if (equippedSlot2IconPath != null) {
                            // Same cooldown and count steps as slot 1, applied to the slot 2
                            // binding and label.
                            int cooldown = 0; for(int i=0;i<20;i++) { if(equippedSlot2IconPath.equals(inventoryIconPaths[i])) { cooldown = inventoryCooldowns[i]; break; } }
                            long lastUse = lastItemUseTimes.getOrDefault(equippedSlot2IconPath, 0L);
                            long elapsed = now - lastUse;
                            if (elapsed < cooldown) {
                                float rem = (cooldown - elapsed) / 1000f;
                                hudMpPotionLabel.setText(String.format(Locale.US, "%.1fs", rem));
                                hudMpPotionLabel.setColor(Color.YELLOW);
                            } else {
                                int totalAmount = 0;
                                for(int i=0;i<20;i++) { if(equippedSlot2IconPath.equals(inventoryIconPaths[i])) { String amtStr = inventoryAmounts[i].getText().toString(); totalAmount += amtStr.isEmpty() ? 1 : Integer.parseInt(amtStr); } }
                                hudMpPotionLabel.setText(totalAmount > 0 ? "x" + totalAmount : "0");
                                hudMpPotionLabel.setColor(totalAmount > 0 ? Color.WHITE : Color.RED);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Atualiza posição do Tooltip de nome do item para seguir o mouse
        if (itemHoverLabel != null && itemHoverLabel.isVisible()) {
            // The mouse position is converted to stage coordinates, so the tooltip follows the
            // cursor at a 15 px offset whatever the window size.
            Vector2 mouse = uiStage.screenToStageCoordinates(new Vector2(Gdx.input.getX(), Gdx.input.getY()));
            itemHoverLabel.setPosition(mouse.x + 15, mouse.y - 15);
            itemHoverLabel.toFront();
        }

        uiStage.act(delta);
        // The stage viewport is applied again because the world viewport was the last one applied
        // before the engine update.
        uiStage.getViewport().apply();
        uiStage.draw();
    }

    @Override
    public void dispose() {
        // The map, renderer, RenderSystem, cached item textures, network client, stage and skin
        // are all released.
        tiledMap.dispose();
        mapRenderer.dispose();
        engine.getSystem(RenderSystem.class).dispose();
        for (Texture t : itemTextures.values()) t.dispose();
        client.close();
        uiStage.dispose();
        skin.dispose();
    }

    /**
     * Chooses and attacks a target for the local player. A manual call with a target still in
     * range cycles to the next mob in range. A manual call with no valid target picks the closest
     * mob in range. An auto call whose target left range clears the target. The attack is sent
     * only when the timer has reached attackSpeed, so a manual press during the wait can change
     * the target without attacking.
     */
    private void performAttack(boolean isManual) {
        ImmutableArray<Entity> players = engine.getEntitiesFor(Family.all(PlayerComponent.class).get());
        for (Entity p : players) {
            PlayerComponent pc = p.getComponent(PlayerComponent.class);
            if (pc.isLocalPlayer) {
                int targetToAttack = pc.targetEntityId;
                
                PositionComponent playerPos = p.getComponent(PositionComponent.class);
                if (playerPos != null) {
                    ImmutableArray<Entity> mobs = engine.getEntitiesFor(Family.all(MobComponent.class, PositionComponent.class).get());
                    
                    // Check if current target is still valid
                    boolean currentTargetValid = false;
                    // The current target is valid only when a mob with that network id exists and
                    // lies within attackRange; squared distances avoid a square root.
                    if (targetToAttack != -1) {
                        for (Entity m : mobs) {
                            if (m.getComponent(MobComponent.class).networkId == targetToAttack) {
                                PositionComponent mobPos = m.getComponent(PositionComponent.class);
                                float dx = mobPos.x - playerPos.x; float dy = mobPos.y - playerPos.y;
                                if (dx*dx + dy*dy <= pc.attackRange * pc.attackRange) {
                                    currentTargetValid = true;
                                }
                                break;
                            }
                        }
                    }

                    // Cycling follows engine order among mobs in range. With ids [7, 12, 30] in
                    // range, target 12 becomes 30 and target 30 wraps to 7. With a single mob in
                    // range the target stays the same.
                    if (isManual && currentTargetValid) {
                        // Se o alvo atual é válido e o jogador apertou manualmente, alterna (cycle) para o próximo mob!
                        java.util.List<Integer> validTargets = new ArrayList<>();
                        for (Entity m : mobs) {
                            PositionComponent mobPos = m.getComponent(PositionComponent.class);
                            float dx = mobPos.x - playerPos.x; float dy = mobPos.y - playerPos.y;
                            if (dx*dx + dy*dy <= pc.attackRange * pc.attackRange) {
                                validTargets.add(m.getComponent(MobComponent.class).networkId);
                            }
                        }
                        if (validTargets.size() > 1) {
                            int currentIndex = validTargets.indexOf(targetToAttack);
                            if (currentIndex != -1) {
                                // The modulo wraps the last index back to the first.
                                int nextIndex = (currentIndex + 1) % validTargets.size();
                                targetToAttack = validTargets.get(nextIndex);
                                pc.targetEntityId = targetToAttack;
                            }
                        }
                    }
                    
                    // This block runs only when the target is missing or out of range. After a
                    // manual cycle it is skipped because the old target was valid.
                    if (!currentTargetValid) {
                        // If manual and the target is valid, we already handled it above. If not valid, find closest.
                        // If NOT manual (auto-attack tick), and the current target IS NOT VALID (out of range), clear it to stop auto-attacking.
                        // It should NOT auto-select a new target!
                        if (targetToAttack != -1 && !isManual) {
                            // An auto tick drops an out-of-range target instead of choosing a new
                            // one, so auto attacks stop until the player attacks by hand or taps a
                            // mob.
                            pc.targetEntityId = -1;
                            targetToAttack = -1;
                        } else {
                            // It is a manual attack and the old target is invalid, OR we have no target yet.
                            // Find the closest mob to acquire a NEW target!
                            float closestDist = pc.attackRange * pc.attackRange;
                            int closestId = -1;
                            for (Entity m : mobs) {
                                PositionComponent mobPos = m.getComponent(PositionComponent.class);
                                float dx = mobPos.x - playerPos.x; float dy = mobPos.y - playerPos.y;
                                float dist2 = dx*dx + dy*dy;
                                if (dist2 <= closestDist) {
                                    closestDist = dist2;
                                    closestId = m.getComponent(MobComponent.class).networkId;
                                }
                            }
                            if (closestId != -1) {
                                targetToAttack = closestId;
                                pc.targetEntityId = closestId;
                            } else {
                                pc.targetEntityId = -1;
                                targetToAttack = -1;
                            }
                        }
                    }
                }

                // The timer check applies to both manual and auto calls; resetting it to zero
                // starts the next wait of attackSpeed seconds.
                if (targetToAttack != -1 && autoAttackTimer >= pc.attackSpeed) {
                    client.sendAttack(targetToAttack);
                    autoAttackTimer = 0f;
                }
                break;
            }
        }
    }

    /**
     * Reads the two bindings saved by saveEquippedPotions. A missing key gives null, which means
     * the button is unbound.
     */
    private void loadEquippedPotions() {
        Preferences prefs = Gdx.app.getPreferences("DarkMMORPGOpts");
        equippedSlot1IconPath = prefs.getString("equippedSlot1IconPath", null);
        equippedSlot2IconPath = prefs.getString("equippedSlot2IconPath", null);
    }

    /**
     * A null binding removes its key instead of saving a value, so loadEquippedPotions returns
     * null for it again.
     */
    private void saveEquippedPotions() {
        Preferences prefs = Gdx.app.getPreferences("DarkMMORPGOpts");
        if (equippedSlot1IconPath != null) {
            prefs.putString("equippedSlot1IconPath", equippedSlot1IconPath);
        } else {
            prefs.remove("equippedSlot1IconPath");
        }
        if (equippedSlot2IconPath != null) {
            prefs.putString("equippedSlot2IconPath", equippedSlot2IconPath);
        } else {
            prefs.remove("equippedSlot2IconPath");
        }
        // flush() writes the values to storage; without it they are lost when the app closes.
        prefs.flush();
    }

    /**
     * Refreshes both potion buttons on the render thread: the icon from the texture cache and the
     * total count from the bag slots. An unbound slot shows nothing, and a bound icon with no
     * matching bag slot shows a red 0.
     */
    public void updateHudPotionButtons() {
        Gdx.app.postRunnable(() -> {
            // Update HP Potion (Slot 1)
            if (equippedSlot1IconPath == null) {
                hudHpPotionImage.setDrawable(null);
                hudHpPotionLabel.setText("");
            } else {
                // Only textures already in the cache are shown; a missing one leaves the icon
                // empty until a later update finds it.
                Texture tex = itemTextures.get(equippedSlot1IconPath);
                if (tex != null) {
                    hudHpPotionImage.setDrawable(new TextureRegionDrawable(tex));
                } else {
                    hudHpPotionImage.setDrawable(null);
                }
                
                // Counts across bag slots 0 to 19 only, with an empty amount label counting as 1,
                // the same rule render uses.
                int totalAmount = 0;
                for(int i=0;i<20;i++) {
                    if(equippedSlot1IconPath.equals(inventoryIconPaths[i])) {
                        String amtStr = inventoryAmounts[i].getText().toString();
                        totalAmount += amtStr.isEmpty() ? 1 : Integer.parseInt(amtStr);
                    }
                }
                hudHpPotionLabel.setText(totalAmount > 0 ? "x" + totalAmount : "0");
                hudHpPotionLabel.setColor(totalAmount > 0 ? Color.WHITE : Color.RED);
            }

            // Update MP Potion (Slot 2)
            if (equippedSlot2IconPath == null) {
                hudMpPotionImage.setDrawable(null);
                hudMpPotionLabel.setText("");
            } else {
                Texture tex = itemTextures.get(equippedSlot2IconPath);
                if (tex != null) {
                    hudMpPotionImage.setDrawable(new TextureRegionDrawable(tex));
                } else {
                    hudMpPotionImage.setDrawable(null);
                }
                
                int totalAmount = 0;
                for(int i=0;i<20;i++) {
                    if(equippedSlot2IconPath.equals(inventoryIconPaths[i])) {
                        String amtStr = inventoryAmounts[i].getText().toString();
                        totalAmount += amtStr.isEmpty() ? 1 : Integer.parseInt(amtStr);
                    }
                }
                hudMpPotionLabel.setText(totalAmount > 0 ? "x" + totalAmount : "0");
                hudMpPotionLabel.setColor(totalAmount > 0 ? Color.WHITE : Color.RED);
            }
        });
    }

    /**
     * Uses the first bag slot holding the bound icon, unless that icon's cooldown is still running
     * on this client. Null or empty bindings and icons missing from the bag do nothing.
     */
    private void useEquippedPotion(String iconPath) {
        if (iconPath == null || iconPath.isEmpty()) return;
        
        // Procura o slot que contem esta poção
        int foundSlot = -1;
        // Only bag slots are searched, so an item at an equipment index cannot be used from the
        // potion buttons.
        for (int i = 0; i < 20; i++) {
            if (iconPath.equals(inventoryIconPaths[i])) {
                foundSlot = i;
                break;
            }
        }

        if (foundSlot != -1) {
            // Verifica se o item está em cooldown temporal no lado cliente para evitar flood
            long now = System.currentTimeMillis();
            long lastUse = lastItemUseTimes.getOrDefault(iconPath, 0L);
            int cooldown = inventoryCooldowns[foundSlot];

            // A click within the cooldown is dropped without any message. With a 1000 ms cooldown,
            // a second click 400 ms later does nothing.
            if (now - lastUse < cooldown) {
                // Ainda em cooldown, ignora o clique silenciosamente
                return;
            }

            // Atualiza o tempo local antes de enviar ao servidor
            lastItemUseTimes.put(iconPath, now);
            // The use time is recorded before the request is sent, so rapid repeated clicks stay
            // blocked even before the server replies.
            client.sendItemUseRequest(foundSlot);
        }
    }

    /**
     * Fills the shared popup for one slot. Items that are not of type equipment get Use and the
     * two potion binding buttons. Equipment gets Equip in a bag slot and Unequip at index 100 or
     * above, and both send the same item use request with the slot index. A Cancel button is
     * always added.
     */
    public void showItemActionMenu(int slotIndex) {
        itemActionTable.clearChildren();

        Label title = new Label(inventoryNames[slotIndex] != null ? inventoryNames[slotIndex] : "Item", skin);
        title.setColor(Color.GOLD);
        itemActionTable.add(title).pad(10).row();

        String type = inventoryTypes[slotIndex];
        // The type check ignores case, so "Equipment" and "EQUIPMENT" count too. A null type is
        // treated as a usable item.
        boolean isEquipment = type != null && type.equalsIgnoreCase("equipment");

        if (!isEquipment) {
            // Potion and Misc
            TextButton useBtn = new TextButton("Usar", skin);
            useBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Client-side cooldown check using lastItemUseTimes
                    String iconPath = inventoryIconPaths[slotIndex];
                    // The icon path is read at click time, so the cooldown that applies is that of
                    // whatever item sits in the slot then. A slot without an icon skips the
                    // cooldown check.
                    if (iconPath != null) {
                        long now = System.currentTimeMillis();
                        long lastUse = lastItemUseTimes.getOrDefault(iconPath, 0L);
                        int cooldown = inventoryCooldowns[slotIndex];
                        if (now - lastUse < cooldown) return;
                        lastItemUseTimes.put(iconPath, now);
                    }
                    client.sendItemUseRequest(slotIndex);
                    itemActionTable.setVisible(false);
                }
            });
            itemActionTable.add(useBtn).width(160).height(35).pad(5).row();

            TextButton equipHpBtn = new TextButton("Equipar Slot 1", skin);
            equipHpBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Binds whatever icon the slot holds when clicked, then saves it and refreshes
                    // the HUD button.
                    equippedSlot1IconPath = inventoryIconPaths[slotIndex];
                    saveEquippedPotions();
                    updateHudPotionButtons();
                    itemActionTable.setVisible(false);
                }
            });
            itemActionTable.add(equipHpBtn).width(160).height(35).pad(5).row();

            TextButton equipMpBtn = new TextButton("Equipar Slot 2", skin);
            equipMpBtn.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    equippedSlot2IconPath = inventoryIconPaths[slotIndex];
                    saveEquippedPotions();
                    updateHudPotionButtons();
                    itemActionTable.setVisible(false);
                }
            });
            itemActionTable.add(equipMpBtn).width(160).height(35).pad(5).row();
        } else {
            // Indices below 100 are bag slots, and 100 to 107 are the equipment slots made in
            // setupUI.
            if (slotIndex < 100) {
                TextButton equipBtn = new TextButton("Equipar", skin);
                equipBtn.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        client.sendItemUseRequest(slotIndex);
                        itemActionTable.setVisible(false);
                    }
                });
                itemActionTable.add(equipBtn).width(160).height(35).pad(5).row();
            } else {
                TextButton unequipBtn = new TextButton("Desequipar", skin);
                unequipBtn.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        client.sendItemUseRequest(slotIndex);
                        itemActionTable.setVisible(false);
                    }
                });
                itemActionTable.add(unequipBtn).width(160).height(35).pad(5).row();
            }
        }

        TextButton cancelBtn = new TextButton("Cancelar", skin);
        cancelBtn.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                itemActionTable.setVisible(false);
            }
        });
        itemActionTable.add(cancelBtn).width(160).height(35).pad(5).row();

        // The popup opens at a fixed stage point, (540, 250), not next to the clicked slot.
        itemActionTable.setPosition(540, 250);
        itemActionTable.setVisible(true);
        itemActionTable.toFront();
    }

    /**
     * Looks for the image in local storage first, then through getAssetHandle. When both fail, it
     * starts a background download and returns null, and the caller shows a placeholder. The first
     * try's exceptions are ignored so the second path still runs.
     */
    public static Texture loadTexture(String path) {
        if (path == null || path.isEmpty()) return null;
        try {
            if (Gdx.files.local(path).exists()) return new Texture(Gdx.files.local(path));
        } catch (Exception ignored) {}
        try {
            // getAssetHandle checks local, then external, then internal files; new Texture throws
            // when none of them can be read, which triggers the download.
            return new Texture(Main.getAssetHandle(path));
        } catch (Exception e) {
            downloadAsset(path);
            return null;
        }
    }

    /**
     * Fetches one asset over HTTP on a new thread and saves it under the same relative path. Paths
     * that fail isRelativeAssetPath or are already downloading are skipped. On success the render
     * thread drops the cached texture and reloads every bag slot showing that icon.
     */
    public static void downloadAsset(String path) {
        if (!isRelativeAssetPath(path)) return;
        // The set keeps two slots with the same missing icon from starting two downloads of the
        // same file.
        if (downloadingPaths.contains(path)) return;
        downloadingPaths.add(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The asset path is appended unchanged to the base URL, e.g. items/potion.png
                    // is fetched from /assets/items/potion.png.
                    String urlStr = "http://" + SERVER_HOST + "/assets/" + path;
                    URL url = new URL(urlStr);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET"); conn.setConnectTimeout(5000); conn.setReadTimeout(5000);
                    if (conn.getResponseCode() == 200) {
                        try {
                            FileHandle localFile = Gdx.files.local(path);
                            localFile.parent().mkdirs();
                            // Copies the response in 4096-byte chunks into a local file,
                            // overwriting any earlier copy.
                            try (InputStream in = conn.getInputStream(); OutputStream out = localFile.write(false)) {
                                byte[] buffer = new byte[4096]; int bytesRead; while ((bytesRead = in.read(buffer)) != -1) out.write(buffer, 0, bytesRead);
                            }
                        } catch (Exception e) {
                            // When the local write fails, the file is requested a second time and
                            // written to the external assets folder, which getAssetHandle also
                            // checks.
                            FileHandle extFile = Gdx.files.external(".darkmmorpg/assets/" + path);
                            extFile.parent().mkdirs();
                            HttpURLConnection conn2 = (HttpURLConnection) url.openConnection();
                            conn2.setRequestMethod("GET"); conn2.setConnectTimeout(5000); conn2.setReadTimeout(5000);
                            if (conn2.getResponseCode() == 200) {
                                try (InputStream in = conn2.getInputStream(); OutputStream out = extFile.write(false)) {
                                    byte[] buffer = new byte[4096]; int bytesRead; while ((bytesRead = in.read(buffer)) != -1) out.write(buffer, 0, bytesRead);
                                }
                            }
                        }
                        System.out.println("Downloaded asset: " + path);
                        // The refresh runs on the render thread, because it creates textures and
                        // changes widgets.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                Main activeMain = null;
                                if (Gdx.app.getApplicationListener() instanceof Main) activeMain = (Main) Gdx.app.getApplicationListener();
                                if (activeMain != null) {
                                    // The cached entry, for example the gray placeholder stored by
                                    // loadTexture's caller, is removed so the next
                                    // updateInventorySlot loads the new file.
                                    activeMain.itemTextures.remove(path);
                                    for (int i = 0; i < 20; i++) {
                                        if (path.equals(activeMain.inventoryIconPaths[i])) {
                                            String amtStr = activeMain.inventoryAmounts[i].getText().toString();
                                            int amt = amtStr.isEmpty() ? 1 : Integer.parseInt(amtStr);
                                            // Replays each matching slot with its current data.
                                            // The color goes back as "#" plus its hex string, so
                                            // the # branch of updateInventorySlot parses it again.
                                            activeMain.updateInventorySlot(i, path, amt, activeMain.inventoryNames[i], "#" + activeMain.inventoryColors[i], activeMain.inventoryCooldowns[i], activeMain.inventoryTypes[i]);
                                        }
                                    }
                                    activeMain.updateHudPotionButtons();
                                }
                            }
                        });
                    } else System.err.println("Failed to download asset: " + path + " (Response: " + conn.getResponseCode() + ")");
                } catch (Exception e) { System.err.println("Error downloading asset: " + path + " - " + e.getMessage());
                } finally { downloadingPaths.remove(path); }
            }
        }).start();
    }
    /**
     * Startup asset check: hides every panel, asks the server for an asset list and downloads the
     * missing files one at a time. The login panel returns through finishUpdater whether the check
     * succeeds, fails or is cancelled, so a dead asset server only skips the update.
     */
    private void startAssetUpdater() {
        loginGroup.setVisible(false); registerGroup.setVisible(false); characterSelectionGroup.setVisible(false); createCharacterGroup.setVisible(false);
        statusLabel.setText("Verificando itens novos...");
        Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
        request.setUrl("http://" + SERVER_HOST + "/api/assets.php");
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                String result = httpResponse.getResultAsString();
                try {
                    // The response is a JSON object whose member names are asset paths. Names that
                    // fail the path check are skipped.
                    JsonReader jsonReader = new JsonReader(); JsonValue root = jsonReader.parse(result);
                    java.util.List<String> filesToDownload = new ArrayList<>();
                    for (JsonValue entry : root) {
                        String path = entry.name(); if (path == null || !isRelativeAssetPath(path)) continue;
                        FileHandle localFile = Gdx.files.local(path); FileHandle internalFile = Gdx.files.internal(path);
                        // A file counts as present when it exists in local storage or among the
                        // bundled internal files.
                        if (!localFile.exists() && !internalFile.exists()) filesToDownload.add(path);
                    }
                    // With nothing to fetch, the login panel is shown at once.
                    if (filesToDownload.isEmpty()) finishUpdater();
                    else downloadFiles(filesToDownload, 0);
                } catch (Exception e) { finishUpdater(); }
            }
            @Override
            public void failed(Throwable t) { finishUpdater(); }
            @Override
            public void cancelled() { finishUpdater(); }
        });
    }
    /**
     * Downloads files[index], then calls itself with index + 1 from the response callback, so only
     * one request is open at a time. Past the last index it calls finishUpdater. Failed or
     * cancelled requests move on to the next file.
     */
    private void downloadFiles(final java.util.List<String> files, final int index) {
        if (index >= files.size()) { finishUpdater(); return; }
        final String path = files.get(index);
        if (!isRelativeAssetPath(path)) { downloadFiles(files, index + 1); return; }
        // Progress is shown one-based: the first of 3 files reads (1/3). It is posted because
        // these callbacks may run off the render thread.
        Gdx.app.postRunnable(() -> statusLabel.setText("Baixando: " + path + " (" + (index + 1) + "/" + files.size() + ")"));
        Net.HttpRequest request = new Net.HttpRequest(Net.HttpMethods.GET);
        // Backslashes become slashes in the URL, so list entries written with Windows separators
        // still map to server paths.
        request.setUrl("http://" + SERVER_HOST + "/assets/" + path.replace("\\", "/"));
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                try {
                    byte[] bytes = httpResponse.getResult(); if (bytes != null) {
                        try {
                            FileHandle localFile = Gdx.files.local(path); localFile.parent().mkdirs(); localFile.writeBytes(bytes, false);
                        } catch (Exception e) {
                            FileHandle extFile = Gdx.files.external(".darkmmorpg/assets/" + path); extFile.parent().mkdirs(); extFile.writeBytes(bytes, false);
                        }
                    }
                } catch (Exception e) { System.err.println("Warning: Could not save downloaded asset " + path + " - " + e.getMessage()); }
                // Moves on even when saving failed, so one bad file does not stop the rest.
                downloadFiles(files, index + 1);
            }
            @Override public void failed(Throwable t) { downloadFiles(files, index + 1); }
            @Override public void cancelled() { downloadFiles(files, index + 1); }
        });
    }

    /**
     * Accepts only relative paths that stay inside the asset folder. An empty path, a leading
     * slash, an absolute path, any colon such as a drive letter, or a .. segment is refused. For
     * example, items/sword.png passes, while gui/../x.png and C:/x.png fail.
     */
    private static boolean isRelativeAssetPath(String path) {
        if (path == null || path.isEmpty()) return false;
        String normalized = path.replace('\\', '/');
        // Backslashes are turned into slashes first, so a path written with backslashes is split
        // into the same segments.
        if (normalized.startsWith("/") || new File(path).isAbsolute() || normalized.contains(":")) return false;
        for (String segment : normalized.split("/")) {
            if (segment.equals("..")) return false;
        }
        return true;
    }

    /**
     * Clears the progress text and shows the login panel on the render thread; it is the only
     * place that makes the login group visible again after startAssetUpdater hides it.
     */
    private void finishUpdater() {
        Gdx.app.postRunnable(() -> { statusLabel.setText(""); loginGroup.setVisible(true); });
    }

    /**
     * Resolves an asset in order: local storage, then the external assets folder, then the bundled
     * internal file. The internal handle is returned even when that file does not exist.
     */
    public static FileHandle getAssetHandle(String path) {
        FileHandle local = Gdx.files.local(path);
        if (local.exists()) return local;
        FileHandle ext = Gdx.files.external(".darkmmorpg/assets/" + path);
        if (ext.exists()) return ext;
        return Gdx.files.internal(path);
    }
}
