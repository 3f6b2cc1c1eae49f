/*
 * Runs a game loop on its own thread. run repeats beat while the thread is alive. Each beat
 * renders the GameView on every pass, and asks it to update physics once at least frameDelay
 * milliseconds have passed. stopBeating ends the current beat pass, and prepareToTerminate also
 * clears isAlive so run returns.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.util.Log;

public class GamePulse extends Thread {

	private GameView view = null;	
    private volatile boolean isBeating = true;
    private long frameTime = 0;
    private long framesPerSecond = 2;
    /**
     * Kept equal to 1000 / framesPerSecond, so 2 fps gives 500 ms between physics updates.
     */
    private long frameDelay = 500;  // 1000 milliseconds / framesPerSecond
    private boolean isAlive;
    

    public GamePulse(GameView view) {
        this.view = view;
        this.isAlive = true;
    }
	
	// For loggings sake
	private void debugLog(String message) {
    	Log.d(getClass().getSimpleName(), message);
	}
	
	public long getFramesPerSecond() {
		return framesPerSecond;
	}


	public void setFramesPerSecond(long framesPerSecond) {
		this.framesPerSecond = framesPerSecond;
		calculateFrameDelay();
	}
	
	/**
	 * Integer division, so 3 fps gives 333 ms; a rate of 0 throws ArithmeticException.
	 */
	private void calculateFrameDelay() {
		frameDelay = 1000 / getFramesPerSecond();
	}

    public void startBeating() {
        isBeating = true;
    }
    
    public void stopBeating() {
        isBeating = false;
    }


    @Override
    public void run() {
    	while(isAlive) {
    		beat();
    	}
    }
    

    public void logFPS() {
    	debugLog("FPS = " + (1000/(double)frameTime));
    }
	
	public void beat() {
		long startTime = System.currentTimeMillis();
        while(isBeating) {
            // Time since the last physics update, which logFPS turns into a rate: 500 ms logs 2.0.
            frameTime = System.currentTimeMillis() - startTime;
            if(frameTime >= frameDelay) {
            	// updatePhysics gets the elapsed time to determine
            	// how much it should move objects.
                this.view.updatePhysics(frameTime);
                startTime = System.currentTimeMillis();
            }
            // render on every pass of the loop
            this.view.render();
        }
	}
	
	public boolean isBeating() {
		return isBeating;
	}

	public void prepareToTerminate() {
		stopBeating();
		isAlive = false;
	}
	
}
