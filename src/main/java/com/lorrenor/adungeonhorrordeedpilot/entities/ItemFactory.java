/*
 * Loads every item template once, at construction, from the items raw resource, then scales each
 * icon to a square of the tile width. It serves items either at random or by name. loadItems scans
 * for the items section, hands each item key line to Item.load, and records the result in both the
 * list and the name map. Items handed out are new copies, so changes to them never reach the
 * templates.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

import com.lorrenor.adungeonhorrordeedpilot.MainActivity;
import com.lorrenor.adungeonhorrordeedpilot.R;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemFactory {

	private int tileWidth;
	private Dice dice = new Dice();
	private List<Item> itemList;
	/**
	 * Maps each name to its template. With a repeated name the later item wins here, while both
	 * stay in the list.
	 */
	Map<String,Item> nameLookup = new HashMap<String, Item>();

	/**
	 * tileWidth is set before loadItems runs because the icon scaling reads it.
	 */
	public ItemFactory(int tileWidth) {

		this.tileWidth=tileWidth;
		itemList = loadItems();
	}

	public List<Item> loadItems() {
		List<Item> items = new ArrayList<Item>();

		String fileData;
		// Any exception, including a bad number inside an item, is logged and stops reading. Items
		// read before it are still scaled and returned.
		try {
			FileIO.openReaderToResource(MainActivity.getMainResources(), R.raw.items);
			while((fileData=FileIO.readLine()) != null) {
				if(FileParser.lineContainsKey(fileData, FileParser.getItemSectionKey())){
					FileParser.moveToDataStart();
					while((fileData=FileIO.readLine()) != null) {
						if(FileParser.lineIsEndSection(fileData))
							break;

						if(FileParser.lineContainsKey(fileData, FileParser.getItemKey())){
							Item item = readItemDefinition(FileParser.getLineData(fileData));
							items.add(item);
							nameLookup.put(item.getName(), item);
						}
					}
				}
			}
			FileIO.closeReader();
		} catch (Exception e) {
			FileIO.logError();
			e.printStackTrace();
		}
		adjustItemsToScreen(items);
		return items;
	}
	private Item readItemDefinition(String itemName) throws IOException {
		FileParser.moveToDataStart();
		Item item = new Item();
		item.load(itemName);
		return item;
	}

	private void adjustItemsToScreen(List<Item> items) {
		for (Item item : items) {
			Bitmap image = Bitmap.createScaledBitmap(item.getIcon(),
					tileWidth, tileWidth, true);
			item.setIcon(image);
		}

	}

	/**
	 * Asks dice for an index in the range 0 to size-1 and copies that template.
	 */
	public  Item getRandomBasicItem() {
		return new Item(itemList.get(dice.rollSpecificRange(0 , itemList.size()-1)));
	}
	/**
	 * Redraws until an item priced strictly below the cap comes up. The loop ends only on a match,
	 * so the cap must exceed the cheapest item's value.
	 */
	public Item getRandomBasicItem(int maxGoldCrownValue) {
		Item item;
		do {
			item = getRandomBasicItem(); 
		} while(item.getValue() >= maxGoldCrownValue);
		return new Item(item);
	}
	
	/**
	 * Both bounds are inclusive: with bounds 10 and 50, an item worth 50 is accepted and one worth
	 * 51 is redrawn.
	 */
	public Item getRandomBasicItem(int minGoldCrownValue, int maxGoldCrownValue) {
		Item item;
		do {
			item = getRandomBasicItem(); 
		} while(item.getValue() > maxGoldCrownValue || item.getValue() < minGoldCrownValue);
		return new Item(item);
	}
	
	/**
	 * Returns null for an unknown name, otherwise a new copy of the template.
	 */
	public Item getItemFromName(String itemName) {
		Item item = nameLookup.get(itemName);
		if (item != null) {
			item = new Item(item);
		}
		return item;
	}

}
