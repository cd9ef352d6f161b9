/*
 * Base class for animated sprites backed by a physics body. A subclass supplies createBody and
 * getUType, and the body field must be set before initialize runs. initialize places and randomly
 * rotates the body, applies the alpha and starts or stops the animation. startUpdate registers a
 * repeating timer whose period follows the frame duration, and each tick runs update to track
 * consecutive bounces. stopUpdate unregisters that timer.
 */
package com.dranolia.dranolia;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.dranolia.dranolia.Settings.UType;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.IUpdateHandler;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;

public abstract class Creature extends AnimatedSprite implements IBouncer {

	protected Engine mEngine;
	protected Player mPlayer;
	protected IUpdateHandler mUpdateHandler;
	protected Body body;
	protected int mAnimate;
	protected int mSpecial;
	protected float mAlpha;
	protected ApplicationState mAppState;

	protected boolean mBounced = false;
	protected int mBouncedCount = 0;

	public Creature(int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, TiledTextureRegion pTextureRegion) {
		super(0, 0, pTextureRegion);
		mEngine = pEngine;
		mPlayer = pPlayer;
		mSpecial = pSpecial;
		mAlpha = pAlpha;
	}

	public void initialize(float pX, float pY, int pAnimate) {
		mAppState = ApplicationState.getInstance();
        float rotation = MathUtils.random(-180, 180);
		// Pixel coordinates are divided by 32 to convert them to physics units.
		Vector2 position = Vector2Pool.obtain(pX / 32, pY / 32);
		Vector2 velocity = Vector2Pool.obtain(0, 0);
        // The rotation is a random angle from -180 to 180 degrees, and the velocities are zeroed,
        // so a reused body starts still.
        body.setTransform(position, MathUtils.degToRad(rotation));
        body.setLinearVelocity(velocity);		
        body.setAngularVelocity(0);
        // The pooled vectors go back to the pool only after the body has finished using them.
        Vector2Pool.recycle(position);
        Vector2Pool.recycle(velocity);

        setAlpha(mAlpha);
		mAnimate = pAnimate;
		// mAnimate is passed to animate as the frame duration, and zero or less stops the
		// animation instead.
		if (mAnimate > 0) {
			animate(mAnimate);
		} else {
			stopAnimation();
		}
	}

	public void startUpdate() {
		// The period spans eight frames. For example, mAnimate 100 gives 100 / 1000 * 8 = 0.8 s,
		// and mAnimate 0 falls back to 0.1 s.
		float updateFreq = (float) mAnimate / 1000.0f * 8.0f;
		if (updateFreq == 0) {
			updateFreq = 1.0f / 10f; 
		}
		mUpdateHandler = new TimerHandler(updateFreq, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				Creature.this.update();
			}
		});
		mEngine.registerUpdateHandler(mUpdateHandler);
	}

	/**
	 * This removes the handler that the latest startUpdate call created.
	 */
	public void stopUpdate() {
		mEngine.unregisterUpdateHandler(mUpdateHandler);
	}

	public void bounced() {
		mBounced = true;
	}

	/**
	 * bounced only sets a flag. Each tick turns it into +1, or -1 floored at 0, then clears it.
	 * For example, bounce, bounce, no bounce gives 1, 2, 1.
	 */
	public void update() {
		if (mBounced) {
			mBouncedCount++;
		} else {
			mBouncedCount--;
			if (mBouncedCount < 0) {
				mBouncedCount = 0;
			}
		}
		mBounced = false;
	}

	public abstract Body createBody(PhysicsWorld pPhysicsWorld);
	public abstract UType getUType();

}
