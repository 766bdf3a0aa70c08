/*
 * Drives the two camera flash services, MyCamService and SmsCamService, in Robolectric with a
 * package manager that reports a camera flash. Each test starts a service, polls its private
 * camera field through reflection until the shadow camera is opened or released, and samples the
 * torch mode to count blink phases. A shadow accelerometer feeds shake readings, and a shadow
 * Camera.open that always throws stands for a busy camera. After each test, any blink thread still
 * alive is joined, so it cannot carry into the next test. StopFlash is checked to stop both
 * services and bring back MainActivity.
 */
package com.selrodor.ringingflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FlashServicesTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test starts with the flash feature present; the no-flash test turns it off itself.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	// a blink thread still asleep would go on into the next test
	@After
	public void joinBlinkThreads() throws InterruptedException {
		for (Class<?> service : Arrays.asList(MyCamService.class, SmsCamService.class)) {
			for (Thread thread : blinkThreads(service)) {
				// Waits at most 5 s per thread, so a thread that never ends cannot hang the suite.
				thread.join(5000);
			}
		}
	}

	private static List<Thread> blinkThreads(Class<?> service) {
		List<Thread> threads = new ArrayList<Thread>();
		// Matches live threads by the nested class name, for example
		// com.selrodor.ringingflashlight.MyCamService$FlashBlinkThread, so a thread counts
		// whichever service instance started it.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals(service.getName() + "$FlashBlinkThread")) {
				threads.add(thread);
			}
		}
		return threads;
	}

	// the camera a flash service has opened
	private static Camera camera(Service service) throws Exception {
		// The field may still be null before the service sets it, which waitFor allows for.
		Field field = service.getClass().getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(service);
	}

	private static boolean torch(Camera camera) {
		try {
			return Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
		} catch (RuntimeException released) {
			return false;
		}
	}

	/**
	 * Polls every 5 ms for up to 5 s until the camera is present and its released state equals the
	 * one asked for; false waits for an open camera.
	 */
	private static void waitFor(Service service, boolean released) throws Exception {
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
		// start is taken before the camera opens, so took includes the time spent opening it.
		long start = System.currentTimeMillis();
		waitFor(controller.get(), false);
		Camera camera = camera(controller.get());
		// phases counts off-to-on edges of the torch mode, sampled every 5 ms until release or 5
		// s. A 300 ms on phase is seen many times but counted once.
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
		// The bounds allow timing slack on both sides of the expected duration.
		long took = System.currentTimeMillis() - start;
		assertEquals(2, phases);
		// two blinks, each 300 ms on and 300 ms off
		assertTrue("took " + took, took >= 1100 && took < 2400);
		// Joined first, so the stop and notification checks see the state after blinking has
		// ended.
		joinBlinkThreads();
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification posted at the start of this test must be gone once the SMS flash is
		// done.
		assertNull(shadowOf(notifications).getNotification(6789));
	}

	@Test
	public void callFlashBlinksUntilDestroyed() throws Exception {
		ServiceController<MyCamService> controller = Robolectric.buildService(MyCamService.class)
				.create().startCommand(0, 1);
		waitFor(controller.get(), false);
		Camera camera = camera(controller.get());
		long end = System.currentTimeMillis() + 2000;
		// The call flash has no blink count, so the loop only waits up to 2 s for the first on
		// phase; destroy must then release the camera.
		while (!torch(camera) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertTrue(torch(camera));
		controller.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void threeSpikesWithinHalfASecondReleaseTheCamera() throws Exception {
		// The accelerometer is added before the service starts, so the service can register the
		// listener read back below as the first one.
		AppUtils.setIntPref(app, PrefKeys.shakeToStopKey, 1);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		ServiceController<MyCamService> controller = Robolectric.buildService(MyCamService.class)
				.create().startCommand(0, 1);
		waitFor(controller.get(), false);
		SensorEventListener detector = shadowOf(sensors).getListeners().get(0);
		// Three readings of 100 on the x axis, sent back to back and so well within half a second,
		// must make the service release the camera.
		for (int i = 0; i < 3; i++) {
			detector.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 100, 0, 0 }).build());
		}
		waitFor(controller.get(), true);
		// and the blink thread ends
		joinBlinkThreads();
		// No MyCamService blink thread may outlive the release, and destroy must also unregister
		// the listener.
		assertEquals(0, blinkThreads(MyCamService.class).size());
		controller.destroy();
		assertFalse(shadowOf(sensors).hasListener(detector));
	}

	@Test
	public void aRestartedFlashServiceLeavesOneBlinkThreadOnItsOwnCamera() throws Exception {
		// A count of 50 keeps the SMS service blinking through the checks below.
		AppUtils.setIntPref(app, PrefKeys.smsBlinkTimeKey, 50);
		for (Class<? extends Service> type : Arrays.asList(MyCamService.class, SmsCamService.class)) {
			ServiceController<? extends Service> first = Robolectric.buildService(type).create().startCommand(0, 1);
			waitFor(first.get(), false);
			first.destroy();
			ServiceController<? extends Service> second = Robolectric.buildService(type).create().startCommand(0, 1);
			waitFor(second.get(), false);
			// The 500 ms gives the first service's thread time to end. Then exactly one thread of
			// that class must remain, and the second service's camera must still be open.
			Thread.sleep(500);
			assertEquals(type.getName(), 1, blinkThreads(type).size());
			assertFalse(shadowOf(camera(second.get())).isReleased());
			second.destroy();
		}
	}

	@Test
	public void withoutAFlashBothServicesStillReleaseTheCamera() throws Exception {
		// With no flash, the SMS service with a count of 1 must still reach a released camera, and
		// the call service must open one and release it on destroy.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		AppUtils.setIntPref(app, PrefKeys.smsBlinkTimeKey, 1);
		waitFor(Robolectric.buildService(SmsCamService.class).create().startCommand(0, 1).get(), true);
		ServiceController<MyCamService> call = Robolectric.buildService(MyCamService.class).create().startCommand(0, 1);
		waitFor(call.get(), false);
		call.destroy();
		assertTrue(shadowOf(camera(call.get())).isReleased());
	}

	/**
	 * Replaces Camera.open so that every open throws, as when the camera is held elsewhere.
	 */
	@Implements(Camera.class)
	public static class CameraInUse extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("in use");
		}
	}

	@Test
	@Config(shadows = CameraInUse.class)
	public void callFlashWaitsAPhaseBeforeRetryingACameraInUse() throws Exception {
		ServiceController<MyCamService> controller = Robolectric.buildService(MyCamService.class)
				.create().startCommand(0, 1);
		Thread.sleep(500);
		// Sums the blink threads' CPU time over the 500 ms. Below 200000000 ns, which is 200 ms,
		// means the thread sleeps between failed opens instead of retrying in a tight loop.
		long cpu = 0;
		for (Thread thread : blinkThreads(MyCamService.class)) {
			cpu += ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId());
		}
		controller.destroy();
		// the blink thread sleeps between tries, not spins
		assertTrue("cpu ms " + cpu / 1000000, cpu < 200000000);
	}

	@Test
	public void stopFlashStopsBothServicesAndReturnsToTheMainScreen() {
		// Both services are reported running, so StopFlash has two to stop; the stops are expected
		// with MyCamService first.
		MainActivityTest.setRunning(app, MyCamService.class, SmsCamService.class);
		StopFlash stopFlash = Robolectric.buildActivity(StopFlash.class).setup().get();
		MainActivityTest.assertFor(MyCamService.class, shadowOf(app).getNextStoppedService());
		MainActivityTest.assertFor(SmsCamService.class, shadowOf(app).getNextStoppedService());
		Intent next = shadowOf(stopFlash).getNextStartedActivity();
		MainActivityTest.assertFor(MainActivity.class, next);
		// The intent must carry exactly CLEAR_TOP and NEW_TASK, no other flags.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
	}
}
