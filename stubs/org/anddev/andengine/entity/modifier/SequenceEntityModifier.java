// Stand-in for AndEngine GLES1 (not its source): runs entity modifiers one after another, time left over by one going to the next.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseModifier;

public class SequenceEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
	private final IEntityModifier[] mModifiers;
	private int mCurrentIndex = 0;

	public SequenceEntityModifier(final IEntityModifier ... pModifiers) {
		this.mModifiers = pModifiers;
	}

	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		float used = 0;
		while(!this.mFinished) {
			final IEntityModifier current = this.mModifiers[this.mCurrentIndex];
			used += current.onUpdate(pSecondsElapsed - used, pItem);
			if(!current.isFinished()) {
				break;
			}
			this.mCurrentIndex++;
			if(this.mCurrentIndex == this.mModifiers.length) {
				this.mFinished = true;
			} else if(pSecondsElapsed - used <= 0) {
				break;
			}
		}
		return used;
	}

	public void reset() {
		this.mCurrentIndex = 0;
		this.mFinished = false;
		for(final IEntityModifier modifier : this.mModifiers) {
			modifier.reset();
		}
	}
}
