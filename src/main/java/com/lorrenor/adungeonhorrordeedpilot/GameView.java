/*
 * Callbacks a pulse thread drives: physics with elapsed milliseconds, then rendering.
 */
package com.lorrenor.adungeonhorrordeedpilot;

public interface GameView {
	public void render();
	public void updatePhysics(long frameTime);
}
