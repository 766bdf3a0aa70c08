/*
 * Checks that ShakeDetector calls its listener once three accelerometer spikes arrive close
 * together, and that a spike after a pause resets the count. Readings are fed straight into
 * onSensorChanged and counted through the listener.
 */
package com.selrodor.ringingflashlight;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
	/**
	 * JUnit makes a new instance for each test, so the count starts at zero every time.
	 */
	private int shakes = 0;

	private final ShakeDetector detector = new ShakeDetector(new ShakeDetector.ShakeListener() {
		@Override
		public void onShake() {
			shakes++;
		}
	}, RuntimeEnvironment.getApplication());

	/**
	 * Sets only the x axis, so x alone decides whether a reading is a spike.
	 */
	private void reading(float x) {
		detector.onSensorChanged(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, 0, 0 }).build());
	}

	@Test
	public void threeSpikesWithinHalfASecondFireAndALateSpikeStartsAgain() throws Exception {
		reading(100);
		reading(100);
		// 600 ms is longer than the half second named by the test.
		Thread.sleep(600);
		reading(100); // late: clears the count and is not counted
		reading(100);
		reading(100);
		assertEquals(0, shakes);
		reading(100);
		assertEquals(1, shakes);
		reading(0); // no spike: below the threshold
		assertEquals(1, shakes);
	}
}
