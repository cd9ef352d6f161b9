// Stand-in for AndEngine GLES1 (not its source): a shape the size of one tile of its tiled region, showing one tile or cycling through all of them.
package org.anddev.andengine.entity.sprite;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.texture.region.TiledTextureRegion;

public class AnimatedSprite extends Shape {
	protected final TiledTextureRegion mTextureRegion;

	private boolean mAnimationRunning = false;
	private long mFrameDurationMilliseconds;
	private float mAnimationProgressSeconds;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion) {
		super(pX, pY, pTiledTextureRegion.getTileWidth(), pTiledTextureRegion.getTileHeight());
		this.mTextureRegion = pTiledTextureRegion;
	}

	public TiledTextureRegion getTextureRegion() {
		return this.mTextureRegion;
	}

	public int getCurrentTileIndex() {
		return this.mTextureRegion.getCurrentTileIndex();
	}

	public void setCurrentTileIndex(final int pTileIndex) {
		this.mTextureRegion.setCurrentTileIndex(pTileIndex);
	}

	// Cycles through every tile from the first, pFrameDurationEach milliseconds per tile, until stopped.
	public void animate(final long pFrameDurationEach) {
		this.mFrameDurationMilliseconds = pFrameDurationEach;
		this.mAnimationProgressSeconds = 0;
		this.mAnimationRunning = true;
		this.setCurrentTileIndex(0);
	}

	// Stops the animation and shows the first tile.
	public void stopAnimation() {
		this.stopAnimation(0);
	}

	public void stopAnimation(final int pTileIndex) {
		this.mAnimationRunning = false;
		this.setCurrentTileIndex(pTileIndex);
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if(this.mAnimationRunning && this.mFrameDurationMilliseconds > 0) {
			final int tileCount = this.mTextureRegion.getTileCount();
			this.mAnimationProgressSeconds = (this.mAnimationProgressSeconds + pSecondsElapsed) % (tileCount * this.mFrameDurationMilliseconds / 1000f);
			final int frame = (int)(this.mAnimationProgressSeconds * 1000 / this.mFrameDurationMilliseconds);
			this.setCurrentTileIndex(Math.min(frame, tileCount - 1));
		}
	}
}
