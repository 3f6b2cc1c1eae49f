package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

public class EquipmentScroll extends SelectionScroll<Item>
{
 
	
	private boolean showValue = false;
	
	
/******************************************/
/************* Constructor ****************/
/******************************************/
	
	public EquipmentScroll(int screenTileWidth)
	{
		super(screenTileWidth);
	} 
	
	
/**********************************************/                
/************* Public Methods *****************/
/**********************************************/
	 
	// leading spaces leave room for an icon
	public String getItemText(int itemIndex)
	{
		String itemText = "    " + selectionList.get(itemIndex).getName() + (selectionList.get(itemIndex).isEquipped() ? " - Equipped" : "");
		if(showValue)
			itemText += "    " +	selectionList.get(itemIndex).getValue();
	 	return itemText;
	}
	    
	@Override
	public Bitmap getItemIcon(int itemIndex)
	{ 
		return selectionList.get(itemIndex).getIcon(); 
	}
	
	
	public void setShowValue(boolean showValue)
	{
		this.showValue = showValue;
	}
	
	
	
	/**
	 * Unequips before removing, so the player keeps no equipped item that has left the list;
	 * returns null and changes nothing when nothing is selected.
	 */
	public Item removeSelectionFromPlayer(PlayerCharacter player)
	{
		Item item = getSelection();
		if (item != null)
		{
			if (item.isEquipped())
				player.unEquipItem(item);
			removeSelection();
		}
		return item;
	}  
	 
	
	// an item is able to be used by a player if it is usable and they can use it 
	public boolean canSelectionBeUsedByPlayer(PlayerCharacter player)
	{
		// Stays false when nothing is selected.
		boolean usable = false; 
		if (getSelection() != null)
            usable = (getSelection().canBeUsed() && player.canUseItem(getSelection()));
		return usable;	
	} 
	
	// an item is able to be equipped by a player if they can use it and it is able to be equipped
	public boolean canSelectionBeEquippedByPlayer(PlayerCharacter player)
	{
		boolean usable = false; 
		if (getSelection() != null)
            usable = (getSelection().canBeEquipped() && player.canUseItem(getSelection()));
		return usable;	
	} 
	 
	
}
