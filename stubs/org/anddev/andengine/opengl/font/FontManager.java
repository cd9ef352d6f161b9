// Stand-in for AndEngine GLES1 (not its source): remembers the fonts the game loads (nothing goes to GL).
package org.anddev.andengine.opengl.font;

import java.util.ArrayList;

public class FontManager {
	private final ArrayList<Font> mFontsLoaded = new ArrayList<Font>();

	public FontManager() {
	}

	public void loadFonts(final Font ... pFonts) {
		for(final Font font : pFonts) {
			if(!this.mFontsLoaded.contains(font)) {
				this.mFontsLoaded.add(font);
			}
		}
	}
}
