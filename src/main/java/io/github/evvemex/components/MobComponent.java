package io.github.evvemex.components;

import com.badlogic.ashley.core.Component;

/**
 * Canavar verileri.
 * Saglik bilgisi, maksimum saglik, seviye ve canavar ID'sini tutar.
 */
public class MobComponent implements Component {
    /**
     * Server-assigned id; position, damage, death and removal messages find the mob by it.
     */
    public int networkId;
    public String name;
    public int hp, maxHp;
    public int level;
    public int mobId;
}
