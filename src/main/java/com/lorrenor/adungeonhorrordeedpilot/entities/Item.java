/*
 * Holds one item's attributes as read from a sectioned text format, and writes them back in the
 * same key format so that load and save round-trip. The caller positions FileIO at an item's data
 * and calls load with the item's name. load sends each key line either to a field or to a
 * "min,max" pair parser. Attributes an item lacks keep the NOT_USED_VALUE sentinel: save uses it
 * to skip lines, and getDescription uses it to choose text. The copy constructor lets callers hand
 * out separate instances built from one template.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorrenor.adungeonhorrordeedpilot.MainActivity;
import com.lorrenor.adungeonhorrordeedpilot.R;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;
import com.lorrenor.adungeonhorrordeedpilot.utilities.ImageHelper;

import java.io.IOException;

public class Item {


	// Marks an attribute the item does not have
	public static int NOT_USED_VALUE = -666;
	
	private ItemType type;
	private String name; 
	private int usedByFlags = 0;
	private String  iconName = "";
	private int value;
	private Bitmap icon;
	private int maxDamage = NOT_USED_VALUE;
	private int minDamage = NOT_USED_VALUE;
	private int numberOfHandsToUSe = NOT_USED_VALUE;
	private int armourModifier = NOT_USED_VALUE;
	private int healthModifier = NOT_USED_VALUE;
	private int strengthModifier = NOT_USED_VALUE;
	private int doses = NOT_USED_VALUE;
	private int maxHealing = NOT_USED_VALUE;
	private int minHealing = NOT_USED_VALUE;
	private int maxMagicRecovery = NOT_USED_VALUE;
	private int minMagicRecovery = NOT_USED_VALUE;
	private String missileName = "";
	private boolean isEquipped = false;


	
	public Item(){

		
	}
	/**
	 * Copies field by field. The icon Bitmap is shared by reference, so changing that bitmap in
	 * place through the copy also changes the source's icon. The equipped state is copied too.
	 */
	public Item(Item another) {

		name = another.name;
		type = another.type;
		usedByFlags = another.usedByFlags; 
		iconName = another.iconName;
		icon=another.icon;
		value=another.value;
		maxDamage = another.maxDamage;
		minDamage = another.minDamage;
		numberOfHandsToUSe = another.numberOfHandsToUSe;
		armourModifier = another.armourModifier;
		healthModifier = another.healthModifier;
		strengthModifier = another.strengthModifier;
		doses = another.doses;
		maxHealing = another.maxHealing;
		minHealing = another.minHealing;
		maxMagicRecovery = another.maxMagicRecovery;
		minMagicRecovery = another.minMagicRecovery;
		missileName = another.missileName;
		isEquipped=another.isEquipped;
	}
	
	
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ItemType getType() {
		return type;
	}

	public void setType(ItemType type) {
		this.type = type;
	}

	
	public int getUsedByFlags() {
		return usedByFlags;
	}
	public void setUsedByFlags(int usedByFlags) {
		this.usedByFlags = usedByFlags;
	}

	public Bitmap getIcon() {
		return icon;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	/**
	 * Boxes the primitive field, so the result is never null and unboxing by callers cannot throw.
	 */
	public Integer getValue() {
		return value;
	}
	public void setValue(Integer value) {
		this.value = value;
	}
	
	public int getArmourModifier() {
		return armourModifier;
	}
	public void setArmourModifier(int armourModifier) {
		this.armourModifier = armourModifier;
	}


	public String getIconName() {
		return iconName;
	}
	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public int getNumberOfHandsToUSe() {
		return numberOfHandsToUSe;
	}
	public void setNumberOfHandsToUSe(int numberOfHandsToUSe) {
		this.numberOfHandsToUSe = numberOfHandsToUSe;
	}
	public int getHealthModifier() {
		return healthModifier;
	}
	public void setHealthModifier(int healthModifier) {
		this.healthModifier = healthModifier;
	}
	public int getStrengthModifier() {
		return strengthModifier;
	}
	public void setStrengthModifier(int strengthModifier) {
		this.strengthModifier = strengthModifier;
	}
	public int getDoses() {
		return doses;
	}
	public void setDoses(int doses) {
		this.doses = doses;
	}
	public int getMaxHealing() {
		return maxHealing;
	}
	public void setMaxHealing(int maxHealing) {
		this.maxHealing = maxHealing;
	}
	public int getMinHealing() {
		return minHealing;
	}
	public void setMinHealing(int minHealing) {
		this.minHealing = minHealing;
	}
	public int getMinDamage() {
		return minDamage;
	}
	public int getMaxDamage() {
		return maxDamage;
	}
	public String getMissileName() {
		return missileName;
	}
	public void setMissileName(String missileName) {
		this.missileName = missileName;
	}
	
	public boolean isEquipped() {
		return isEquipped;
	}
	
	public void equip() {
		isEquipped=true;
	}
	public void unEquip() {
		isEquipped=false;
	}

	/**
	 * Reads key lines until an end-section line or end of input, so the reader must already sit at
	 * this item's data. The name comes from the argument, not from the data. Keys are tested in a
	 * fixed order and the first match wins; lines matching no key are ignored. Numbers go through
	 * Integer.valueOf, so a non-numeric value throws NumberFormatException out of load.
	 */
	public void load(String name) throws IOException {
		setName(name);
		String itemData;

		while((itemData=FileIO.readLine()) != null) {
			if(FileParser.lineIsEndSection(itemData))
				break;

			if(FileParser.lineContainsKey(itemData, FileParser.getTypeKey()))
				type=ItemType.getFromId(Integer.valueOf(FileParser.getLineData(itemData)));
			else
				if(FileParser.lineContainsKey(itemData, FileParser.getUsedByKey()))
					usedByFlags=Integer.valueOf(FileParser.getLineData(itemData));
				else
					if(FileParser.lineContainsKey(itemData, FileParser.getIconKey())){
						// The name is kept alongside the loaded bitmap so that save can write the
						// name back rather than the image.
						iconName=FileParser.getLineData(itemData);
						icon=ImageHelper.loadImageFromResouceName(iconName);
					}
					else
						if(FileParser.lineContainsKey(itemData, FileParser.getValueKey()))
							value=Integer.valueOf(FileParser.getLineData(itemData));
						else
							if(FileParser.lineContainsKey(itemData, FileParser.getArmourKey()))
								setArmourModifier(Integer.valueOf(FileParser.getLineData(itemData)));
							else
								if(FileParser.lineContainsKey(itemData, FileParser.getDamageKey()))
									loadDamage(FileParser.getLineData(itemData));
								else
									if(FileParser.lineContainsKey(itemData, FileParser.getHandsKey()))
										numberOfHandsToUSe=Integer.valueOf(FileParser.getLineData(itemData));
									else
										if(FileParser.lineContainsKey(itemData, FileParser.getHealthKey()))
										healthModifier=Integer.valueOf(FileParser.getLineData(itemData));
										else
											if(FileParser.lineContainsKey(itemData, FileParser.getStrengthKey()))
												strengthModifier=Integer.valueOf(FileParser.getLineData(itemData));
											else
												if(FileParser.lineContainsKey(itemData, FileParser.getDosesKey()))
													doses=Integer.valueOf(FileParser.getLineData(itemData));
												else
													if(FileParser.lineContainsKey(itemData, FileParser.getHealingKey()))
														loadHealing(FileParser.getLineData(itemData));
													else
														if(FileParser.lineContainsKey(itemData, FileParser.getMagicRecoveryKey()))
															loadMagicRecovery(FileParser.getLineData(itemData));
														else
														if(FileParser.lineContainsKey(itemData, FileParser.getMissileNameKey()))
															missileName=FileParser.getLineData(itemData);
														else 
															if(FileParser.lineContainsKey(itemData, FileParser.getEquippedKey()))
															isEquipped = FileParser.getYesKey().compareTo(FileParser.getLineData(itemData))==0;
		}

		// Applies when no icon key was read or the lookup returned null, so later icon scaling has
		// a bitmap to work on.
		if (null == icon) {
			icon = BitmapFactory.decodeResource(MainActivity.getMainResources(), R.drawable.nullicon);
		}
	}
	/**
	 * Parses "min,max" with trimming: "3, 8" gives minDamage 3 and maxDamage 8. Any other number
	 * of comma parts leaves both fields unchanged.
	 */
	private void loadDamage(String data) {
		String[] dmg=data.split(",");
		if(dmg.length==2) {
			minDamage=Integer.valueOf(dmg[0].trim());
			maxDamage=Integer.valueOf(dmg[1].trim());
		}
	}
	/**
	 * Same pair format as damage, but the parts are not trimmed, so the data must have no spaces
	 * around the comma: "2,5" gives min 2 and max 5.
	 */
	private void loadHealing(String data) {
		String[] heal=data.split(",");
		if(heal.length==2) {
			setMinHealing(Integer.valueOf(heal[0]));
			setMaxHealing( Integer.valueOf(heal[1]));
		}
	}
	/**
	 * Same untrimmed "min,max" format as healing; any count of parts other than two leaves both
	 * fields unchanged.
	 */
	private void loadMagicRecovery(String data) {
		String[] rec=data.split(",");
		if(rec.length==2) {
			setMinMagicRecovery(Integer.valueOf(rec[0]));
			setMaxMagicRecovery(Integer.valueOf(rec[1]));
		}
	
		
	}

	/**
	 * Writes the block in the layout load reads: item key plus name, section start, one key line
	 * per present attribute, then section end. The 8- and 10-space indents nest it under its
	 * parent section. type must be set, since its id is always written. Type, used-by flags, icon
	 * name, value and equipped state are always written; the remaining ints only when they are not
	 * the sentinel.
	 */
	public void save() {
		FileIO.writeLine("        " + FileParser.getItemKey() + getName());
		FileIO.writeLine("        " + FileParser.getSectionStart());
		FileIO.writeLine("          " + FileParser.getTypeKey() + type.getId());    
		FileIO.writeLine("          " + FileParser.getUsedByKey() + usedByFlags);
		if(iconName.length()!=NOT_USED_VALUE) FileIO.writeLine("          " + FileParser.getIconKey() + iconName);
		FileIO.writeLine("          " + FileParser.getValueKey() + value);
		if(armourModifier!=NOT_USED_VALUE) FileIO.writeLine("          " + FileParser.getArmourKey() + armourModifier);
		// A pair is written only when its minimum is set and not above its maximum. Damage 3 and 8
		// is written as the damage key followed by "3,8", while min 9 with max 4 is dropped.
		if (minDamage <=maxDamage&& minDamage != NOT_USED_VALUE)  FileIO.writeLine("          " + FileParser.getDamageKey() + minDamage+","+maxDamage);
		if(numberOfHandsToUSe!=NOT_USED_VALUE)  FileIO.writeLine("          " + FileParser.getHandsKey() + numberOfHandsToUSe);
		if(healthModifier!=NOT_USED_VALUE)  FileIO.writeLine("          " + FileParser.getHealthKey() + healthModifier);
		if(strengthModifier!=NOT_USED_VALUE)  FileIO.writeLine("          " + FileParser.getStrengthKey() + strengthModifier);
		if(doses!=NOT_USED_VALUE)  FileIO.writeLine("          " + FileParser.getDosesKey() + doses);
		if (minHealing <=maxHealing && minHealing != NOT_USED_VALUE)  FileIO.writeLine("          " + FileParser.getHealingKey() + getMinHealing()+","+getMaxHealing());
		if (minMagicRecovery <=maxMagicRecovery && minMagicRecovery != NOT_USED_VALUE)  FileIO.writeLine("          " + FileParser.getMagicRecoveryKey() + getMinMagicRecovery()+","+getMaxMagicRecovery());
		// An empty missile name means none, so no line is written.
		if (missileName.length() > 0)  FileIO.writeLine("          " + FileParser.getMissileNameKey() + missileName);
		FileIO.writeLine("          " + FileParser.getEquippedKey() +(isEquipped?FileParser.getYesKey():FileParser.getNotKey()));
		FileIO.writeLine("        " + FileParser.getSectionEnd()); 

	}

	/**
	 * Builds display text with parts joined by '&'. type must be non-null, because a switch on a
	 * null enum throws NullPointerException. Types with no case, and rings or amulets with neither
	 * bonus set, give an empty string.
	 */
	public String getDescription() {
		String descr = "";
		switch (type) {
		case AMULET:
		case RING:
			if (getStrengthModifier() != NOT_USED_VALUE)
				descr = "Strength Bonus: " + getStrengthModifier() + 
				"&";
			if (getHealthModifier() != NOT_USED_VALUE)
				descr += "Health Bonus: " + getHealthModifier() + 
				"&";
		break;
		case BODY_ARMOUR:
		case HEAD_ARMOUR:
		case LEGGINS:
		case GLOVES:
		case SHIELD:
			descr = "Armour Value " + getArmourModifier();
		break;
		case MELEE_WEAPON:
			descr = "Melee Damage: ["+minDamage+";"+maxDamage+"]";
			if (numberOfHandsToUSe == 2)
				descr+="&2 Handed Weapon";
		break;
		case MISSILE_WEAPON:
			descr = "Range Damage: ["+minDamage+";"+maxDamage+"]";
			descr+="&Missile: "+missileName;
			if (numberOfHandsToUSe == 2)
				descr+="&2 Handed Weapon";
		break;
		case MAGIC_MISSILE_MELEE_WEAPON:
			descr = "Melee/Range Damage: ["+minDamage+";"+maxDamage+"]";
			descr+="&Missile: "+missileName;
			if (numberOfHandsToUSe == 2)
				descr+="&2 Handed Weapon";
		break;
		// Potions show healing when a minimum healing was loaded, and magic recovery otherwise.
		// For example, 3 doses with healing 2 to 6 gives "Doses 3&Healing 2-6".
		case POTION:
			if (minHealing != NOT_USED_VALUE)
				descr = "Doses " + getDoses() + "&Healing " + getMinHealing() + "-"
						+ getMaxHealing();
			else
				descr = "Doses " + getDoses() + "&Magic Recovery " + getMinMagicRecovery() + "-"
					+ getMaxMagicRecovery();
		break;

		default:
			break;
		}
		return descr;
	}
	
	public int getMaxMagicRecovery() {
		return maxMagicRecovery;
	}
	public void setMaxMagicRecovery(int maxMagicRecovery) {
		this.maxMagicRecovery = maxMagicRecovery;
	}
	public int getMinMagicRecovery() {
		return minMagicRecovery;
	}
	public void setMinMagicRecovery(int minMagicRecovery) {
		this.minMagicRecovery = minMagicRecovery;
	}
	/**
	 * canBeUsed and canBeEquipped split the types: potions can be used but not equipped, and every
	 * other type the reverse.
	 */
	public boolean canBeUsed() {
		return (type==ItemType.POTION);
	}
	/**
	 * Only a potion whose doses are exactly 0 counts as used up. Non-potions, and potions whose
	 * doses still hold the sentinel, report false.
	 */
	public boolean hasNoMoreUse() {
		boolean noMoreUse=false;
		if (type==ItemType.POTION) {
			noMoreUse = doses == 0;
		}
		
		return noMoreUse;
	}
	public boolean canBeEquipped() {
		return type!=ItemType.POTION;
	}

}
