/*
 * Shows brief pop effects at requested points using pooled SpritePop sprites. popSprite takes a
 * sprite from the pool, resets it at the point and makes it visible. When the pool needs a new
 * sprite, it attaches it hidden to the scene and records it in sprites. start registers a 0.05 s
 * timer whose update advances each live sprite and recycles the ones that have flagged themselves;
 * recycling hides a sprite and stops its updates.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.pool.GenericPool;

public class SpritePopper {
	
	protected Engine mEngine;
	protected Scene mScene;
	private SparseArray <SpritePop> sprites = new SparseArray<SpritePop>();
	
	private static final float UPDATE_FREQUENCY = 0.05f;
	private static final String TAG = "MMA";
	
	protected TiledTextureRegion mTexture;
	private SpritePool mSpritePool;
	
	/**
	 * Incremented before use on each allocation, so map keys start at 1; update reads them through
	 * keyAt.
	 */
	private int mSpriteCounter = 0;
	
	public SpritePopper(TiledTextureRegion pTexture, Engine pEngine, Scene pScene) {
		mEngine = pEngine;
		mScene = pScene;
		mTexture = pTexture;
		mSpritePool = new SpritePool();
	}
	
	public void start() {
		mEngine.registerUpdateHandler(new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				update();
			}
		}));
	}
	
	public void popSprite(float pX, float pY) {
		popSprite(pX, pY, 0, 1.0f);
	}
	
	public void popSprite(float pX, float pY, float pRotation, float pScale) {
		SpritePop sprite = mSpritePool.obtainPoolItem();
		sprite.initialize(pX, pY, pRotation, pScale);
		sprite.setVisible(true);
		sprite.setIgnoreUpdate(false);
	}

	public void update() {
		// The sweep is posted to the engine's update thread, so it runs alongside the entity
		// updates it changes.
		mEngine.runOnUpdateThread(new Runnable() {
		@Override
			public void run() {
				for (int i = 0; i < sprites.size(); i++) {
					SpritePop spop = sprites.get(sprites.keyAt(i));
	
					// isRemoved marks sprites already back in the pool, so they are skipped until
					// popSprite reinitialises them. A flagged sprite is recycled one tick after
					// its last update.
					if (!spop.isRemoved) {
						if (spop.toBeRemoved) {
							spop.isRemoved = true;
							spop.toBeRemoved = false;
							mSpritePool.recyclePoolItem(spop);
						} else {
							spop.update();
						}
					}
				}
			}
		});
	}
	
	private class SpritePool extends GenericPool<SpritePop> {
	    public SpritePool() {
		}

		public SpritePool(int pInitialSize, int pGrowth) {
			super(pInitialSize, pGrowth);
	    }

	    @Override
	    protected SpritePop onAllocatePoolItem() {
	    	mSpriteCounter++;
	    	SpritePop sprite = new SpritePop(0, 0, mTexture);
	    	sprite.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	        sprite.setVisible(false);
	        mScene.attachChild(sprite);
	        sprites.put(mSpriteCounter, sprite);
	        return sprite;
	    }

		@Override
		protected void onHandleObtainItem(SpritePop pItem) {}

		@Override
		protected void onHandleRecycleItem(SpritePop pItem) {
			pItem.setVisible(false);
			pItem.setIgnoreUpdate(true);
		}
	}
}
