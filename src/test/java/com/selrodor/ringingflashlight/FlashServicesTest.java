package com.selrodor.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FlashServicesTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	// a blink thread still asleep would go on into the next test, as its running flag is static
	@After
	public void joinBlinkThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("CamService$FlashBlinkThread")) {
				thread.join(5000);
			}
		}
	}

	// the camera a flash service has opened
	private static Camera camera(Class<?> service) throws Exception {
		Field field = service.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(null);
	}

	private static boolean torch(Camera camera) {
		try {
			return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
		} catch (RuntimeException released) {
			return false;
		}
	}

	private static void waitFor(Class<?> service, boolean released) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Camera camera = camera(service);
			if (camera != null && shadowOf(camera).isReleased() == released) {
				return;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("camera " + (released ? "not released" : "not opened"));
	}

	@Test
	public void smsFlashBlinksTheStoredCountAtItsSpeedThenStops() throws Exception {
		AppUtils.showNotification(app, "click", "Ringing Flashlight", "click");
		AppUtils.setIntPref(app, PrefKeys.smsBlinkTimeKey, 2);
		AppUtils.setIntPref(app, PrefKeys.smsBlinkSpeedKey, 8);
		ServiceController<SmsCamService> controller = Robolectric.buildService(SmsCamService.class)
				.create().startCommand(0, 1);
		long start = System.currentTimeMillis();
		waitFor(SmsCamService.class, false);
		Camera camera = camera(SmsCamService.class);
		int phases = 0;
		boolean wasOn = false;
		while (!shadowOf(camera).isReleased() && System.currentTimeMillis() - start < 5000) {
			boolean on = torch(camera);
			if (on && !wasOn) {
				phases++;
			}
			wasOn = on;
			Thread.sleep(5);
		}
		long took = System.currentTimeMillis() - start;
		assertEquals(2, phases);
		// two blinks, each 300 ms on and 300 ms off
		assertTrue("took " + took, took >= 1100 && took < 2400);
		joinBlinkThreads();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(6789));
	}

	@Test
	public void callFlashBlinksUntilDestroyed() throws Exception {
		ServiceController<MyCamService> controller = Robolectric.buildService(MyCamService.class)
				.create().startCommand(0, 1);
		waitFor(MyCamService.class, false);
		Camera camera = camera(MyCamService.class);
		long end = System.currentTimeMillis() + 2000;
		while (!torch(camera) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertTrue(torch(camera));
		controller.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void threeSpikesWithinHalfASecondReleaseTheCamera() throws Exception {
		AppUtils.setIntPref(app, PrefKeys.shakeToStopKey, 1);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ServiceController<MyCamService> controller = Robolectric.buildService(MyCamService.class)
				.create().startCommand(0, 1);
		waitFor(MyCamService.class, false);
		SensorEventListener detector = shadowOf(sensors).getListeners().get(0);
		for (int i = 0; i < 3; i++) {
			detector.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 100, 0, 0 }).build());
		}
		waitFor(MyCamService.class, true);
		controller.destroy();
		assertFalse(shadowOf(sensors).hasListener(detector));
	}

	@Test
	public void stopFlashStopsBothServicesAndReturnsToTheMainScreen() {
		MainActivityTest.setRunning(app, MyCamService.class, SmsCamService.class);
		StopFlash stopFlash = Robolectric.buildActivity(StopFlash.class).setup().get();
		MainActivityTest.assertFor(MyCamService.class, shadowOf(app).getNextStoppedService());
		MainActivityTest.assertFor(SmsCamService.class, shadowOf(app).getNextStoppedService());
		Intent next = shadowOf(stopFlash).getNextStartedActivity();
		MainActivityTest.assertFor(MainActivity.class, next);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
	}
}
