// Stand-in for AndEngine GLES1 (not its source): a font of a given pixel size whose string widths and line height come from the font file itself.
package org.anddev.andengine.opengl.font;

import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import org.anddev.andengine.opengl.texture.Texture;

// The texture and colour are only for drawing, which does nothing here.
public class Font {
	private final java.awt.Font mFont;
	private final FontRenderContext mFontRenderContext;
	private final float mLineHeight;

	public Font(final Texture pTexture, final java.awt.Font pFont, final float pSize, final boolean pAntiAlias, final int pColor) {
		this.mFont = pFont.deriveFont(pSize);
		this.mFontRenderContext = new FontRenderContext(null, pAntiAlias, true);
		final LineMetrics lineMetrics = this.mFont.getLineMetrics("Ag", this.mFontRenderContext);
		this.mLineHeight = lineMetrics.getAscent() + lineMetrics.getDescent();
	}

	// Advance width of one line of text.
	public float getStringWidth(final String pText) {
		if(pText.isEmpty()) {
			return 0;
		}
		return (float)this.mFont.getStringBounds(pText, this.mFontRenderContext).getWidth();
	}

	public float getLineHeight() {
		return this.mLineHeight;
	}
}
