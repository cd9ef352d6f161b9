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
	
	/**
	 * Scores 0 and isKillable is false. It only does damage, biting for 5.
	 */
	private static final int MEDUSA_SCORE = 0;
	private static final int MEDUSA_BITE = 5;
	
	public MedusaKiller(int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, TiledTextureRegion pTextureRegion) {
		super(pSpecial, pAlpha, pPlayer, pEngine, pTextureRegion);
	}
	
	public Settings.UType getUType() {
		return Settings.UType.ENEMY;
	}
	
	public Body createBody(PhysicsWorld pWorld) {
		// Density 4, elasticity 0.1, friction 0. Linear damping of 4 slows it quickly between
		// ticks.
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

	    float m04f = halfWidth * 0.4f;
	    float m09f = halfWidth * 0.9f;
	    float m04fb = halfHeight * 0.4f;
	    float m07f = halfHeight * 0.7f;
	    float m09fb = halfHeight * 0.9f;

	    // Five-point outline with its tip on the negative y axis, which is the heading used in
	    // update.
	    Vector2[] verticesFish = {new Vector2(0, -m09fb),
                new Vector2(m04f, -m07f),
                new Vector2(m09f, m04fb),
                new Vector2(-m09f, m04fb),
                new Vector2(-m04f, -m07f)};

	    return verticesFish;
	}
	
	public void update() {
		super.update();
		// Spin is cleared each tick, so only this tick's impulse turns the body.
		body.setAngularVelocity(0);
		float sav = mPlayer.getCenterX() - mX;
		float say = mPlayer.getCenterY() - mY;
		
		float fa = body.getAngle() % 6.28f;
		// atan2(dx, -dy) measures the angle from the negative y axis, matching the sin/-cos
		// velocity below. 6.28 stands in for 2π.
		float ba = ((float)Math.atan2(sav, -say)) % 6.28f;
		float apa = ba - fa;
		// Wraps the difference into roughly -π..π so it turns the shorter way. For example, 3.0 -
		// (-3.0) = 6.0 becomes -0.28.
		if (apa < -3.14f) apa += 6.28f;
		if (apa > 3.14f) apa -= 6.28f;
		float angImp;
		float maxSpeed = 8;
		float maxCount = 10;
		// After 10 ticks of repeated bounces, it spins randomly by 5-10 times scale cubed, speeds
		// up to 14 and resets the counter.
		if (mBouncedCount < maxCount) {
			angImp = 3 * apa * getScaleX() * getScaleX() * getScaleX();
		} else {
			maxSpeed = 14;
			angImp = (MathUtils.random(0, 100) > 50 ? -1 : 1) * getScaleX() * getScaleX() * getScaleX() * MathUtils.random(5, 10);
			mBouncedCount = 0;
		}
		body.applyAngularImpulse(angImp, true);
		
		// Velocity follows the current facing, with speed scaled by scale squared. Scale 0.5 at
		// speed 8 gives 2.
		float fx = maxSpeed * getScaleX() * getScaleX() * (float)Math.sin(fa);
		float fy = maxSpeed * getScaleX() * getScaleX() * (float)-Math.cos(fa);
		
		Vector2 vel = Vector2Pool.obtain(fx, fy);
		body.setLinearVelocity(vel);
		Vector2Pool.recycle(vel);
	}
}
