/*
 * Enemy creature that steers toward the player on each timer tick. It turns by an angular impulse
 * proportional to its heading error, then sets its velocity along its current heading. Once
 * mBouncedCount reaches 10, it instead spins in a random direction at a higher speed and resets
 * the count. It is never killable, bites for 5 and scores 0.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public class MedusaKiller extends Creature implements IEnemy {
	
	private static final int MEDUSA_SCORE = 0;
	private static final int MEDUSA_BITE = 5;
	
	public MedusaKiller(int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, TiledTextureRegion pTextureRegion) {
		super(pSpecial, pAlpha, pPlayer, pEngine, pTextureRegion);
	}
	
	public Settings.UType getUType() {
		return Settings.UType.ENEMY;
	}
	
	public Body createBody(PhysicsWorld pWorld) {
		// The fixture has density 4, elasticity 0.1 and friction 0. The heavy linear damping below
		// slows the body quickly between velocity updates.
		final FixtureDef objectFixtureDef = PhysicsFactory.createFixtureDef(4f, 0.1f, 0f);
		body = PhysicsFactory.createPolygonBody(pWorld, this, getVertices(),
	    		BodyDef.BodyType.DynamicBody, objectFixtureDef, 32f);
		body.setAngularDamping(1f);
		body.setLinearDamping(4f);
		return body;
	}
	
	public boolean isKillable() {
		return false;
	}
	public int getScore() {
		return MEDUSA_SCORE;
	}
	public int getBite() {
		return MEDUSA_BITE;
	}
	public void markForRemoval() {		
	}
	
	protected Vector2[] getVertices() {
	    float halfWidth = this.getWidthScaled() * 0.5f / 32f;
	    float halfHeight = this.getHeightScaled() * 0.5f / 32f;

	    float w40 = halfWidth * 0.4f;
	    float w90 = halfWidth * 0.9f;
	    float h40 = halfHeight * 0.4f;
	    float h70 = halfHeight * 0.7f;
	    float h90 = halfHeight * 0.9f;

	    // Five-point outline whose single point sits at −y, the heading that the steering code
	    // treats as forward.
	    Vector2[] verticesFish = {new Vector2(0, -h90),
                new Vector2(w40, -h70),
                new Vector2(w90, h40),
                new Vector2(-w90, h40),
                new Vector2(-w40, -h70)};

	    return verticesFish;
	}
	
	public void update() {
		super.update();
		// Clearing the spin each tick means only this tick's impulse turns the body.
		body.setAngularVelocity(0);
		float dx = mPlayer.getCenterX() - mX;
		float dy = mPlayer.getCenterY() - mY;
		
		float angle = body.getAngle() % 6.28f;
		// atan2(dx, −dy) measures 0 as pointing along −y. This matches the sin/−cos heading used
		// when the velocity is set.
		float targetAngle = ((float)Math.atan2(dx, -dy)) % 6.28f;
		float angleDiff = targetAngle - angle;
		// Wrapping into ±3.14 makes the body turn the short way. For example, target 3.0 and angle
		// −3.0 give 6.0, which wraps to −0.28.
		if (angleDiff < -3.14f) angleDiff += 6.28f;
		if (angleDiff > 3.14f) angleDiff -= 6.28f;
		float angImp;
		float maxSpeed = 8;
		float maxCount = 10;
		if (mBouncedCount < maxCount) {
			// The impulse grows with the cube of scale, so scale 2 turns with 8 times the impulse.
			angImp = 3 * angleDiff * getScaleX() * getScaleX() * getScaleX();
		} else {
			maxSpeed = 14;
			// Random sign with a magnitude of 5 to 10 times scale cubed.
			angImp = (MathUtils.random(0, 100) > 50 ? -1 : 1) * getScaleX() * getScaleX() * getScaleX() * MathUtils.random(5, 10);
			mBouncedCount = 0;
		}
		body.applyAngularImpulse(angImp, true);
		
		// Speed grows with the square of scale. For example, scale 1 and angle 0 give a velocity
		// of (0, −8).
		float fx = maxSpeed * getScaleX() * getScaleX() * (float)Math.sin(angle);
		float fy = maxSpeed * getScaleX() * getScaleX() * (float)-Math.cos(angle);
		
		Vector2 vel = Vector2Pool.obtain(fx, fy);
		body.setLinearVelocity(vel);
		Vector2Pool.recycle(vel);
	}
}
