/*
 * Turns raw sensor events into shake callbacks. Each event updates a low-pass gravity estimate and
 * the linear acceleration left after removing it. The largest axis component of that acceleration
 * is then compared with a threshold. Three events above it within 500 ms of the first one fire
 * ShakeListener.onShake and reset the count. The gravity, acceleration and count fields carry
 * state from one event to the next.
 */
package com.selrodor.ringingflashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

    // ===========================================================
    // Constants
    // ===========================================================
    private static int threshold = 5; // minimum acceleration variation for considering shaking
    
    // ===========================================================
    // Interface
    // ===========================================================
    public interface ShakeListener {
		public void onShake();
	}
    
    // ===========================================================
    // Fields
    // ===========================================================
    private ShakeListener listener;
    private Context context = null;
    private float [] gravity = {0.0f, 0.0f, 0.0f};
    private float [] linearAcceleration = {0.0f, 0.0f, 0.0f};
    
    /**
     * Time of the first above-threshold event in the current burst; 0 means no burst has started.
     */
    long firstShakeTime = 0;
    int shakeCount=0;
    
    // ===========================================================
    // Constructors
    // ===========================================================
    public ShakeDetector(ShakeListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    
    @Override
	public void onSensorChanged(SensorEvent event) {
				updateAcceleration(event);
		        float acceleration = getMaxLinearAcceleration();
			        
			        // This assignment runs on every event, so the value compared is 6 rather than
			        // the initial 5.
			        threshold=6;
			        
			        
			        // The first event above threshold sets the start time and counts 1, the second
			        // counts 2, and the third reaches 3, which exceeds 2 and fires onShake. An
			        // event arriving more than 500 ms after the start resets without counting, so
			        // the next one begins a fresh burst.
			        if (acceleration > threshold) {
			        	long now = System.currentTimeMillis();
			        	if(firstShakeTime == 0){
			        		firstShakeTime = now;
			        	}
			        	
			        	long deltaT = now - firstShakeTime;
			        	if(deltaT > 500){
			        		resetShakeState();
			        	} else{
			        		shakeCount++;
			        		if(shakeCount > 2){
			        			listener.onShake();
			        			resetShakeState();
			        		}
			        	}
			        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	// ===========================================================
    // Methods
    // ===========================================================
	private void updateAcceleration(SensorEvent event){
		// With alpha 0.8, gravity keeps 80% of its old value and takes 20% of the new reading.
		// Starting from zero, a steady reading of 10 gives gravity 2 and linear 8, then gravity
		// 3.6 and linear 6.4.
		final float alpha = 0.8f;

		gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
		
		linearAcceleration[0] = event.values[0] - gravity[0];
		linearAcceleration[1] = event.values[1] - gravity[1];
		linearAcceleration[2] = event.values[2] - gravity[2];
	}
	
	private float getMaxLinearAcceleration(){
		// The maximum is signed, so a large negative component on its own never exceeds the
		// threshold.
		float max = linearAcceleration[0];
		if(linearAcceleration[1] > max)
			max = linearAcceleration[1];
		if(linearAcceleration[2] > max)
			max = linearAcceleration[2];
		
		return max;
	}
	
	private void resetShakeState(){
		firstShakeTime = 0;
		shakeCount = 0;
	}

}
