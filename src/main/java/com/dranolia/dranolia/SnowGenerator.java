/*
 * Keeps a falling-snow effect running by drawing flake sprites from a pool and sending each one
 * from above the screen down to its lower edge. start registers a timer that calls update every
 * 0.15 s, and stop unregisters that same handler. Unless the game is paused, each update first
 * hides, removes and recycles flakes that report they are done, then launches one more flake while
 * the active count is at most SNOW_MAX. The pool creates new flakes, attaches them hidden to the
 * scene and records them in mSnowFlakes, so that map holds every flake made so far, active or
 * pooled.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.PathModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.pool.GenericPool;

public class SnowGenerator {
	
	private static final int SNOW_MAX = 80;
	protected Scene mScene;
	protected Engine mEngine;
	private TiledTextureRegion mTextureRegion;

	/**
	 * Keys are the map size at insertion, so they run 0, 1, 2 in allocation order.
	 */
	private SparseArray<SnowFlake> mSnowFlakes = new SparseArray<SnowFlake>();
	private static final float UPDATE_FREQUENCY = 0.15f;
	
	private ApplicationState mAppState;
	private TimerHandler mHandler;
	
	/**
	 * Flakes currently out of the pool: raised on each obtain and lowered on each recycle.
	 */
	private int mSnowCount = 0;
	private SnowPool mSnowPool;
	
	public SnowGenerator(Engine pEngine, Scene pScene, TiledTextureRegion pTextureRegion) {
		mTextureRegion = pTextureRegion;
		mEngine = pEngine;
		mScene = pScene;
		
		// Built after mTextureRegion and mScene are set, because the pool's allocation callback
		// reads both.
		mSnowPool = new SnowPool(SNOW_MAX, 1);
		mAppState = ApplicationState.getInstance();
	}
	
	public void start() {
		mHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				update();
			}
		});
		mEngine.registerUpdateHandler(mHandler);
	}
	
	public void stop() {
		mEngine.unregisterUpdateHandler(mHandler);
	}
	
	public void update() {		
		if (mAppState.isGamePaused() == false) {
			for (int i = 0; i < mSnowFlakes.size(); i++) {
				SnowFlake flake = mSnowFlakes.valueAt(i);
				if (flake.toBeRemoved()) {
					flake.setVisible(false);
					flake.remove();
					mSnowPool.recyclePoolItem(flake);
					mSnowCount--;
				}
			}
			
			if (mSnowCount <= SNOW_MAX) {
				SnowFlake flake = mSnowPool.obtainPoolItem();
				mSnowCount++;
			
				final float scale = MathUtils.random(0.5f, 1f);
				
				// Smaller flakes fall slower and are more opaque. Scale 0.5 gives an 8 s fall at
				// alpha about 0.67, and scale 1 gives 4 s at alpha about 0.33. The timeout goes to
				// start in milliseconds, e.g. 8000.
				final float timeout = 4f / scale;
				
				final float x = MathUtils.random(0, 960);
				
				final PathModifier.Path path = new PathModifier.Path(2).to(x, -64).to(x, 610);
				PathModifier md = new PathModifier(timeout, path, null, new PathModifier.IPathModifierListener() {

					@Override
					public void onWaypointPassed(PathModifier pPathModifier, 
							IEntity pEntity, int pWaypointIndex) {
						
					}
						
				});
				flake.registerPath(md);
				flake.setScale(scale);
				flake.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				flake.setAlpha(1f - (scale / 1.5f));
				flake.setVisible(true);
				flake.start((int)(1000 * timeout));			
			}
		}
	}
	
	private class SnowPool extends GenericPool<SnowFlake> {
	    public SnowPool() {
		}

		public SnowPool(int pInitialSize, int pGrowth) {
			super(pInitialSize, pGrowth);
	    }

	    @Override
	    protected SnowFlake onAllocatePoolItem() {
	        final SnowFlake flake = new SnowFlake(0, -128, mTextureRegion.clone());
	        flake.setVisible(false);
	        mScene.attachChild(flake);
	        mSnowFlakes.put(mSnowFlakes.size(), flake);
	        return flake;
	    }

		@Override
		protected void onHandleObtainItem(SnowFlake pItem) {}

		@Override
		protected void onHandleRecycleItem(SnowFlake pItem) {}
	}
}
