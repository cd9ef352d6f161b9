// Stand-in for AndEngine GLES1 (not its source): random numbers in a range and degree/radian conversion.
package org.anddev.andengine.util;

import java.util.Random;

public class MathUtils {
	public static final Random RANDOM = new Random();

	private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
	private static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

	/** pMin and pMax inclusive; pMax below pMin throws IllegalArgumentException. */
	public static int random(final int pMin, final int pMax) {
		return pMin + RANDOM.nextInt(pMax - pMin + 1);
	}

	public static float random(final float pMin, final float pMax) {
		return pMin + RANDOM.nextFloat() * (pMax - pMin);
	}

	public static float degToRad(final float pDegree) {
		return DEG_TO_RAD * pDegree;
	}

	public static float radToDeg(final float pRad) {
		return RAD_TO_DEG * pRad;
	}
}
