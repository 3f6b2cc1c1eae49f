/*
 * Loads monster definitions from the beastiary raw resource once, during construction, into
 * parallel lists indexed by definition order, then builds randomised Monster instances from them.
 * readBeastiary finds the beastiary section and passes each monster entry to
 * readMonsterDefinition. That method reads lines until the entry ends and hands backpack blocks to
 * loadBackpack. createMonster looks the name up in indexLookup, rolls stats from base-plus-dice
 * pairs, copies movement, experience and treasure values, and rolls backpack items. The entity
 * palette, item factory and spell factory must be set through their setters before any monster is
 * created.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.util.Log;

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

public class MonsterFactory{
    //CLASS CONSTRUCTION
    private static int MELEE_BASE = 0;
    private static int MELEE_DICES = 1;

    private static int BALLISTIC_BASE = 2;
    private static int BALLISTIC_DICES = 3;

    private static int STRENGTH_BASE = 4;
    private static int STRENGTH_DICES = 5;

    private static int AGILITY_BASE = 6;
    private static int AGILITY_DICES = 7;

    private static int PSYCHE_BASE = 8;
    private static int PSYCHE_DICES = 9;

    private static int HEALTH_BASE = 10;
    private static int HEALTH_DICES = 11;

    private static int MAGIC_BASE = 12;
    private static int MAGIC_DICES = 13;

    /**
     * Roll lines must have exactly this many fields; each even slot holds a fixed base and the
     * next odd slot the number of dice added to it.
     */
    private static int MODIFIER_COUNT = 14;

    //TREASURE CONSTRUCTION
    private static int TREASURE_PROBABILITY = 0;
    private static int COLD_COIN_TREASURE_DICE_SIZE = 1;
    private static int TREASURE_MIN_VALUE = 2;
    private static int TREASURE_MAX_VALUE = 3;

    /**
     * Treasure lines must have exactly this many fields, in slot order probability, coin dice
     * size, minimum value, maximum value.
     */
    private static int TREASURE_DEFINITION_SIZE = 4;

    private static MonsterFactory instance = null;

    //Class construct
    Map<String, Integer> indexLookup = new HashMap<>();//IndexDictionary
    /**
     * indexLookup maps a name to the index shared by these lists, and a repeated name points to
     * its later definition. The lists grow independently while reading, so index i means the same
     * monster in all of them only if each definition has exactly one valid roll line and one
     * movement, experience and treasure line. itemGenerator and spells always get one entry per
     * definition.
     */
    List<String> names = new ArrayList<>();
    List<int[]> rollModifiers = new ArrayList<>();
    List<List<String>> spells = new ArrayList<>();
    List<Map<String, Integer>> itemGenerator = new ArrayList<>();
    List<Integer> experienceRewards = new ArrayList<>();
    List<Integer> movements = new ArrayList<>();
    List<int[]> treasureDefinitions = new ArrayList<>();

    //Factories
    private ItemFactory itemFactory;
    private SpellFactory spellFactory;

    //Utilities
    private Dice d4 = new Dice(4);
    private Dice d6 = new Dice();
    private Dice d10 = new Dice(10);
    private Dice d100 = new Dice(100);

    //Entity Palette
    private EntityPalette entityPalette = null;

    /**
     * Reading happens here, so MainActivity's resources must be available before the first
     * getInstance call.
     */
    public MonsterFactory(){
        readBeastiary();
    }

    public static MonsterFactory getInstance(){
        if(instance == null){
            instance = new MonsterFactory();
        }
        return instance;
    }

    public void readBeastiary(){
        String line;

        try {
            FileIO.openReaderToResource(MainActivity.getMainResources(), R.raw.beastiary);

            while ((line = FileIO.readLine()) != null) {
                if(FileParser.lineContainsKey(line, FileParser.getBeastiaryKey())){
                    FileParser.moveToDataStart();

                    // Stops at the section end; each monster key line passes its data, the
                    // monster's name, to readMonsterDefinition, which consumes that monster's own
                    // lines before control returns here.
                    while (((line = FileIO.readLine()) != null) && !FileParser.lineIsEndSection(line)){
                        if(FileParser.lineContainsKey(line, FileParser.getMonsterKey())) {
                            readMonsterDefinition(FileParser.getLineData(line));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or I/O failure ends reading; definitions already stored stay in the lists,
            // and the reader is closed in finally either way.
            FileIO.logError();
            e.printStackTrace();
        } finally {
            FileIO.closeReader();
        }
    }

    private void readMonsterDefinition(String monsterName) throws IOException {
        String line;
        List<String> monsterSpells = null;
        String [] splitArray;

        FileParser.moveToDataStart();
        Map<String, Integer> monsterGenerator = new HashMap<>();

        // Added before any line is read so the backpack map keeps the definition's index even when
        // no backpack block follows.
        itemGenerator.add(monsterGenerator);

        while (((line = FileIO.readLine()) != null) && !FileParser.lineIsEndSection(line)){
            if(FileParser.lineContainsKey(line, FileParser.getRollKey())){
                splitArray = FileParser.getLineDataArray(line);
                // A roll line with any other field count is skipped, which also leaves the name
                // out of names.
                if(splitArray.length == MODIFIER_COUNT){
                    names.add(monsterName);
                    int[] rolls = new int[MODIFIER_COUNT];
                    for(int i=0; i<MODIFIER_COUNT; i++){
                        rolls[i] = Integer.parseInt(splitArray[i].trim());
                    }
                    rollModifiers.add(rolls);
                }
            } else if(FileParser.lineContainsKey(line, FileParser.getMovementKey())){
                Integer movement = Integer.valueOf(FileParser.getLineData(line).trim());
                movements.add(movement);
            } else if(FileParser.lineContainsKey(line, FileParser.getSpellKey())) {
                splitArray = FileParser.getLineDataArray(line);
                // A second spell line replaces the earlier list rather than extending it.
                monsterSpells = new ArrayList<>();
                for(int i=0; i<splitArray.length; i++){
                    monsterSpells.add(splitArray[i].trim());
                    debugLog("READING SPELL:" + splitArray[i].trim() + " to " + monsterName);
                }
            } else if(FileParser.lineContainsKey(line, FileParser.getExperienceRewardKey())){
                Integer experienceReward = Integer.valueOf(FileParser.getLineData(line).trim());
                experienceRewards.add(experienceReward);
            } else if(FileParser.lineContainsKey(line, FileParser.getBackPackKey())){
                loadBackpack(monsterGenerator);
            } else if(FileParser.lineContainsKey(line,FileParser.getTreasureKey())) {
                splitArray = FileParser.getLineDataArray(line);
                if(splitArray.length == TREASURE_DEFINITION_SIZE){
                    int[] treasureDefinition = new int[TREASURE_DEFINITION_SIZE];
                    for(int i=0; i<TREASURE_DEFINITION_SIZE; i++){
                        treasureDefinition[i] = Integer.parseInt(splitArray[i].trim());
                    }
                    treasureDefinitions.add(treasureDefinition);
                }
            }
        }
        //Always add to prevent lists from being out of sync.
        spells.add(monsterSpells);

        // Uses the size of names rather than a counter; if no roll line has been accepted yet this
        // stores -1.
        indexLookup.put(monsterName, names.size() - 1);
    }

    private void loadBackpack(Map<String, Integer> monsterItemGenerator) throws IOException {
        String line;
        FileParser.moveToDataStart();
        while (((line = FileIO.readLine()) != null) && !FileParser.lineIsEndSection(line)){
            if(FileParser.lineContainsKey(line, FileParser.getItemKey())){
                String stringItem[] = FileParser.getLineDataArray(line);
                // The key is the first field as written, untrimmed; the chance uses
                // Integer.decode, so "0x1A" reads as 26 and a leading zero means octal, e.g. "010"
                // is 8.
                monsterItemGenerator.put(stringItem[0], Integer.decode(stringItem[1].trim()));
            }
        }
    }

    public Monster createMonster(String monsterName){
        Monster monster = new Monster(monsterName);
        // entityPalette starts null, so setEntityPalette must have been called first.
        monster.setIcon(entityPalette.getEntry(monsterName));

        makeCharacteristics(monster);
        rollAndEquipItems(monster);

        return monster;
    }

    public int getExperienceReward(String monsterName){
        // An unknown name yields null from the map, and unboxing it to int throws
        // NullPointerException; the same holds in the two methods below.
        int index = indexLookup.get(monsterName);
        return experienceRewards.get(index);
    }

    private void makeCharacteristics(Monster monster){
        int index = indexLookup.get(monster.getEntityName());

        if(index >= 0) {
            int[] modifiers = rollModifiers.get(index);

            // Each stat is its base plus the dice count rolled on the matching die, e.g. base 30
            // with 2 dice gives 30 plus d10.rollTimes(2); health uses d6 and magic d4.
            monster.setMelee(modifiers[MELEE_BASE] + d10.rollTimes(modifiers[MELEE_DICES]));
            monster.setBallistics(modifiers[BALLISTIC_BASE] + d10.rollTimes(modifiers[BALLISTIC_DICES]));
            monster.setStrength(modifiers[STRENGTH_BASE] + d10.rollTimes(modifiers[STRENGTH_DICES]));
            monster.setAgility(modifiers[AGILITY_BASE] + d10.rollTimes(modifiers[AGILITY_DICES]));
            monster.setPsyche(modifiers[PSYCHE_BASE] + d10.rollTimes(modifiers[PSYCHE_DICES]));
            monster.setHealth(modifiers[HEALTH_BASE] + d6.rollTimes(modifiers[HEALTH_DICES]));
            monster.setCurrentHealth(monster.getHealth());
            monster.setMagic(modifiers[MAGIC_BASE] + d4.rollTimes(modifiers[MAGIC_DICES]));
            monster.setName(names.get(index));

            monster.setCurrentMagic(monster.getMagic());

            if(spells.get(index) != null) {
                monster.setSpellList(spellFactory.getSpellsFromIdNames(spells.get(index)));
            }

            // Integer division truncates toward zero: agility 40 and strength 38 give (78-62)/4 =
            // 4, while 30 and 29 give (59-62)/4 = 0 and 30 and 28 give -1.
            monster.setArmourBonus((monster.getAgility() + monster.getStrength() - 62) / 4);

            monster.setArmour(monster.getArmourBonus()); //Always equip natural armour bonus.

            monster.setHealthPerLevelBonus((monster.getPsyche() + monster.getStrength() - 62) / 4);
            monster.setMovement(movements.get(index));
            monster.setExperienceReward(experienceRewards.get(index));

            int[] treasureDefinition = treasureDefinitions.get(index);

            monster.setTreasureProbability(treasureDefinition[TREASURE_PROBABILITY]);
            monster.setTreasureMinValue(treasureDefinition[TREASURE_MIN_VALUE]);
            monster.setTreasureMaxValue(treasureDefinition[TREASURE_MAX_VALUE]);
            monster.setGoldCoinTreasureDiceSize(treasureDefinition[COLD_COIN_TREASURE_DICE_SIZE]);
        }
    }

    private void rollAndEquipItems(Monster monster){
        int index = indexLookup.get(monster.getEntityName());
        Item item = null;

        if(index >= 0){
            Map<String, Integer> monsterGenerator = itemGenerator.get(index);
            for(String itemName: monsterGenerator.keySet()){
                int roll = d100.roll();

                // Each backpack entry is rolled separately against its own chance, so several
                // items can be equipped; with chance 25, a roll of 20 equips the item and 30 skips
                // it. Names the item factory cannot resolve are ignored.
                if(roll <= monsterGenerator.get(itemName)){
                    item = itemFactory.getItemFromName(itemName);
                    if(item != null){
                        monster.addItem(item);
                        monster.equipItem(item);
                    }
                }
            }
        }
    }

    public void setEntityPalette(EntityPalette entityPalette) {
        this.entityPalette = entityPalette;
    }

    public void setItemFactory(ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    public void setSpellFactory(SpellFactory spellFactory) {
        this.spellFactory = spellFactory;
    }

    private void debugLog(String message){
        Log.d(getClass().getSimpleName(), message);
    }
}
