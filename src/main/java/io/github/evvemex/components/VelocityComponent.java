package io.github.evvemex.components;

import com.badlogic.ashley.core.Component;

/**
 * Hiz (yonlendirme) verileri.
 * Varlığın x ve y eksenlerindeki yönünü ve hareket hızını tutar.
 */
public class VelocityComponent implements Component {
    /**
     * Only the local player's entity gets this component, in GameClient.createPlayerEntity.
     */
    public float x = 0;
    public float y = 0;
    public float speed = 200f;
}
