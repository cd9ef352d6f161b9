// Stand-in for AndEngine GLES1 (not its source): where a particle system's particles would start.
package org.anddev.andengine.entity.particle.emitter;

public interface IParticleEmitter {
}
