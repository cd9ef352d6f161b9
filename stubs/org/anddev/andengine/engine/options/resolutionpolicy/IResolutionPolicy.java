// Stand-in for AndEngine GLES1 (not its source): the type of a resolution policy (the surface size is not computed here).
package org.anddev.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
