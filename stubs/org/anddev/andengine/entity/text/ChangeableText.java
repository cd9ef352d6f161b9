// Stand-in for AndEngine GLES1 (not its source): a text that can be changed later, holding at most its maximum length of characters.
package org.anddev.andengine.entity.text;

import org.anddev.andengine.opengl.font.Font;
import org.anddev.andengine.util.HorizontalAlign;

public class ChangeableText extends Text {
	private final int mMaximumLength;

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText) {
		this(pX, pY, pFont, pText, pText.length());
	}

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText, final int pMaximumLength) {
		this(pX, pY, pFont, pText, HorizontalAlign.LEFT, pMaximumLength);
	}

	public ChangeableText(final float pX, final float pY, final Font pFont, final String pText, final HorizontalAlign pHorizontalAlign, final int pMaximumLength) {
		super(pX, pY, pFont, ChangeableText.limit(pText, pMaximumLength), pHorizontalAlign);
		this.mMaximumLength = pMaximumLength;
	}

	// Characters past the maximum length are dropped (there is no room for them).
	public void setText(final String pText) {
		this.updateText(ChangeableText.limit(pText, this.mMaximumLength));
	}

	private static String limit(final String pText, final int pMaximumLength) {
		return (pText.length() > pMaximumLength) ? pText.substring(0, pMaximumLength) : pText;
	}
}
