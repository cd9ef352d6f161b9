/*
 * Holds a mutable pair of x and y float coordinates.
 */
package com.dranolia.dranolia;

public class Position {
	public float x, y;

	public Position(float pX, float pY) {
		x = pX;
		y = pY;
	}
}
