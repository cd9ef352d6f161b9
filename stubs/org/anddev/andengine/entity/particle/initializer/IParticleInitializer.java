// Stand-in for AndEngine GLES1 (not its source): something that would set up each new particle.
package org.anddev.andengine.entity.particle.initializer;

public interface IParticleInitializer {
}
