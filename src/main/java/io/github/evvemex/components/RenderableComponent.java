package io.github.evvemex.components;

import com.badlogic.ashley.core.Component;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Sprite (hareketli grafik) verileri.
 * Gorsel dosya yolu, kare boyutları, animasyon hızı ve yön bilgilerini tutar.
 */
public class RenderableComponent implements Component {
    public String texturePath;
    public float width = 32, height = 32;
    /**
     * Tint colour; GameClient sets blue for the local player, red for others, green for mobs, gold
     * or grey for drops.
     */
    public float r = 1, g = 0, b = 0, a = 1;

    // Animasyon için
    public int frameWidth = 32;
    public int frameHeight = 32;
    public float animSpeed = 0.2f;
    public float stateTime = 0f;
    public boolean isMoving = false;
    public int direction = 0;

    public Animation<TextureRegion>[] animations = null;
    public Texture texture = null;
    public boolean textureLoaded = false;
}
