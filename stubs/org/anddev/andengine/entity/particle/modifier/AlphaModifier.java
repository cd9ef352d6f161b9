// Stand-in for AndEngine GLES1 (not its source): a particle alpha change between two times, kept as data.
package org.anddev.andengine.entity.particle.modifier;

public class AlphaModifier implements IParticleModifier {
	protected final float mFromAlpha;
	protected final float mToAlpha;
	protected final float mFromTime;
	protected final float mToTime;

	public AlphaModifier(final float pFromAlpha, final float pToAlpha, final float pFromTime, final float pToTime) {
		this.mFromAlpha = pFromAlpha;
		this.mToAlpha = pToAlpha;
		this.mFromTime = pFromTime;
		this.mToTime = pToTime;
	}
}
