// Stand-in for AndEngine GLES1 (not its source): receives accelerometer readings from the Engine.
package org.anddev.andengine.sensor.accelerometer;

public interface IAccelerometerListener {
	public void onAccelerometerChanged(final AccelerometerData pAccelerometerData);
}
