/*
 * Collects coordinate pairs and turns each pair into two linked Teleport pads, each backed by a
 * static Box2D sensor circle. addPosition only records numbers; nothing is built until start()
 * runs. start() then creates, for each stored pair, two sprites attached to the scene and two
 * bodies tagged with UData, and it points each pad at the other. Every call to start() builds
 * every stored pair again.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class TeleportGenerator {

	/**
	 * Every created pad, keyed 0, 1, 2… in creation order, so a pair's pads sit at consecutive
	 * keys.
	 */
	private SparseArray<Teleport> teleports = new SparseArray<Teleport>();
	/**
	 * Each entry is {x1, y1, x2, y2} in pixels.
	 */
	private SparseArray<int[]> mPositions = new SparseArray<int[]>();
	protected Engine mEngine;
	protected Scene mScene;
	protected PhysicsWorld mPhysicsWorld;
	protected TiledTextureRegion mTextureRegion;
	
	public TeleportGenerator(Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pTextureRegion) {

		mEngine = pEngine;
		mScene = pScene;
		mPhysicsWorld = pPhysicsWorld;
		mTextureRegion = pTextureRegion;
	}
	
	public void addPosition(int pX1, int pY1, int pX2, int pY2) {
		int[] position = {pX1, pY1, pX2, pY2};
		// The key is the current size, so keys run 0, 1, 2… and valueAt in start() walks the pairs
		// in insertion order.
		mPositions.put(mPositions.size(), position);
	}
	
	public void start() {

			for(int i = 0; i < mPositions.size(); i++) {
				int[] positions = mPositions.valueAt(i);
				int x1 = positions[0];
				int y1 = positions[1];
				int x2 = positions[2];
				int y2 = positions[3];
				
				// Density 0.2, elasticity 0.5, friction 0.5. One fixture definition is shared by
				// both bodies of the pair.
				final FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(0.2f, 0.5f, 0.5f);
				// As a sensor, the body reports contacts but never pushes or blocks other bodies.
				FIXTURE_DEF.isSensor = true;
				
				//make pair
				Teleport sprite1 = new Teleport(x1, y1, mTextureRegion);
				sprite1.stopAnimation();
				sprite1.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				sprite1.setScale(0.3f);
	    		sprite1.setScaleCenter(sprite1.getWidth()/2, sprite1.getHeight()/2);
				// The final argument is the pixel-to-meter ratio of 32. The static type keeps the
				// pad fixed in the world.
				final Body body1 = PhysicsFactory.createCircleBody(mPhysicsWorld, sprite1, BodyDef.BodyType.StaticBody, FIXTURE_DEF, 32);
				// The user data lets contact handling recognise a teleport body and reach its
				// sprite.
				body1.setUserData(new UData(Settings.UType.TELEPORT,sprite1));
				sprite1.setBody(body1);
				
				mScene.attachChild(sprite1);
				// With position and rotation updates on, the sprite follows the body each physics
				// step.
				mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(sprite1, body1, true, true));
	    		// setTransform expects physics units, so pixels are divided by the same 32. For
	    		// example, (320, 64) becomes (10, 2). The pooled vector is returned right after
	    		// use.
	    		final Vector2 position1 = Vector2Pool.obtain(x1 / 32.0f, y1 / 32.0f);
	    		body1.setTransform(position1, 0);
	    		Vector2Pool.recycle(position1);
	    		teleports.put(teleports.size(), sprite1);
	    		
				//make pair
				Teleport sprite2 = new Teleport(x2, y2, mTextureRegion);
				sprite2.stopAnimation();
				sprite2.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				sprite2.setScale(0.3f);
				sprite2.setScaleCenter(sprite2.getWidth()/2, sprite2.getHeight()/2);
				final Body body2 = PhysicsFactory.createCircleBody(mPhysicsWorld, sprite2, BodyDef.BodyType.StaticBody, FIXTURE_DEF, 32);
				body2.setUserData(new UData(Settings.UType.TELEPORT,sprite2));
				sprite2.setBody(body2);
				
				mScene.attachChild(sprite2);
				mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(sprite2, body2, true, true));
	    		final Vector2 position2 = Vector2Pool.obtain(x2 / 32.0f, y2 / 32.0f);
	    		body2.setTransform(position2, 0);
	    		Vector2Pool.recycle(position2);				
	    		teleports.put(teleports.size(), sprite2);
	    		
	    		//setup teleport
				sprite1.setTarget(sprite2);
				sprite2.setTarget(sprite1);
			}
	}
}
