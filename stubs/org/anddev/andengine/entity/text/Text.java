// Stand-in for AndEngine GLES1 (not its source): a shape holding a text, as wide as its widest line and as high as its lines in the font.
package org.anddev.andengine.entity.text;

import org.anddev.andengine.entity.shape.Shape;
import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

public class Text extends Shape {
	protected final Font mFont;
	protected final HorizontalAlign mHorizontalAlign;
	protected String mText;

	public Text(final float pX, final float pY, final Font pFont, final String pText) {
		this(pX, pY, pFont, pText, HorizontalAlign.LEFT);
	}

	// The alignment only places shorter lines within the text's width; it changes neither position nor size.
	public Text(final float pX, final float pY, final Font pFont, final String pText, final HorizontalAlign pHorizontalAlign) {
		super(pX, pY, Text.measureWidth(pFont, pText), Text.measureHeight(pFont, pText));
		this.mFont = pFont;
		this.mHorizontalAlign = pHorizontalAlign;
		this.mText = pText;
	}

	public String getText() {
		return this.mText;
	}

	// New text, new size; the rotation and scale centres stay where they were set.
	protected void updateText(final String pText) {
		this.mText = pText;
		this.mWidth = Text.measureWidth(this.mFont, pText);
		this.mHeight = Text.measureHeight(this.mFont, pText);
	}

	private static float measureWidth(final Font pFont, final String pText) {
		float width = 0;
		for(final String line : pText.split("\n", -1)) {
			width = Math.max(width, pFont.getStringWidth(line));
		}
		return width;
	}

	private static float measureHeight(final Font pFont, final String pText) {
		return pText.split("\n", -1).length * pFont.getLineHeight();
	}
}
