/*
 * Blinks the camera torch a set number of times per start command on a background thread, then
 * cancels the prompt notification, releases the camera and stops the service. The thread reads
 * blink speed and count from preferences once when it starts. Stopping the service clears the
 * running flag, which ends the loop early.
 */
package com.selrodor.ringingflashlight;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.IBinder;

public class SmsCamService extends Service {

	// Each service has its own camera and flag, so a stopped service's thread leaves a new one alone.
	private Camera camera = null;
	private volatile boolean running = true;
	
	public void stopService(){
		try{
		stopSelf();
		}catch(Exception ex){}
	}

	public void releaseCamera(Context context){
		try{
		if(camera != null){
			camera.stopPreview();
			camera.release();
		}
		}catch(Exception ex){}
	}
	
	@Override
	public IBinder onBind(Intent intent) {		
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new FlashBlinkThread(this).start();
		
		return START_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {		
		releaseCamera(this);		
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		running = false;
		releaseCamera(this);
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
			
			// A speed preference of 10 gives (11 - 10) × 100 = 100 ms per phase, and 1 gives 1000
			// ms; each blink sleeps one phase lit and one dark.
			int blinkSpeed = 11 - AppUtils.getIntPref(context, PrefKeys.smsBlinkSpeedKey, 10);
			blinkSpeed = blinkSpeed * 100;			
			int blinkTime = AppUtils.getIntPref(context, PrefKeys.smsBlinkTimeKey, 3);
					
			// Runs from 0 up to blinkTime, so blinkTime blinks; the default 3 at 100 ms is
			// 3 × 200 = 600 ms.
			while(running && (blinkCount < blinkTime)){
				// If opening fails, camera or params stay null and the calls below throw into the
				// empty catches; blinkCount still rises, so the loop still ends after blinkTime
				// passes.
				if(blinkCount == 0 || camera == null){
					try{
					camera = Camera.open();
					params = camera.getParameters();
					}catch(Exception ex){}
				}
				try {
					params.setFlashMode(Parameters.FLASH_MODE_TORCH);
					camera.setParameters(params);
					Thread.sleep(blinkSpeed);
				} catch (Exception ex) {
				}finally{
					try {
						params.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(params);
						Thread.sleep(blinkSpeed);
					} catch (Exception ex) {
					}
				}			
					
				if(blinkCount == 0){
					try{
						camera.startPreview();						
					}catch(Exception ex){}
				}
				
				blinkCount = blinkCount + 1;									
			}
			// A stopped service's prompt is already gone; 6789 may now be a new service's.
			if(running) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE )).cancel(6789);
			releaseCamera(context);
			// stopSelf makes the system call onDestroy, which clears the flag and releases the
			// camera a second time.
			stopService();			
		}
	}
}
