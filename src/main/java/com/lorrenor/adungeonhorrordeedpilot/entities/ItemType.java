/*
 * Lists the item categories with the numeric ids stored in item data, and maps an id back to its
 * constant.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

public enum ItemType {

	  MELEE_WEAPON(1), MISSILE_WEAPON(2), BODY_ARMOUR(3), HEAD_ARMOUR(4), LEGGINS(5), GLOVES(6),
	  AMULET(7), RING(8), POTION(9), SHIELD(10),MAGIC_MISSILE_MELEE_WEAPON(11);
	  
      private int id;

      ItemType(int id) {
        this.id = id;
      }
      public int getId() {
        return id;
      }
      /**
       * Searches all constants in turn. An id with no match throws IllegalArgumentException, and a
       * null id throws NullPointerException at intValue.
       */
      public static ItemType getFromId(Integer itemTypeId) {
        for (ItemType item : values()) {
          if (item.getId() == itemTypeId.intValue()) {
            return item;
          }
        }
        throw new IllegalArgumentException("Invalid Item Id: " + itemTypeId);
      }
      
}
