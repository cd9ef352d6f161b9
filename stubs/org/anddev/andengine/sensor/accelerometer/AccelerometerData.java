// Stand-in for AndEngine GLES1 (not its source): one accelerometer reading (m/s^2 on the device axes, as Android gives them).
package org.anddev.andengine.sensor.accelerometer;

public class AccelerometerData {
	private final float mX;
	private final float mY;

	public AccelerometerData(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	public float getX() {
		return this.mX;
	}

	public float getY() {
		return this.mY;
	}
}
