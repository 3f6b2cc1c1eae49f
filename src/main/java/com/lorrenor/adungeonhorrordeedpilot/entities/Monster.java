/*
 * Holds a monster's non-combat data on top of Entity: the approach strategy that MonsterAI reads
 * each step, and the experience and treasure values that MonsterFactory fills in. It also keeps a
 * visibility flag that plays the monster's sound when the monster is revealed, and checks the
 * monster's tile position against a viewport rectangle.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Rect;

import com.lorrenor.adungeonhorrordeedpilot.utilities.SoundPlayer;

public class Monster extends Entity {
    /**
     * Starts as UNDEFINED, which MonsterAI.approach treats as no movement until a strategy is set.
     */
    private MonsterAI.ApproachStrategy approachStrategy = MonsterAI.ApproachStrategy.UNDEFINED;
    private int experienceReward;
    private int treasureProbability;
    private int goldCoinTreasureDiceSize;
    private int treasureMinValue;
    private int treasureMaxValue;
    /**
     * Key that MonsterFactory looks up in its definition index when building this monster.
     */
    private String entityName;
    private boolean isVisible;

    public Monster(String monsterName ){
        super();
        this.entityName = monsterName;
    }

    public int getExperienceReward() {
        return experienceReward;
    }

    public void setExperienceReward(int experienceReward) {
        this.experienceReward = experienceReward;
    }

    public void setVisible(boolean isVisible){
        // The sound plays only on a change from hidden to visible, so repeated calls with true
        // stay silent; the flag starts false, so the first reveal plays it.
        if(!this.isVisible && isVisible){
            SoundPlayer.getInstance().playMonsterSound(getName());
        }
        this.isVisible = isVisible;
    }

    public boolean isVisible(){
        return isVisible;
    }

    public boolean hasTreasure(){
        // Returns true for a d100 roll of 10 or less: 10 gives true, 11 gives false.
        return d100.roll() <= 10;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public int getTreasureProbability() {
        return treasureProbability;
    }

    public void setTreasureProbability(int treasureProbability) {
        this.treasureProbability = treasureProbability;
    }

    public int getGoldCoinTreasureDiceSize() {
        return goldCoinTreasureDiceSize;
    }

    public void setGoldCoinTreasureDiceSize(int goldCoinTreasureDiceSize) {
        this.goldCoinTreasureDiceSize = goldCoinTreasureDiceSize;
    }

    public int getTreasureMinValue() {
        return treasureMinValue;
    }

    public void setTreasureMinValue(int treasureMinValue) {
        this.treasureMinValue = treasureMinValue;
    }

    public int getTreasureMaxValue() {
        return treasureMaxValue;
    }

    public void setTreasureMaxValue(int treasureMaxValue) {
        this.treasureMaxValue = treasureMaxValue;
    }

    public boolean isInViewPort(Rect viewPort){
        // Left and top edges are inclusive, right and bottom exclusive: with left 0 and right 10,
        // tile x 9 is inside and x 10 is outside.
        return xTilePosition >= viewPort.left && xTilePosition < viewPort.right &&
               yTilePosition >= viewPort.top && yTilePosition < viewPort.bottom;
    }

    public MonsterAI.ApproachStrategy getApproachStrategy() {
        return approachStrategy;
    }

    public void setApproachStrategy(MonsterAI.ApproachStrategy approachStrategy) {
        this.approachStrategy = approachStrategy;
    }
}
