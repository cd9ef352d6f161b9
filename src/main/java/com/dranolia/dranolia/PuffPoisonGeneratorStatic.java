/*
 * Places poison clouds at fixed points given through addPosition and returns them to a pool once
 * they expire or are flagged for removal. start builds the pool, then places one cloud per point,
 * either at once or after a one-shot timer of mStart seconds. It also registers a repeating
 * 0.1-second timer that calls update. Each cloud the pool allocates gets a circle body, is
 * attached to the scene hidden and inactive, and is stored in poisons under its counter id, which
 * is the array update scans. Points must be added before start, because start registers no timers
 * when the point set is empty.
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
import org.anddev.andengine.util.pool.GenericPool;

/*
 * Creates static poison clouds
 */

public class PuffPoisonGeneratorStatic extends PuffPoisonGenerator {


	/**
	 * Created only in start; startGenerating and createPoison both use it, so start must run
	 * first.
	 */
	private PuffPoisonPoolStatic mPoisonPool;
	private static final float UPDATE_FREQUENCY = 0.1f;


	// separate data structures for static poison
	private SparseArray<PuffPoison> poisons = new SparseArray<PuffPoison>();
	/**
	 * Incremented before each allocation, so cloud ids start at 1 and are unique within this
	 * generator; they serve as keys in poisons.
	 */
	private int mPoisonCounter = 0;

	// starting point
	private float mStart;

	// scale
	private float mScale;

	// positions where poison is placed
	private SparseArray<int[]> mPositions = new SparseArray<int[]>();

	// whether to make static bodies for poison clouds
	private boolean mGenerateStaticBodies;


	public PuffPoisonGeneratorStatic(float pScale, boolean pGenerateStaticBodies, float pStart, Sound pSound, Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pTextureRegion) {
		super(pSound, pEngine, pScene, pPhysicsWorld, pTextureRegion);
		mGenerateStaticBodies = pGenerateStaticBodies;
		mStart = pStart;
		mScale = pScale;
	}

	/*
	 * Add positions where the poison should be created
	 */
	public void addPosition(int pX, int pY) {
		int[] point = {pX, pY};
		// Keys run 1, 2, 3 in insertion order; startGenerating reads the points by index, so
		// repeated coordinates each still yield a cloud.
		mPositions.put(mPositions.size() + 1, point);
	}

	/*
	 * Initializes the generator
	 *
	 */
	public void start() {
		super.start();

		// Growth of one means each obtain on an empty pool allocates exactly one more cloud.
		mPoisonPool = new PuffPoisonPoolStatic(this, 10, 1);

		if(mPositions.size() > 0) { // if there are any static poison locations...

			// TimerHandler counts in seconds, so a zero or negative start places the clouds
			// immediately instead.
			if(mStart > 0) { // start
				TimerHandler timerHandler = new TimerHandler(mStart, false, new ITimerCallback() {

					public void onTimePassed(TimerHandler pTimerHandler) {
						PuffPoisonGeneratorStatic.this.startGenerating();
					}

				});
				mEngine.registerUpdateHandler(timerHandler);
				mAppState.gameUpdateHandlers.addHandler(timerHandler);
			} else {
				startGenerating();
			}


			// handles original poison clouds
			TimerHandler timerHandler = new TimerHandler(UPDATE_FREQUENCY, true,
					new ITimerCallback() {

				@Override
				public void onTimePassed(final TimerHandler pTimerHandler) {
					PuffPoisonGeneratorStatic.this.update();
				}

			});
			mEngine.registerUpdateHandler(timerHandler);
			mAppState.gameUpdateHandlers.addHandler(timerHandler);
		}
	}

	/*
	 * Once a timer has expired to start, this starts the poisongenerator
	 */
	public void startGenerating() {
		// make poison appear in all corresponding places
		for(int i = 0; i < mPositions.size(); i++) {
			// Recycled clouds come back hidden and with inactive bodies, so the steps below
			// position, show and activate each one.
			PuffPoison poison = mPoisonPool.obtainPoolItem();
			initializePoison(poison, mPositions.valueAt(i));
			poison.setVisible(true);
			poison.setIgnoreUpdate(false);
			poison.getBody().setActive(true);
			poison.stopAnimation();
		}
	}

	/*
	 * Create poison
	 */
	public void createPoison() {
		this.playSound();

		mPoisonPool.obtainPoolItem();
	}



	/*
	 * Updates the poison
	 */
	public void update() {
		mEngine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				for(int i = 0; i < poisons.size(); i++) {
					PuffPoison poison = poisons.valueAt(i);
					// An active cloud that is flagged or expired is recycled once, and setting
					// isRemoved keeps later scans from recycling it again; any other active cloud
					// advances by one tick of 0.1 s.
					if(poison.isRemoved == false && ((poison.toBeRemoved == true) || poison.isExpired())) {
						poison.isRemoved = true;
						mPoisonPool.recyclePoolItem(poison);
					} else if(poison.isRemoved == false) {
						poison.update(UPDATE_FREQUENCY);
					}
				}
			}
		});
	}



	/**
	 * Clears both removal flags and stamps the creation time before moving the body, so the next
	 * update treats the cloud as live.
	 */
	private void initializePoison(PuffPoison pPoison, int[] pPoint) {
		pPoison.isRemoved = false;
		pPoison.toBeRemoved = false;
		pPoison.mCreatedAt = System.currentTimeMillis();



		final Body poisonBody = pPoison.getBody();

		// Set new position
		final Vector2 poisonBodyPosition = Vector2Pool.obtain(pPoint[0] / 32.0f, pPoint[1] / 32.0f);
		poisonBody.setTransform(poisonBodyPosition, 0);
		Vector2Pool.recycle(poisonBodyPosition);
		poisonBody.setAngularVelocity(0);

		// stop movement
		final Vector2 poisonBodyVelocity = Vector2Pool.obtain(0, 0);
		pPoison.getBody().setLinearVelocity(poisonBodyVelocity);
		Vector2Pool.recycle(poisonBodyVelocity);

		// set timeout
		pPoison.setTimeout(-1);

		// set to first frame
		pPoison.stopAnimation();
	}

	private class PuffPoisonPoolStatic extends GenericPool<PuffPoison> {

		private PuffPoisonGenerator mGenerator;

		public PuffPoisonPoolStatic(PuffPoisonGenerator pGenerator, int pInitialSize, int pGrowth) {
			super(pInitialSize, pGrowth);
			this.mGenerator = pGenerator;
		}

		public PuffPoisonPoolStatic() {
			super();
		}

		public PuffPoisonPoolStatic(int pInitialSize, int pGrowth) {
			super(pInitialSize, pGrowth);
		}

		@Override
		protected PuffPoison onAllocatePoolItem() {
			FixtureDef FIXTURE_DEF = PhysicsFactory.createFixtureDef(0.2f, 0.5f, 0.5f);
			// Static clouds are sensors, so they report overlaps without pushing other bodies;
			// dynamic clouds collide normally.
			FIXTURE_DEF.isSensor = mGenerateStaticBodies;

			mPoisonCounter++;
			// Each cloud clones the texture region so its animation frame is independent of the
			// other clouds.
			PuffPoison poison = new PuffPoison(mPoisonCounter, 0, 0, mTextureRegion.clone());
			poison.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			poison.setRotationCenter(poison.getWidth()/2, poison.getHeight()/2);
			poison.setScaleCenter(poison.getWidth()/2, poison.getHeight()/2);
			poison.setScale(mScale);

			Body body = PhysicsFactory.createCircleBody(mPhysicsWorld, poison, mGenerateStaticBodies ? BodyDef.BodyType.StaticBody : BodyDef.BodyType.DynamicBody, FIXTURE_DEF);
			// Tags the body with the POISON type and its sprite, so code that reads the body's
			// user data can reach the cloud.
			body.setUserData(new UData(Settings.UType.POISON, poison));
			poison.setBody(body);

			// New clouds stay idle until startGenerating initializes them.
			poison.isRemoved = true; // just generated, not in use yet
			poison.setVisible(false);
			poison.setIgnoreUpdate(true);
			poison.getBody().setActive(false);

			mScene.attachChild(poison);

			// Copies the body's position and rotation onto the sprite on every physics step.
			mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(poison, body, true, true));

			// Entries are never taken out, so update visits every cloud ever allocated and relies
			// on isRemoved to skip idle ones.
			poisons.put(poison.poisonID, poison);

			return poison;
		}

		@Override
		protected void onHandleObtainItem(final PuffPoison pPoison) { }

		@Override
		protected void onHandleRecycleItem(final PuffPoison pPoison) {
			// Obtaining does nothing, so whoever obtains a cloud must make it visible and active
			// again, as startGenerating does.
			pPoison.setVisible(false);
			pPoison.setIgnoreUpdate(true);
			pPoison.getBody().setActive(false);
		}
	}
}
