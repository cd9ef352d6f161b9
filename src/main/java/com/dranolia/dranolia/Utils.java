/*
 * Small sign helpers: sign() keeps NaN and maps zero to 1, and randomSign() returns −1 only when
 * the drawn number from 0–100 exceeds 50.
 */
package com.dranolia.dranolia;

import org.anddev.andengine.util.MathUtils;

public class Utils {
	public static float sign(float x) {
	      return Float.isNaN(x) ? Float.NaN : (x >= 0f ? 1f : -1f);
	}
	
	public static int randomSign() {
		int sign = 1;
		if(MathUtils.random(0, 100) > 50) {
			sign = -1;
		}
		return sign;
	}
}
