// Stand-in for AndEngine GLES1 (not its source): runs entity modifiers together; finished when all of them are.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;
import org.anddev.andengine.util.modifier.BaseModifier;

public class ParallelEntityModifier extends BaseModifier<IEntity> implements IEntityModifier {
	private final IEntityModifier[] mModifiers;

	public ParallelEntityModifier(final IEntityModifier ... pModifiers) {
		this.mModifiers = pModifiers;
	}

	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if(this.mFinished) {
			return 0;
		}
		float used = 0;
		boolean allFinished = true;
		for(final IEntityModifier modifier : this.mModifiers) {
			used = Math.max(used, modifier.onUpdate(pSecondsElapsed, pItem));
			allFinished &= modifier.isFinished();
		}
		this.mFinished = allFinished;
		return used;
	}

	public void reset() {
		this.mFinished = false;
		for(final IEntityModifier modifier : this.mModifiers) {
			modifier.reset();
		}
	}
}
