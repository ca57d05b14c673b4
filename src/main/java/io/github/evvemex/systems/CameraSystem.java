package io.github.evvemex.systems;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.MathUtils;

import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;

/**
 * Centres the camera on the local player each frame, held inside the map so no space past the edge
 * is shown.
 */
public class CameraSystem extends IteratingSystem {
    private ComponentMapper<PositionComponent> pm;
    private ComponentMapper<PlayerComponent> playerMap;
    private OrthographicCamera camera;
    private float mapWidth, mapHeight;

    public CameraSystem(OrthographicCamera camera, float mapWidth, float mapHeight) {
        super(Family.all(PlayerComponent.class, PositionComponent.class).get());
        this.pm = ComponentMapper.getFor(PositionComponent.class);
        this.playerMap = ComponentMapper.getFor(PlayerComponent.class);
        this.camera = camera;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    /** Call when switching maps to update the camera bounds. */
    public void updateMapBounds(float width, float height) {
        this.mapWidth = width;
        this.mapHeight = height;
    }

    @Override
    protected void processEntity(Entity entity, float deltaTime) {
        PlayerComponent player = playerMap.get(entity);
        // Remote players match the same family, and only the local one may move the camera.
        if (!player.isLocalPlayer) return; // Only follow local player

        PositionComponent pos = pm.get(entity);

        float camX = pos.x;
        float camY = pos.y;

        // Apply Map Bounds with zoom-aware half-viewport — prevents the view from
        // going outside the map edges (shows black space) at high zoom levels
        float effectiveHalfW = camera.viewportWidth / 2f * camera.zoom;
        float effectiveHalfH = camera.viewportHeight / 2f * camera.zoom;

        // Bounds of 0 or less mean no map size is known, so the camera follows without clamping.
        // A map narrower or shorter than the view is centred on that axis.
        if (mapWidth > 0 && mapHeight > 0) {
            camX = mapWidth < 2 * effectiveHalfW ? mapWidth / 2f : MathUtils.clamp(camX, effectiveHalfW, mapWidth - effectiveHalfW);
            camY = mapHeight < 2 * effectiveHalfH ? mapHeight / 2f : MathUtils.clamp(camY, effectiveHalfH, mapHeight - effectiveHalfH);
        }

        // Instant follow — no lerp, so it always gets clamped properly
        camera.position.set(camX, camY, 0);
        camera.update();
    }
}
