/*
 * Spawns a set number of creatures of a given Creature subclass at random points inside a
 * rectangle. A GenericPool supplies the creatures. Allocation builds each one by reflection, gives
 * it a random scale, a physics body, user data and a connector, and attaches it hidden to the
 * scene. createCreature then positions it, shows it, enables its update and its body, and starts
 * its timer. Recycling reverses these steps.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.Log;
import android.util.SparseArray;

import com.badlogic.gdx.physics.box2d.Body;

import java.lang.reflect.Constructor;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsConnector;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;
import org.anddev.andengine.util.MathUtils;
import org.anddev.andengine.util.pool.GenericPool;

public class CreatureGenerator {

	protected Engine mEngine;
	protected Scene mScene;
	protected PhysicsWorld mPhysicsWorld;
	/**
	 * The class must have a public constructor taking (int, float, Player, Engine,
	 * TiledTextureRegion). If it does not, allocation logs a message and yields null.
	 */
	private Class<Creature> mCreatureClass;
	private TiledTextureRegion mCreatureTextureRegion;
	/**
	 * Every creature ever allocated is kept here, keyed by allocation order, including those
	 * currently sitting in the pool.
	 */
	private SparseArray<Creature> mCreatures = new SparseArray<Creature>();
	private CreaturePool mCreaturePool = new CreaturePool();
	private int mCount;
	private float mFromX;
	private float mToX;
	private float mFromY;
	private float mToY;
	private float mScaleFrom;
	private float mScaleTo;
	private int mAnimateFrom;
	private int mAnimateTo;
	private int mSpecial;
	private float mAlpha;
	private Player mPlayer;

	public CreatureGenerator(Class pCreatureClass, int pCount, float pFromX, float pToX, float pFromY, float pToY, float pScaleFrom, float pScaleTo, int pAnimateFrom, int pAnimateTo, int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TiledTextureRegion pCreatureTextureRegion) {
		mCreatureClass = pCreatureClass;
		mCreatureTextureRegion = pCreatureTextureRegion; 
		mCount = pCount;  
		mFromX = pFromX; 
		mToX = pToX;
		mFromY = pFromY; 
		mToY = pToY;	
		mScaleFrom = pScaleFrom;
		mScaleTo = pScaleTo; 	
		mAnimateFrom = pAnimateFrom;
		mAnimateTo = pAnimateTo;
		mSpecial = pSpecial;
		mAlpha = pAlpha;
		mPlayer = pPlayer; 
		mEngine = pEngine;
		mScene = pScene;
		mPhysicsWorld = pPhysicsWorld;
	}

	public void start() {
		for (int i = 0; i < mCount; i++) {
			createCreature();
		}
	}

	public void createCreature() {
		float x = MathUtils.random(mFromX, mToX);
		float y = MathUtils.random(mFromY, mToY);
		int animate = 0;
		// animate stays 0 unless either bound is positive, and 0 means a stopped animation and a
		// 0.1 s update timer.
		if (mAnimateFrom > 0 || mAnimateTo > 0) {
			animate = MathUtils.random(mAnimateFrom, mAnimateTo);
		}
		Creature c = mCreaturePool.obtainPoolItem();
		// initialize and c.body.setActive read the body field, so the subclass's createBody must
		// store its body there as well as return it.
		c.initialize(x, y, animate);
		c.setVisible(true);
		c.setIgnoreUpdate(false);
		c.body.setActive(true);
		c.startUpdate();
	}

	private class CreaturePool extends GenericPool<Creature> {

		public CreaturePool() {
			super();
		}

		public CreaturePool(int pInitialSize, int pGrowth) {
			super(pInitialSize, pGrowth);
		}

		@Override
		protected void onHandleObtainItem(final Creature pCreature) {}

		@Override
		protected void onHandleRecycleItem(final Creature pCreature) {
			// This mirrors createCreature: the timer stops, the sprite is hidden, updates are
			// skipped and the body no longer simulates.
			pCreature.stopUpdate();
			pCreature.setVisible(false);
			pCreature.setIgnoreUpdate(true);
			pCreature.body.setActive(false);
		}

		@Override
		protected Creature onAllocatePoolItem() {
			Creature c = null;
			try {
	            Constructor<Creature> con = mCreatureClass.getConstructor(new Class[] {int.class, float.class, Player.class, Engine.class, TiledTextureRegion.class});
				// Each creature gets a cloned texture region so that its animation frame is
				// independent of the others.
				c = con.newInstance(new Object[] { mSpecial, mAlpha, mPlayer, mEngine, mCreatureTextureRegion.clone() });
				// The scale is picked only at allocation, so a recycled creature keeps its
				// original scale when reused.
				float scale = MathUtils.random(mScaleFrom, mScaleTo);
				c.setScaleCenter(c.getWidth() / 2, c.getHeight() / 2);
				c.setRotationCenter(c.getWidth() / 2, c.getHeight() / 2);
				c.setScale(scale);
				c.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				c.setVisible(false);
				Body b = c.createBody(mPhysicsWorld);
				// The user data lets contact handling map a body back to its creature and its
				// type.
				b.setUserData(new UData(c.getUType(), c));
				mScene.attachChild(c);
				mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(c, b, true, true));
				mCreatures.put(mCreatures.size(), c);
			} catch (Exception e) {
				Log.d("MMA", "creature generator - class constructor failed");
			}
			return c;
		}

	}

}
