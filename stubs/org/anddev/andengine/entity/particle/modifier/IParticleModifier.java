// Stand-in for AndEngine GLES1 (not its source): something that would change particles over their lifetime.
package org.anddev.andengine.entity.particle.modifier;

public interface IParticleModifier {
}
