/*
 * Moves a monster toward the party during combat according to a randomly chosen approach strategy.
 * getApproachStrategy picks a strategy, which is kept on the Monster through setApproachStrategy;
 * approach then dispatches on it. Each step either chases one player character or sneaks around a
 * side. Every move is checked with CombatManager.monsterCanEnterPosition, and a call with a set
 * strategy and movement allowance left spends one point whether or not a tile was entered.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import com.lorrenor.adungeonhorrordeedpilot.CombatManager;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;

public class MonsterAI {
    private static MonsterAI instance = null;

    private Dice dice = new Dice();

    /**
     * Created on first call; all later calls share the same instance and its Dice.
     */
    public static MonsterAI getInstance(){
        if(instance == null){
            instance = new MonsterAI();
        }
        return instance;
    }

    public ApproachStrategy getApproachStrategy(){
        ApproachStrategy approachStrategy = ApproachStrategy.UNDEFINED;

        // The thresholds split the roll into bands: below 50 chases the nearest character, each
        // following band of ten targets one character type or sneaks left, and 90 or above sneaks
        // right; e.g. a roll of 73 gives SORCEROR.
        int selectionPercentage = dice.rollSpecificRange(1, 100);
        if(selectionPercentage < 50){
            approachStrategy = ApproachStrategy.NEAREST_ENEMY;
        }
        else if(selectionPercentage < 60){
            approachStrategy = ApproachStrategy.WARRIOR;
        }
        else if(selectionPercentage < 70){
            approachStrategy = ApproachStrategy.MARKSMAN;
        }
        else if(selectionPercentage < 80){
            approachStrategy = ApproachStrategy.SORCEROR;
        }
        else if(selectionPercentage < 90){
            approachStrategy = ApproachStrategy.SNEAK_LEFT;
        }
        else{
            approachStrategy = ApproachStrategy.SNEAK_RIGHT;
        }
        return approachStrategy;
    }

    public void approach(Monster monster, Party party, CombatManager combatManager){
        // UNDEFINED falls to default, so a monster without a stored strategy neither moves nor
        // spends allowance.
        switch(monster.getApproachStrategy()){
            case NEAREST_ENEMY:
                approachPlayer(monster, combatManager.selectNearestPlayerCharacter(monster), combatManager);
                break;
            case WARRIOR:
            case MARKSMAN:
            case SORCEROR:
                // The target is taken from the party by type; getPlayerCharacter returns a
                // character only for these three strategies and null for any other.
                approachPlayer(monster, getPlayerCharacter(party, monster.getApproachStrategy()), combatManager);
                break;
            case SNEAK_LEFT:
                approachSneakingFromASide(monster, party, combatManager, SNEAKER_SIDE.LEFT);
                break;
            case SNEAK_RIGHT:
                approachSneakingFromASide(monster, party, combatManager, SNEAKER_SIDE.RIGHT);
                break;
            default:
                break;
        }
    }

    public PlayerCharacter getPlayerCharacter(Party party, ApproachStrategy approachStrategy){
        PlayerCharacter playerCharacter;

        switch(approachStrategy){
            case WARRIOR:
                playerCharacter = party.getPlayerCharacter(PlayerCharacterType.WARRIOR);
                break;
            case MARKSMAN:
                playerCharacter = party.getPlayerCharacter(PlayerCharacterType.MARKSMAN);
                break;
            case SORCEROR:
                playerCharacter = party.getPlayerCharacter(PlayerCharacterType.SORCEROR);
                break;
            default:
                playerCharacter = null;
                break;
        }

        return playerCharacter;
    }

    /**
     * Tries at most one step toward the target, in fixed order: decrease x, increase x, decrease
     * y, increase y, taking the first enterable tile that closes the gap on its axis. For example,
     * a monster at (5,3) with a target at (2,7) steps to (4,3); if (4,3) is blocked it steps to
     * (5,4) instead.
     */
    private void approachPlayer(Monster monster, PlayerCharacter playerCharacter, CombatManager combatManager){
        boolean monsterHasMoved = false;

        if(monster.getMovementAllowance() > 0){
            if (monster.getCombatXPosition() > playerCharacter.getCombatXPosition() && combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition() - 1, monster.getCombatYPosition())) {
                monster.setCombatXPosition(monster.getCombatXPosition() - 1);
                monsterHasMoved = true;
            }

            if (!monsterHasMoved && monster.getCombatXPosition() < playerCharacter.getCombatXPosition() && combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition() + 1, monster.getCombatYPosition())) {
                monster.setCombatXPosition(monster.getCombatXPosition() + 1);
                monsterHasMoved = true;
            }

            if (!monsterHasMoved && monster.getCombatYPosition() > playerCharacter.getCombatYPosition() && combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition(), monster.getCombatYPosition() - 1)) {
                monster.setCombatYPosition(monster.getCombatYPosition() - 1);
                monsterHasMoved = true;
            }

            if (!monsterHasMoved && monster.getCombatYPosition() < playerCharacter.getCombatYPosition() && combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition(), monster.getCombatYPosition() + 1)) {
                monster.setCombatYPosition(monster.getCombatYPosition() + 1);
            }

            // Allowance is spent even when every candidate tile was blocked, so a boxed-in monster
            // still runs out of moves.
            monster.setMovementAllowance(monster.getMovementAllowance() - 1);
        }
    }

    private void approachSneakingFromASide(Monster monster, Party party, CombatManager combatManager, SNEAKER_SIDE sneakerSide){
        boolean monsterHasMoved = false;
        // LEFT steps to x-1 and RIGHT to x+1.
        int direction = sneakerSide == SNEAKER_SIDE.LEFT ? - 1 : 1;

        if(monster.getMovementAllowance() > 0){
            //When on level with the party, close in horizontally
            if(monsterIsOnLevelWithParty(monster, party)){
                // monsterHasMoved is set even if the horizontal step was blocked, so a monster
                // level with the party never tries the side, forward or back steps in that call.
                moveMonsterTowardsPartyHorizontally(monster, combatManager);
                monsterHasMoved = true;
            }

            //Move by the choosen side
            if(!monsterHasMoved && combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition() + direction, monster.getCombatYPosition() )) {
                // Only reached when the monster is not level with any party member.
                monster.setCombatXPosition(monster.getCombatXPosition() + direction);
                monsterHasMoved = true;
            }

            //If no side is available, move forward
            if(!monsterHasMoved && combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition(), monster.getCombatYPosition() + 1)) {
                // Forward here always means y+1, regardless of where the party is.
                monster.setCombatYPosition(monster.getCombatYPosition() + 1);
                monsterHasMoved = true;
            }

            //If it's below party move back
            if(!monsterHasMoved && monsterIsBelowParty(monster, party) && combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition(), monster.getCombatYPosition() - 1)) {
                // Only reached when both the side tile and y+1 are blocked, and only if the
                // monster is at least two rows past some party member.
                monster.setCombatYPosition(monster.getCombatYPosition() - 1);
            }
            monster.setMovementAllowance(monster.getMovementAllowance() -1);
        }
    }

    /**
     * When the X positions are equal, the monster steps to +1. It stays put when that tile cannot be
     * entered.
     */
    private void moveMonsterTowardsPartyHorizontally(Monster monster, CombatManager combatManager){
        // The horizontal target is the single character CombatManager reports as nearest, not the
        // party as a whole.
        PlayerCharacter playerCharacter = combatManager.selectNearestPlayerCharacter(monster);
        if (monster.getCombatXPosition() > playerCharacter.getCombatXPosition()) {
            if (combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition() - 1, monster.getCombatYPosition())) {
                monster.setCombatXPosition(monster.getCombatXPosition() - 1);
            }
        } else if (combatManager.monsterCanEnterPosition(monster, monster.getCombatXPosition() + 1, monster.getCombatYPosition())) {
            monster.setCombatXPosition(monster.getCombatXPosition() + 1);
        }
    }

    /**
     * True as soon as any one character is two or more rows smaller in y than the monster: a
     * character at y 5 makes a monster at y 7 count as below, but not one at y 6. An empty party
     * gives false.
     */
    private boolean monsterIsBelowParty(Monster monster, Party party){
        boolean result = false;

        for(PlayerCharacter playerCharacter: party.getPlayerCharacters()){
            if(monster.getCombatYPosition() > playerCharacter.getCombatYPosition() + 1){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * With int positions the two bounds together mean equal y: a character at y 5 matches only a
     * monster at y 5. One matching character is enough; an empty party gives false.
     */
    private boolean monsterIsOnLevelWithParty(Monster monster, Party party){
        boolean result = false;

        for(PlayerCharacter playerCharacter: party.getPlayerCharacters()){
            if(monster.getCombatYPosition() < playerCharacter.getCombatYPosition() + 1 &&
               monster.getCombatYPosition() > playerCharacter.getCombatYPosition() -1 ){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * UNDEFINED is never returned by getApproachStrategy; it marks a monster whose strategy was
     * not set.
     */
    public enum ApproachStrategy {
        UNDEFINED,
        NEAREST_ENEMY,
        WARRIOR,
        MARKSMAN,
        SORCEROR,
        SNEAK_LEFT,
        SNEAK_RIGHT
    }

    private enum SNEAKER_SIDE{
        LEFT,
        RIGHT
    }
}
