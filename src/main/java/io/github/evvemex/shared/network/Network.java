package io.github.evvemex.shared.network;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.EndPoint;

/**
 * Defines the network protocol — all message classes and their registration.
 * Used by both GameClient and GameServer to ensure they speak the same language.
 *
 * KryoNet sends Java objects directly over the network. Kryo needs to know
 * ALL possible objects in advance so it can efficiently serialize/deserialize.
 * So we "register" them in a specific order — the numeric ID is auto-assigned.
 */
public class Network {

    // Default port for both TCP and UDP communication
    public static final int TCP_PORT = 54555;
    /**
     * TCP and UDP have separate port spaces, so both listeners can share one number. The server
     * and client must still agree on each value.
     */
    public static final int UDP_PORT = 54555;

    /**
     * Register all network message classes with Kryo.
     * Every message class that will be sent over the network must be registered
     * BEFORE any communication happens. Otherwise, serialization will crash.
     *
     * IMPORTANT: Both server and client must register in the SAME order,
     * because Kryo assigns numeric IDs based on registration order.
     */
    public static void register(EndPoint endPoint) {
        // This must run on each endpoint before it connects or binds. A class sent without being
        // registered fails to serialize.
        Kryo kryo = endPoint.getKryo();

        // Authentication messages
        kryo.register(LoginRequest.class);
        kryo.register(LoginResponse.class);

        // Player movement
        kryo.register(PositionUpdate.class);

        // Player lifecycle
        kryo.register(PlayerJoin.class);
        // Sitting between PlayerJoin and PlayerLeave, ChangeMap pushes every later ID up by one.
        // Moving this line breaks compatibility with an unchanged peer.
        kryo.register(ChangeMap.class);
        kryo.register(PlayerLeave.class);
        kryo.register(RegisterRequest.class);
        kryo.register(RegisterResponse.class);

        // Player stats
        kryo.register(PlayerStatUpdate.class);

        // Mob/NPC lifecycle
        kryo.register(MobSpawn.class);
        kryo.register(MobRemove.class);

        // Chat & combat
        kryo.register(ChatMessage.class);
        kryo.register(AttackRequest.class);
        kryo.register(DamageTaken.class);
        kryo.register(EntityDeath.class);

        // Loot & Inventory
        kryo.register(ItemDropSpawn.class);
        kryo.register(ItemDropRemove.class);
        kryo.register(PickupRequest.class);
        kryo.register(ItemUseRequest.class);
        kryo.register(InventorySlotData.class);
        // Kryo treats an array type as a class of its own, so InventoryUpdate.slots needs
        // InventorySlotData[] registered as well as the element type.
        kryo.register(InventorySlotData[].class);
        kryo.register(InventoryUpdate.class);

        // Character management
        kryo.register(CharacterData.class);
        // These array registrations back CharacterListResponse.characters and availableClasses.
        // Without them, sending a character list fails even though the element types are
        // registered.
        kryo.register(CharacterData[].class);
        kryo.register(ClassData.class);
        kryo.register(ClassData[].class);
        kryo.register(CharacterListResponse.class);
        kryo.register(CreateCharacterRequest.class);
        kryo.register(CreateCharacterResponse.class);
        kryo.register(SelectCharacterRequest.class);
        // LogoutRequest has no fields but still needs an ID, because the message type itself is
        // the whole signal.
        kryo.register(LogoutRequest.class);

        // Damage numbers & misc
        kryo.register(FloatingText.class);
    }

    // --- Packet Classes ---
    // These are simple data containers. Kryo serializes their public fields automatically.
    // Needs a no-arg constructor (Kryo uses reflection to create them).

    /** Client → Server: login attempt */
    public static class LoginRequest {
        /**
         * Strings and primitives are built into Kryo and need no registration. Any other field
         * type added to a packet must be registered in register().
         */
        public String username;
        public String password;
    }

    /** Server → Client: login result with player data and spawn info */
    public static class LoginResponse {
        public boolean success;
        public String message;

        // Player data sent on successful login
        public int entityId;
        public String username;
        public float x, y;
        public String mapName;       // which map to load

        // Stats
        public int level, exp, gold;
        public int hp, maxHp, mp, maxMp;
        public int totalAttack, totalDefense;
        public int swordLevel, distanceLevel, magicLevel, vitalityLevel, defenseLevel;
        public float swordExp, distanceExp, magicExp, vitalityExp, defenseExp;

        // Visual — sprite type for rendering
        public String spritePath;
        public int frameWidth;
        public int frameHeight;

        // Attack / Combat
        public float attackRange;
        public float attackSpeed;
        public float animSpeed;
    }

    /** Server → All clients in same map: position update */
    public static class PositionUpdate {
        public int entityId;
        public float x, y;
        public boolean forceTeleport;
    }

    /** Server → All clients: a player joined the map */
    public static class PlayerJoin {
        /**
         * This and the other packet classes are static nested classes with no declared
         * constructor. That lets Kryo create them through reflection without an enclosing Network
         * instance.
         */
        public int entityId;
        public String username;
        public float x, y;
        public int level, hp, maxHp;
        public int totalAttack, totalDefense;
        public int swordLevel, distanceLevel, magicLevel, vitalityLevel;
        public float swordExp, distanceExp, magicExp, vitalityExp, defenseExp;

        // Visual — sprite type for rendering remote players
        public String spritePath;
        public int frameWidth;
        public int frameHeight;

        // Attack / Combat
        public float attackRange;
        public float attackSpeed;
        public float animSpeed;
    }

    /** Server → Client: you are changing maps */
    public static class ChangeMap {
        public String mapName;
        public float startX, startY;
    }

    /** Server → All clients: a player left the map */
    public static class PlayerLeave {
        public int entityId;
    }

    /** Client → Server: registration request */
    public static class RegisterRequest {
        public String username;
        public String password;
    }

    /** Server → Client: registration result */
    public static class RegisterResponse {
        public boolean success;
        public String message;
    }

    /** Server → Client: updated player stats */
    public static class PlayerStatUpdate {
        public int entityId;
        public int level, exp, hp, maxHp, mp, maxMp, gold;
        public int totalAttack, totalDefense;
        public int swordLevel, distanceLevel, magicLevel, vitalityLevel, defenseLevel;
        public float swordExp, distanceExp, magicExp, vitalityExp, defenseExp;
    }

    /** Server → All clients: a mob spawned on this map */
    public static class MobSpawn {
        public int entityId;
        public int mobId;
        public String name;
        public float x, y;
        public int hp, maxHp, level;
        public int swordLevel, distanceLevel, magicLevel, vitalityLevel, defenseLevel;
        public float swordExp, distanceExp, magicExp, vitalityExp, defenseExp;

        // Visual — sprite type for rendering mobs on client
        public String texture;
        public int frameWidth;
        public int frameHeight;
        public float animSpeed;
    }

    /** Server → All clients: a mob was removed */
    public static class MobRemove {
        public int entityId;
    }

    // ====================== Chat & Combat Messages =======================

    /** Chat message */
    public static class ChatMessage {
        public String sender;    // player username
        public String channel;
        public String message;   // the chat text
    }

    /** Client → Server: attack this entity */
    public static class AttackRequest {
        public int targetId;     // entity ID to attack
    }

    /** Server → Client: an entity took damage */
    public static class DamageTaken {
        public int entityId;     // who took damage
        public int damage;
        public int newHp;        // hp remaining
    }

    /** Server → All clients: entity died */
    public static class EntityDeath {
        public int entityId;
    }

    // =====================================================================
    // Loot & Inventory packets
    // =====================================================================

    /**
     * Server → All clients on the map: a new item drop spawned.
     * Clients use dropId to track it and for pickup requests later.
     */
    public static class ItemDropSpawn {
        /**
         * Pickup and removal refer to dropId, not itemId. Two drops of the same item can lie on
         * the map at once and must stay distinguishable.
         */
        public int dropId;          // unique drop instance
        public int itemId;          // item definition ID
        public String name;         // display name
        public String icon;
        public float x, y;          // world position
        public int amount;
    }

    /**
     * Server → All clients on the map: an item drop was removed.
     */
    public static class ItemDropRemove {
        public int dropId;
    }

    /**
     * Client → Server: player wants to pick up a drop.
     */
    public static class PickupRequest {
        public int dropId;
    }

    /**
     * Client → Server: player wants to use/equip an item in a specific slot.
     */
    public static class ItemUseRequest {
        public int slot;
    }

    /**
     * Single inventory slot.
     */
    public static class InventorySlotData {
        public int slot;
        public int itemId;
        public int amount;
        public String icon;
        public String name;
        public String nameColor;     // Kryo-friendly (Color not serializable)
        public String type;
        public int cooldown;
    }

    /**
     * Full inventory snapshot.
     */
    public static class InventoryUpdate {
        /**
         * The whole array is sent on every update, so the client replaces its inventory rather
         * than merging into it.
         */
        public InventorySlotData[] slots;
    }

    // =====================================================================
    //  Character management packets
    // =====================================================================

    /** Server → Client: single character data */
    public static class CharacterData {
        public int id;
        public String name;
        public int classId;
        public String className;
        public int level;
        public int swordLevel, distanceLevel, magicLevel, vitalityLevel, defenseLevel;
        public float swordExp, distanceExp, magicExp, vitalityExp, defenseExp;
        // Visual
        public String spritePath;
        public int frameWidth, frameHeight;
        // Combat
        public float attackRange, attackSpeed, animSpeed;
    }

    /** Server → Client: available class data */
    public static class ClassData {
        public int id;
        public String name;
        public String spritePath;
        public int frameWidth, frameHeight;
        public float attackRange, attackSpeed, animSpeed;
    }

    /** Server → Client: character list */
    public static class CharacterListResponse {
        public boolean success;
        public String message;
        public CharacterData[] characters;
        public ClassData[] availableClasses;
    }

    /** Client → Server: create a new character */
    public static class CreateCharacterRequest {
        public String name;
        public int classId;
    }

    /** Server → Client: character creation result */
    public static class CreateCharacterResponse {
        public boolean success;
        public String message;
    }

    /** Client → Server: select a character to play */
    public static class SelectCharacterRequest {
        public int characterId;
    }

    /** Client → Server: logout */
    public static class LogoutRequest {
        // empty — just signals the intent
    }

    /** Server → Clients: floating text above an entity */
    public static class FloatingText {
        public int entityId;
        public String text;
        /**
         * Like nameColor, the colour travels as a String so the packet holds only types Kryo
         * already handles.
         */
        public String colorHex;
    }
}
