/*
 * Holds the engine, scene, physics world, texture and sound that a poison generator needs. start
 * must run before playSound, because start fetches the ApplicationState instance that playSound
 * reads for the sound setting.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.audio.sound.Sound;
import org.anddev.andengine.engine.Engine;
import org.anddev.andengine.entity.scene.Scene;
import org.anddev.andengine.extension.physics.box2d.PhysicsWorld;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class PuffPoisonGenerator {
	protected Engine mEngine;
	protected Scene mScene;
	protected PhysicsWorld mPhysicsWorld;
	protected TiledTextureRegion mTextureRegion;
	protected Sound mSound;
	protected ApplicationState mAppState;

	public PuffPoisonGenerator(final Sound pSound, final Engine pEngine, final Scene pScene, final PhysicsWorld pPhysicsWorld, final TiledTextureRegion pTextureRegion) {
		mEngine = pEngine;
		mScene = pScene;
		mPhysicsWorld = pPhysicsWorld;
		mTextureRegion = pTextureRegion;
		mSound = pSound;
	}
	
	public void start() {		
		mAppState = ApplicationState.getInstance();
	}

	public void playSound() {
		// Plays only while sound is enabled in the application state.
		if (mAppState.isSoundEnabled()) mSound.play();
	}

}
