// Stand-in for the game's server, which is not part of this project: a KryoNet server that speaks
// the client's own protocol (shared/network/Network.java) and keeps accounts, characters, two maps,
// mobs, drops and inventories in memory, just enough for every job of the client to run against it.
// main() also starts the asset server stand-in on port 80.
package stubs;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;

import io.github.evvemex.shared.network.Network;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameServerStandIn extends Listener {
    static final String[] MAPS = {"Mapa01.tmx", "MapTest1.tmx"};
    /** Where players appear on each map; on the first map, left of its teleport area (x 640-736, y 288-384). */
    static final float[][] STARTS = {{400, 336}, {320, 320}};
    static final int GOLD = 0, POTION = 1, SWORD = 2, WEAPON_SLOT = 102;
    static final Network.ClassData[] CLASSES = {
        classData(1, "Guerreiro", "sprites/guerreiro.png", 90f, 1.0f),
        classData(2, "Arqueiro", "sprites/arqueiro.png", 200f, 1.5f)
    };

    static class Account {
        final String password;
        final List<Hero> heroes = new ArrayList<>();
        Connection conn;
        Hero playing;

        Account(String password) {
            this.password = password;
        }
    }

    static class Hero {
        final Network.CharacterData data = new Network.CharacterData();
        final Network.ClassData cls;
        final Map<Integer, Network.InventorySlotData> items = new TreeMap<>();
        Connection conn;
        int entityId, map, exp, gold, hp = 100, maxHp = 100, mp = 50, maxMp = 50;
        float x = STARTS[0][0], y = STARTS[0][1];
        long lastPotion;

        Hero(Network.ClassData cls) {
            this.cls = cls;
        }
    }

    static class Mob {
        int entityId, map, hp, maxHp = 30, attack = 5, exp = 40;
        String name, texture;
        float homeX, homeY, x, y;
    }

    private final Server server = new Server();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in timer");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Connection, Account> logins = new HashMap<>();
    private final List<Hero> online = new ArrayList<>();
    private final List<List<Mob>> mobs = List.of(new ArrayList<>(), new ArrayList<>());
    private final List<List<Network.ItemDropSpawn>> drops = List.of(new ArrayList<>(), new ArrayList<>());
    private int nextId = 1, nextEntity = 1000, nextDrop = 1, kills;

    public static void main(String[] args) throws IOException {
        new AssetServerStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/assets"), 80);
        new GameServerStandIn().start();
        System.out.println("Stand-in servers running: game on " + Network.TCP_PORT + ", assets on 80");
    }

    public void start() throws IOException {
        Network.register(server);
        server.addListener(this);
        server.bind(Network.TCP_PORT, Network.UDP_PORT);
        server.start();
        // Two slimes within a warrior's reach of the first map's start.
        spawnMob(0, "Slime", "sprites/slime.png", 440, 370);
        spawnMob(0, "Slime", "sprites/slime.png", 370, 395);
        spawnMob(0, "Slime", "sprites/slime.png", 560, 480);
        spawnMob(1, "Lobo", "sprites/lobo.png", 500, 400);
        dropItem(0, POTION, 1, 360, 300);
        dropItem(1, GOLD, 25, 380, 300);
        timer.scheduleAtFixedRate(this::wander, 2, 2, TimeUnit.SECONDS);
    }

    public void stop() {
        timer.shutdownNow();
        server.stop();
    }

    @Override
    public synchronized void received(Connection c, Object o) {
        Account acc = logins.get(c);
        Hero me = acc == null ? null : acc.playing;
        if (o instanceof Network.RegisterRequest) register(c, (Network.RegisterRequest) o);
        else if (o instanceof Network.LoginRequest) login(c, (Network.LoginRequest) o);
        else if (acc == null) return;
        else if (o instanceof Network.CreateCharacterRequest) create(c, acc, (Network.CreateCharacterRequest) o);
        else if (o instanceof Network.SelectCharacterRequest) select(c, acc, ((Network.SelectCharacterRequest) o).characterId);
        else if (o instanceof Network.LogoutRequest) leaveWorld(acc);
        else if (me == null) return;
        else if (o instanceof Network.PositionUpdate) move(me, (Network.PositionUpdate) o);
        else if (o instanceof Network.ChatMessage) chat(me, (Network.ChatMessage) o);
        else if (o instanceof Network.AttackRequest) attack(me, ((Network.AttackRequest) o).targetId);
        else if (o instanceof Network.PickupRequest) pickup(me, ((Network.PickupRequest) o).dropId);
        else if (o instanceof Network.ItemUseRequest) use(me, ((Network.ItemUseRequest) o).slot);
    }

    @Override
    public synchronized void disconnected(Connection c) {
        Account acc = logins.remove(c);
        if (acc == null) return;
        leaveWorld(acc);
        if (acc.conn == c) acc.conn = null;
    }

    private void register(Connection c, Network.RegisterRequest req) {
        Network.RegisterResponse r = new Network.RegisterResponse();
        if (blank(req.username) || blank(req.password)) r.message = "Usuario e senha sao obrigatorios.";
        else if (accounts.containsKey(req.username)) r.message = "Usuario ja existe.";
        else {
            accounts.put(req.username, new Account(req.password));
            r.success = true;
            r.message = "Conta criada! Faca login.";
        }
        c.sendTCP(r);
    }

    private void login(Connection c, Network.LoginRequest req) {
        Account acc = req.username == null ? null : accounts.get(req.username);
        if (acc == null || !acc.password.equals(req.password)) {
            Network.LoginResponse r = new Network.LoginResponse();
            r.message = "Usuario ou senha incorretos.";
            c.sendTCP(r);
            return;
        }
        if (acc.conn != null && acc.conn != c) {
            Connection old = acc.conn;
            old.sendTCP(chatMessage("Sistema", "system", "Outra conexao foi aberta com esta conta."));
            old.close();
        }
        logins.put(c, acc);
        acc.conn = c;
        sendCharacterList(c, acc);
    }

    private void sendCharacterList(Connection c, Account acc) {
        Network.CharacterListResponse r = new Network.CharacterListResponse();
        r.success = true;
        r.characters = acc.heroes.stream().map(h -> h.data).toArray(Network.CharacterData[]::new);
        r.availableClasses = CLASSES;
        c.sendTCP(r);
    }

    private void create(Connection c, Account acc, Network.CreateCharacterRequest req) {
        Network.ClassData cls = null;
        for (Network.ClassData cd : CLASSES) if (cd.id == req.classId) cls = cd;
        boolean taken = accounts.values().stream().flatMap(a -> a.heroes.stream()).anyMatch(h -> h.data.name.equalsIgnoreCase(req.name));
        Network.CreateCharacterResponse r = new Network.CreateCharacterResponse();
        if (blank(req.name)) r.message = "O nome e obrigatorio.";
        else if (taken) r.message = "Nome ja em uso.";
        else if (cls == null) r.message = "Classe desconhecida.";
        else if (acc.heroes.size() >= 5) r.message = "Limite de personagens atingido.";
        else {
            acc.heroes.add(newHero(req.name, cls));
            r.success = true;
            r.message = "Personagem criado!";
        }
        c.sendTCP(r);
        if (r.success) sendCharacterList(c, acc);
    }

    private Hero newHero(String name, Network.ClassData cls) {
        Hero h = new Hero(cls);
        Network.CharacterData d = h.data;
        d.id = nextId++;
        d.name = name;
        d.classId = cls.id;
        d.className = cls.name;
        d.level = 1;
        d.swordLevel = d.distanceLevel = d.magicLevel = d.vitalityLevel = d.defenseLevel = 1;
        d.spritePath = cls.spritePath;
        d.frameWidth = cls.frameWidth;
        d.frameHeight = cls.frameHeight;
        d.attackRange = cls.attackRange;
        d.attackSpeed = cls.attackSpeed;
        d.animSpeed = cls.animSpeed;
        h.items.put(0, item(0, POTION, 5));
        h.items.put(1, item(1, SWORD, 1));
        return h;
    }

    private void select(Connection c, Account acc, int characterId) {
        Hero h = null;
        for (Hero x : acc.heroes) if (x.data.id == characterId) h = x;
        Network.LoginResponse r = new Network.LoginResponse();
        if (h == null) {
            r.message = "Personagem nao encontrado.";
            c.sendTCP(r);
            return;
        }
        leaveWorld(acc);
        acc.playing = h;
        h.conn = c;
        h.entityId = nextEntity++;
        Network.PlayerStatUpdate s = stats(h);
        r.success = true;
        r.entityId = h.entityId;
        r.username = h.data.name;
        r.x = h.x;
        r.y = h.y;
        r.mapName = MAPS[h.map];
        r.level = s.level;
        r.exp = s.exp;
        r.gold = s.gold;
        r.hp = s.hp;
        r.maxHp = s.maxHp;
        r.mp = s.mp;
        r.maxMp = s.maxMp;
        r.totalAttack = s.totalAttack;
        r.totalDefense = s.totalDefense;
        r.swordLevel = s.swordLevel;
        r.distanceLevel = s.distanceLevel;
        r.magicLevel = s.magicLevel;
        r.vitalityLevel = s.vitalityLevel;
        r.defenseLevel = s.defenseLevel;
        r.swordExp = s.swordExp;
        r.spritePath = h.cls.spritePath;
        r.frameWidth = h.cls.frameWidth;
        r.frameHeight = h.cls.frameHeight;
        r.animSpeed = h.cls.animSpeed;
        r.attackRange = h.cls.attackRange;
        r.attackSpeed = h.cls.attackSpeed;
        c.sendTCP(r);
        enterMap(h);
        c.sendTCP(inventory(h));
    }

    /** Shows the map's players, mobs and drops to h, and h to the map's players. */
    private void enterMap(Hero h) {
        for (Hero o : online) if (o.map == h.map) h.conn.sendTCP(join(o));
        for (Mob m : mobs.get(h.map)) h.conn.sendTCP(mobSpawn(m));
        for (Network.ItemDropSpawn d : drops.get(h.map)) h.conn.sendTCP(d);
        toMap(h.map, join(h));
        online.add(h);
    }

    private void leaveWorld(Account acc) {
        Hero h = acc.playing;
        if (h == null) return;
        leaveMap(h);
        acc.playing = null;
    }

    /** Takes h off its map; the map's other players get a PlayerLeave. */
    private void leaveMap(Hero h) {
        online.remove(h);
        Network.PlayerLeave leave = new Network.PlayerLeave();
        leave.entityId = h.entityId;
        toMap(h.map, leave);
    }

    private void move(Hero h, Network.PositionUpdate u) {
        h.x = u.x;
        h.y = u.y;
        Network.PositionUpdate out = new Network.PositionUpdate();
        out.entityId = h.entityId;
        out.x = u.x;
        out.y = u.y;
        for (Hero o : online) if (o.map == h.map && o != h) o.conn.sendTCP(out);
    }

    private void chat(Hero h, Network.ChatMessage m) {
        String text = m.message == null ? "" : m.message.trim();
        if (text.startsWith("/")) {
            String[] parts = text.split("\\s+");
            if (parts[0].equals("/tp") && parts.length == 2 && parts[1].matches("[12]")) changeMap(h, Integer.parseInt(parts[1]) - 1);
            else h.conn.sendTCP(chatMessage("Sistema", "system", "Comando desconhecido: " + text));
            return;
        }
        String channel = m.channel == null ? "area" : m.channel;
        Network.ChatMessage out = chatMessage(h.data.name, channel, text);
        for (Hero o : online) if (!channel.equals("area") || o.map == h.map) o.conn.sendTCP(out);
    }

    private void changeMap(Hero h, int map) {
        // The client asks again on every step inside the teleport area until the new map arrives.
        if (h.map == map) return;
        leaveMap(h);
        h.map = map;
        h.x = STARTS[map][0];
        h.y = STARTS[map][1];
        Network.ChangeMap cm = new Network.ChangeMap();
        cm.mapName = MAPS[map];
        cm.startX = h.x;
        cm.startY = h.y;
        h.conn.sendTCP(cm);
        enterMap(h);
    }

    private void attack(Hero h, int targetId) {
        Mob mob = null;
        for (Mob m : mobs.get(h.map)) if (m.entityId == targetId) mob = m;
        // The client measures range against where it last saw the mob, which may lag a wander step.
        if (mob == null || Math.hypot(mob.x - h.x, mob.y - h.y) > h.cls.attackRange + 32) return;
        int damage = stats(h).totalAttack;
        mob.hp = Math.max(0, mob.hp - damage);
        toMap(h.map, damage(mob.entityId, damage, mob.hp));
        h.data.swordExp += 5;
        if (mob.hp > 0) {
            int back = Math.max(1, mob.attack - stats(h).totalDefense);
            h.hp = Math.max(1, h.hp - back);
            toMap(h.map, damage(h.entityId, back, h.hp));
            toMap(h.map, stats(h));
            return;
        }
        Mob dead = mob;
        mobs.get(h.map).remove(dead);
        Network.EntityDeath death = new Network.EntityDeath();
        death.entityId = dead.entityId;
        toMap(h.map, death);
        Network.MobRemove remove = new Network.MobRemove();
        remove.entityId = dead.entityId;
        toMap(h.map, remove);
        if (kills++ % 2 == 0) dropItem(h.map, GOLD, 10, dead.x, dead.y);
        else dropItem(h.map, POTION, 1, dead.x, dead.y);
        h.exp += dead.exp;
        if (h.exp >= h.data.level * 100) {
            h.exp -= h.data.level * 100;
            h.data.level++;
            h.maxHp += 10;
            h.hp = h.maxHp;
        }
        toMap(h.map, stats(h));
        timer.schedule(() -> {
            synchronized (this) {
                spawnMob(dead.map, dead.name, dead.texture, dead.homeX, dead.homeY);
            }
        }, 5, TimeUnit.SECONDS);
    }

    private void pickup(Hero h, int dropId) {
        Network.ItemDropSpawn d = null;
        for (Network.ItemDropSpawn x : drops.get(h.map)) if (x.dropId == dropId) d = x;
        if (d == null || Math.hypot(d.x - h.x, d.y - h.y) > 96) return;
        drops.get(h.map).remove(d);
        Network.ItemDropRemove remove = new Network.ItemDropRemove();
        remove.dropId = d.dropId;
        toMap(h.map, remove);
        if (d.itemId == GOLD) {
            h.gold += d.amount;
            h.conn.sendTCP(stats(h));
            return;
        }
        // Onto a stack of the same item, else into the first free bag slot.
        int slot = freeBagSlot(h);
        for (Network.InventorySlotData it : h.items.values()) if (it.itemId == d.itemId && it.slot < 100 && !"equipment".equals(it.type)) slot = it.slot;
        if (slot < 0) return;
        Network.InventorySlotData it = h.items.get(slot);
        if (it == null) h.items.put(slot, item(slot, d.itemId, d.amount));
        else it.amount += d.amount;
        h.conn.sendTCP(inventory(h));
    }

    private void use(Hero h, int slot) {
        Network.InventorySlotData it = h.items.get(slot);
        if (it == null) return;
        if ("equipment".equals(it.type)) {
            int to = slot < 100 ? WEAPON_SLOT : freeBagSlot(h);
            if (to < 0) return;
            Network.InventorySlotData other = h.items.remove(to);
            h.items.remove(slot);
            it.slot = to;
            h.items.put(to, it);
            if (other != null) {
                other.slot = slot;
                h.items.put(slot, other);
            }
            h.conn.sendTCP(inventory(h));
            toMap(h.map, stats(h));
            return;
        }
        long now = System.currentTimeMillis();
        if (now - h.lastPotion < it.cooldown) return;
        h.lastPotion = now;
        int heal = Math.min(30, h.maxHp - h.hp);
        h.hp += heal;
        if (--it.amount == 0) h.items.remove(slot);
        toMap(h.map, stats(h));
        h.conn.sendTCP(inventory(h));
        Network.FloatingText ft = new Network.FloatingText();
        ft.entityId = h.entityId;
        ft.text = "+" + heal + " HP";
        ft.colorHex = "#40ff40";
        toMap(h.map, ft);
    }

    /** The first empty bag slot (0-19), or -1 when the bag is full. */
    private static int freeBagSlot(Hero h) {
        for (int i = 0; i < 20; i++) if (!h.items.containsKey(i)) return i;
        return -1;
    }

    private synchronized void wander() {
        for (List<Mob> list : mobs) {
            for (Mob m : list) {
                m.x = m.homeX + random.nextInt(17) - 8;
                m.y = m.homeY + random.nextInt(17) - 8;
                Network.PositionUpdate u = new Network.PositionUpdate();
                u.entityId = m.entityId;
                u.x = m.x;
                u.y = m.y;
                toMap(m.map, u);
            }
        }
    }

    private void spawnMob(int map, String name, String texture, float x, float y) {
        Mob m = new Mob();
        m.entityId = nextEntity++;
        m.map = map;
        m.name = name;
        m.texture = texture;
        m.homeX = m.x = x;
        m.homeY = m.y = y;
        m.hp = m.maxHp;
        mobs.get(map).add(m);
        toMap(map, mobSpawn(m));
    }

    private void dropItem(int map, int itemId, int amount, float x, float y) {
        Network.InventorySlotData def = item(-1, itemId, amount);
        Network.ItemDropSpawn d = new Network.ItemDropSpawn();
        d.dropId = nextDrop++;
        d.itemId = itemId;
        d.name = def.name;
        d.icon = def.icon;
        d.amount = amount;
        d.x = x;
        d.y = y;
        drops.get(map).add(d);
        toMap(map, d);
    }

    private void toMap(int map, Object message) {
        for (Hero o : online) if (o.map == map) o.conn.sendTCP(message);
    }

    private Network.PlayerStatUpdate stats(Hero h) {
        Network.PlayerStatUpdate s = new Network.PlayerStatUpdate();
        Network.CharacterData d = h.data;
        s.entityId = h.entityId;
        s.level = d.level;
        s.exp = h.exp;
        s.hp = h.hp;
        s.maxHp = h.maxHp;
        s.mp = h.mp;
        s.maxMp = h.maxMp;
        s.gold = h.gold;
        s.totalAttack = 10 + (h.items.containsKey(WEAPON_SLOT) ? 5 : 0);
        s.totalDefense = 2;
        s.swordLevel = d.swordLevel;
        s.distanceLevel = d.distanceLevel;
        s.magicLevel = d.magicLevel;
        s.vitalityLevel = d.vitalityLevel;
        s.defenseLevel = d.defenseLevel;
        s.swordExp = d.swordExp;
        return s;
    }

    private Network.InventoryUpdate inventory(Hero h) {
        Network.InventoryUpdate u = new Network.InventoryUpdate();
        u.slots = h.items.values().toArray(new Network.InventorySlotData[0]);
        return u;
    }

    private Network.PlayerJoin join(Hero h) {
        Network.PlayerJoin j = new Network.PlayerJoin();
        Network.PlayerStatUpdate s = stats(h);
        j.entityId = h.entityId;
        j.username = h.data.name;
        j.x = h.x;
        j.y = h.y;
        j.level = s.level;
        j.hp = s.hp;
        j.maxHp = s.maxHp;
        j.totalAttack = s.totalAttack;
        j.totalDefense = s.totalDefense;
        j.spritePath = h.cls.spritePath;
        j.frameWidth = h.cls.frameWidth;
        j.frameHeight = h.cls.frameHeight;
        j.animSpeed = h.cls.animSpeed;
        j.attackRange = h.cls.attackRange;
        j.attackSpeed = h.cls.attackSpeed;
        return j;
    }

    private static Network.MobSpawn mobSpawn(Mob m) {
        Network.MobSpawn s = new Network.MobSpawn();
        s.entityId = m.entityId;
        s.mobId = m.name.equals("Slime") ? 1 : 2;
        s.name = m.name;
        s.x = m.x;
        s.y = m.y;
        s.hp = m.hp;
        s.maxHp = m.maxHp;
        s.level = 1;
        s.texture = m.texture;
        s.frameWidth = 32;
        s.frameHeight = 32;
        s.animSpeed = 0.2f;
        return s;
    }

    private static Network.DamageTaken damage(int entityId, int damage, int newHp) {
        Network.DamageTaken d = new Network.DamageTaken();
        d.entityId = entityId;
        d.damage = damage;
        d.newHp = newHp;
        return d;
    }

    private static Network.ChatMessage chatMessage(String sender, String channel, String text) {
        Network.ChatMessage m = new Network.ChatMessage();
        m.sender = sender;
        m.channel = channel;
        m.message = text;
        return m;
    }

    private static Network.InventorySlotData item(int slot, int itemId, int amount) {
        Network.InventorySlotData it = new Network.InventorySlotData();
        it.slot = slot;
        it.itemId = itemId;
        it.amount = amount;
        if (itemId == GOLD) {
            it.name = "Ouro";
            it.icon = "default";
        } else if (itemId == POTION) {
            it.name = "Pocao de Vida";
            it.icon = "items/pocao_hp.png";
            it.nameColor = "#ff6060";
            it.type = "potion";
            it.cooldown = 3000;
        } else {
            it.name = "Espada Curta";
            it.icon = "items/espada.png";
            it.nameColor = "#a0c0ff";
            it.type = "equipment";
        }
        return it;
    }

    private static Network.ClassData classData(int id, String name, String sprite, float range, float speed) {
        Network.ClassData c = new Network.ClassData();
        c.id = id;
        c.name = name;
        c.spritePath = sprite;
        c.frameWidth = 32;
        c.frameHeight = 48;
        c.attackRange = range;
        c.attackSpeed = speed;
        c.animSpeed = 0.15f;
        return c;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
