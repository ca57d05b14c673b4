package io.github.evvemex.systems;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.badlogic.gdx.math.MathUtils;

import io.github.evvemex.Main;
import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.PositionComponent;
import io.github.evvemex.components.RenderableComponent;
import io.github.evvemex.components.VelocityComponent;
import io.github.evvemex.network.GameClient;

/**
 * Applies velocity to position every frame.
 * Handles both:
 *   - Local player: velocity from PlayerControlSystem (WASD)
 *   - Remote players: target interpolation from network updates
 */
public class MovementSystem extends IteratingSystem {
    private ComponentMapper<PositionComponent> pm;
    private ComponentMapper<VelocityComponent> vm;
    private ComponentMapper<PlayerComponent> playerMap;
    private ComponentMapper<RenderableComponent> rm;

    private GameClient client;
    private Main main;
    private float mapWidth, mapHeight;

    public MovementSystem(GameClient client, Main main, float mapWidth, float mapHeight) {
        // Only position is required, so velocity and renderable may be null for an entity. Every
        // use below checks for that.
        super(Family.all(PositionComponent.class).get()); // Only entities with position can move
        this.pm = ComponentMapper.getFor(PositionComponent.class);
        this.vm = ComponentMapper.getFor(VelocityComponent.class);
        this.playerMap = ComponentMapper.getFor(PlayerComponent.class);
        this.rm = ComponentMapper.getFor(RenderableComponent.class);
        this.client = client;
        this.main = main;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    public void updateMapBounds(float width, float height) {
        this.mapWidth = width;
        this.mapHeight = height;
    }

    @Override
    protected void processEntity(Entity entity, float deltaTime) {
        PositionComponent pos = pm.get(entity);
        VelocityComponent vel = vm.get(entity);
        RenderableComponent render = rm.get(entity);

        // Default action is STAND idle
        if (render != null) render.isMoving = false;

        // === Remote Player: Interpolate toward target position ===
        if (pos.hasTarget) {
            float dx = pos.targetX - pos.x;
            float dy = pos.targetY - pos.y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            // If very far apart (lag/tunnel/teleport), snap instead of gliding
            if (dist > 400f) {
                pos.x = pos.targetX;
                pos.y = pos.targetY;
                pos.hasTarget = false;
                if (render != null) render.isMoving = false; // Snapped instantly, no walking anim
            } else if (dist > 1f) {
                // Keep walking animation while gliding to a distant network tick
                if (render != null) {
                    render.isMoving = true;
                    // On equal |dx| and |dy| the vertical direction wins.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        render.direction = (dx > 0) ? 2 : 1; // RIGHT : LEFT
                    } else {
                        render.direction = (dy > 0) ? 3 : 0; // UP : DOWN
                    }
                }

                // Magnetically pull over time. Ensure we don't pass the target.
                float moveSpeed = 200f * deltaTime;
                // Capping the step at the remaining distance stops the entity overshooting and
                // oscillating around the target.
                if (moveSpeed > dist) moveSpeed = dist;

                // dist is above 1 on this branch, so the division cannot be by zero.
                float nx = dx / dist;
                float ny = dy / dist;

                pos.x += nx * moveSpeed;
                pos.y += ny * moveSpeed;
            } else {
                // Reached target
                pos.x = pos.targetX;
                pos.y = pos.targetY;
                pos.hasTarget = false;
                // isMoving is already false by default
            }
        }

        // === Local Player or Moving Entity: Apply velocity ===
        if (vel != null && (vel.x != 0 || vel.y != 0)) {
            // Update Facing Direction and Moving state
            if (render != null) {
                render.isMoving = true;
                if (Math.abs(vel.x) > Math.abs(vel.y)) {
                    render.direction = (vel.x > 0) ? 2 : 1; // Right : Left
                } else {
                    render.direction = (vel.y > 0) ? 3 : 0; // Up : Down
                }
            }

            pos.x += vel.x * deltaTime;
            pos.y += vel.y * deltaTime;

            // Keep within bounds
            if (mapWidth > 0 && mapHeight > 0) {
                // Clamps the raw position to 0..map size, with no margin for sprite size.
                pos.x = MathUtils.clamp(pos.x, 0, mapWidth);
                pos.y = MathUtils.clamp(pos.y, 0, mapHeight);
            }

            // Check if this is local player — send to server and check teleports
            PlayerComponent player = playerMap.get(entity);
            if (player != null && player.isLocalPlayer) {
                // Sent on every frame of velocity-driven motion, and only then. Interpolated
                // movement and standing still send nothing.
                client.sendPosition(pos.x, pos.y);
                // Runs after clamping, so teleport checks see the in-bounds position.
                main.checkTeleports(pos.x, pos.y);
            }
        }
    }
}
