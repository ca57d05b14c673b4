/*
 * Connects to the game server over Kryonet, retries in a background thread, and turns each
 * incoming message into changes to the engine or the Main app. Listener callbacks run on the
 * client's update thread, so entity changes are queued with Gdx.app.postRunnable and applied on
 * the render thread, matching entities by network id or, for ground items, by drop id. Send
 * methods wrap user actions in TCP requests. localEntityId is shared state: login sets it, logout
 * clears it, and position, chat and attack sends return early while it is -1. Callers construct,
 * connect, log in, play, then close on exit.
 */
package io.github.evvemex.network;

import com.badlogic.ashley.core.Engine;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.gdx.Gdx;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import io.github.evvemex.Main;
import io.github.evvemex.components.ItemDropComponent;
import io.github.evvemex.components.MobComponent;
import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;
import io.github.evvemex.components.RenderableComponent;
import io.github.evvemex.components.VelocityComponent;
import io.github.evvemex.shared.network.Network;

import java.io.IOException;

/**
 * Sunucuya bağlanan ve oyun içindeki kullanıcı eylemlerini (giriş yapma, kayıt olma, hareket)
 * ağ üzerinden sunucuya yönlendiren istemci sınıfı.
 */
public class GameClient {
    /**
     * The Kryonet client; it is started in the constructor, and its update thread delivers every
     * listener callback below.
     */
    private Client client;
    /**
     * Mirrors server state as entities; it is only touched inside runnables posted to the render
     * thread.
     */
    private Engine engine;
    /**
     * Server id of this client's avatar. It is -1 until a successful LoginResponse and again after
     * sendLogout. It is written on the network thread and read by the send methods and the
     * own-position filter.
     */
    private int localEntityId = -1;
    private Main mainApp;
    /**
     * Background reconnect loop; null until connect is first called, so close needs connect to
     * have run first.
     */
    private Thread reconnectThread;
    /**
     * Address the reconnect loop uses. connect overwrites it even while the loop is already
     * running, so the next attempt goes to the new address.
     */
    private String currentIp;

    /**
     * Builds and starts the client at once, but no connection is made until connect is called.
     */
    public GameClient(Engine engine, Main mainApp) {
        this.engine = engine;
        this.mainApp = mainApp;
        client = new Client();
        // start launches the update thread that reads from the socket and calls the listener added
        // below.
        client.start();

        // Registers the message classes with this client so the Network types below can be sent
        // and received.
        Network.register(client);

        client.addListener(new Listener() {
            @Override
            public void connected(Connection connection) {
                System.out.println("Connected to server!");
                // The status calls in this listener are made straight from the network thread, not
                // posted.
                mainApp.setStatusMessage("Connected. Please log in.");
                mainApp.setServerStatus(true);
            }

            @Override
            public void received(Connection connection, Object object) {
                // Each message type is tested with its own if. The character list and the class
                // choices are handed to the UI on the render thread.
                if (object instanceof Network.CharacterListResponse) {
                    Network.CharacterListResponse response = (Network.CharacterListResponse) object;
                    Gdx.app.postRunnable(() -> mainApp.showCharacterSelection(response.characters, response.availableClasses));
                }

                if (object instanceof Network.CreateCharacterResponse) {
                    Network.CreateCharacterResponse response = (Network.CreateCharacterResponse) object;
                    // Create-character and register replies only show the server's message text.
                    mainApp.setStatusMessage(response.message);
                }

                if (object instanceof Network.RegisterResponse) {
                    Network.RegisterResponse response = (Network.RegisterResponse) object;
                    mainApp.setStatusMessage(response.message);
                }

                if (object instanceof Network.LoginResponse) {
                    Network.LoginResponse response = (Network.LoginResponse) object;
                    if (response.success) {
                        System.out.println("Login successful! Entity ID: " + response.entityId);
                        // Set before anything else, so sendPosition, chat and attack work as soon
                        // as onLoginSuccess returns, and the own-position filter below recognises
                        // this id.
                        localEntityId = response.entityId;
                        mainApp.onLoginSuccess();

                        // A null or empty map name keeps the current map. Because changeMap queues
                        // its own render-thread work here, that work runs before the avatar
                        // runnable queued next.
                        if (response.mapName != null && !response.mapName.isEmpty()) {
                            mainApp.changeMap(response.mapName, response.x, response.y);
                        }

                        Gdx.app.postRunnable(() -> {
                            // Check for duplicate
                            for (Entity e : engine.getEntitiesFor(Family.all(PlayerComponent.class).get())) {
                                PlayerComponent pc = e.getComponent(PlayerComponent.class);
                                if (pc != null && pc.networkId == response.entityId) {
                                    engine.removeEntity(e);
                                    break;
                                }
                            }
                            // The local avatar gets the full stat set from the response, including
                            // mp, exp and gold.
                            createPlayerEntity(response.entityId, response.username, response.x, response.y, true, response.hp, response.maxHp, response.mp, response.maxMp, response.exp, response.gold, response.level, response.totalAttack, response.totalDefense, response.spritePath, response.frameWidth, response.frameHeight, response.animSpeed, response.attackRange, response.attackSpeed);
                        });
                    } else {
                        mainApp.setStatusMessage("Login failed: " + response.message);
                    }
                }

                if (object instanceof Network.ChangeMap) {
                    Network.ChangeMap cm = (Network.ChangeMap) object;
                    // changeMap posts to the render thread itself; posting here too would run its
                    // clearing a frame late, after the new map's mobs and drops have been added.
                    mainApp.changeMap(cm.mapName, cm.startX, cm.startY);
                }

                if (object instanceof Network.PlayerJoin) {
                    Network.PlayerJoin join = (Network.PlayerJoin) object;
                    Gdx.app.postRunnable(() -> {
                        // Check for duplicate
                        for (Entity e : engine.getEntitiesFor(Family.all(PlayerComponent.class).get())) {
                            PlayerComponent pc = e.getComponent(PlayerComponent.class);
                            if (pc != null && pc.networkId == join.entityId) {
                                engine.removeEntity(e);
                                break;
                            }
                        }
                        // Remote players are created with 0 passed for mp, maxMp, exp and gold.
                        // isLocal is false, so they get no VelocityComponent.
                        createPlayerEntity(join.entityId, join.username, join.x, join.y, false, join.hp, join.maxHp, 0, 0, 0, 0, join.level, join.totalAttack, join.totalDefense, join.spritePath, join.frameWidth, join.frameHeight, join.animSpeed, join.attackRange, join.attackSpeed);
                    });
                }

                if (object instanceof Network.PositionUpdate) {
                    Network.PositionUpdate update = (Network.PositionUpdate) object;

                    // Kendi pozisyonumuz icin gelen guncellemeyi yalnizca
                    // forceTeleport=true ise kabul ederiz; aksi halde yoksay.
                    if (update.entityId == localEntityId && !update.forceTeleport) {
                        // return leaves received entirely, so no later handler runs for this
                        // message.
                        return;
                    }

                    Gdx.app.postRunnable(() -> {
                        Entity target = null;
                        // Players are searched first, then mobs, because one id field serves both
                        // kinds; the first match wins.
                        for (Entity e : engine.getEntitiesFor(Family.all(PlayerComponent.class).get())) {
                            PlayerComponent pc = e.getComponent(PlayerComponent.class);
                            if (pc != null && pc.networkId == update.entityId) {
                                target = e;
                                break;
                            }
                        }

                        if (target == null) {
                            for (Entity e : engine.getEntitiesFor(Family.all(MobComponent.class).get())) {
                                MobComponent mc = e.getComponent(MobComponent.class);
                                if (mc != null && mc.networkId == update.entityId) {
                                    target = e;
                                    break;
                                }
                            }
                        }

                        // If no player or mob has the id, the update is dropped silently.
                        if (target != null) {
                            PositionComponent pos = target.getComponent(PositionComponent.class);
                            // A forced teleport jumps there at once and clears any pending target,
                            // so the entity does not keep heading for an old point. A normal
                            // update only stores the point as a target and sets hasTarget.
                            if (update.forceTeleport) {
                                pos.x = update.x;
                                pos.y = update.y;
                                pos.hasTarget = false;
                            } else {
                                pos.targetX = update.x;
                                pos.targetY = update.y;
                                pos.hasTarget = true;
                            }
                        }
                    });
                }

                if (object instanceof Network.PlayerLeave) {
                    Network.PlayerLeave leave = (Network.PlayerLeave) object;
                    Gdx.app.postRunnable(() -> {
                        // Removes only the first player entity with the departing id; mobs are not
                        // searched here.
                        for (Entity e : engine.getEntitiesFor(Family.all(PlayerComponent.class).get())) {
                            PlayerComponent pc = e.getComponent(PlayerComponent.class);
                            if (pc != null && pc.networkId == leave.entityId) {
                                engine.removeEntity(e);
                                break;
                            }
                        }
                    });
                }

                if (object instanceof Network.PlayerStatUpdate) {
                    Network.PlayerStatUpdate update = (Network.PlayerStatUpdate) object;
                    Gdx.app.postRunnable(() -> {
                        for (Entity e : engine.getEntitiesFor(Family.all(PlayerComponent.class).get())) {
                            PlayerComponent pc = e.getComponent(PlayerComponent.class);
                            if (pc != null && pc.networkId == update.entityId) {
                                // Captured before exp is overwritten so the gain can be shown. For
                                // example, oldExp 120 and update.exp 150 give "+30 EXP", while a
                                // drop or no change shows nothing.
                                int oldExp = pc.exp;
                                // Every stat is replaced with the server value; nothing is added
                                // to the old values.
                                pc.hp = update.hp;
                                pc.maxHp = update.maxHp;
                                pc.mp = update.mp;
                                pc.maxMp = update.maxMp;
                                pc.exp = update.exp;
                                pc.gold = update.gold;
                                pc.level = update.level;
                                pc.swordLevel = update.swordLevel;
                                pc.swordExp = update.swordExp;
                                pc.distanceLevel = update.distanceLevel;
                                pc.distanceExp = update.distanceExp;
                                pc.magicLevel = update.magicLevel;
                                pc.magicExp = update.magicExp;
                                pc.defenseLevel = update.defenseLevel;
                                pc.defenseExp = update.defenseExp;
                                pc.vitalityLevel = update.vitalityLevel;
                                pc.vitalityExp = update.vitalityExp;
                                pc.totalAttack = update.totalAttack;
                                pc.totalDefense = update.totalDefense;
                                if (pc.exp > oldExp) {
                                    PositionComponent pos = e.getComponent(PositionComponent.class);
                                    if (pos != null) mainApp.spawnExpText("+" + (pc.exp - oldExp) + " EXP", pos.x, pos.y);
                                }
                                break;
                            }
                        }
                    });
                }

                if (object instanceof Network.MobSpawn) {
                    Network.MobSpawn spawn = (Network.MobSpawn) object;
                    // Mob creation is deferred to the render thread like every other engine
                    // change.
                    Gdx.app.postRunnable(() -> createMobEntity(spawn));
                }

                if (object instanceof Network.MobRemove) {
                    Network.MobRemove remove = (Network.MobRemove) object;
                    Gdx.app.postRunnable(() -> {
                        // Only mob entities are searched, matched by network id.
                        for (Entity e : engine.getEntitiesFor(Family.all(MobComponent.class).get())) {
                            MobComponent mc = e.getComponent(MobComponent.class);
                            if (mc != null && mc.networkId == remove.entityId) {
                                engine.removeEntity(e);
                                break;
                            }
                        }
                    });
                }

                if (object instanceof Network.ChatMessage) {
                    Network.ChatMessage chat = (Network.ChatMessage) object;
                    // A null channel is shown as "area", the same default sendChatMessage uses.
                    // receiveChatMessage posts to the render thread itself, so a disconnect that
                    // follows the message sees the reason it carries.
                    mainApp.receiveChatMessage(chat.sender, chat.message, chat.channel != null ? chat.channel : "area");
                }

                if (object instanceof Network.DamageTaken) {
                    Network.DamageTaken dt = (Network.DamageTaken) object;
                    Gdx.app.postRunnable(() -> {
                        // Scans all entities, checking a player with the id before a mob, and
                        // stops at the first entity matching either. hp is set outright to the new
                        // value, and the popup shows the damage: damage 12 gives "-12".
                        for (Entity e : engine.getEntities()) {
                            PlayerComponent pc = e.getComponent(PlayerComponent.class);
                            MobComponent mc = e.getComponent(MobComponent.class);
                            PositionComponent pos = e.getComponent(PositionComponent.class);
                            if (pc != null && pc.networkId == dt.entityId) {
                                pc.hp = dt.newHp;
                                if (pos != null) mainApp.spawnDamageText("-" + dt.damage, pos.x, pos.y);
                                break;
                            }
                            if (mc != null && mc.networkId == dt.entityId) {
                                mc.hp = dt.newHp;
                                if (pos != null) mainApp.spawnDamageText("-" + dt.damage, pos.x, pos.y);
                                break;
                            }
                        }
                    });
                }

                if (object instanceof Network.FloatingText) {
                    Network.FloatingText ft = (Network.FloatingText) object;
                    Gdx.app.postRunnable(() -> {
                        // Only players are searched, so text aimed at a mob id is not shown.
                        for (Entity e : engine.getEntities()) {
                            PlayerComponent pc = e.getComponent(PlayerComponent.class);
                            if (pc != null && pc.networkId == ft.entityId) {
                                PositionComponent pos = e.getComponent(PositionComponent.class);
                                if (pos != null) mainApp.spawnFloatingText(ft.text, ft.colorHex, pos.x, pos.y);
                                break;
                            }
                        }
                    });
                }

                if (object instanceof Network.EntityDeath) {
                    Network.EntityDeath ed = (Network.EntityDeath) object;
                    Gdx.app.postRunnable(() -> {
                        // Removes the first player or mob carrying the id, whichever comes first
                        // in the scan.
                        for (Entity e : engine.getEntities()) {
                            PlayerComponent pc = e.getComponent(PlayerComponent.class);
                            MobComponent mc = e.getComponent(MobComponent.class);
                            if ((pc != null && pc.networkId == ed.entityId) || (mc != null && mc.networkId == ed.entityId)) {
                                engine.removeEntity(e);
                                break;
                            }
                        }
                    });
                }

                if (object instanceof Network.ItemDropSpawn) {
                    Network.ItemDropSpawn ids = (Network.ItemDropSpawn) object;
                    Gdx.app.postRunnable(() -> {
                        // The new ground-item entity has no player or mob component, so the id
                        // lookups above never match it.
                        Entity dropEntity = new Entity();
                        PositionComponent pos = new PositionComponent(ids.x, ids.y);
                        dropEntity.add(pos);
                        RenderableComponent rc = new RenderableComponent();
                        rc.width = 16;
                        rc.height = 16;
                        // itemId 0 gets a yellow tint and any other item grey. These tints stay
                        // set even when an icon texture is assigned below.
                        if (ids.itemId == 0) { rc.r = 1f; rc.g = 0.8f; rc.b = 0f; } // Gold
                        else { rc.r = 0.8f; rc.g = 0.8f; rc.b = 0.8f; } // Item
                        // Only an icon other than null or "default" sets a texture, and the size
                        // then grows from 16 by 16 to 32 by 32.
                        if (ids.icon != null && !ids.icon.equals("default")) {
                            rc.texturePath = ids.icon;
                            rc.width = 32;
                            rc.height = 32;
                        }
                        dropEntity.add(rc);
                        ItemDropComponent idc = new ItemDropComponent();
                        idc.dropId = ids.dropId;
                        idc.itemId = ids.itemId;
                        idc.name = ids.name;
                        idc.amount = ids.amount;
                        dropEntity.add(idc);
                        engine.addEntity(dropEntity);
                    });
                }

                if (object instanceof Network.ItemDropRemove) {
                    Network.ItemDropRemove idr = (Network.ItemDropRemove) object;
                    Gdx.app.postRunnable(() -> {
                        // Drops are matched by dropId, not by network id.
                        for (Entity e : engine.getEntities()) {
                            ItemDropComponent idc = e.getComponent(ItemDropComponent.class);
                            if (idc != null && idc.dropId == idr.dropId) {
                                engine.removeEntity(e);
                                break;
                            }
                        }
                    });
                }

                if (object instanceof Network.InventoryUpdate) {
                    // Unlike most handlers, inventory slots are updated directly on the network
                    // thread, not posted.
                    Network.InventoryUpdate iu = (Network.InventoryUpdate) object;
                    // Clear all slots first: the bag (0-19) and the equipment (100-107)
                    for (int i = 0; i < 108; i++) {
                        // i runs from 0 to 107 and the condition skips 20 to 99, so 28 slots are
                        // blanked, and any slot missing from the server list ends up empty.
                        if (i < 20 || i >= 100) mainApp.updateInventorySlot(i, null, 0, null, null, 0, null);
                    }
                    // Fill from server data
                    if (iu.slots != null) {
                        for (Network.InventorySlotData sd : iu.slots) {
                            mainApp.updateInventorySlot(sd.slot, sd.icon, sd.amount, sd.name, sd.nameColor, sd.cooldown, sd.type);
                        }
                    }
                }
            }

            @Override
            public void disconnected(Connection connection) {
                System.out.println("Disconnected from server.");
                // If the reconnect loop is running, it sees the lost connection within about two
                // seconds and starts retrying.
                mainApp.setStatusMessage("Disconnected from server.");
                mainApp.setServerStatus(false);
                mainApp.onDisconnected();
            }
        });
    }

    /**
     * Like the other request senders down to register, this one does not check localEntityId
     * before sending.
     */
    public void sendItemUseRequest(int slot) {
        Network.ItemUseRequest req = new Network.ItemUseRequest();
        req.slot = slot;
        client.sendTCP(req);
    }

    /**
     * Asks to pick up the drop with this drop id, the same id ItemDropComponent keeps.
     */
    public void sendPickupRequest(int dropId) {
        Network.PickupRequest req = new Network.PickupRequest();
        req.dropId = dropId;
        client.sendTCP(req);
    }

    /**
     * The reply comes back as a LoginResponse, handled in the listener above.
     */
    public void login(String username, String password) {
        Network.LoginRequest req = new Network.LoginRequest();
        req.username = username;
        req.password = password;
        client.sendTCP(req);
    }

    /**
     * The outcome is shown through setStatusMessage when the RegisterResponse arrives.
     */
    public void register(String username, String password) {
        Network.RegisterRequest req = new Network.RegisterRequest();
        req.username = username;
        req.password = password;
        client.sendTCP(req);
    }

    /**
     * Adds to the engine, so it must run on the render thread; it is only called from posted
     * runnables.
     */
    private void createPlayerEntity(int networkId, String username, float x, float y, boolean isLocal, int hp, int maxHp, int mp, int maxMp, int exp, int gold, int level, int totalAttack, int totalDefense, String spritePath, int frameWidth, int frameHeight, float animSpeed, float attackRange, float attackSpeed) {
        Entity player = new Entity();
        PlayerComponent pc = new PlayerComponent();
        pc.networkId = networkId;
        pc.username = username;
        pc.isLocalPlayer = isLocal;
        pc.hp = hp;
        pc.maxHp = maxHp;
        pc.mp = mp;
        pc.maxMp = maxMp;
        pc.exp = exp;
        pc.gold = gold;
        pc.level = level;
        pc.totalAttack = totalAttack;
        pc.totalDefense = totalDefense;
        pc.attackRange = attackRange;
        pc.attackSpeed = attackSpeed;
        player.add(pc);

        player.add(new PositionComponent(x, y));

        RenderableComponent rc = new RenderableComponent();
        // Missing values fall back to defaults. A null sprite path uses "player.png", a frame
        // width or height of 0 becomes 32, and an animSpeed of 0 becomes 0.2.
        rc.texturePath = spritePath != null ? spritePath : "player.png";
        rc.frameWidth = frameWidth > 0 ? frameWidth : 32;
        rc.frameHeight = frameHeight > 0 ? frameHeight : 32;
        rc.animSpeed = animSpeed > 0 ? animSpeed : 0.2f;
        if (isLocal) {
            player.add(new VelocityComponent()); // Only the local avatar takes input
            rc.r = 0; rc.g = 0.5f; rc.b = 1; // Blue for us
        } else {
            rc.r = 1; rc.g = 0; rc.b = 0; // Red for others
        }
        player.add(rc);

        engine.addEntity(player);
    }

    /**
     * Copies a MobSpawn into a new mob entity; it is only called from a posted runnable.
     */
    private void createMobEntity(Network.MobSpawn spawn) {
        Entity mob = new Entity();
        MobComponent mc = new MobComponent();
        mc.networkId = spawn.entityId;
        mc.mobId = spawn.mobId;
        mc.name = spawn.name;
        mc.hp = spawn.hp;
        mc.maxHp = spawn.maxHp;
        mc.level = spawn.level;
        mob.add(mc);
        mob.add(new PositionComponent(spawn.x, spawn.y));
        RenderableComponent rc = new RenderableComponent();
        // Sunucudan gelen texture path'ini kullan
        rc.texturePath = spawn.texture;
        // texturePath is taken as sent, even when null. The frame sizes and animation speed
        // replace the 32, 32 and 0.2 defaults only when positive.
        if (spawn.frameWidth > 0) rc.frameWidth = spawn.frameWidth;
        if (spawn.frameHeight > 0) rc.frameHeight = spawn.frameHeight;
        if (spawn.animSpeed > 0) rc.animSpeed = spawn.animSpeed;
        rc.r = 0; rc.g = 1; rc.b = 0; // Green for mob
        mob.add(rc);
        engine.addEntity(mob);
    }

    /**
     * Can be called again to change the address. The ip is stored before the alive check, so a
     * running loop uses it on its next attempt and no second thread starts.
     */
    public void connect(String ip) {
        currentIp = ip;
        if (reconnectThread != null && reconnectThread.isAlive()) return;

        reconnectThread = new Thread(() -> {
            // Runs until it is interrupted during a sleep. While disconnected, it tries to connect
            // and waits 5 s after each failure; while connected, it checks every 2 s.
            while (true) {
                if (!client.isConnected()) {
                    try {
                        System.out.println("Attempting to connect to server...");
                        // Blocks for up to 5000 ms.
                        client.connect(5000, currentIp, Network.TCP_PORT, Network.UDP_PORT);
                    } catch (IOException e) {
                        // A failed attempt marks the server offline; a success is reported by the
                        // connected callback instead.
                        mainApp.setServerStatus(false);
                        try { Thread.sleep(5000); } catch (InterruptedException ie) { break; }
                    }
                } else {
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { break; }
                }
            }
        });
        // The thread is a daemon, so the loop does not keep the JVM alive after the app exits.
        reconnectThread.setDaemon(true);
        reconnectThread.start();
    }

    /** Ends the reconnect loop and closes the connection, on exit. */
    public void close() {
        // Interrupting ends the loop the next time it sleeps; stop then shuts down the client's
        // update thread and connection.
        reconnectThread.interrupt();
        client.stop();
    }

    /**
     * The reply arrives as a CreateCharacterResponse, whose message goes to the status line.
     */
    public void sendCreateCharacter(String name, int classId) {
        Network.CreateCharacterRequest req = new Network.CreateCharacterRequest();
        req.name = name;
        req.classId = classId;
        client.sendTCP(req);
    }

    public void sendSelectCharacter(int characterId) {
        Network.SelectCharacterRequest req = new Network.SelectCharacterRequest();
        req.characterId = characterId;
        client.sendTCP(req);
    }

    public void sendLogout() {
        Network.LogoutRequest req = new Network.LogoutRequest();
        client.sendTCP(req);
        // Clearing the id after sending blocks position, chat and attack sends until the next
        // successful login.
        localEntityId = -1;
    }

    public void sendPosition(float x, float y) {
        // Nothing is sent before login; the entity id in the message comes from localEntityId.
        if (localEntityId == -1) return;
        Network.PositionUpdate update = new Network.PositionUpdate();
        update.entityId = localEntityId;
        update.x = x;
        update.y = y;
        client.sendTCP(update);
    }

    public void sendChatMessage(String message) {
        sendChatMessage(message, "area");
    }

    public void sendChatMessage(String message, String channel) {
        // Nothing is sent before login. The channel string goes out as given, and the one-argument
        // form passes "area".
        if (localEntityId == -1) return;
        Network.ChatMessage chat = new Network.ChatMessage();
        chat.message = message;
        chat.channel = channel;
        client.sendTCP(chat);
    }

    public void sendAttack(int targetId) {
        // Sends only the target's id, and nothing before login.
        if (localEntityId == -1) return;
        Network.AttackRequest req = new Network.AttackRequest();
        req.targetId = targetId;
        client.sendTCP(req);
    }
}
