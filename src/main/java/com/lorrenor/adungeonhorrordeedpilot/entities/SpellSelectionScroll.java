/*
 * Spell version of the selection scroll: each row shows the spell's name and magic point cost, and
 * no icon is drawn.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

import java.util.List;

public class SpellSelectionScroll extends SelectionScroll<Spell>
{	
	public SpellSelectionScroll(int screenTileWidth)
	{
		super(screenTileWidth);
	}
	
		
	public void setSpells(List<Spell> spells)
	{	
		this.setItems(spells);
	}
	
	public int getNumberOfSpells()
	{
		return this.getNumberOfItems();
	}	

	@Override
	public String getItemText(int index)
	{
		// For a spell named Fireball costing 5 this yields "    Fireball, 5 magic points", with
		// the leading spaces indenting the row.
		String itemText = "    " + selectionList.get(index).getName() + ", " + selectionList.get(index).getMagicPointCost() + " magic points";
		return itemText;
	}

	@Override
	public Bitmap getItemIcon(int index)
	{
		return null;
	}

	
}
