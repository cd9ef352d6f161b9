// Stand-in for AndEngine GLES1 (not its source): a particle colour change between two times, kept as data.
package org.anddev.andengine.entity.particle.modifier;

public class ColorModifier implements IParticleModifier {
	protected final float mFromRed;
	protected final float mToRed;
	protected final float mFromGreen;
	protected final float mToGreen;
	protected final float mFromBlue;
	protected final float mToBlue;
	protected final float mFromTime;
	protected final float mToTime;

	public ColorModifier(final float pFromRed, final float pToRed, final float pFromGreen, final float pToGreen, final float pFromBlue, final float pToBlue, final float pFromTime, final float pToTime) {
		this.mFromRed = pFromRed;
		this.mToRed = pToRed;
		this.mFromGreen = pFromGreen;
		this.mToGreen = pToGreen;
		this.mFromBlue = pFromBlue;
		this.mToBlue = pToBlue;
		this.mFromTime = pFromTime;
		this.mToTime = pToTime;
	}
}
