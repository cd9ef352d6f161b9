/*
 * Base class for pooled sprites whose motion comes from a Box2D body and a repeating timer. A
 * subclass's createBody must assign the protected body before initialize runs, because initialize
 * moves that body and resets its motion. initialize also applies the alpha and the animation
 * speed. startUpdate registers a timer that calls update. bounced only raises a flag, and each
 * update turns that flag into mBouncedCount. The count climbs on ticks that saw a bounce and sinks
 * back toward zero on ticks that did not.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

abstract public class Floater extends AnimatedSprite implements IBouncer {
	
	protected ApplicationState mAppState;
	protected Player mPlayer;
	protected Engine mEngine;
	protected Body body;
	protected float mAlpha;
	protected boolean mBounced = false;
	protected int mBouncedCount = 0;
	protected int mAnimate;
	protected IUpdateHandler mUpdateHandler;
	protected int mSpecial;
	
	public Floater(int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, TiledTextureRegion pTextureRegion) {
		super(0, 0, pTextureRegion);
		this.mEngine = pEngine;
		this.mPlayer = pPlayer;
		this.mSpecial = pSpecial;
		this.mAlpha = pAlpha;
	}
	
	public void initialize(float pX, float pY, int pAnimate) {
		mAppState = ApplicationState.getInstance();
		float rot = MathUtils.random(-180, 180);
		// Pixels become physics units by dividing by 32, the same ratio subclasses pass to
		// createPolygonBody. For example, pixel 320 becomes 10.
		Vector2 pos = Vector2Pool.obtain(pX / 32f, pY / 32f);
		Vector2 vec = Vector2Pool.obtain(0, 0);
		body.setTransform(pos, MathUtils.degToRad(rot));
		body.setLinearVelocity(vec);
		body.setAngularVelocity(0);
		// The pooled vectors go back to the pool only after setTransform and setLinearVelocity
		// have used them.
		Vector2Pool.recycle(pos);
		Vector2Pool.recycle(vec);
		this.setAlpha(mAlpha);
		mAnimate = pAnimate;
		if (mAnimate > 0) {
			this.animate(mAnimate);
		} else {
			this.stopAnimation();
		}
	}
	
	public abstract Body createBody(PhysicsWorld pWorld);
	public abstract Settings.UType getUType();
	
	public void startUpdate() {
		// The timer interval follows the animation speed. For example, mAnimate 100 gives 0.1 × 8
		// = 0.8 s. A non-animated floater has mAnimate 0, so it falls back to 0.2 s.
		float sec = ((float)mAnimate / 1000f) * 8;
		if (sec == 0) {
			sec = 0.2f;
		}
		this.mUpdateHandler = new TimerHandler(sec, true,
			new ITimerCallback() {
				public void onTimePassed(final TimerHandler pTimerHandler) {
					Floater.this.update();
				}
			});
		this.mEngine.registerUpdateHandler(this.mUpdateHandler);
	}
	
	public void stopUpdate() {		
		this.mEngine.unregisterUpdateHandler(this.mUpdateHandler);
	}
	
	public void bounced() {
		this.mBounced = true;
	}

	/**
	 * Example: two bounced ticks in a row take the count from 0 to 2, and one quiet tick then
	 * drops it to 1. The count never goes below 0.
	 */
	public void update() {
		if (mBounced) {
			this.mBouncedCount++;
		} else {
			this.mBouncedCount--;
			if (this.mBouncedCount < 0) {
				this.mBouncedCount = 0;
			}
		}
		this.mBounced = false;
	}

}
