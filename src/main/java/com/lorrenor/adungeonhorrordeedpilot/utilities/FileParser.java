/*
 * Holds the text keys of the game's data files and the line tests built on them. Every test is a
 * case-sensitive substring check, so a key matches anywhere in a line, and getLineData extracts
 * the value after the first colon. FileIO.readLine calls isBracketValid for each line, which
 * treats FileIO's line counter and start-bracket list as a stack of open '{' lines.
 * moveToDataStart skips ahead past the first '{', either through FileIO or through a caller's
 * BufferedReader. The keys are private and reached only through the static getters.
 */
package com.lorrenor.adungeonhorrordeedpilot.utilities;

import java.io.BufferedReader;
import java.io.IOException;

public class FileParser {
    /**
     * Keys ending in a colon mark 'key: value' lines. The bare words Portal, TileData, Beastiary,
     * Items, Spells, Not and Yes have no colon, so contains-based tests find them anywhere in a
     * line, including inside a value.
     */
    private static final String PARTY_KEY = "Party:";
    private static final String AREA_KEY = "Area:";
    private static final String IS_MOBILE_KEY = "Is Mobile:";
    private static final String SOLVED_QUEST_TRIGGER_KEY = "Solved Quest Trigger:";
    private static final String PLOT_KEYS_KEY = "Plot Keys:";
    private static final String SOLVED_QUESTS_KEY = "Solved Quests:";
    private static final String ACTIVE_QUESTS_KEY = "Active Quests:";
    private static final String OPEN_PORTALS_KEY = "Open Portals:";
    private static final String DATA_DELIMETER_KEY = ",";
    private static final String DESTINATION_KEY = "Destination:";
    private static final String ORIGIN_KEY = "Origin:";
    private static final String TARGET_MAP_KEY = "TargetMap:";
    private static final String PORTAL_KEY = "Portal";
    private static final String ACTIVATED_QUEST_TRIGGER_KEY = "Activated Quest Trigger:";
    private static final String MESSAGE_KEY = "Message:";
    private static final String OPEN_MESSAGE_KEY = "Open:";
    private static final String LOCK_MESSAGE_KEY = "Lock:";
    private static final String PLOT_KEY_KEY = "Plot Key:";
    private static final String GOSSIP_KEY = "Is Gossip:";
    private static final String STASH_KEY = "Stash:";
    private static final String QUEST_GOAL_KEY = "Quest Goal:";
    private static final String AREA_TILE_KEY = "Area Tile:";
    private static final String MISSILE_NAME_KEY = "Missile Name:";
    private static final String MOVEMENT_KEY = "Movement:";
    private static final String GOLD_KEY = "Gold:";
    private static final String TREASURE_KEY = "Treasure:";
    /**
     * Contains 'Level:', so a contains test for LEVEL_KEY also matches a 'Discount Level:' line.
     */
    private static final String DISCOUNT_LEVEL = "Discount Level:";
    private static final String VALUE_RANGE_KEY = "Value Range:";
    /**
     * 'Type:' is a substring of this key, so a test for TYPE_KEY matches 'Entity Type:' lines as
     * well.
     */
    private static final String ENTITY_TYPE_KEY = "Entity Type:";
    private static final String DOSES_KEY = "Doses:";
    private static final String HEALTH_PER_LEVEL_BONUS_KEY = "Health per level bonus:";
    private static final String ARMOUR_BONUS_KEY = "Armour Bonus:";
    private static final String PLAYER_START_KEY = "Player Start:";
    private static final String NOT_KEY = "Not";
    private static final String YES_KEY = "Yes";
    private static final String DIMENSIONS_KEY = "Dimensions:";
    private static final String DATA_KEY = "Data:";
    private static final String TILE_DATA_KEY = "TileData";
    private static final String USED_BY_KEY = "Used By:";
    private static final String TYPE_KEY = "Type:";
    private static final String VALUE_KEY = "Value:";
    /**
     * lineIsAMapStart appends a map title directly after this key, with no space in between.
     */
    private static final String MAP_KEY = "WorldMap:";
    private static final String PLAYER_KEY = "Player:";
    /**
     * 'Missile Name:' and 'Effect Name:' lines also contain this key, so a plain NAME_KEY test
     * matches them too.
     */
    private static final String NAME_KEY = "Name:";
    private static final String LEVEL_KEY = "Level:";
    private static final String EXPERIENCE_KEY = "Experience:";
    private static final String HEALTH_KEY = "Health:";
    private static final String ARMOUR_KEY = "Armour:";
    private static final String MELEE_KEY = "Melee:";
    private static final String BALLISTICS_KEY = "Ballistics:";
    private static final String AGILITY_KEY = "Agility:";
    private static final String STRENGTH_KEY = "Strength:";
    private static final String PSYCHE_KEY = "Psyche:";
    private static final String SAVE_GAME_KEY = "SaveGame:";
    private static final String MONSTER_MATRIX_KEY = "MonsterMatrix:";
    private static final String EVENT_KEY = "Event:";
    private static final String BEASTIARY_KEY = "Beastiary";
    private static final String ROLL_KEY = "Roll:";
    private static final String MONSTER_KEY = "Monster:";
    private static final String EXPERIENCE_REWARD_KEY = "Experience Reward:";
    private static final String ENCOUNTER_KEY = "Encounter:";
    private static final String ROAMER_LIMIT_KEY = "RoamerLimit:";
    private static final String SOLVED_PLOTS_KEY = "SolvedPlots:";
    private static final String PLOT_KEY = "Plot:";
    private static final String ITEM_KEY = "Item:";
    private static final String ITEM_SECTION_KEY = "Items";
    private static final String GOLD_COINS_KEY = "Gold Coins:";
    private static final String BACK_PACK_KEY = "Back Pack:";
    private static final String DAMAGE_KEY = "Damage:";
    private static final String IGNORES_ARMOUR_KEY = "Armour Ignored:";
    private static final String MAGIC_RECOVERY_KEY = "Magic Recovery:";
    private static final String ICON_KEY = "Icon:";
    private static final String HANDS_KEY = "Hands:";
    private static final String HEALING_KEY = "Healing:";
    private static final String EQUIPPED_KEY = "Is Equipped:";
    private static final String SPELL_SECTION_KEY = "Spells";
    private static final String MAGIC_POINTS_KEY = "Magic Points:";
    private static final String DURATION_KEY = "Duration:";
    private static final String EFFECT_ICON_KEY = "Effect Name:";
    private static final String SPELL_KEY = "Spell:";
    private static final String DESCRIPTION_KEY = "Description:";
    /**
     * getLineData splits on a ':' literal equal to this value, so the two must stay the same.
     */
    private static final String KEY_DELIMETER_KEY = ":";
    /**
     * The section tests, and through them the bracket stack, look for these single characters
     * anywhere in a line.
     */
    private static final String SECTION_END = "}";
    private static final String SECTION_START = "{";
    private static final String IMAGE_PALETTE_KEY = "Image Palette:";
    private static final String PALETTE_ENTRY_KEY = "Entry:";
    private static final String RETINUE_LIMIT_KEY = "RetinueLimit:";

    public static void isBracketValid(String line) throws IOException
    {
        // Tested first, so a line holding both '{' and '}' counts only as an opening: it pushes
        // and never pops.
        if (lineIsStartSection(line))
        {
            FileIO.getStartBracketLineNumbers().add(FileIO.getCurrentLineNumber());
        }
        else if(lineIsEndSection(line))
        {
            // The size check comes first so that get(size - 1) is never evaluated on an empty
            // list.
            if (FileIO.getStartBracketLineNumbers().size() == 0
                || FileIO.getStartBracketLineNumbers().get(FileIO.getStartBracketLineNumbers().size() -1) > FileIO.getCurrentLineNumber())
            {
                throw new IOException("Wrongly aligned endbracket in line: " + FileIO.getCurrentLineNumber());
            }

            // Removing only the last entry matches brackets innermost first.
            FileIO.getStartBracketLineNumbers().remove(FileIO.getStartBracketLineNumbers().size() -1);
        }
    }

    /**
     * Case-sensitive substring match with no word boundary, so a line with 'Entity Type:'
     * satisfies key 'Type:'.
     */
    public static boolean lineContainsKey(String line, String key) {
        return line.contains(key);
    }

    /**
     * Returns the trimmed text between the first and second colon. 'Name: Orc' gives 'Orc' and
     * 'Time: 10:30' gives '10'. A line with no colon, or nothing after it, gives an empty string,
     * because split drops trailing empty pieces.
     */
    public static String getLineData(String line) {
        String[] splitArray = line.split(":");
        String data = "";
        if (splitArray.length > 1) {
            data = splitArray[1].trim();
        }
        return data;
    }

    /**
     * Splits the extracted value on commas without trimming the pieces: 'Data: 1, 2' gives ['1', '
     * 2']. An empty value gives a one-element array holding an empty string.
     */
    public static String[] getLineDataArray(String line)
    {
        return getLineData(line).split(getDataDelimeterKey());
    }

    /**
     * Any '{' in the line counts, even one inside a value such as message text; lineIsEndSection
     * works the same way for '}'.
     */
    public static boolean lineIsStartSection(String line)
    {
        return line.contains(FileParser.getSectionStart());
    }

    public static boolean lineIsEndSection(String line)
    {
        return line.contains(FileParser.getSectionEnd());
    }

    /**
     * The title must follow the key with no space: title 'Cave' matches 'WorldMap:Cave' and also
     * 'WorldMap:Caves', but not 'WorldMap: Cave'.
     */
    public static boolean lineIsAMapStart(String line, String title) {

        return line.contains(FileParser.getMapKey() + title);
    }

    public static boolean lineIsTileDataStart(String line) {
        return line.contains(TILE_DATA_KEY);
    }

    public static boolean lineIsDimensions(String line) {
        return line.contains(DIMENSIONS_KEY);
    }

    /**
     * 'TileData' lacks the colon, so a tile data header does not satisfy this test.
     */
    public static boolean lineIsData(String line) {
        return line.contains(DATA_KEY);
    }

    /**
     * The key is the bare word, so an 'Open Portals:' line also satisfies this test.
     */
    public static boolean lineIsPortalDataStart(String line) {
        return line.contains(FileParser.getPortalKey());
    }

    public static boolean lineIsTargetMap(String line) {return line.contains(FileParser.getTargetMapKey());}

    public static boolean lineIsMessage(String line) {return line.contains(FileParser.getMessageKey());}

    public static boolean lineIsOrigin(String line) {return line.contains(FileParser.getOriginKey());}

    public static boolean lineIsDestination(String line) {return line.contains(FileParser.getDestinationKey());}

    /**
     * Reads through FileIO until a line containing '{' has been consumed, so the next readLine
     * returns the first line inside the section; at end of input it stops on null. Because it goes
     * through FileIO.readLine, that '{' is pushed onto the bracket stack.
     */
    public static void moveToDataStart() throws IOException
    {
        String line;
        do
        {
            line = FileIO.readLine();
        }while(line != null && !FileParser.lineIsStartSection(line));
    }

    /**
     * Same scan on a caller-owned reader; it bypasses FileIO, so neither the line counter nor the
     * bracket stack changes.
     */
    public static void moveToDataStart(BufferedReader br) throws IOException
    {
        String line;
        do
        {
            line = br.readLine();
        }while(line != null && !FileParser.lineIsStartSection(line));
    }

    public static String getSectionStart()
    {
        return SECTION_START;
    }

    public static String getSectionEnd()
    {
        return SECTION_END;
    }

    /**
     * lineIsAMapStart builds its pattern from this key plus a title.
     */
    public static String getMapKey() {
        return MAP_KEY;
    }

    public static String getPlayerKey() {
        return PLAYER_KEY;
    }

    public static String getNameKey() {
        return NAME_KEY;
    }

    public static String getLevelKey() {
        return LEVEL_KEY;
    }

    public static String getExperienceKey() {
        return EXPERIENCE_KEY;
    }

    public static String getHealthKey() {
        return HEALTH_KEY;
    }

    /**
     * 'Armour:' does not occur in 'Armour Bonus:' or 'Armour Ignored:', so these keys never match
     * each other's lines.
     */
    public static String getArmourKey() {
        return ARMOUR_KEY;
    }

    public static String getMeleeKey() {
        return MELEE_KEY;
    }

    public static String getBallisticsKey() {
        return BALLISTICS_KEY;
    }

    public static String getAgilityKey() {
        return AGILITY_KEY;
    }

    public static String getArmourBonusKey() {
        return ARMOUR_BONUS_KEY;
    }

    public static String getHealthPerLevelBonusKey() {
        return HEALTH_PER_LEVEL_BONUS_KEY;
    }

    public static String getStrengthKey() {
        return STRENGTH_KEY;
    }

    public static String getPsycheKey() {
        return PSYCHE_KEY;
    }

    public static String getSaveGameKey() {
        return SAVE_GAME_KEY;
    }

    public static String getOriginKey() {
        return ORIGIN_KEY;
    }

    public static String getMonsterMatrixKey() {
        return MONSTER_MATRIX_KEY;
    }

    public static String getEventKey() {
        return EVENT_KEY;
    }

    public static String getBeastiaryKey() {
        return BEASTIARY_KEY;
    }

    public static String getRollKey() {
        return ROLL_KEY;
    }

    public static String getMonsterKey() {
        return MONSTER_KEY;
    }

    public static String getExperienceRewardKey() {
        return EXPERIENCE_REWARD_KEY;
    }

    public static String getEncounterKey() {
        return ENCOUNTER_KEY;
    }

    public static String getRoamerlimitKey() {
        return ROAMER_LIMIT_KEY;
    }

    public static String getSolvedPlotsKey() {
        return SOLVED_PLOTS_KEY;
    }

    /**
     * 'Plot:' is not inside 'Plot Key:', 'Plot Keys:' or 'SolvedPlots:', since in each of those
     * 'Plot' is followed by something other than a colon.
     */
    public static String getPlotKey() {
        return PLOT_KEY;
    }

    /**
     * 'Item:' does not occur in the 'Items' section word, so item entries and the section header
     * are told apart.
     */
    public static String getItemKey() {
        return ITEM_KEY;
    }

    public static String getItemSectionKey() {
        return ITEM_SECTION_KEY;
    }

    public static String getTypeKey() {
        return TYPE_KEY;
    }

    public static String getIconKey() {
        return ICON_KEY;
    }

    /**
     * 'Value:' is not a substring of 'Value Range:', so the two keys are distinct under contains
     * tests.
     */
    public static String getValueKey() {
        return VALUE_KEY;
    }

    public static String getGoldCoinsKey() {
        return GOLD_COINS_KEY;
    }

    public static String getBackPackKey() {
        return BACK_PACK_KEY;
    }

    public static String getDamageKey() {
        return DAMAGE_KEY;
    }

    public static String getHandsKey() {
        return HANDS_KEY;
    }

    public static String getDosesKey() {
        return DOSES_KEY;
    }

    public static String getHealingKey() {
        return HEALING_KEY;
    }

    public static String getEquippedKey() {
        return EQUIPPED_KEY;
    }

    /**
     * 'Yes' and 'Not' have no colon; as substrings they also occur inside longer words, such as
     * 'Not' in 'Nothing'.
     */
    public static String getYesKey() {
        return YES_KEY;
    }

    public static String getNotKey() {
        return NOT_KEY;
    }

    public static String getPlayerStartKey() {
        return PLAYER_START_KEY;
    }

    public static String getKeyDelimeterKey() {
        return KEY_DELIMETER_KEY;
    }

    public static String getImagePaletteKey() {
        return IMAGE_PALETTE_KEY;
    }

    public static String getPaletteEntryKey() {
        return PALETTE_ENTRY_KEY;
    }


    public static String getEntityTypeKey()
    {
        return ENTITY_TYPE_KEY;
    }

    public static String getValueRangeKey()
    {
        return VALUE_RANGE_KEY;
    }

    public static String getDiscountLevelKey()
    {
        return DISCOUNT_LEVEL;
    }

    public static String getTreasureKey()
    {
        return TREASURE_KEY;
    }

    public static String getStashKey()
    {
        return STASH_KEY;
    }

    public static String getGoldKey()
    {
        return GOLD_KEY;
    }

    public static String getMovementKey()
    {
        return MOVEMENT_KEY;
    }

    public static String getMissileNameKey()
    {
        return MISSILE_NAME_KEY;
    }

    public static String getAreaTileKey()
    {
        return AREA_TILE_KEY;
    }

    public static String getQuestGoalKey()
    {
        return QUEST_GOAL_KEY;
    }

    public static String getPlotKeyKey()
    {
        return PLOT_KEY_KEY;
    }

    public static String getLockMessageKey()
    {
        return LOCK_MESSAGE_KEY;
    }

    public static String getOpenMessageKey() {
        return OPEN_MESSAGE_KEY;
    }

    public static String getActivatedQuestTriggerKey() {
        return ACTIVATED_QUEST_TRIGGER_KEY;
    }

    public static String getMessageKey() {
        return MESSAGE_KEY;
    }

    public static String getPortalKey() {
        return PORTAL_KEY;
    }

    public static String getTargetMapKey() {
        return TARGET_MAP_KEY;
    }

    public static String getDestinationKey() {
        return DESTINATION_KEY;
    }

    /**
     * Separator used by getLineDataArray.
     */
    public static String getDataDelimeterKey() {
        return DATA_DELIMETER_KEY;
    }

    public static String getOpenPortalsKey() {
        return OPEN_PORTALS_KEY;
    }

    public static String getActiveQuestsKey() {
        return ACTIVE_QUESTS_KEY;
    }

    public static String getSolvedQuestsKey() {
        return SOLVED_QUESTS_KEY;
    }

    public static String getPlotKeysKey() {
        return PLOT_KEYS_KEY;
    }

    public static String getSolvedQuestTriggerKey() {
        return SOLVED_QUEST_TRIGGER_KEY;
    }

    public static String getIsMobileKey() {
        return IS_MOBILE_KEY;
    }

    public static String getAreaKey() {
        return AREA_KEY;
    }

    public static String getPartyKey() {
        return PARTY_KEY;
    }

    public static String getRetinueLimitKey() {
        return RETINUE_LIMIT_KEY;
    }

    public static String getUsedByKey() {
        return USED_BY_KEY;
    }

    public static String getSpellSectionKey() {
        return SPELL_SECTION_KEY;
    }

    public static String getMagicPointsKey() {
        return MAGIC_POINTS_KEY;
    }

    public static String getDurationKey() {
        return DURATION_KEY;
    }

    public static String getEffectIconKey() {
        return EFFECT_ICON_KEY;
    }

    public static String getSpellKey() {
        return SPELL_KEY;
    }

    public static String getDescriptionKey() {
        return DESCRIPTION_KEY;
    }

    public static String getIgnoresArmourKey() {
        return IGNORES_ARMOUR_KEY;
    }

    public static String getMagicRecoveryKey() {
        return MAGIC_RECOVERY_KEY;
    }

    public static String getIsGossipKey() {
        return GOSSIP_KEY;
    }
}
