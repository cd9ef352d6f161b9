/*
 * Places coins at positions queued with addPosition, which must all be added before start because
 * start reads the queue only once. start builds one coin per position with a static sensor body
 * and a physics connector, attaches it to the scene, and then registers a repeating timer that
 * calls update. update turns coins flagged toBeRemoved into removed ones by ignoring their updates
 * and deactivating their bodies. getScore counts collections and returns a rising award, with a
 * larger fixed award once the count reaches the number of positions.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.dranolia.dranolia.Settings.UType;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class CoinsGenerator {

	/**
	 * Timer period in seconds: 0.2 s, so update runs five times a second.
	 */
	private final static float UPDATE_FREQUENCY = 1.0f / 5;
	protected PhysicsWorld mPhysicsWorld;
	protected TiledTextureRegion mTextureRegion; 
	protected Engine mEngine;
	private ApplicationState mAppState;
	protected Scene mScene;
	
	private SparseArray<Coin> coins = new SparseArray<Coin>();	
	private int mCoinCounter = 0;
	private int mCollected = 0;
	/**
	 * Each entry is {x, y, scale, tile}, keyed by insertion order from 0, so the keys stay dense
	 * from 0 to size-1.
	 */
	private SparseArray<float[]> mPositions = new SparseArray<float[]>();
	
	public CoinsGenerator(Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pTextureRegion) {
		mEngine = pEngine;
		mScene = pScene;
		mPhysicsWorld = pPhysicsWorld;
		mTextureRegion = pTextureRegion;
	}
	
	public void addPosition(float pX, float pY, float pScale, float pTile) {
		float position[] = new float[4]; 
		position[0] = pX;
		position[1] = pY;
		position[2] = pScale;
		position[3] = pTile;
		mPositions.put(mPositions.size(), position);
	}
	
	public void start() {
		mAppState = ApplicationState.getInstance();
		
		for (int i = 0; i < mPositions.size(); i++) {
	        mCoinCounter++;
	        float[] position = mPositions.valueAt(i);
	        float x = position[0];
	        float y = position[1];	        
	        float scale = position[2];
	        // The tile is stored as a float and cast back here, so any fractional part is
	        // truncated.
	        int tile = (int) position[3];
			// Each coin gets its own cloned region, so setting its tile index does not change the
			// tile shown by other coins.
			Coin coin = new Coin(this, x, y, mTextureRegion.clone());
			if (mAppState.iceMode) {
				coin.setAlpha(0.5f);
			}
			coin.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			coin.setScaleCenter(coin.getWidth() / 2, coin.getHeight() / 2);
			coin.setScale(scale);
			coin.stopAnimation();
			coin.setCurrentTileIndex(tile);
			FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0.1f, 0.3f, 0.5f);
			// A sensor reports contacts without producing collision forces, so touching a coin
			// never pushes the player.
			fixtureDef.isSensor = true;
			Body b = PhysicsFactory.createCircleBody(mPhysicsWorld, coin, BodyType.StaticBody, fixtureDef, 32);
			b.setUserData(new UData(UType.COIN, coin));
			coin.setBody(b);
			// Both flags are reset so that update treats the coin as live until something sets
			// toBeRemoved.
			coin.isRemoved = false;
			coin.toBeRemoved = false;
					
			mScene.attachChild(coin);			
			mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(coin, b, true, true));
			coins.put(coins.size(), coin);
	    }
		
		TimerHandler timerHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				CoinsGenerator.this.update();
			}
		});
		mEngine.registerUpdateHandler(timerHandler);
		// The handler is also kept in the shared application state's handler collection, alongside
		// its registration with the engine.
		mAppState.gameUpdateHandlers.addHandler(timerHandler);
	}
	
	public void update() {		
		// The flag changes and the body deactivation are deferred to the engine's update thread
		// instead of running in the timer callback directly.
		mEngine.runOnUpdateThread(new Runnable() {
	        @Override
	        public void run() {
	        	for (int i = 0; i < coins.size(); i++) {
	        		Coin c = coins.valueAt(i);
	        		if (!c.isRemoved) {
	        			// There are two stages: toBeRemoved is the request and isRemoved marks it
	        			// done, so each coin is disabled only once.
	        			if (c.toBeRemoved) {
	        				c.isRemoved = true;
	        				c.setIgnoreUpdate(true);
	        				c.getBody().setActive(false);
	        			}
	        		}
	        	}
	        }
		});
	}
	
	public int getScore() {
		// The count rises on every call, so the method must be called exactly once per collected
		// coin. With 4 positions the calls return 100, 110, 120 and then 5000, and every later
		// call also returns 5000.
		mCollected++;
		return (mCollected >= mPositions.size() ? 5000 : 90 + (mCollected * 10));  
	}
	
}
