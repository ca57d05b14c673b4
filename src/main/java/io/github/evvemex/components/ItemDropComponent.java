package io.github.evvemex.components;

import com.badlogic.ashley.core.Component;

/**
 * Oge birakma verileri.
 * Yerdeki ogelerin ID'sini, adetini tutar.
 */
public class ItemDropComponent implements Component {
    /**
     * dropId identifies this drop on the ground; ItemDropRemove matches on dropId, not itemId.
     */
    public int dropId;
    public int itemId;
    public int amount;
    public String name;
}
