/*
 * Shows brief score numbers at given points by taking ScoreEntity objects from a pool and
 * animating their scale. showScore lays out the digits, makes the entity visible and attaches a
 * grow-then-shrink animation. start registers a repeating 0.2-second timer whose update hides and
 * recycles entities whose 400 ms display time has passed. Every allocated entity stays attached to
 * the scene and listed in scores, so entities are reused rather than detached.
 */
package com.dranolia.dranolia;

import android.util.SparseArray;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.entity.modifier.IEntityModifier;
import org.anddev.andengine.entity.modifier.LoopEntityModifier;
import org.anddev.andengine.entity.modifier.ParallelEntityModifier;
import org.anddev.andengine.entity.modifier.ScaleModifier;
import org.anddev.andengine.entity.modifier.SequenceEntityModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.modifier.IModifier;
import org.anddev.andengine.util.modifier.LoopModifier;
import org.anddev.andengine.util.pool.GenericPool;

public class ScoreGenerator {
	// for score updates
	private static final float UPDATE_FREQUENCY = 0.2f;

	// Engine & Scene & Physics World
	protected Engine mEngine;
	protected Scene mScene;
	protected PhysicsWorld mPhysicsWorld;

	// sprite sheet to use
	private TiledTextureRegion mTextureRegion;

	// number count (= maximum character length)
	private int mNumberCount;

	// scores are stored in a sparse array
	private SparseArray<ScoreEntity> scores = new SparseArray<ScoreEntity>();

	//Pools
	private ScorePool mScorePool;

	/*
	 * Constructor
	 */
	public ScoreGenerator(int pNumberCount, Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pTextureRegion) {
		mEngine = pEngine;
		mScene = pScene;
		mPhysicsWorld = pPhysicsWorld;
		mTextureRegion = pTextureRegion;
		mNumberCount = pNumberCount;
		// Starts with five entities and grows by one whenever all are in use.
		mScorePool = new ScorePool(5, 1);
	}

	/*
	 * Starts ticking the score generators.
	 */
	public void start() {
		// Without this timer nothing is recycled, so every showScore call would allocate a new
		// entity.
		mEngine.registerUpdateHandler(new TimerHandler(UPDATE_FREQUENCY, true,
				new ITimerCallback() {

					@Override
					public void onTimePassed(final TimerHandler pTimerHandler) {
						ScoreGenerator.this.update();
					}

				}));
	}

	/*
	 * Updates the scores on screen, removing the score
	 * if it has been around for too long
	 */
	public void update() {
		mEngine.runOnUpdateThread(new Runnable() {

			@Override
			public void run() {
				for(int i = 0; i < scores.size(); i++) {
					ScoreEntity s = scores.valueAt(i);
					// remove if time is up
					if(s.toBeRemoved()) {
						s.setRemoved();
						s.setVisible(false);
						s.setIgnoreUpdate(true);
						mScorePool.recyclePoolItem(s);
					}
				}
			}
		});
	}

	/*
	 * Display score at position
	 *
	 * pX, pY = position
	 * pScorePoints = score to display
	 * pScale = scale
	 */
	public void showScore(float pX, float pY, int pScorePoints, float pScale) {
		ScoreEntity newScore = mScorePool.obtainPoolItem();
		newScore.initialize(pX, pY, pScorePoints, pScale);
		// initialize set the full scale; this shrinks it to the animation's starting size so the
		// first frame does not flash at full size.
		newScore.setScale(0.2f*pScale);
		newScore.setVisible(true);
		newScore.setIgnoreUpdate(false);

		// start animation
		LoopEntityModifier scoreEntityModifier = new LoopEntityModifier(new IEntityModifier.IEntityModifierListener() {

			@Override
			public void onModifierFinished(IModifier<IEntity> pEntityModifier, IEntity pEntity) { }
		}, 0, new LoopEntityModifier.ILoopEntityModifierListener() {
			@Override
			public void onLoopFinished(LoopModifier<IEntity> pLoopEntityModifier, final int pLoop) { }
		}, new ParallelEntityModifier(
			new SequenceEntityModifier(
					new ScaleModifier(0.2f, 0.2f*pScale, 1.0f*pScale), new ScaleModifier(0.2f, 1.0f*pScale, 0.001f*pScale)
			)
		));
		// The scale animation grows from 0.2 to 1.0 times pScale over 0.2 s, then shrinks to 0.001
		// times pScale over another 0.2 s, which matches the 400 ms removal timeout. For example,
		// with pScale 2 the scale goes 0.4, then 2, then 0.002.
		scoreEntityModifier.setRemoveWhenFinished(true);
		newScore.registerEntityModifier(scoreEntityModifier);
	}

	private class ScorePool extends GenericPool<ScoreEntity> {

		public ScorePool() {
			super();
		}

		public ScorePool(int pInitialSize, int pGrowth) {
			super(pInitialSize, pGrowth);
		}

		@Override
		protected ScoreEntity onAllocatePoolItem() {
			// Each entity gets one digit slot per allowed character.
			ScoreEntity score = new ScoreEntity(mNumberCount, mTextureRegion);

			score.setVisible(false);
			score.setIgnoreUpdate(true);

			mScene.attachChild(score); // attach to scene

			// Entities are never taken out, so size() yields sequential keys 0, 1, 2 and never
			// collides.
			scores.put(scores.size(), score); // add to scores list

			return score;
		}

		@Override
		protected void onHandleObtainItem(final ScoreEntity pScore) { }

		@Override
		protected void onHandleRecycleItem(final ScoreEntity pScore) {
		}
	}
}
