/*
 * Turns one definition section of the currently open data file into an encounter table, then picks
 * an encounter by dice roll. readDefinition reads lines through FileIO and FileParser until the
 * section ends. Each event line adds a name and the next run of consecutive roll values, and the
 * reward range is widened from MonsterFactory. Other lines set the roamer and retinue limits, a
 * rectangular area and two quest names. getMonsterEvent only works after readDefinition, because
 * the dice is created there.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MonsterMatrix {
    
    /**
     * Event name meaning no encounter: it is returned when no range holds the roll, and it is left
     * out of the reward range.
     */
    public static String NONE_MONSTER = "None";
    
    private Dice dice;
    /**
     * Stays null when the section has no roamer limit line.
     */
    private Integer roamerLimit;
    private Integer retinueLimit;
    private int areaLeft;
    private int areaRight;
    private int areaTop;
    private int areaBottom;
    
    /**
     * With no event other than None, the minimum stays 1000 and the maximum stays 0.
     */
    private int minReward = 1000;
    private int maxReward = 0;
    
    private String questThatActivates = "";
    private String questThatDisables = "";
    private boolean isBlockedByDormantQuest = false;
    private boolean isDisabledByUnSolvedQuest = false;
    
    /**
     * Parallel lists: index i of each list describes the same event, in file order.
     */
    List<Integer> lowerEventLimit = new ArrayList<>();
    List<Integer> higherEventLimit = new ArrayList<>();
    List<String> eventName = new ArrayList<>();

    public MonsterMatrix() {}
    
    /**
     * Scans in file order and takes the first range holding the roll. Since ranges are built back
     * to back from 1, at most one range can match.
     */
    public String getMonsterEvent() {
        String entityName = NONE_MONSTER;
        int roll = dice.roll();
        for (int i = 0; i < eventName.size(); i++) {
            // Event ranges are inclusive at both ends
            if (roll >= lowerEventLimit.get(i) && roll <= higherEventLimit.get(i)) {
                entityName = eventName.get(i);
                break;
            }
        }
        return entityName;
    }
    
    public void readDefinition(int range) throws
                                               IOException {
        // Fresh roll source sized by range; it replaces any earlier one.
        dice = new Dice(range);
        // First roll value of the next event's range; each event starts right after the one before
        // it.
        int low = 1;
        FileParser.moveToDataStart();
        String readLine;
        while ((readLine = FileIO.readLine()) != null) {
            if (FileParser.lineIsEndSection(readLine)) {
                break;
            }
            // The event's second field is how many roll values it covers. For counts 3 then 5, the
            // ranges are 1..3 and 4..8, and low ends at 9.
            if (FileParser.lineContainsKey(readLine, FileParser.getEventKey())) {
                String[] splitArray = FileParser.getLineDataArray(readLine);
                eventName.add(splitArray[0].trim());
                if (!NONE_MONSTER.equals(splitArray[0].trim())) {
                    int currentReward =
                            MonsterFactory.getInstance().getExperienceReward(splitArray[0]
                                                                                     .trim());
                    // Keeps the largest and smallest experience reward among events other than
                    // None.
                    maxReward = maxReward < currentReward ? currentReward : maxReward;
                    minReward = minReward > currentReward ? currentReward : minReward;
                }
                lowerEventLimit.add(low);
                int high = Integer.parseInt(splitArray[1].trim()) + low - 1;
                higherEventLimit.add(high);
                low = high + 1;
            }
            else if (FileParser.lineContainsKey(readLine, FileParser.getRoamerlimitKey
                    ())) {
                this.roamerLimit = Integer.parseInt(FileParser.getLineData(readLine));
            }
            else if (FileParser.lineContainsKey(readLine, FileParser
                    .getRetinueLimitKey())) {
                this.retinueLimit = Integer.parseInt(FileParser.getLineData(readLine));
            }
            else if (FileParser.lineContainsKey(readLine, FileParser.getAreaKey())) {
                // Field order in the file is left, top, right, bottom, which differs from the
                // field order here.
                String[] splitArray = FileParser.getLineDataArray(readLine);
                areaLeft = Integer.valueOf(splitArray[0]);
                areaTop = Integer.valueOf(splitArray[1]);
                areaRight = Integer.valueOf(splitArray[2]);
                areaBottom = Integer.valueOf(splitArray[3]);
            }
            else if (FileParser.lineContainsKey(readLine, FileParser.getActivatedQuestTriggerKey())) {
                this.questThatActivates = FileParser.getLineData(readLine);
            }
            else if (FileParser.lineContainsKey(readLine, FileParser.getSolvedQuestTriggerKey())) {
                this.questThatDisables = FileParser.getLineData(readLine);
            }
        }
    }

    public Integer getRoamerLimit() {
        return roamerLimit;
    }

    public int getAreaLeft() {
        return areaLeft;
    }

    public int getAreaRight() {
        return areaRight;
    }

    public int getAreaTop() {
        return areaTop;
    }

    public int getAreaBottom() {
        return areaBottom;
    }

    /**
     * Both bounds are inclusive on each axis. Without an area line every bound is 0, so only (0,0)
     * matches.
     */
    public boolean isInTheMatrix(int x, int y) {
        return x >= areaLeft && x <= areaRight && y >= areaTop && y <= areaBottom;
    }

    public String getQuestThatActivates() {
        return questThatActivates;
    }

    public void setQuestThatActivates(String questThatActivates) {
        this.questThatActivates = questThatActivates;
    }

    public String getQuestThatDisables() {
        return questThatDisables;
    }

    public void setQuestThatDisables(String questThatDisables) {
        this.questThatDisables = questThatDisables;
    }

    public boolean isBlockedByDormantQuest() {
        return isBlockedByDormantQuest;
    }

    public void setBlockedByDormantQuest(boolean isBlockedByDormantQuest) {
        this.isBlockedByDormantQuest = isBlockedByDormantQuest;
    }

    public boolean isDisabledByUnSolvedQuest() {
        return isDisabledByUnSolvedQuest;
    }

    public void setDisabledByUnSolvedQuest(boolean isDisabledByUnSolvedQuest) {
        this.isDisabledByUnSolvedQuest = isDisabledByUnSolvedQuest;
    }

    public Integer getRetinueLimit() {
        return retinueLimit;
    }
    
    public int getMinReward() {
        return minReward;
    }
    
    public int getMaxReward() {
        return maxReward;
    }
}
