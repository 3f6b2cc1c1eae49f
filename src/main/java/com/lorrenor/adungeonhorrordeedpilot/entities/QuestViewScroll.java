/*
 * Lists encounters with a Solved or Active prefix and gives the selected one's text: its message
 * once solved, its open message before that.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

public class QuestViewScroll extends SelectionScroll<Encounter> {

	public QuestViewScroll(int screenTileWidth) {
		super(screenTileWidth);
	}

	@Override
	public String getItemText(int itemIndex) {
		Encounter e = selectionList.get(itemIndex);
		return e.isSolved() ? "Solved - " + e.getTitle() : "Active - " + e.getTitle();
	}

	@Override
	public Bitmap getItemIcon(int itemIndex) {
		return selectionList.get(itemIndex).getIcon();
	}

	public String getInfoOFSelection() {
		Encounter e = getSelection();
		return e.isSolved() ? "&&" + e.getMessage() : "&&" + e.getOpenMessage();
	}

	/**
	 * Returns null when nothing is selected.
	 */
	public Bitmap getIconOfSelection() {
		Encounter e = getSelection();
		return e != null ? e.getIcon() : null;
	}

}
