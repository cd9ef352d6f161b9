package com.dranolia.dranolia;

import java.util.Random;

// Provides some additional helper functions
public class RandomGenerator extends Random {

	/*
	 * Generates a random integer between min and max (inclusive!)
	 */
	public int random (int min, int max) {
		// Example: random(3, 5) calls nextInt(3) and returns 3, 4 or 5; max below min throws.
		return nextInt(max - min + 1) + min;
	}
	
	/*
	 * Generates a random float between min and max.
	 */
	public float random (float min, float max) {
		return (float) nextDouble() * (max - min) + min;
	}
}
