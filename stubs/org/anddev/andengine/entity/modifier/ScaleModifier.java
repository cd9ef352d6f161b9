// Stand-in for AndEngine GLES1 (not its source): scales an entity (both axes) linearly from one value to another over a duration.
package org.anddev.andengine.entity.modifier;

import org.anddev.andengine.entity.IEntity;

public class ScaleModifier extends BaseEntityModifier {
	private final float mFromScale;
	private final float mToScale;

	public ScaleModifier(final float pDuration, final float pFromScale, final float pToScale) {
		super(pDuration, null);
		this.mFromScale = pFromScale;
		this.mToScale = pToScale;
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentageDone) {
		pItem.setScale(this.mFromScale + (this.mToScale - this.mFromScale) * pPercentageDone);
	}
}
