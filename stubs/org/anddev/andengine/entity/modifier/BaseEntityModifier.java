// Stand-in for AndEngine GLES1 (not its source): an entity modifier that runs for a fixed duration, setting its value by the fraction done.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseModifier;

public abstract class BaseEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
	protected final float mDuration;
	private final IEntityModifierListener mModifierListener;

	private float mSecondsElapsed = 0;

	protected BaseEntityModifier(final float pDuration, final IEntityModifierListener pModifierListener) {
		this.mDuration = pDuration;
		this.mModifierListener = pModifierListener;
	}

	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if(this.mFinished) {
			return 0;
		}
		final float remaining = this.mDuration - this.mSecondsElapsed;
		final float used;
		if(pSecondsElapsed >= remaining) {
			used = remaining;
			this.mSecondsElapsed = this.mDuration;
		} else {
			used = pSecondsElapsed;
			this.mSecondsElapsed += pSecondsElapsed;
		}
		this.onSetValue(pItem, (this.mDuration <= 0) ? 1 : this.mSecondsElapsed / this.mDuration);
		if(this.mSecondsElapsed >= this.mDuration) {
			this.mFinished = true;
			// Only the finish is reported in this stub, unlike AndEngine, which also tells its
			// listeners when the modifier starts.
			if(this.mModifierListener != null) {
				this.mModifierListener.onModifierFinished(this, pItem);
			}
		}
		return used;
	}

	protected abstract void onSetValue(IEntity pItem, float pPercentageDone);

	public void reset() {
		this.mSecondsElapsed = 0;
		this.mFinished = false;
	}
}
