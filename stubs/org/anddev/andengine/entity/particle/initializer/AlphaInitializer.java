// Stand-in for AndEngine GLES1 (not its source): a start alpha, kept as data.
package org.anddev.andengine.entity.particle.initializer;

public class AlphaInitializer implements IParticleInitializer {
	protected final float mAlpha;

	public AlphaInitializer(final float pAlpha) {
		this.mAlpha = pAlpha;
	}
}
