/*
 * Names the nine touch buttons of a 3x3 grid in row-major order (indices 0–8), then the game view
 * (9) and NOWHERE (10). getFromId scans linearly to map an index back and throws
 * IllegalArgumentException for any index not listed.
 */
package com.lorrenor.adungeonhorrordeedpilot;

public enum TouchArea {
	BUTTON_TOP_LEFT(0),
	BUTTON_TOP(1),
	BUTTON_TOP_RIGHT(2),
	BUTTON_CENTER_LEFT(3),
	BUTTON_CENTER(4),
	BUTTON_CENTER_RIGHT(5),
	BUTTON_BOTTOM_LEFT(6),
	BUTTON_BOTTOM(7),
	BUTTON_BOTTOM_RIGHT(8),
	GAME_VIEW(9),
	
	NOWHERE(10);

	private int index;
	
	TouchArea(int index) {this.index = index;}
	public int getIndex() {return index;}
	public static TouchArea getFromId(Integer index) {
		for (TouchArea e: TouchArea.values()) {
			if (e.getIndex()==(index)) return e;
		}
		throw new IllegalArgumentException("Invalid Area Index: " + index);
	}
}
