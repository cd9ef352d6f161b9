/*
 * Creates the pearls and steps them. Positions and timings are queued with addPosition. start then
 * builds every pearl once in generate and registers a repeating 0.1 s timer whose update steps
 * each pearl. Pearls are kept by ID in a SparseArray, and removal here only flips flags, so the
 * update loop and getClosestPearl skip removed pearls by checking isRemoved.
 */
package com.dranolia.dranolia;

import android.opengl.GLES10;
import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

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

public class PearlGenerator {

	private static final float UPDATE_FREQUENCY = 0.1f;
	protected Engine		mEngine;
	protected Scene			mScene;
	protected PhysicsWorld 	mPhysicsWorld;
	private ApplicationState mAppState;	
	/**
	 * Keyed by pearl ID, which starts at 1 and rises with mPearlCounter.
	 */
	private SparseArray<Pearl> pearls = new SparseArray<Pearl>();
	private int mPearlCounter=0;
	/**
	 * Keys are the size at insertion, so entries are numbered 0, 1, 2 and so on in addPosition
	 * order. Each array holds x, y, start, opened, closed, scale and angle.
	 */
	private SparseArray<float[]> mPearlParams = new SparseArray<float[]>();
	protected TiledTextureRegion mTextureRegion;
	protected TiledTextureRegion mGradientRegion;
	private float mScale;
	
	public PearlGenerator(float pScale, Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pTextureRegion, TiledTextureRegion pGradientRegion){
		mEngine=pEngine;
		mScene=pScene;
		mPhysicsWorld=pPhysicsWorld;
		mTextureRegion=pTextureRegion;
		mGradientRegion=pGradientRegion;
		mScale=pScale;
	}
	
	public void addPosition(float pX, float pY, float pStart, float pOpened, float pClosed, float pScale, float pAngle){
		float[] Params = {pX, pY, pStart, pOpened, pClosed, pScale, pAngle}; 
		mPearlParams.put(mPearlParams.size(), Params);
	}
	
	
	public void start() {
		// generate reads iceMode from mAppState, so the state must be fetched before generating.
		mAppState = ApplicationState.getInstance();
		
		generate();
		
		TimerHandler mUpdateHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback()
		{
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler)
			{
				update();
			}
		});
		
		mEngine.registerUpdateHandler(mUpdateHandler);
		mAppState.gameUpdateHandlers.addHandler(mUpdateHandler);
	}

	public void generate(){
		for(int i=0;i<mPearlParams.size();i++){
			float[] Params=mPearlParams.valueAt(i);
			float x=Params[0];
			float y=Params[1];
			// Timeouts are truncated to int milliseconds, so 2500.9 becomes 2500.
			int start=(int)Params[2];
			int opened=(int)Params[3];
			int closed=(int)Params[4];
			float scale = Params[5];
			float angle = Params[6];
			
 			// Cloned regions give every sprite its own current tile, so pearls animate
 			// independently instead of sharing one tile index.
 			AnimatedSprite gradient=new AnimatedSprite(0,0,mGradientRegion.clone());
			mPearlCounter++;
			Pearl pearl = new Pearl(mPearlCounter, 0f, 0f, mTextureRegion.clone(), gradient);
			if(mAppState.iceMode) {
				pearl.setAlpha(0.3f);
				pearl.setBlendFunction(GLES10.GL_SRC_ALPHA, GLES10.GL_ONE_MINUS_SRC_ALPHA);			

			}
			pearl.setRotationCenter( pearl.getWidth() / 2, pearl.getHeight() / 2 );
			// A scale of -1 means the generator's default mScale is used.
			if(scale==-1){
				scale=mScale;
			}
			pearl.setScale(scale);
			
			pearl.isRemoved = false;
			pearl.toBeRemoved = false;
			
			pearl.setTimeouts(start, opened, closed);
			
			gradient.setScale(scale);
			gradient.setPosition(0, -1);
			pearl.attachChild(gradient );
			
			final FixtureDef pearlFixtureDef = PhysicsFactory.createFixtureDef(0.2f, 0.5f, 0.5f);
			pearlFixtureDef.isSensor = true;
			// A static sensor body reports overlaps without pushing anything. getVertices reads
			// the scaled size, so setScale must come before this call.
			Body body = PhysicsFactory.createPolygonBody(mPhysicsWorld, pearl, pearl.getVertices(), BodyDef.BodyType.StaticBody, pearlFixtureDef, 32.0f);		
			// The connector copies the body's position and rotation to the sprite, so the
			// transform set below also places the sprite.
			mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(pearl, body, true, true));
			
			body.setUserData(new UData(Settings.UType.PEARL,pearl));
			pearl.setBody(body);
			final Vector2 pos=Vector2Pool.obtain(x/32.0f,y/32.0f);
			// Pixels become physics units at 32 per unit, and degrees become radians using 3.14
			// for pi. For example, (320, 64) at 90 degrees becomes (10, 2) at 1.57.
			body.setTransform(pos, angle/180.0f*3.14f);
			Vector2Pool.recycle(pos);
			// The body starts inactive, and Pearl.update activates it only while the pearl is
			// fully open.
			body.setActive(false);
			mScene.attachChild(pearl);
			
			pearls.put(pearl.pearlID, pearl);
		}
	}
	
	public void update(){
		// The loop is posted to the engine's update thread, so body activity changes happen on the
		// thread that steps the physics world.
		mEngine.runOnUpdateThread(new Runnable()
		{
			@Override
			public void run()
			{
				for(int i=0;i<pearls.size();i++){
					Pearl pearl=pearls.valueAt(i);
					
					if(!pearl.isRemoved){
						if(pearl.toBeRemoved){
							
							// isRemoved is set first so this branch runs only once per pearl. The
							// sprite is frozen on tile 6, and its body is switched off so it can
							// no longer be collected.
							pearl.isRemoved=true;
							pearl.stopAnimation(6);
							
							pearl.setIgnoreUpdate(true);
							pearl.getBody().setActive(false);
						}else{
							pearl.update();
						}
					}
				
				}
			}
		});	
		
	}
	
	/**
	 * Returns the scene position of the nearest unremoved pearl closer than 10000 px, or null.
	 * closestIndex only marks that one was found.
	 */
	public float[] getClosestPearl(float pX, float pY) {
		Pearl pearl;
		float distance;
		float[] position = {0, 0};
		int closestIndex = -1;
		float smallestdistance = 10000;

		for(int i = 0; i<pearls.size();i++) {
			pearl = pearls.get(pearls.keyAt(i));
			if(!pearl.isRemoved) {
				// Distance is measured between the sprites' top-left positions, not their centres.
				// A pearl at a distance of 10000 or more is never chosen.
				distance = (float) Math.sqrt((pearl.getX()-pX)*(pearl.getX()-pX) + (pearl.getY()-pY)*(pearl.getY()-pY));
				if(distance < smallestdistance) {
					smallestdistance = distance;
					closestIndex = i;
					position[0] = pearl.getX();
					position[1] = pearl.getY();
				}
			}
		}
		if(closestIndex == -1) position = null;
		return position;
	}

	
}
