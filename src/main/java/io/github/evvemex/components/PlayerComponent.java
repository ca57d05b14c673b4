/*
 * Holds one player's network id, whether it is this client's own avatar, its stats, its five skill
 * levels with their progress, and its attack settings. Both ids start at -1 and every skill level
 * starts at 1.
 */
package io.github.evvemex.components;

import com.badlogic.ashley.core.Component;

/**
 * Oyuncu verileri.
 * Network ID'yi, kullanici adını, istatistikleri ve beceri bilgilerini tutar.
 */
public class PlayerComponent implements Component {
    public int networkId = -1;
    public boolean isLocalPlayer = false;
    public String username;

    public int hp, maxHp;
    public int mp, maxMp;
    public int level;
    public int exp, gold;
    public int swordLevel = 1, distanceLevel = 1, magicLevel = 1, defenseLevel = 1, vitalityLevel = 1;
    public float swordExp = 0f, distanceExp = 0f, magicExp = 0f, defenseExp = 0f, vitalityExp = 0f;
    public int totalAttack, totalDefense;

    public int targetEntityId = -1;
    public float attackRange = 90f;
    public float attackSpeed = 1.5f;
}
