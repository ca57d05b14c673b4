package io.github.evvemex.systems;

import com.badlogic.ashley.core.ComponentMapper;
import com.badlogic.ashley.core.Entity;
import com.badlogic.ashley.core.Family;
import com.badlogic.ashley.systems.IteratingSystem;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;

import io.github.evvemex.Main;
import io.github.evvemex.components.PlayerComponent;
import io.github.evvemex.components.VelocityComponent;

/**
 * Reads input (WASD/arrows or Touchpad) and sets the local player's velocity.
 * Movement is handled by MovementSystem which applies velocity to position.
 */
public class PlayerControlSystem extends IteratingSystem {
    private ComponentMapper<VelocityComponent> vm;
    private ComponentMapper<PlayerComponent> pm;
    private Main main;

    public PlayerControlSystem(Main main) {
        // Operates on entities that are players AND have velocity
        super(Family.all(PlayerComponent.class, VelocityComponent.class).get());
        this.vm = ComponentMapper.getFor(VelocityComponent.class);
        this.pm = ComponentMapper.getFor(PlayerComponent.class);
        this.main = main;
    }

    @Override
    protected void processEntity(Entity entity, float deltaTime) {
        PlayerComponent player = pm.get(entity);

        // Skip if not local player
        if (!player.isLocalPlayer) return;

        VelocityComponent vel = vm.get(entity);
        // Reset every frame so releasing the keys or touchpad stops the player. Open chat also
        // leaves velocity at zero.
        vel.x = 0;
        vel.y = 0;

        Touchpad touchpad = main.getTouchpad();

        // 1. Check Touchpad first (Mobile)
        if (touchpad != null && (touchpad.getKnobPercentX() != 0 || touchpad.getKnobPercentY() != 0)) {
            vel.x = touchpad.getKnobPercentX() * vel.speed;
            vel.y = touchpad.getKnobPercentY() * vel.speed;
        }
        // 2. Check Keyboard if we aren't actively using the touchpad AND chat is closed (PC)
        else if (!main.isChatFocused()) {
            if (Gdx.input.isKeyPressed(Input.Keys.LEFT) || Gdx.input.isKeyPressed(Input.Keys.A)) {
                vel.x = -vel.speed;
            }
            if (Gdx.input.isKeyPressed(Input.Keys.RIGHT) || Gdx.input.isKeyPressed(Input.Keys.D)) {
                // Checked after LEFT, so pressing both makes RIGHT win. Likewise DOWN overrides
                // UP.
                vel.x = vel.speed;
            }
            if (Gdx.input.isKeyPressed(Input.Keys.UP) || Gdx.input.isKeyPressed(Input.Keys.W)) {
                vel.y = vel.speed;
            }
            if (Gdx.input.isKeyPressed(Input.Keys.DOWN) || Gdx.input.isKeyPressed(Input.Keys.S)) {
                vel.y = -vel.speed;
            }

            // Normalize diagonal movement — only for keyboard since touchpad already gives 0-1 magnitude
            if (vel.x != 0 && vel.y != 0) {
                // 0.7071 is about 1/√2. At speed 100 each axis becomes 70.71, giving a diagonal
                // speed of about 100 rather than 141.
                vel.x *= 0.7071f;
                vel.y *= 0.7071f;
            }
        }
    }
}
