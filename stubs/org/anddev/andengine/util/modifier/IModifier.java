// Stand-in for AndEngine GLES1 (not its source): something that changes an item over time until it is finished.
package org.anddev.andengine.util.modifier;

public interface IModifier<T> {
	// Advances by up to pSecondsElapsed and returns the seconds actually used (less once it finishes).
	public float onUpdate(float pSecondsElapsed, T pItem);
	public void reset();
	public boolean isFinished();
	public boolean isRemoveWhenFinished();
	public void setRemoveWhenFinished(boolean pRemoveWhenFinished);

	public static interface IModifierListener<T> {
		public void onModifierFinished(IModifier<T> pModifier, T pItem);
	}
}
