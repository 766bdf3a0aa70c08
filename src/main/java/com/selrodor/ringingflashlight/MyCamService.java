package com.selrodor.ringingflashlight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

public class MyCamService extends Service {

	/**
	 * Shared with this service's FlashBlinkThread: its loop runs while this is true, and onUnbind,
	 * onDestroy or a shake clear it.
	 */
	private volatile boolean running = true;
	private Camera camera = null;
	private Context appContext = null;

	private SensorManager sensorManager;
	private Sensor shakeSensor;
	private ShakeDetector shakeDetector;

	
	/**
	 * Acts on any camera the thread opened, flash or not; any exception is swallowed.
	 */
	public void releaseCamera(Context context) {
		try {
			if (camera != null) {
				camera.stopPreview();
				camera.release();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reset before starting so an earlier shake does not end the new thread at once; each start
		// command launches another thread.
		running = true;
		new FlashBlinkThread(this).start();

		// shake to stop code
		try {
			this.appContext = this;
			int useShakeToStop = AppUtils.getIntPref(appContext,
					PrefKeys.shakeToStopKey, 0);
			Log.d("SAC", "IS USE SHAKE TO STOP: " + useShakeToStop);
			if (useShakeToStop == 1) {
				// ShakeDetector initialization
				sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
				shakeSensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				shakeDetector = new ShakeDetector(new ShakeHandler(), this);
				sensorManager.registerListener(shakeDetector, shakeSensor,
						SensorManager.SENSOR_DELAY_UI);
			}
		} catch (Exception ex) {
		}

		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		running = false;
		releaseCamera(this);

		// unregister the shake detector
		try {
			// sensorManager is null unless shake-to-stop was enabled; the exception is caught.
			sensorManager.unregisterListener(shakeDetector);
		} catch (Exception ex) {
		}

		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		running = false;
		releaseCamera(this);

		// unregister the shake detector
		try {
			sensorManager.unregisterListener(shakeDetector);
		} catch (Exception ex) {
		}

		super.onDestroy();
	}

	
	private class FlashBlinkThread extends Thread {
		private Context context = null;
		int blinkCount = 0;

		public FlashBlinkThread(Context context) {
			this.context = context;
			blinkCount = 0;
		}

		@Override
		public void run() {
			Parameters params = null;
			// Preference 10 gives 1 × 100 = 100 ms per phase, and 1 gives 1000 ms; each blink
			// sleeps this twice, on and off.
			int blinkSpeed = 11 - AppUtils.getIntPref(context,
					PrefKeys.blinkSpeedKey, 10);
			blinkSpeed = blinkSpeed * 100;

			while (running) {
				if (blinkCount == 0 || camera == null) {
					try {
						camera = Camera.open();
						params = camera.getParameters();
					} catch (Exception ex) {
						// in use or missing: wait one phase before trying again
						try {
							Thread.sleep(blinkSpeed);
						} catch (InterruptedException e) {
						}
					}
				}
				try {
					// If opening failed, params is null and this throws, but the finally block
					// still tries the off phase.
					params.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(params);
					Thread.sleep(blinkSpeed);
				} catch (Exception ex) {
				} finally {
					try {
						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(params);
						Thread.sleep(blinkSpeed);
					} catch (Exception ex) {
					}
				}

				// blinkCount grows only when the preview starts, so until then every pass reopens
				// the camera.
				if (blinkCount == 0) {
					try {
						camera.startPreview();
						blinkCount = blinkCount + 1;
					} catch (Exception ex) {
					}
				}
			}

			if (!running) {
				releaseCamera(context);
			}
		}
	}

	// Shake to cancel code
	class ShakeHandler implements ShakeDetector.ShakeListener {
		@Override
		public void onShake() {
			Log.d("SAC", "SHAKEN");
			running = false;
			releaseCamera(appContext);
		}
	}

}
