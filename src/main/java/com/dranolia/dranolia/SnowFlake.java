package com.dranolia.dranolia;

import org.anddev.andengine.entity.modifier.PathModifier;
import org.anddev.andengine.entity.sprite.AnimatedSprite;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * One pooled snow flake: it falls along its path and reports itself done once its lifetime has
 * passed, counted in engine time so a frozen scene freezes the flake too.
 */
public class SnowFlake extends AnimatedSprite {

	private boolean mStarted = false;
	private float mLifetime;
	private float mElapsed;

	public SnowFlake(float pX, float pY, TiledTextureRegion pTextureRegion) {
		super(pX, pY, pTextureRegion);
	}

	public void registerPath(PathModifier pPathModifier) {
		registerEntityModifier(pPathModifier);
	}

	public void start(int pLifetime) {
		mLifetime = pLifetime / 1000f;
		mElapsed = 0;
		mStarted = true;
	}

	// False for a flake never started or already removed, so a pooled flake is not recycled twice.
	public boolean toBeRemoved() {
		return mStarted && mElapsed >= mLifetime;
	}

	public void remove() {
		mStarted = false;
		clearEntityModifiers();
	}

	@Override
	protected void onManagedUpdate(float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (mStarted) {
			mElapsed += pSecondsElapsed;
		}
	}
}
