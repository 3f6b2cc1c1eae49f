/*
 * Lists heroes in a SelectionScroll, showing each one's icon and name with current and maximum
 * health.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

import java.util.List;

public class PlayerCharacterSelectionScroll extends SelectionScroll<PlayerCharacter> {

	
	public PlayerCharacterSelectionScroll(int screenTileWidth) {
		super(screenTileWidth);
	}

	public void setPlayers(List<PlayerCharacter> players) {
		setItems(players);
	}

	/**
	 * Four leading spaces, then name and health, for example "    name, H:15/20".
	 */
	@Override
	public String getItemText(int itemIndex) {
		String itemText = "    " + selectionList.get(itemIndex).getName() 
							+ ", H:" + selectionList.get(itemIndex).getCurrentHealth() + "/" + selectionList.get(itemIndex).getHealth(); 
		return itemText;
	}

	@Override
	public Bitmap getItemIcon(int itemIndex) {
		return selectionList.get(itemIndex).getIcon();
	}

}
