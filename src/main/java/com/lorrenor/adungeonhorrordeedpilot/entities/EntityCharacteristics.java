/*
 * Abstract base that holds an entity's stats with plain getters and setters, plus the d6 and d100
 * that its tests roll. Life and wound state are derived from current health against the maximum,
 * and psycheTest compares a d100 roll with psyche. The setters do no range checks, so callers keep
 * current values within their maxima.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;

/**
 * The stats every entity carries, with the dice its tests roll; Entity builds its actions on them.
 */
public abstract class EntityCharacteristics {

    /**
     * Each instance gets its own dice. The fields are protected and not final, so a subclass can
     * swap them; the combat test does this with scripted dice.
     */
    protected Dice d6 = new Dice(6);
    protected Dice d100 = new Dice(100);

    protected String name = "";
    protected int experienceLevel;
    protected int experience;
    /**
     * The experience total at which the next level is granted; the combat test expects 50 at level
     * 0 and 100 at level 1.
     */
    protected int nextExperienceLimit;
    protected int health;
    protected int currentHealth;
    protected int magic;
    protected int currentMagic;
    /**
     * Total armour subtracted from damage; callers fold the armour bonus in when they set it.
     */
    protected int armour;
    protected int movement;
    protected int melee;
    protected int ballistics;
    protected int strength;
    protected int agility;
    protected int psyche;
    protected int armourBonus;
    protected int healthPerLevelBonus;
    protected int goldCoins;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getExperienceLevel() {
        return experienceLevel;
    }

    public void setExperienceLevel(int experienceLevel) {
        this.experienceLevel = experienceLevel;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public int getNextExperienceLimit() {
        return nextExperienceLimit;
    }

    public void setNextExperienceLimit(int nextExperienceLimit) {
        this.nextExperienceLimit = nextExperienceLimit;
    }

    public int getHealth() {
        return health;
    }

    public void setHealth(int health) {
        this.health = health;
    }

    public int getCurrentHealth() {
        return currentHealth;
    }

    /**
     * Not clamped to the maximum: character generation sets it before the maximum.
     */
    public void setCurrentHealth(int currentHealth) {
        this.currentHealth = currentHealth;
    }

    public int getMagic() {
        return magic;
    }

    public void setMagic(int magic) {
        this.magic = magic;
    }

    public int getCurrentMagic() {
        return currentMagic;
    }

    public void setCurrentMagic(int currentMagic) {
        this.currentMagic = currentMagic;
    }

    public int getArmour() {
        return armour;
    }

    public void setArmour(int armour) {
        this.armour = armour;
    }

    public int getMovement() {
        return movement;
    }

    public void setMovement(int movement) {
        this.movement = movement;
    }

    public int getMelee() {
        return melee;
    }

    public void setMelee(int melee) {
        this.melee = melee;
    }

    public int getBallistics() {
        return ballistics;
    }

    public void setBallistics(int ballistics) {
        this.ballistics = ballistics;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public int getAgility() {
        return agility;
    }

    public void setAgility(int agility) {
        this.agility = agility;
    }

    public int getPsyche() {
        return psyche;
    }

    public void setPsyche(int psyche) {
        this.psyche = psyche;
    }

    public int getArmourBonus() {
        return armourBonus;
    }

    public void setArmourBonus(int armourBonus) {
        this.armourBonus = armourBonus;
    }

    public int getHealthPerLevelBonus() {
        return healthPerLevelBonus;
    }

    public void setHealthPerLevelBonus(int healthPerLevelBonus) {
        this.healthPerLevelBonus = healthPerLevelBonus;
    }

    public int getGoldCoins() {
        return goldCoins;
    }

    public void setGoldCoins(int goldCoins) {
        this.goldCoins = goldCoins;
    }

    /**
     * Zero counts as dead, and so does a negative value: a current health of -3 gives false.
     */
    public boolean isAlive() {
        return currentHealth > 0;
    }

    public boolean isDead() {
        return !isAlive();
    }

    /**
     * A current value above the maximum, which the setter allows, reports not wounded.
     */
    public boolean isWounded() {
        return currentHealth < health;
    }

    /**
     * A d100 roll not above psyche plus the modifier passes, as the other d100 tests do.
     */
    public boolean psycheTest(int modifier) {
        // With psyche 40 and modifier -10, a roll of 30 passes and 31 fails; a target of zero or
        // below fails every positive roll.
        return d100.roll() <= psyche + modifier;
    }
}
