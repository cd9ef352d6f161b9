// Stand-in for AndEngine GLES1 (not its source): something that supplies an image of a known size for a texture.
package org.anddev.andengine.opengl.texture.source;

public interface ITextureSource {
	public int getWidth();
	public int getHeight();
}
