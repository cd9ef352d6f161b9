/*
 * Emits poison clouds from a fixed point using engine timers. start builds a pool and, after an
 * optional mStart delay, a repeating mFrequency timer creates a cloud whenever generating is on. A
 * separate 0.1 s timer runs update, which turns generating off after mDuration and, when mRepeat
 * is set, back on after mPause; it also recycles clouds that have expired or been marked for
 * removal. When mParallel is false, each new cloud pauses generation until a cloud is recycled.
 * Clouds are pooled PuffPoison sprites with circle bodies, all kept in poisons so that update can
 * walk them.
 */
package com.dranolia.dranolia;

import android.util.SparseArray;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;

import javax.microedition.khronos.opengles.GL10;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsFactory;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.extension.physics.box2d.util.Vector2Pool;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.pool.GenericPool;

public class PuffPoisonGeneratorDynamic extends PuffPoisonGenerator {

	/**
	 * Period of the update timer in seconds, added to mTimeElapsed on each tick.
	 */
	private static final float UPDATE_FREQUENCY = 0.1f;
	private PuffPoisonPoolDynamic mPoisonPool;
	/**
	 * Every cloud ever allocated, keyed by poisonID; pooled clouds stay in it with isRemoved set.
	 */
	private SparseArray<PuffPoison> poisons = new SparseArray<PuffPoison>();
	private int mPoisonCounter = 0;
	private float mTimeElapsed = 0;
	private boolean mIsGenerating = false;
	private boolean mStartDelayFinished = false;
	/**
	 * Set after a non-parallel emission and cleared when a cloud is recycled; while it is set,
	 * timing is frozen and nothing is emitted.
	 */
	private boolean mParallelPause = false;
	// Dynamic generator properties
	private float mFrequency, mX, mY, mScale, mRotation, mAccuracy, mSpeedLow, mSpeedHigh, mTimeout, mStart, mDuration, mPause;
	private boolean mGenerateStaticBodies, mRepeat, mParallel;

	public PuffPoisonGeneratorDynamic(final float pX, final float pY, final float pScale, final boolean pGenerateStaticBodies, final float pRotation, final float pAccuracy, final float pSpeedLow, final float pSpeedHigh, final float pFrequency, final float pTimeout, final float pStart, final float pDuration, final float pPause, final boolean pRepeat, final boolean pParallel, final Sound pSound, final Engine pEngine, final Scene pScene, final PhysicsWorld pPhysicsWorld, final TiledTextureRegion pTextureRegion) {
		super(pSound, pEngine, pScene, pPhysicsWorld, pTextureRegion);
		mFrequency = pFrequency;
		mX = pX;
		mY = pY;
		mScale = pScale;
		mGenerateStaticBodies = pGenerateStaticBodies;
		mRotation = pRotation;
		mAccuracy = pAccuracy;
		mSpeedLow = pSpeedLow;
		mSpeedHigh = pSpeedHigh;
		mTimeout = pTimeout;
		mStart = pStart;
		mDuration = pDuration;
		mPause = pPause;
		mRepeat = pRepeat;
		mParallel = pParallel;
	}

	public void start() {
		// Must come first, because it sets mAppState, which the handler registration below uses.
		super.start();
		mPoisonPool = new PuffPoisonPoolDynamic(this, 5, 1);
		if (mStart > 0) {
			// One-shot timer that starts generating after mStart seconds.
			final TimerHandler timerHandler = new TimerHandler(mStart, false, new ITimerCallback() {
				@Override
				public void onTimePassed(TimerHandler pTimerHandler) {
					startGenerating();
				}
			});
			mEngine.registerUpdateHandler(timerHandler);
			mAppState.gameUpdateHandlers.addHandler(timerHandler);
		} else {
			startGenerating();
		}
		// The update timer starts at once, but update ignores timing until mStartDelayFinished is
		// set.
		final TimerHandler timerHandler = new TimerHandler(UPDATE_FREQUENCY, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				update();
			}
		});
		mEngine.registerUpdateHandler(timerHandler);
		mAppState.gameUpdateHandlers.addHandler(timerHandler);
	}

	public void startGenerating() {
		mStartDelayFinished = true;
		mIsGenerating = true;
		mTimeElapsed = 0;

		// Elapsed time starts from 0 here, so the first mDuration window is measured from this
		// moment.
		final TimerHandler timerHandler = new TimerHandler(mFrequency, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				if (mIsGenerating && !mParallelPause) {
					createPoison();

					// Stop generating, wait for it to disappear before generating again
					if (!mParallel) {
						// Non-parallel mode: after one cloud, generation stops and waits until
						// update recycles a cloud.
						mParallelPause = true;
						mTimeElapsed = 0;
						mIsGenerating = false;
					}
				}
			}
		});

		mEngine.registerUpdateHandler(timerHandler);
		mAppState.gameUpdateHandlers.addHandler(timerHandler);
	}

	public void createPoison() {
		playSound();
		// Obtaining from the pool makes the cloud visible and its body active before it is
		// positioned here.
		initializePoison(this.mPoisonPool.obtainPoolItem());
	}

	private void initializePoison(final PuffPoison pPoison) {		
		pPoison.isRemoved = false;
		pPoison.toBeRemoved = false;
		// Resetting the creation time makes the timeout count from this reuse rather than from
		// allocation.
		pPoison.mCreatedAt = System.currentTimeMillis();
		// Pixels are divided by 32 to convert them to physics meters.
		final Vector2 position = Vector2Pool.obtain(mX / 32.0f, mY / 32.0f);
		pPoison.getBody().setTransform(position, 0);
		Vector2Pool.recycle(position);
		pPoison.getBody().setAngularVelocity(0f);
		float ax = 0;
		// Base speed points along -y, picked between -mSpeedHigh and -mSpeedLow; for example, low
		// 2 and high 4 give a value from -4 to -2.
		float ay = (mSpeedHigh != mSpeedLow ? MathUtils.random(-mSpeedHigh, -mSpeedLow) : -mSpeedLow);
		float angle = mRotation;
		if (mAccuracy > 0) {
			// mAccuracy is the total spread in degrees, so 20 gives up to ±10 degrees around
			// mRotation.
			angle += MathUtils.random(-mAccuracy / 2, mAccuracy / 2);
		}

		// Converts degrees to radians and rotates (0, ay); for example, 90 degrees with ay -3
		// gives a velocity of (3, 0).
		final float ca = (float) Math.cos(0.017453292f * angle);
		final float sa = (float) Math.sin(0.017453292f * angle);
		final float vx = ax * ca - ay * sa;
		final float vy = ax * sa + ay * ca;
		final Vector2 velocity = Vector2Pool.obtain(vx, vy);
		pPoison.getBody().setLinearVelocity(velocity);
		Vector2Pool.recycle(velocity);

		pPoison.setTimeout(mTimeout);
		// Frames are driven by update rather than by the sprite's own animation.
		pPoison.stopAnimation();
	}

	public void update() {
		// This is called regardless of whether its currently generating or not
		if (mStartDelayFinished && !mParallelPause) {
			// Example: with duration 3, pause 2 and repeat on, clouds are emitted for 3 s, then
			// none for 2 s, and so on.
			mTimeElapsed += UPDATE_FREQUENCY;

			// Handle generating
			if (mIsGenerating && mTimeElapsed >= this.mDuration) {
				mTimeElapsed = 0;
				mIsGenerating = false;
			}

			// Handle pauses
			if (this.mRepeat && !mIsGenerating && mTimeElapsed >= this.mPause) {
				mTimeElapsed = 0;
				mIsGenerating = true;
			}
		}

		// Walking the list and recycling clouds happen on the engine's update thread.
		mEngine.runOnUpdateThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < poisons.size(); i++) {
					final PuffPoison poison = poisons.valueAt(i);

					// && binds tighter than ||: live clouds animate, already-removed clouds are
					// skipped, and each other cloud is recycled once, because isRemoved is then
					// set.
					if (!poison.toBeRemoved && !poison.isExpired() || poison.isRemoved) {
						if (!poison.isRemoved) {
							poison.update(UPDATE_FREQUENCY);
						}
					} else {
						poison.isRemoved = true;
						mPoisonPool.recyclePoolItem(poison);

						// If the generators are not allowed to run in parallel, then allow generation to occur again
						if (!mParallel) {
							// Any recycle lets the frequency timer emit again and restarts the
							// timing.
							mParallelPause = false;
							mTimeElapsed = 0;
						}
					}
				}
			}
		});
	}

	private class PuffPoisonPoolDynamic extends GenericPool<PuffPoison> {

		private PuffPoisonGenerator mGenerator;

		public PuffPoisonPoolDynamic(final PuffPoisonGenerator pGenerator, final int pInitialSize, final int pGrowth) {
			super(pInitialSize, pGrowth);
			mGenerator = pGenerator;
		}

		public PuffPoisonPoolDynamic() {
			super();
		}

		public PuffPoisonPoolDynamic(final int pInitialSize, final int pGrowth) {
			super(pInitialSize, pGrowth);
		}

		@Override
		protected PuffPoison onAllocatePoolItem() {
			FixtureDef fixtureDef = PhysicsFactory.createFixtureDef(0.2f, 0.5f, 0.5f);
			// Static bodies are sensors and only report contact; dynamic bodies collide.
			fixtureDef.isSensor = mGenerateStaticBodies;

			// Ids start at 1 and are unique for each allocated cloud, not for each emission.
			mPoisonCounter++;

			// Each cloud gets its own copy of the region, whose current tile its animation
			// changes.
			final PuffPoison poison = new PuffPoison(mPoisonCounter, 0f, 0f, mTextureRegion.clone());
			poison.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

			poison.setRotationCenter(poison.getWidth() / 2.0f, poison.getHeight() / 2.0f);
			poison.setScaleCenter(poison.getWidth() / 2.0f, poison.getHeight() / 2.0f);
			poison.setScale(mScale);
			poison.setPosition(mX, mY);

			final Body body = PhysicsFactory.createCircleBody(mPhysicsWorld, poison, mGenerateStaticBodies ? BodyDef.BodyType.StaticBody : BodyDef.BodyType.DynamicBody, fixtureDef);
			// Tags the body with the POISON type and its sprite.
			body.setUserData(new UData(Settings.UType.POISON, poison));
			poison.setBody(body);

			// New clouds start hidden, frozen and inactive until onHandleObtainItem enables them.
			poison.isRemoved = true;
			poison.setVisible(false);
			poison.setIgnoreUpdate(true);
			poison.getBody().setActive(false);
			mScene.attachChild(poison);

			// Keeps the sprite's position and rotation in step with its body.
			mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(poison, body, true, true));

			// Clouds are added only when allocated, so the map grows with the pool, not with each
			// emission.
			poisons.put(poison.poisonID, poison);

			return poison;
		}

		@Override
		protected void onHandleObtainItem(final PuffPoison pPoison) {
			pPoison.setVisible(true);
			pPoison.setIgnoreUpdate(false);
			pPoison.getBody().setActive(true);
		}

		@Override
		protected void onHandleRecycleItem(final PuffPoison pPoison) {
			// Hides the cloud and takes its body out of the simulation while it waits in the pool.
			pPoison.setVisible(false);
			pPoison.setIgnoreUpdate(true);
			pPoison.getBody().setActive(false);
		}

	}
}
