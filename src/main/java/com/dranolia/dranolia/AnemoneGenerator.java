/*
 * Builds anemones of a chosen Anemone subclass from queued placement parameters and ticks them on
 * a timer. addPosition queues positions and timeouts. start calls generate once, then registers a
 * repeating 50 ms timer whose callback runs update. generate creates each sprite with its static
 * circle body and child sub-sprite, then attaches it to the scene. update advances live anemones
 * and retires the ones marked for removal.
 */
package com.dranolia.dranolia;

import android.util.Log;
import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import java.lang.reflect.Constructor;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class AnemoneGenerator  {

	private SparseArray<Anemone> anemones;
	private SparseArray<float[]> mParams;
	private int mCounter;
	
	protected Engine    mEngine;
	protected PhysicsWorld mPhysicsWorld;
	protected Scene     mScene;

	protected TiledTextureRegion mTextureRegion;

	private float mScale;	
	/**
	 * Must have a public constructor taking (int, float, float, TiledTextureRegion), which
	 * generate looks up by reflection.
	 */
	private Class<Anemone> mClass;
	
	private static final float UPDATE_FREQUENCY = 0.05f; /* 50ms */

	public AnemoneGenerator(Class pClass, float pScale, Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld,
			TiledTextureRegion pTextureRegion) {
		
		anemones = new SparseArray<Anemone>();
		mParams  = new SparseArray<float[]>();
		mCounter = 0;
		
		mClass = pClass;
		
		mEngine = pEngine;
		mScene  = pScene;
		mPhysicsWorld = pPhysicsWorld;
		mTextureRegion = pTextureRegion;
		mScale = pScale;
	}
	
	/**
	 * Everything is stored as floats; generate casts the timeouts back to int, and a scale of -1
	 * selects the generator's default scale.
	 */
	public void addPosition(float pX, float pY, float pStart, float pOpened, float pClosed, float pScale, float pRotation) {
		float[] params = new float[7];
		
		params[0] = pX;
		params[1] = pY;		
		params[2] = pStart;
		params[3] = pOpened;
		params[4] = pClosed;
		params[5] = pScale;
		params[6] = pRotation;
		
		// Keys run 0, 1, 2 in call order, so valueAt walks the positions in the order they were
		// added.
		mParams.put(mParams.size(), params);
	}

	private ApplicationState mAppState;
	
	public void start() {
		mAppState = ApplicationState.getInstance();
		
		generate();
		
		TimerHandler timerHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
					update();
				}
			}
		);
		mEngine.registerUpdateHandler(timerHandler);
		
		// The same timer is also handed to the shared GameUpdateHandlers held by ApplicationState.
		mAppState.gameUpdateHandlers.addHandler(timerHandler);
	}
	
	public void generate() {
		
		for(int i=0; i< mParams.size(); i++) {
			float[] params = mParams.valueAt(i);
			
			float x = params[0];
			float y = params[1];
			int startTimeout = (int)params[2];
			int openedTimeout = (int)params[3];
			int closedTimeout = (int)params[4];
			float scale = params[5];
			float rotation = params[6];
			
			// IDs start at 1 and keep counting across repeated calls to generate.
			mCounter++;
			
			Anemone anemone = null;
			try {
				Constructor<Anemone> con = mClass.getConstructor(new Class[]{Integer.TYPE, Float.TYPE, Float.TYPE, TiledTextureRegion.class});
				// Each anemone gets a cloned texture region, and its sub-sprite below gets another
				// clone.
				anemone = con.newInstance(mCounter, 0, 0, mTextureRegion.clone());
				
			} catch(Exception e) {
				Log.d("MMA", "anemone generator - class constructor");
			}
			
			// Anemone.initialize derives its alpha step from this starting 0.5.
			anemone.setAlpha(0.5f);
			anemone.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			
			if(scale == -1) {
				scale = mScale;
			}
			anemone.initialize(scale);
			// The circle body below is created while the sprite is at large scale; setSmallScale
			// is applied only afterwards.
			anemone.setLargeScale(); 
			anemone.setScaleCenter(anemone.getWidth()/2, anemone.getHeight()/2);
			anemone.setRotationCenter(anemone.getWidth()/2, anemone.getHeight()/2);
			
			anemone.isRemoved   = false;
			anemone.toBeRemoved = false;
			
			anemone.setTimeouts(startTimeout, openedTimeout, closedTimeout);
	
			FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0.2f, 1.1f, 1.1f);
			Body body = 
					PhysicsFactory.createCircleBody(mPhysicsWorld, anemone, BodyDef.BodyType.StaticBody, fixtureDef, 32);
			mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(anemone, body, true, true));
			
			body.setUserData(new UData(Settings.UType.ENEMY, anemone));
			
			anemone.setBody(body);
			
			Vector2 position = Vector2Pool.obtain(x/32, y/32);
			// Rotation is supplied in degrees and converted to radians with 3.14 standing for pi.
			body.setTransform(position, rotation / 180 * 3.14f);
			
			Vector2Pool.recycle(position);
			
			/* disable killable */
			body.setActive(false);

			// Shrinks the sprite to its closed size, the same size reset returns to at the end of
			// each cycle.
			anemone.setSmallScale();
			
			AnimatedSprite subSprite = new AnimatedSprite(0, 0, mTextureRegion.clone()) ;
			subSprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			subSprite.setScaleCenter(subSprite.getWidth()/2, subSprite.getHeight()/2);
			subSprite.setRotationCenter(subSprite.getWidth()/2, subSprite.getHeight()/2);
			// Sized from the anemone's small scale; setSubSprite then records these values as the
			// ones reset restores.
			subSprite.setScale(anemone.getScaleX()/1.5f);
			subSprite.setAlpha(anemone.getAlpha());
			anemone.attachChild(subSprite);
			anemone.setSubSprite(subSprite);
			
			mScene.attachChild(anemone);
	
			anemones.put(anemone.anemoneID, anemone);	
		}
	}
		
	public void update() {
			// The loop is queued with runOnUpdateThread, so it runs in the engine's update pass.
			mEngine.runOnUpdateThread(new Runnable() {
				@Override
				public void run() {
					for(int i=0; i<anemones.size(); i++) {
						Anemone anemone = anemones.valueAt(i);
						
						if(!anemone.isRemoved) {
							// Removal happens only once: the anemone is flagged removed, stops
							// receiving updates and has its body switched off, but it stays in the
							// array and the scene.
							if(anemone.toBeRemoved) {
								anemone.isRemoved = true;
								anemone.setIgnoreUpdate(true);
								anemone.getBody().setActive(false);
							}
							else {
								anemone.update();
							}
						}
					}
				}
			});
	}
}
