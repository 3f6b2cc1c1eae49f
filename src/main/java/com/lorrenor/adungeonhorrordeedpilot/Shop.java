/*
 * Holds a shop's stock of fourteen random items, whose value cap comes from an encounter, together
 * with the time the stock was made. createInventory clears the list, refills it through
 * createItemList and stamps the time. The constructor calls it, and isToOld reports when the stock
 * is over five minutes old so a caller can restock.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;

import java.util.ArrayList;
import java.util.List;

public class Shop {
    /**
     * 300,000 milliseconds, which is five minutes.
     */
    private final static long LIFE_TIME = 5L *60L*1000L;
    private final static int EXTRAORDINARY_ITEM_PROBABLITY = 5;

    private static int SHOP_SIZE = 14;

    private Dice dice = new Dice(100);
    private long startTime;
    private List<Item> itemList = new ArrayList<Item>();

    public Shop(Encounter encounter, ItemFactory itemFactory) {
        this.createInventory(encounter, itemFactory);
    }

    public List<Item> getItemList() {
        return itemList;
    }

    private void createItemList(Encounter encounter, ItemFactory itemFactory) {
        boolean rareItemsAreInTheShop = true;

        // A roll of at most 5 makes this a rare stock, in which every item is drawn with a cap of
        // 1000 instead of the encounter's maximum value.
        int rollToSee = dice.roll();
        if (rollToSee > EXTRAORDINARY_ITEM_PROBABLITY) {
            rareItemsAreInTheShop = false;
        }
        // An encounter whose minimum exceeds its maximum leaves the shop empty, although the dice
        // have already been rolled.
        if (encounter.getMinValue() > encounter.getMaxValue()) {
            return;
        }
        for (int i=0; i<SHOP_SIZE; i++) {
            Item item = itemFactory.getRandomBasicItem(rareItemsAreInTheShop?1000:encounter.getMaxValue());
            itemList.add(item);
        }

    }

    public boolean isToOld() {
        return (System.currentTimeMillis() - startTime) > LIFE_TIME;
    }

    public void createInventory(Encounter encounter, ItemFactory itemFactory) {
        itemList.clear();
        this.createItemList(encounter, itemFactory);
        // The timestamp is taken after filling, so the lifetime counts from when the stock is
        // ready.
        this.startTime = System.currentTimeMillis();
    }


}
