/*
 * Moves a missile image in equal straight steps from a start point toward a target. armMissile
 * computes the per-step vector and a bitmap rotated to face the direction of travel. updatePhysics
 * advances one step once FRAME_TIME milliseconds of wall-clock time have passed, and draw paints
 * the image at the current position. isActive stays true until the step count is used up. draw
 * needs missileImage, which is set only by armMissile called with two different points.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lorrenor.adungeonhorrordeedpilot.MainView;
import com.lorrenor.adungeonhorrordeedpilot.utilities.ImageHelper;

public class MissileAnimation {
	private static long FRAME_TIME = 100;
	
	Bitmap missileImage;
	private long fireTime;

	private int stepVectorX;
	private int stepVectorY;
	private int numberOfFrames;
	private int currentX;
	private int currentY;
	
	private int rotationOffsetX = 0;
	private int rotationOffsetY = 0;
	private int targetVectorX;
	private int targetVectorY;

	

	public MissileAnimation() {
		
	}
	
	public void armMissile(int startX, int startY, int targetX, int targetY, Bitmap flatMissileImage) {
		if (startX != targetX || startY != targetY) {
			
			calculateAndSetupIncrementVector(startX, startY, targetX, targetY);
			calculateAndSetupBitmap(flatMissileImage);
			
			fireTime = System.currentTimeMillis();
		}
	}


	/**
	 * Takes the angle from screen-right, counter-clockwise, negating y because screen y grows
	 * downward. For example, vector (10,-10) gives atan(1) = 45, and (-10,10) gives 45 + 180 =
	 * 225. Vectors with x or y equal to 0 are handled apart, which avoids dividing by a zero x.
	 */
	private void calculateAndSetupBitmap(Bitmap flatMissileImage) {
		float angle;
		if (targetVectorX==0) {
			if (targetVectorY>0) {
				angle = 270.0f;
			}
			else {
				angle = 90.0f;
			}
		}
		else {
			if (targetVectorY == 0) {
				if (targetVectorX > 0) {
					angle = 0.0f;
				}
				else {
					angle = 180.0f;
				}
			}
			else {
				angle = (float) Math.toDegrees(Math.atan(-(double) targetVectorY
						/ targetVectorX));
				if (targetVectorX < 0) {
					angle += 180.0f;
				}
			}
		}
		
		missileImage = ImageHelper.rotateBitmap (
				flatMissileImage, -angle);
		// Half the size difference between the flat and rotated images. It is added when drawing
		// so the rotated image is centred where the flat one would sit.
		rotationOffsetX = (flatMissileImage.getWidth()-missileImage.getWidth())/2;
		rotationOffsetY = (flatMissileImage.getHeight()-missileImage.getHeight())/2;
		
	
	}


	/**
	 * Allows two frames per tile. Vector (80,60) is 100 px long, so with 50-px tiles that gives 4
	 * frames and steps of (20,15). Integer division drops remainders. The first step is applied at
	 * once.
	 */
	private void calculateAndSetupIncrementVector(int startX, int startY, int targetX, int targetY) {
		targetVectorX = targetX - startX;
		targetVectorY = targetY - startY;
		double distance = Math.sqrt(targetVectorX * targetVectorX + targetVectorY * targetVectorY);
		// Two animation frames per tile travelled
		numberOfFrames=(int)(2 * distance / MainView.getTileWidth());
		stepVectorX = targetVectorX / numberOfFrames;
		stepVectorY = targetVectorY / numberOfFrames;
		currentX=startX + stepVectorX;
		currentY=startY + stepVectorY;
		
	}

	
	public void draw(Canvas canvas) {
	
		canvas.drawBitmap(missileImage, currentX+rotationOffsetX, currentY+rotationOffsetY, null);
	}

	
	/**
	 * Advances at most one step per call, and only after FRAME_TIME ms since firing or the last
	 * step. The remaining step count also serves as the missile's remaining lifetime.
	 */
	public void updatePhysics(long elapsedTime) {
		if (System.currentTimeMillis() - fireTime >= FRAME_TIME	&& numberOfFrames>0) {
			currentX += stepVectorX;
			currentY += stepVectorY;
			numberOfFrames--;
			fireTime=System.currentTimeMillis();
		}
	}

	public boolean isActive() {
		return numberOfFrames>0;
	}
}
