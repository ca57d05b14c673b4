package io.github.evvemex.components;

import com.badlogic.ashley.core.Component;

/**
 * Konum verileri.
 * Varligin dunyadaki x ve y konumunu ve ag guncellemesiyle gelen hedef konumu tutar.
 */
public class PositionComponent implements Component {
    public float x, y;
    /**
     * Set by PositionUpdate for remote entities; MovementSystem glides toward it while hasTarget.
     */
    public float targetX, targetY;
    public boolean hasTarget = false;

    public PositionComponent(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
