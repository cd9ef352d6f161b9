/*
 * Spawns pooled fish at spawn points on a timed schedule, in batches separated by pauses. addRoe
 * collects the points before start, which copies them into mPositions, places a roe sprite on each
 * and registers the timers: an optional one-shot start delay, a 0.1 s state update and a 0.02 s
 * frame update. startFish then registers a repeating spawn timer that checks the batch and total
 * caps before calling createFish. Both update paths walk the shared fishes array on the update
 * thread. They recycle each fish flagged toBeRemoved and update the rest.
 */
package com.dranolia.dranolia;

import android.opengl.GLES20;
import android.util.Log;
import android.util.SparseArray;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import java.lang.reflect.Constructor;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.LoopModifier;
import org.anddev.andengine.util.pool.GenericPool;

public class FishGenerator {

	/**
	 * Period of the state timer in seconds; update adds exactly this much to mTimeElapsed per
	 * tick, so batch duration and pause are measured in 0.1 s steps.
	 */
	private static final float UPDATE_FREQUENCY = 0.1f;
	private static final float UPDATE_FREQUENCY_FRAMES = 0.02f;
	protected ApplicationState mAppState;
	protected Engine mEngine;
	protected Scene mScene;
	protected PhysicsWorld mPhysicsWorld;
	private Class<Fish> mFishClass;
	private FishPool mFishPool;
	/**
	 * Holds every fish the pool has ever allocated, keyed by fishID, including recycled ones; the
	 * update loops skip those with isRemoved set.
	 */
	private SparseArray<Fish> fishes = new SparseArray<Fish>();
	private int mFishCounter = 0;
	
	private TiledTextureRegion mFishTextureRegion;
	private PearlGenerator mPearlGenerator;
	private TiledTextureRegion mSpecialTextureRegion;
	private TiledTextureRegion mRoeTextureRegion;
	private Sound mBirthSound;
	private Player mPlayer;
	
	
	/**
	 * Keyed by insertion index, so valueAt(i) in start follows the order of addRoe calls.
	 */
	private SparseArray<int[]> mPositionsInitializer = new SparseArray<int[]>();
	private int[][] mPositions;
	/**
	 * Index into mPositions of the spawn point used by the next createFish.
	 */
	private int mPosition = 0;
	/**
	 * Roe sprites keyed by the same index as mPositions.
	 */
	private SparseArray<AnimatedSprite> mRoes = new SparseArray<AnimatedSprite>();
	private AnimatedSprite mRoe;
	
	/**
	 * A cap of 0 means unlimited (see the spawn condition); mBatchMax is only reached when
	 * mBatchPositions is true, since mBatchCount grows only then.
	 */
	private int mTotalMax;
	private int mBatchMax;
	/**
	 * When true, a whole batch uses one point and update advances it per batch; when false,
	 * createFish advances it per fish.
	 */
	private boolean mBatchPositions;
	private boolean mGhost;
	private float mAttraction;
	private boolean mGuardPearls;
	private float mSpeedFactor;
	private float mScale;
	private float mFrequency;
	private float mRotation;
	private float mStart;
	private float mDuration;
	private float mPause;
	private boolean mRepeat;
	
	private float mTimeElapsed = 0;
	private boolean mIsGenerating = false;
	private boolean mStartDelayFinished = false;
	private int mTotalCount = 0;
	private int mBatchCount = 0;

	public FishGenerator(Class pFishClass, boolean ghost, float attraction, boolean guardPearls, float speedFactor,
							float scale, boolean batchPositions,float rotation,float frequency, int batchMax, int totalMax, float startDlay,
							float batchDuration, float batchPause, boolean repeat,
							Player player, Sound birthSound, Engine engine, Scene scene, PhysicsWorld physicsWorld, 
									TiledTextureRegion fishTextureRegion,TiledTextureRegion roeTextureRegion, TiledTextureRegion specialTextureRegion){
		
		mFishClass = pFishClass;
		mEngine = engine;
		mScene = scene;
		mPhysicsWorld = physicsWorld;
		mFishTextureRegion = fishTextureRegion;
		mRoeTextureRegion = roeTextureRegion;
		mSpecialTextureRegion = specialTextureRegion;
		mBirthSound = birthSound;
		mPlayer = player;
		mTotalMax = totalMax;
		mBatchMax = batchMax;
		mBatchPositions = batchPositions;
		mGhost = ghost;
		mAttraction = attraction;
		mGuardPearls = guardPearls;
		mSpeedFactor = speedFactor;
		mScale = scale;
		mFrequency = frequency;
		mRotation = rotation;
		mStart = startDlay;
		mDuration = batchDuration;
		mPause = batchPause;
		mRepeat = repeat;
	}
	
	public void setPearlGenerator(PearlGenerator pearlGenerator){
		mPearlGenerator = pearlGenerator;
	}
	
	/**
	 * The key is the current size, so points get consecutive indices 0, 1, 2… Points added after
	 * start are never copied into mPositions.
	 */
	public void addRoe(int x,int y){
		int position[] = new int[]{x,y};
		mPositionsInitializer.put(mPositionsInitializer.size(), position);
	}
	
	public void start(){
		
		mAppState = ApplicationState.getInstance();
		
		// With no spawn points, nothing is created and no timer is registered, so the generator
		// stays idle.
		if (mPositionsInitializer.size() > 0){
			mPositions = new int[mPositionsInitializer.size()][2];
			for(int i =0; i < mPositionsInitializer.size(); i++){
				mPositions[i] = mPositionsInitializer.valueAt(i);
				// Each spawn point gets its roe, which pulses before a fish is born there.
				if (mRoeTextureRegion != null) {
					AnimatedSprite roe = new AnimatedSprite(0, 0, mRoeTextureRegion.clone());
					// Centers the roe on the point, and the scale center keeps it centered while
					// it pulses.
					roe.setPosition(mPositions[i][0] - roe.getWidth() / 2, mPositions[i][1] - roe.getHeight() / 2);
					roe.setScaleCenter(roe.getWidth() / 2, roe.getHeight() / 2);
					roe.setScale(0.5f);
					mScene.attachChild(roe);
					mRoes.put(i, roe);
				}
			}
			
			
			mFishPool = new FishPool(mTotalMax, mBatchMax);
			
			// A positive start delay defers startFish to a one-shot timer; otherwise spawning
			// begins at once.
			if(mStart > 0){
				TimerHandler startTimer = new TimerHandler(mStart, false, new ITimerCallback() {
					
					@Override
					public void onTimePassed(TimerHandler pTimerHandler) {
						startFish();
					}
				});
				mEngine.registerUpdateHandler(startTimer);
				mAppState.gameUpdateHandlers.addHandler(startTimer);
			} else {
				startFish();
			}
			
			// Registered even during the start delay; update skips its phase logic until
			// mStartDelayFinished but still updates the fish.
			TimerHandler mUpdateHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {
					update();
				}
			});
			
			mEngine.registerUpdateHandler(mUpdateHandler);
			mAppState.gameUpdateHandlers.addHandler(mUpdateHandler);
			TimerHandler mUFHandler = new TimerHandler(UPDATE_FREQUENCY_FRAMES, true, new ITimerCallback() {
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {
					updateFrames();
				}
			});
			
			mEngine.registerUpdateHandler(mUFHandler);
			mAppState.gameUpdateHandlers.addHandler(mUFHandler);
		}
	}
	
	public void startFish(){
		mStartDelayFinished = true;
		mIsGenerating = true;
		// Resetting here measures the first batch's duration from the moment spawning starts.
		mTimeElapsed = 0.0f;
		
		TimerHandler spawnTimer = new TimerHandler(mFrequency, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				// Example: batchMax 3 with batch positions and a frequency of 0.5 gives three
				// spawns 0.5 s apart, then nothing until update resets mBatchCount.
				if (mIsGenerating && ((mBatchMax == 0 || mBatchCount < mBatchMax) && (mTotalMax == 0 || mTotalCount < mTotalMax))){
					
					// With mBatchPositions false, mBatchCount stays 0, so every fish takes this
					// path: a roe pulse, then a 0.6 s delay.
					if (mBatchCount == 0){
						
						AnimatedSprite roe = mRoes.get(mPosition);
						if(roe != null){
							final LoopEntityModifier roePulseModifier = new LoopEntityModifier(new IEntityModifier.IEntityModifierListener(){
								@Override
								public void onModifierFinished (final IModifier<IEntity> pEntityModifier, final IEntity pEntity) {
									
								}

							}, 0, new LoopEntityModifier.ILoopEntityModifierListener(){
								@Override
								public void onLoopFinished(final LoopModifier<IEntity> pLoopModifier, final int pLoopCount) {
									
								}
								
							}, new SequenceEntityModifier(
								      new ScaleModifier(0.2f, 0.5f, 1f)
								      ,new ScaleModifier(0.2f, 1f, 0.5f)
								      ,new ScaleModifier(0.2f, 0.5f, 1f)
								      ,new ScaleModifier(0.1f, 1f, 0.75f)
								      ,new ScaleModifier(0.1f, 0.75f, 0.35f)
								      ,new ScaleModifier(0.1f, 0.35f, 0.65f)
								      ,new ScaleModifier(0.1f, 0.65f, 0.45f)
								      ,new ScaleModifier(0.1f, 0.45f, 0.55f)
								      ,new ScaleModifier(0.1f, 0.55f, 0.475f)
								      ,new ScaleModifier(0.1f, 0.475f, 0.5f)
								      
								));
							roePulseModifier.setRemoveWhenFinished(true);
							
							roe.registerEntityModifier(roePulseModifier);
						}
						
						
					
						mEngine.registerUpdateHandler(new TimerHandler(0.6f, false, new ITimerCallback(){
							@Override
							public void onTimePassed(TimerHandler pTimerHandler) {
								// This one-shot timer unregisters itself before creating the fish.
								mEngine.unregisterUpdateHandler(pTimerHandler);
								createFish();
							}
						}));
					} else {
						createFish();
					}
					
					// Counts grow when a spawn is scheduled, not when the delayed fish appears, so
					// the caps take effect at once.
					mTotalCount++;
					if (mBatchPositions) mBatchCount++;
				}
			}
		});
		mEngine.registerUpdateHandler(spawnTimer);
		mAppState.gameUpdateHandlers.addHandler(spawnTimer);
	}

	public void createFish(){
		playBirthSound();
		// The position is read when the fish is born, so a delayed fish uses whatever mPosition
		// holds at that moment.
		int x = mPositions[mPosition][0];
		int y = mPositions[mPosition][1];
		
		Fish mFish = mFishPool.obtainPoolItem();

		mFish.initialize(x,y,mRotation,mGhost,mAttraction,mGuardPearls,mSpeedFactor,mPlayer,mPearlGenerator,fishes);
		mFish.activate();
		
		
		// Per-fish rotation through the points: with three points the sequence is 0, 1, 2, 0…
		if(!mBatchPositions){
			mPosition++;
			if (mPosition >= mPositions.length) mPosition = 0;
		}
	}

	/**
	 * Allocates fish by reflection through a public constructor taking (int, float, float,
	 * TiledTextureRegion, float): id, x, y, texture and scale.
	 */
	private class FishPool extends GenericPool<Fish>{

		public FishPool(){
			super();
		}
		
		public FishPool(int initialSize, int growth){
			super(initialSize, growth);
		}
		
		protected Fish onAllocatePoolItem(){
			Fish mFish = null;
			
			mFishCounter++;
			FixtureDef mFixtureDef;
			Constructor<Fish> con;

			
			try {
				con = mFishClass.getConstructor(int.class, float.class,float.class,TiledTextureRegion.class,float.class);
				mFish = con.newInstance(mFishCounter,0,0,mFishTextureRegion.clone(),mScale);

			} catch (Exception e) {
				Log.d("MMA", "fish generator - class constructor");
			}
			mFish.setRotationCenter(mFish.getWidth() / 2, mFish.getHeight() / 2);
			mFish.setScaleCenter(mFish.getWidth() / 2, mFish.getHeight() / 2);
			mFish.setScale(mFish.getFishScale());
			mFish.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			mFixtureDef = mFish.createFixtureDef();
			
			// Builds a dynamic polygon body from the fish's vertices, with 32 pixels per meter.
			final Body fishBody = PhysicsFactory.createPolygonBody(mPhysicsWorld, mFish, mFish.getVertices(), BodyDef.BodyType.DynamicBody, mFixtureDef,32);
			fishBody.setUserData(new UData(Settings.UType.ENEMY, mFish));
			mFish.setBody(fishBody);
			// New items start parked: hidden, not updated, with an inactive body and isRemoved
			// set, so the update loops skip them until activate.
			mFish.isRemoved = true;

			mFish.setVisible(false);
			mFish.setIgnoreUpdate(true);
			fishBody.setActive(false);
			
			mScene.attachChild(mFish);
			
			// The connector copies both the body's position and its rotation onto the sprite.
			mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(mFish, fishBody, true, true));
			
			// When a special texture is given, an overlay skin is attached as a child with the
			// same scale and blending.
			if (mSpecialTextureRegion != null){
				SpecialFishSkin specialSkin = new SpecialFishSkin(0,0,mSpecialTextureRegion.clone());
				specialSkin.setRotationCenter(specialSkin.getWidth() / 2, specialSkin.getHeight() / 2);
				specialSkin.setScaleCenter(specialSkin.getWidth() / 2, specialSkin.getHeight() / 2);
				specialSkin.setScale(mFish.getFishScale());
				specialSkin.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				
				mFish.attachChild(specialSkin);
				mFish.setSpecialSkin(specialSkin);
				
				
			}
			// Fish enter fishes here at allocation and are never taken out, so the loops see every
			// allocated fish.
			fishes.put(mFish.fishID, mFish);
			return mFish;
		}
		
		protected void onHandleObtainItem(Fish pFish){
			
		}
		
		/**
		 * Every recycle deactivates the fish before it returns to the pool.
		 */
		protected void onHandleRecycleItem(final Fish pFish){
			pFish.deactivate();
		}
		
	}
	/**
	 * Phase state machine. Example: duration 3, pause 2, repeat on. The generator spawns until
	 * elapsed reaches 3, then pauses until elapsed reaches 2 again. It then resets the batch count
	 * and advances the batch point. With repeat off, spawning stops for good after the first
	 * batch.
	 */
	public void update(){
		


		if (mStartDelayFinished){
			mTimeElapsed += UPDATE_FREQUENCY;
			
			if (mIsGenerating){
				if (mTimeElapsed >= mDuration){
					mTimeElapsed = 0.0f;
					mIsGenerating = false;
				}
			}
			
			// A pause of 0 restarts generation in the same tick that ended the batch.
			if(mRepeat && !mIsGenerating){
				if (mTimeElapsed >= mPause){
					mTimeElapsed = 0.0f;
					mIsGenerating = true;
					mBatchCount = 0;
					if(mBatchPositions){
						mPosition++;
						if (mPosition >= mPositions.length) mPosition = 0;
					}
					
				}
				
			}
			
		}
		
		

		
		// Setting isRemoved before recycling keeps this loop and the frame loop from recycling the
		// same fish twice.
		mEngine.runOnUpdateThread(new Runnable(){
			@Override 
			public void run() { 
				Fish mFish;
			
		
				for(int i = 0; i < fishes.size(); i++){
					mFish = fishes.valueAt(i);
					if (mFish.isRemoved == false){
						if (mFish.toBeRemoved){
								mFish.isRemoved = true;
								mFishPool.recyclePoolItem(mFish);
						} else {
							mFish.update();
						}
					}
				}
				
				
			}
		});
	}
	
	/**
	 * Runs the same walk as update every 0.02 s but calls each fish's updateFrames, so either loop
	 * can be the one that recycles a flagged fish.
	 */
	public void updateFrames(){
		
		
		mEngine.runOnUpdateThread(new Runnable(){
			@Override 
			public void run() { 

				Fish mFish;
			
		
				for(int i = 0; i < fishes.size(); i++){
					mFish = fishes.valueAt(i);
					if (mFish.isRemoved == false){
						if (mFish.toBeRemoved){
								mFish.isRemoved = true;
								mFishPool.recyclePoolItem(mFish);
						} else {
							mFish.updateFrames();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Called once for each fish born, and plays only while sound is enabled in the application
	 * state.
	 */
	public void playBirthSound(){
		if (mAppState.isSoundEnabled())
			mBirthSound.play();
	}

}
