// Stand-in for AndEngine GLES1 (not its source): how the lines of a multi-line text are aligned within its width.
package org.anddev.andengine.util;

public enum HorizontalAlign {
	LEFT,
	CENTER
}
