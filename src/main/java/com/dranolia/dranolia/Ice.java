/*
 * Ice floater with a dynamic box body a little smaller than the sprite, with damping applied. Each
 * timer tick pushes it by the gravity vector held in ApplicationState.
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

public class Ice extends Floater {

	public Ice(int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, TiledTextureRegion pTextureRegion) {
		super(pSpecial, pAlpha, pPlayer, pEngine, pTextureRegion);
	}
	
	public Settings.UType getUType() {
		return Settings.UType.ICE;
	}
	
	public Body createBody(PhysicsWorld pWorld) {
		// The fixture has density 4, elasticity 0.5 and friction 2.
		final FixtureDef objectFixtureDef = PhysicsFactory.createFixtureDef(4f, 0.5f, 2f);
		body = PhysicsFactory.createPolygonBody(pWorld, this, getVertices(),
	    		BodyDef.BodyType.DynamicBody, objectFixtureDef, 32f);
		body.setAngularDamping(0.5f);
		body.setLinearDamping(0.5f);
		return body;
	}
	
	protected Vector2[] getVertices() {
	    // Half-sizes are in physics units. For example, a 64 px wide sprite at scale 1 gives a
	    // half-width of 1.0, which becomes 0.9 after the shrink below.
	    float halfWidth = this.getWidthScaled() * 0.5f / 32f;
	    float halfHeight = this.getHeightScaled() * 0.5f / 32f;

	    // Scaling by 0.9 keeps the box edges inside the sprite's outline.
	    float boxHalfWidth = halfWidth * 0.9f;
	    float boxHalfHeight = halfHeight * 0.9f;

	    // The corners run counter-clockwise in the physics axes.
	    Vector2[] verticesSquare = {new Vector2(boxHalfWidth, -boxHalfHeight),
                new Vector2(boxHalfWidth, boxHalfHeight),
                new Vector2(-boxHalfWidth, boxHalfHeight),
                new Vector2(-boxHalfWidth, -boxHalfHeight)};

	    return verticesSquare;
	}
	
	public void update() {
		// The base class updates the bounce counter before the push is applied.
		super.update();
		// Each tick pushes the body by the app's gravity vector. scl(1) leaves it unchanged.
		// mAppState is only set in initialize, so update needs initialize first.
		Vector2 ice_gravity = Vector2Pool.obtain(mAppState.gravityX, mAppState.gravityY);
		body.applyLinearImpulse(ice_gravity.scl(1), body.getPosition(), true);
		Vector2Pool.recycle(ice_gravity);
	}
	
}
