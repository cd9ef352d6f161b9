// Stand-in for AndEngine GLES1 (not its source): a start colour, kept as data.
package org.anddev.andengine.entity.particle.initializer;

public class ColorInitializer implements IParticleInitializer {
	protected final float mRed;
	protected final float mGreen;
	protected final float mBlue;

	public ColorInitializer(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}
}
