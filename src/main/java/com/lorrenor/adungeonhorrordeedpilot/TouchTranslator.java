/*
 * Maps a screen pixel to a TouchArea. It uses the game view rectangle and nine button rectangles
 * indexed by TouchArea index. It first picks a row by comparing y with bottom edges, then a column
 * by comparing x with right edges, and confirms the hit with Rect.contains. A point in a gap or
 * outside every rectangle gives NOWHERE.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Rect;

public class TouchTranslator {
	/**
	 * These mirror the TouchArea indices so they can index buttonRects directly.
	 */
	public static int TOP_LEFT = TouchArea.BUTTON_TOP_LEFT.getIndex();
	public static int TOP = TouchArea.BUTTON_TOP.getIndex();
	public static int TOP_RIGHT = TouchArea.BUTTON_TOP_RIGHT.getIndex();
	public static int CENTER_LEFT = TouchArea.BUTTON_CENTER_LEFT.getIndex();
	public static int CENTER = TouchArea.BUTTON_CENTER.getIndex();
	public static int CENTER_RIGHT = TouchArea.BUTTON_CENTER_RIGHT.getIndex();
	public static int BOTTOM_LEFT = TouchArea.BUTTON_BOTTOM_LEFT.getIndex();
	public static int BOTTOM = TouchArea.BUTTON_BOTTOM.getIndex();
	public static int BOTTOM_RIGHT = TouchArea.BUTTON_BOTTOM_RIGHT.getIndex();
	
	/**
	 * Needs at least nine rectangles in TouchArea index order. The game view must lie above the
	 * button rows, the rows must run top to bottom, and each row's cells must run left to right.
	 */
	private Rect[] buttonRects;
	private Rect gameViewRect;

	public TouchTranslator(Rect[] buttonRects, Rect gameViewRect) {
		this.buttonRects = buttonRects;
		this.gameViewRect = gameViewRect;
	}

	public TouchArea getTouchArea(int pixelX, int pixelY) {
		TouchArea returnArea = TouchArea.NOWHERE;
		// Any point above the game view's bottom edge is resolved here, so it returns NOWHERE even
		// when it lies outside the game view.
		if (pixelY < gameViewRect.bottom) {
			if (gameViewRect.contains(pixelX, pixelY)) {
				returnArea = TouchArea.GAME_VIEW;
			}
		}
		else if (pixelY < buttonRects[TouchArea.BUTTON_TOP.getIndex()].bottom) {
			// Example with 100-pixel cells starting at x=0: x=150 fails this test, passes x<200,
			// and is then checked against TOP. Rect.contains includes left and top but excludes
			// right and bottom.
			if (pixelX < buttonRects[TOP_LEFT].right) {
				if (buttonRects[TOP_LEFT].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_TOP_LEFT;
				}
			}
			else if (pixelX < buttonRects[TOP].right) {
				if (buttonRects[TOP].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_TOP;
				}
			}
			else if (pixelX < buttonRects[TOP_RIGHT].right) {
				if (buttonRects[TOP_RIGHT].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_TOP_RIGHT;
				}
			}
		}
		else if (pixelY < buttonRects[CENTER].bottom) {
			if (pixelX < buttonRects[CENTER_LEFT].right) {
				if (buttonRects[CENTER_LEFT].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_CENTER_LEFT;
				}
			}
			else if (pixelX < buttonRects[CENTER].right) {
				if (buttonRects[CENTER].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_CENTER;
				}
			}
			else if (pixelX < buttonRects[CENTER_RIGHT].right) {
				if (buttonRects[CENTER_RIGHT].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_CENTER_RIGHT;
				}
			}
		}
		else if (pixelY < buttonRects[BOTTOM].bottom) {
			if (pixelX < buttonRects[BOTTOM_LEFT].right) {
				if (buttonRects[BOTTOM_LEFT].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_BOTTOM_LEFT;
				}
			}
			else if (pixelX < buttonRects[BOTTOM].right) {
				if (buttonRects[BOTTOM].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_BOTTOM;
				}
			}
			else if (pixelX < buttonRects[BOTTOM_RIGHT].right) {
				if (buttonRects[BOTTOM_RIGHT].contains(pixelX, pixelY)) {
					returnArea = TouchArea.BUTTON_BOTTOM_RIGHT;
				}
			}
		}

		return returnArea;
	}
}
