// Stand-in for AndEngine GLES1 (not its source): runs a modifier pLoopCount times in a row (a count of 0 runs it once).
package org.anddev.andengine.util.modifier;

public class LoopModifier<T> extends BaseModifier<T> {
	private final IModifier<T> mModifier;
	private final int mLoopCount;
	private final IModifierListener<T> mModifierListener;
	private final ILoopModifierListener<T> mLoopModifierListener;

	private int mLoopsFinished = 0;

	public LoopModifier(final IModifierListener<T> pModifierListener, final int pLoopCount, final ILoopModifierListener<T> pLoopModifierListener, final IModifier<T> pModifier) {
		this.mModifierListener = pModifierListener;
		this.mLoopCount = pLoopCount;
		this.mLoopModifierListener = pLoopModifierListener;
		this.mModifier = pModifier;
	}

	private int getLoopsTotal() {
		return Math.max(1, this.mLoopCount);
	}

	// After each pass the loop listener gets the number of passes still to run; after the last, the modifier listener is called.
	public float onUpdate(final float pSecondsElapsed, final T pItem) {
		float used = 0;
		while(!this.mFinished) {
			used += this.mModifier.onUpdate(pSecondsElapsed - used, pItem);
			if(!this.mModifier.isFinished()) {
				break;
			}
			this.mLoopsFinished++;
			final int loopsRemaining = this.getLoopsTotal() - this.mLoopsFinished;
			if(this.mLoopModifierListener != null) {
				this.mLoopModifierListener.onLoopFinished(this, loopsRemaining);
			}
			if(loopsRemaining <= 0) {
				this.mFinished = true;
				if(this.mModifierListener != null) {
					this.mModifierListener.onModifierFinished(this, pItem);
				}
			} else {
				this.mModifier.reset();
				if(pSecondsElapsed - used <= 0) {
					break;
				}
			}
		}
		return used;
	}

	public void reset() {
		this.mLoopsFinished = 0;
		this.mFinished = false;
		this.mModifier.reset();
	}

	public static interface ILoopModifierListener<T> {
		public void onLoopFinished(LoopModifier<T> pLoopModifier, int pLoopsRemaining);
	}
}
