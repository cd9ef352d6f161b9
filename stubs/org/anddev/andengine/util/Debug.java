// Stand-in for AndEngine GLES1 (not its source): logs errors to android.util.Log.
package org.anddev.andengine.util;

import android.util.Log;

public class Debug {
	public static final String TAG = "AndEngine";

	public static void e(final Throwable pThrowable) {
		Log.e(TAG, String.valueOf(pThrowable), pThrowable);
	}
}
