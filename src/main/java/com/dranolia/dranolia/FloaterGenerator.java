/*
 * Spawns a set number of instances of one Floater subclass at random positions and reuses them
 * through a pool. The pool builds each new instance by reflection. It scales the instance
 * randomly, creates its body, attaches it to the scene and links sprite and body with a physics
 * connector. Recycling stops the timer, hides the sprite and deactivates the body. create takes an
 * item from the pool, places it with initialize and switches it back on. start calls create mCount
 * times.
 */
package com.dranolia.dranolia;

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

public class FloaterGenerator {

    private static final float UPDATE_FREQUENCY = 1;

    private int mCount;
    private float mFromX;
    private float mToX;
    private float mFromY;
    private float mToY;
    private float mScaleFrom;
    private float mScaleTo;
    private int mAnimateFrom;
    private int mAnimateTo;
    private float mAlpha;
    private int mSpecial;
    private TiledTextureRegion mTextureRegion;
    /**
     * Each allocated floater is keyed by its allocation order: 0, 1, 2 and so on.
     */
    private SparseArray<Floater> mFloaters = new SparseArray<Floater>();

    /**
     * The class needs a public constructor taking (int, float, Player, Engine,
     * TiledTextureRegion), as Ice and MedusaKiller declare.
     */
    private Class<Floater> mClass;

    private Player mPlayer;

    protected Engine mEngine;
    protected Scene mScene;
    protected PhysicsWorld mPhysicsWorld;

    private FloaterPool mPool = new FloaterPool();
    private class FloaterPool extends GenericPool<Floater> {
        public FloaterPool() {
            super();
        }

        public FloaterPool(final int pInitialSize, final int pGrowth) {
                super(pInitialSize, pGrowth);
        }

        @Override
        protected Floater onAllocatePoolItem() {
            Floater floater = null;
            try {
                Constructor con = mClass.getConstructor(new Class[] {int.class, float.class, Player.class, Engine.class, TiledTextureRegion.class});
                // Each floater gets its own copy of the texture region, so animating one does not
                // move another's tile.
                floater = (Floater)con.newInstance(new Object[] {mSpecial, mAlpha, mPlayer, mEngine, mTextureRegion.clone()});
                // Scale is chosen once, at allocation, so a recycled floater keeps the scale it
                // was first given.
                float scale = MathUtils.random(mScaleFrom, mScaleTo);

                floater.setScaleCenter(floater.getWidth() / 2, floater.getHeight() / 2);
                floater.setRotationCenter(floater.getWidth() / 2, floater.getHeight() / 2);
                // Scale must be set before createBody, because the subclasses build their vertices
                // from getWidthScaled and getHeightScaled.
                floater.setScale(scale);
                floater.setVisible(false);
                Body b = floater.createBody(mPhysicsWorld);
                // The body's user data pairs the type with the floater, so code holding only the
                // body can reach both.
                b.setUserData(new UData(floater.getUType(), floater));

                mScene.attachChild(floater);
                // The two true flags make the connector copy both position and rotation from the
                // body to the sprite.
                mPhysicsWorld.registerPhysicsConnector(new PhysicsConnector(floater, b, true, true));
                mFloaters.put(mFloaters.size(), floater);
            } catch (Exception e) {
                // On any failure the method logs and returns null.
                Log.d("MMA", "floater generator - class constructor failed");
            }
            return floater;
        }

        @Override
        protected void onHandleObtainItem(final Floater pFloater) {
            // When obtaining items, do nothing.
        }

        @Override
        protected void onHandleRecycleItem(final Floater pFloater) {
            // Undoes each enabling step that create performs.
            pFloater.stopUpdate();
            pFloater.setVisible(false);
            pFloater.setIgnoreUpdate(true);
            pFloater.body.setActive(false);
        }
    }

    public FloaterGenerator(Class pClass, int pCount, float pFromX, float pToX, float pFromY, float pToY, float pScaleFrom, float pScaleTo,
            int pAnimateFrom, int pAnimateTo, int pSpecial, float pAlpha, Player pPlayer, Engine pEngine, Scene pScene,
            PhysicsWorld pPhysicsWorld, TiledTextureRegion pTextureRegion) {
        this.mClass = pClass;
        this.mTextureRegion = pTextureRegion;

        this.mCount = pCount;
        this.mFromX = pFromX;
        this.mToX = pToX;
        this.mFromY = pFromY;
        this.mToY = pToY;
        this.mScaleFrom = pScaleFrom;
        this.mScaleTo = pScaleTo;
        this.mAnimateFrom = pAnimateFrom;
        this.mAnimateTo = pAnimateTo;
        this.mSpecial = pSpecial;
        this.mAlpha = pAlpha;

        this.mPlayer = pPlayer;
        this.mEngine = pEngine;
        this.mScene = pScene;
        this.mPhysicsWorld = pPhysicsWorld;
    }

    public void start() {
        for (int i = 0; i < mCount; i++) {
            this.create();
        }
    }

    public void create() {
        float x = MathUtils.random(this.mFromX, this.mToX);
        float y = MathUtils.random(this.mFromY, this.mToY);
        int anim = 0;
        // anim stays 0, meaning no animation, unless at least one bound is positive. Otherwise it
        // is drawn from the range, for example 80 to 120.
        if (this.mAnimateFrom > 0 || this.mAnimateTo > 0) {
            anim = MathUtils.random(this.mAnimateFrom, this.mAnimateTo);
        }

        final Floater floater = mPool.obtainPoolItem();
        floater.initialize(x, y, anim);
		floater.setVisible(true);
        floater.setIgnoreUpdate(false);
        floater.body.setActive(true);
        // This must come after initialize, which sets mAnimate, the value startUpdate uses for the
        // timer interval.
        floater.startUpdate();
    }

}
