/*
 * Draws each frame for every entity that has both a position and a renderable. The order is the
 * tiled map, then the local player's translucent attack-range circle and a yellow ring on its
 * selected mob, then filled rectangles for untextured entities with HP bars, then sprites, names
 * and floating texts in one sprite batch. All drawing happens in update, which walks the entity
 * list itself in several passes. The shape and sprite passes are separate loops because a
 * ShapeRenderer and a SpriteBatch cannot both be between begin and end at once. Textures and
 * animations are built lazily the first time an entity is drawn, and the queued floating texts
 * age, rise and fade by deltaTime until they are removed.
 */
package io.github.evvemex.systems;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.utils.Align;

import io.github.evvemex.Main;
import io.github.evvemex.components.ItemDropComponent;
import io.github.evvemex.components.MobComponent;
import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;
import io.github.evvemex.components.RenderableComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Owns its ShapeRenderer, SpriteBatch and BitmapFont. The camera and map renderer are borrowed
 * from the caller.
 */
public class RenderSystem extends IteratingSystem {

    // Texto flutuante com cor R, G, B própria
    public static class DamageText {
        public String text;
        public float x, y;
        /**
         * Seconds left to live, also used directly as the alpha. A text starts fully opaque at 1.0
         * and has faded out after one second.
         */
        public float lifeTime = 1.0f;
        public float r = 1, g = 0, b = 0; // Padrão Vermelho
    }
    
    /**
     * Filled by the add methods and drained inside update, which removes each text once its
     * lifeTime reaches zero.
     */
    public List<DamageText> damageTexts = new ArrayList<>();

    private ComponentMapper<PositionComponent> pm = ComponentMapper.getFor(PositionComponent.class);
    private ComponentMapper<RenderableComponent> rm = ComponentMapper.getFor(RenderableComponent.class);
    /**
     * These mappers return null for entities without the component, so the update loops null-check
     * them to tell players, mobs and items apart.
     */
    private ComponentMapper<PlayerComponent> playerM = ComponentMapper.getFor(PlayerComponent.class);
    private ComponentMapper<MobComponent> mobM = ComponentMapper.getFor(MobComponent.class); 

    private OrthographicCamera camera;
    private ShapeRenderer shapeRenderer;
    private OrthogonalTiledMapRenderer mapRenderer;
    private SpriteBatch batch;
    private BitmapFont font;

    public RenderSystem(OrthographicCamera camera, OrthogonalTiledMapRenderer mapRenderer) {
        // Entities missing either component are never drawn. This includes a local player without
        // a RenderableComponent, which then gets no range circle either.
        super(Family.all(PositionComponent.class, RenderableComponent.class).get());
        this.camera = camera;
        this.shapeRenderer = new ShapeRenderer();
        this.mapRenderer = mapRenderer;
        this.batch = new SpriteBatch();
        this.font = new BitmapFont();
        this.font.getData().setScale(0.8f);
    }

    // Adiciona texto de dano em vermelho
    public void addDamageText(String text, float x, float y) {
        // Shorthand for a red floating text.
        addFloatingText(text, x, y, 1, 0, 0);
    }

    // Adiciona texto com cor específica
    public void addFloatingText(String text, float x, float y, float r, float g, float b) {
        DamageText dt = new DamageText();
        dt.text = text;
        dt.x = x;
        dt.y = y;
        dt.r = r;
        dt.g = g;
        dt.b = b;
        // Each new text starts with the default lifeTime of 1.0.
        damageTexts.add(dt);
    }

    @Override
    public void update(float deltaTime) {
        // Skips map drawing when no map is loaded, but entities are still drawn.
        if (mapRenderer.getMap() != null) {
            mapRenderer.setView(camera);
            mapRenderer.render();
        }

        // --- Lógica do Raio de Alcance ---
        PlayerComponent localPlayer = null;
        PositionComponent localPos = null;
        
        // Takes the first entity flagged as the local player. The range circle and target ring are
        // drawn only for that entity.
        for (int i = 0; i < getEntities().size(); i++) {
            Entity entity = getEntities().get(i);
            PlayerComponent player = playerM.get(entity);
            if (player != null && player.isLocalPlayer) {
                localPlayer = player;
                localPos = pm.get(entity);
                break;
            }
        }
        
        if (localPlayer != null && localPos != null) {
            Gdx.gl.glEnable(GL20.GL_BLEND);
            shapeRenderer.setProjectionMatrix(camera.combined);
            
            // 1. Raio de Ataque (Circulo Branco/Cinza)
            shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
            // Line width is a GL state, so it is reset to 1 right after the circle so later line
            // drawing is unaffected.
            Gdx.gl.glLineWidth(2);
            shapeRenderer.setColor(1f, 1f, 1f, 0.4f);
            // Radius is attackRange in world units, because the projection is the camera's
            // combined matrix.
            shapeRenderer.circle(localPos.x, localPos.y, localPlayer.attackRange);
            Gdx.gl.glLineWidth(1);
            
            // 2. Seleção de Alvo (Circulo Amarelo no Mob)
            if (localPlayer.targetEntityId != -1) {
                 for (int i = 0; i < getEntities().size(); i++) {
                    Entity entity = getEntities().get(i);
                    MobComponent mob = mobM.get(entity);
                    // The target is found by comparing the mob's networkId with the player's
                    // targetEntityId. Mobs outside this system's family can never be ringed.
                    if (mob != null && mob.networkId == localPlayer.targetEntityId) {
                        PositionComponent targetPos = pm.get(entity);
                        shapeRenderer.setColor(1f, 1f, 0f, 0.8f); // Amarelo
                        shapeRenderer.circle(targetPos.x, targetPos.y, 25f);
                        break;
                    }
                }
            }

            // One end call flushes both the range circle and the target ring.
            shapeRenderer.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }

        // --- Início da Renderização ---
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        for (int i = 0; i < getEntities().size(); i++) {
            Entity entity = getEntities().get(i);
            PositionComponent position = pm.get(entity);
            RenderableComponent renderable = rm.get(entity);

            // Untextured entities become a rectangle centred on the position. For example, width
            // 32 and height 32 at (100, 100) gives a rectangle from (84, 84) to (116, 116).
            if (renderable.texturePath == null || renderable.texturePath.isEmpty()) {
                shapeRenderer.setColor(renderable.r, renderable.g, renderable.b, renderable.a);
                shapeRenderer.rect(position.x - renderable.width / 2, position.y - renderable.height / 2, renderable.width, renderable.height);
            }

            // Barras de HP
            PlayerComponent player = playerM.get(entity);
            // The player check comes first, so an entity holding both components shows the
            // player's HP.
            if (player != null) {
                drawHpBar(position.x, position.y, renderable.width, renderable.height, player.hp, player.maxHp);
            } else {
                MobComponent mob = mobM.get(entity);
                if (mob != null) {
                    drawHpBar(position.x, position.y, renderable.width, renderable.height, mob.hp, mob.maxHp);
                }
            }
        }
        shapeRenderer.end();

        batch.setProjectionMatrix(camera.combined);
        batch.begin();

        for (int i = 0; i < getEntities().size(); i++) {
            Entity entity = getEntities().get(i);
            PositionComponent position = pm.get(entity);
            RenderableComponent renderable = rm.get(entity);

            // Carrega a textura e monta as animações (uma linha da spritesheet por direção)
             if (renderable.texturePath != null && !renderable.texturePath.isEmpty() && !renderable.textureLoaded) {
                try {
                    // A thrown exception also sets textureLoaded, so a failing path is attempted
                    // only once. A null return leaves the flag false and the load runs again next
                    // frame.
                    renderable.texture = Main.loadTexture(renderable.texturePath);
                    if (renderable.texture != null) {
                        renderable.textureLoaded = true;
                        if (renderable.frameWidth > 0 && renderable.frameHeight > 0) {
                            // Each spritesheet row becomes one direction's animation. A 96x128
                            // texture with 32x32 frames gives 3 columns and 4 rows, so four
                            // looping animations of three frames each.
                            TextureRegion[][] tmp = TextureRegion.split(renderable.texture, renderable.frameWidth, renderable.frameHeight);
                            int cols = renderable.texture.getWidth() / renderable.frameWidth;
                            int rows = renderable.texture.getHeight() / renderable.frameHeight;
                            renderable.animations = new Animation[rows];
                            for (int r = 0; r < rows; r++) {
                                TextureRegion[] frames = new TextureRegion[cols];
                                for (int c = 0; c < cols; c++) frames[c] = tmp[r][c];
                                renderable.animations[r] = new Animation<TextureRegion>(renderable.animSpeed, frames);
                            }
                        }
                    }
                } catch (Exception e) { System.err.println("Failed to load texture: " + renderable.texturePath); renderable.textureLoaded = true; }
            }
            
            if (renderable.animations != null && renderable.animations.length > 0) {
                int dir = renderable.direction;
                // Directions past the last row are clamped to the last row.
                if (dir >= renderable.animations.length) dir = renderable.animations.length - 1;
                TextureRegion keyFrame;
                // Only moving entities advance stateTime, so the walk cycle plays and loops with
                // animSpeed per frame.
                if (renderable.isMoving) {
                    renderable.stateTime += deltaTime;
                    keyFrame = renderable.animations[dir].getKeyFrame(renderable.stateTime, true);
                } else {
                    renderable.stateTime = 0; 
                    TextureRegion[] frames = renderable.animations[dir].getKeyFrames();
                    // When idle, the middle frame is used if the row has at least three frames,
                    // otherwise the first. stateTime is zeroed so the next walk starts from frame
                    // 0.
                    keyFrame = frames.length >= 3 ? frames[1] : frames[0];
                }
                // Animated sprites are centred using the frame size, not the renderable's width
                // and height.
                batch.draw(keyFrame, position.x - renderable.frameWidth / 2, position.y - renderable.frameHeight / 2);
            } else if (renderable.texture != null) {
                // Without frame sizes the whole texture is drawn, centred on the position.
                batch.draw(renderable.texture, position.x - renderable.texture.getWidth() / 2, position.y - renderable.texture.getHeight() / 2);
            }

            // Nomes (Players, Mobs e ItensDrop)
            PlayerComponent player = playerM.get(entity);
            if (player != null && player.username != null) {
                // For example, level 3 and username "ana" give "[LVL 3] ANA".
                String displayText = "[LVL " + player.level + "] " + player.username.toUpperCase();
                // A target width of 200 with Align.center centers the text on x, spanning from
                // x-100 to x+100, 25 units above the entity's top edge.
                font.draw(batch, displayText, position.x - 100, position.y + renderable.height / 2 + 25, 200, Align.center, false); 
            } else {
                MobComponent mob = mobM.get(entity);
                if (mob != null && mob.name != null) {
                    font.draw(batch, mob.name, position.x - 100, position.y + renderable.height / 2 + 25, 200, Align.center, false);
                } else {
                    // Nome do Item
                    ItemDropComponent idc = entity.getComponent(ItemDropComponent.class);
                    if (idc != null && idc.name != null) {
                        font.setColor(1, 1, 0, 1); // Amarelo
                        // Item names sit 20 units above the top edge instead of 25. They are
                        // tinted yellow, and the colour is reset so later names draw white.
                        font.draw(batch, idc.name, position.x - 100, position.y + renderable.height /2 + 20, 200, Align.center, false);
                        font.setColor(1, 1, 1, 1); // Reset cor
                    }
                }
            }
        }

        // Desenha textos flutuantes com cor e alpha
        Iterator<DamageText> it = damageTexts.iterator();
        while(it.hasNext()) {
            DamageText dt = it.next();
            dt.lifeTime -= deltaTime;
            // Texts rise 30 units per second, so over a one-second life a text climbs about 30
            // units.
            dt.y += 30 * deltaTime;
            
            // Define a cor com transparência baseada no lifeTime
            font.setColor(dt.r, dt.g, dt.b, Math.max(dt.lifeTime, 0));
            font.draw(batch, dt.text, dt.x - 100, dt.y, 200, Align.center, false);
            
            // A text is removed only after it has been drawn for the frame its lifeTime ran out.
            if (dt.lifeTime <= 0) it.remove();
        }
        // Leaves the shared font white for the next frame's name labels.
        font.setColor(1, 1, 1, 1); // Reset cor global

        batch.end();
    }

    private void drawHpBar(float x, float y, float w, float h, int hp, int maxHp) {
        // The bar matches the entity's width, is 6 units tall and sits 5 units above the entity's
        // top edge.
        float barWidth = w; float barHeight = 6; float barX = x - w / 2; float barY = y + h / 2 + 5; 
        shapeRenderer.setColor(Color.RED); shapeRenderer.rect(barX, barY, barWidth, barHeight);
        if (maxHp > 0) {
            // Green is drawn over the full red bar in proportion to hp. For example, hp 30 of
            // maxHp 120 gives 0.25, so a quarter is green. A maxHp of 0 shows only the red bar and
            // avoids dividing by zero.
            float percent = (float) hp / maxHp;
            shapeRenderer.setColor(Color.GREEN); shapeRenderer.rect(barX, barY, barWidth * percent, barHeight);
        }
    }

    @Override
    protected void processEntity(Entity entity, float deltaTime) {}

    /**
     * Frees only the renderers this system created; the camera and map renderer are left to their
     * owner.
     */
    public void dispose() {
        shapeRenderer.dispose();
        batch.dispose();
        font.dispose();
    }
}
