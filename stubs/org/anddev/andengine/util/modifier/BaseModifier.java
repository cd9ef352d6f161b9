// Stand-in for AndEngine GLES1 (not its source): the finished and remove-when-finished state every modifier shares.
package org.anddev.andengine.util.modifier;

public abstract class BaseModifier<T> implements IModifier<T> {
	protected boolean mFinished = false;
	private boolean mRemoveWhenFinished = false;

	public boolean isFinished() {
		return this.mFinished;
	}

	public boolean isRemoveWhenFinished() {
		return this.mRemoveWhenFinished;
	}

	public void setRemoveWhenFinished(final boolean pRemoveWhenFinished) {
		this.mRemoveWhenFinished = pRemoveWhenFinished;
	}
}
