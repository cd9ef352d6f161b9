/*
 * A starfish creature with the same six-point polygon body and fixture settings as Starfish; on
 * every update it also pushes its body with the app-wide gravity vector.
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

public class Starfish2 extends Creature {

	public Starfish2(int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, TiledTextureRegion pTextureRegion) {
		super(pSpecial, pAlpha, pPlayer, pEngine, pTextureRegion);
	}

	@Override
	public Settings.UType getUType() {
		return Settings.UType.CREATURE;
	}
	
	@Override
	public Body createBody(PhysicsWorld pPhysicsWorld) {
		final FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(1.0f, 0.5f, 2.0f);
		body = PhysicsFactory.createPolygonBody(pPhysicsWorld, this, getVertices(), 
			BodyDef.BodyType.DynamicBody, FIXTURE_DEF,
			32.0f);
		body.setAngularDamping(0.5f);
		body.setLinearDamping(0.5f);
		return body;
	}  
	
	/**
	 * Same outline as Starfish: half-extents in physics units at 32 pixels each, read from the
	 * scaled size when createBody runs, e.g. a 64-pixel-wide sprite gives w2 = 1.
	 */
	protected Vector2[] getVertices() {
		final float w2 = getWidthScaled()*0.5f / 32.0f;
		final float h2 = getHeightScaled()*0.5f / 32.0f;
		
		final Vector2[] vertices = {
			new Vector2(+w2*0.20f, -h2*0.90f),
			new Vector2(+w2*0.70f, -h2*0.40f),
			new Vector2(+w2*0.20f, +h2*0.90f),
			new Vector2(-w2*0.20f, +h2*0.90f),
			new Vector2(-w2*0.70f, -h2*0.40f),
			new Vector2(-w2*0.20f, -h2*0.90f)
        };
		return vertices;
	}
	
	@Override
	public void update() {
		super.update();
		
		// Needs createBody to have set body already. Each call adds one impulse of (gravityX,
		// gravityY) at the body's origin, so how often update runs sets the strength of the pull.
		// scl(1) leaves the vector unchanged, and the pooled vector is returned after use.
		final Vector2 gravity = Vector2Pool.obtain(mAppState.gravityX, mAppState.gravityY);
		body.applyLinearImpulse(gravity.scl(1), body.getPosition(), true);
		Vector2Pool.recycle(gravity);
	}
}
