/*
 * Emits short-lived tinted particle puffs, now and then, at one of a set of registered points
 * picked at random. Points are added through add. start builds a particle system on the scene and
 * a repeating 0.3 s timer that calls update. update moves the single emitter either onto a random
 * stored point or far off screen, so bursts appear only some of the time. At least one point must
 * be added before the timer first picks one.
 */
package com.dranolia.dranolia;

import javax.microedition.khronos.opengles.GL10;

import android.util.SparseArray;

import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.engine.handler.timer.ITimerCallback;
import org.anddev.andengine.engine.handler.timer.TimerHandler;
import org.anddev.andengine.entity.particle.ParticleSystem;
import org.anddev.andengine.entity.particle.emitter.PointParticleEmitter;
import org.anddev.andengine.entity.particle.initializer.AlphaInitializer;
import org.anddev.andengine.entity.particle.initializer.ColorInitializer;
import org.anddev.andengine.entity.particle.initializer.RotationInitializer;
import org.anddev.andengine.entity.particle.modifier.AlphaModifier;
import org.anddev.andengine.entity.particle.modifier.ColorModifier;
import org.anddev.andengine.entity.particle.modifier.ExpireModifier;
import org.anddev.andengine.entity.particle.modifier.ScaleModifier;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.opengl.texture.region.TextureRegion;
import org.anddev.andengine.util.MathUtils;

public class Splash {
	protected Engine mEngine;
	protected Scene mScene;
	protected PhysicsWorld mPhysicsWorld;
	protected TextureRegion mTextureRegion;
	PointParticleEmitter mEmitter;
	
	/**
	 * Keys are the map size at insertion, so they stay contiguous from 0 and valueAt can index
	 * them directly.
	 */
	private SparseArray<float[]> mPositions = new SparseArray<float[]>();
	
	private float mR, mG, mB;
	
	public Splash(float R, float G, float B, Engine pEngine, Scene pScene, PhysicsWorld pPhysicsWorld, TextureRegion pTextureRegion) {
		mEngine = pEngine;
		mScene = pScene;
		mPhysicsWorld = pPhysicsWorld;
		mTextureRegion = pTextureRegion;
		mR = R;
		mG = G;
		mB = B;
	}
	
	public void add(float x, float y) {
		float[] position = { x, y };
		mPositions.put(mPositions.size(), position);
	}
	
	public void start() {
		// Starts off screen, so nothing shows until update places it.
		mEmitter = new PointParticleEmitter(-100, -100);
		ParticleSystem particleSystem;
		particleSystem = new ParticleSystem(mEmitter, 8f, 12f, 150, mTextureRegion);
		particleSystem.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		particleSystem.addParticleInitializer(new RotationInitializer(0.0f, 360.0f));
		
		particleSystem.addParticleInitializer(new ColorInitializer(mR, mG, mB));
		// Each particle starts invisible and fades up to 0.3 alpha in its first 0.5 s. It then
		// fades back out by 3 s while growing from scale 2 to 5, and it expires at 3 s. From 2.5 s
		// its colour darkens toward half strength.
		particleSystem.addParticleInitializer(new AlphaInitializer(0.0f));
		particleSystem.addParticleModifier(new ScaleModifier(2.0f, 5.0f, 0.0f, 3.0f));
		particleSystem.addParticleModifier(new ExpireModifier(3.0f));
		particleSystem.addParticleModifier(new ColorModifier(mR, mR / 2, mG, mG / 2, mB, mB / 2, 2.5f, 5.5f));
		particleSystem.addParticleModifier(new AlphaModifier(0.0f, 0.3f, 0.0f, 0.5f));
		particleSystem.addParticleModifier(new AlphaModifier(0.3f, 0.0f, 0.5f, 3.0f));
		
		mScene.attachChild(particleSystem);
		
		mEngine.registerUpdateHandler(new TimerHandler(0.3f, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				update();
			}
		}));
	}
	
	public void update() {
		// random(0, 3) covers four values, so about one tick in four (on average every 1.2 s) the
		// emitter lands on a stored point, shifted 24 left and up.
		int i = MathUtils.random(0, 3);
		
		if (i == 1) {
			int ind = MathUtils.random(0,  mPositions.size() - 1);
			float[] position = mPositions.valueAt(ind);
			float x = position[0];
			float y = position[1];
			
			mEmitter.setCenter(x - 24, y - 24);
		} else {
			mEmitter.setCenter(-300, -300);
		}
	}
}
