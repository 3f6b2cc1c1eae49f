/*
 * Groups the player characters that move as one map entity and applies party-wide work to each of
 * them in list order: graphics sync, physics, spells and removing magic effects. save writes a
 * party section holding the gold coins and each character's own section. load reads those lines
 * back into characters that must already be in the list, since it matches each saved type to an
 * existing member. The combat queries only consider living characters and use each character's
 * combat position.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;

import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Party extends Entity{
    
    
    List<PlayerCharacter> playerCharacters = new ArrayList<>();
    
    
    
    /**
     * Sets the map tile position and icon; members are added later through addPlayerCharacter.
     */
    public Party(int xPosition, int yPosition, Bitmap icon) {
        this.xTilePosition = xPosition;
        this.yTilePosition = yPosition;
        setIcon(icon);
}
    
    public void addPlayerCharacter(PlayerCharacter playerCharacter) {
        playerCharacters.add(playerCharacter);
    }

    public List<PlayerCharacter> getPlayerCharacters() {
        return playerCharacters;
    }

    public void synchronizePlayerCharacterHealthStatGraphics() {
        for (PlayerCharacter playerCharacter : playerCharacters) {
            playerCharacter.synchronizeHealthStatGraphic();
        }
    }
    
    public void synchronizePlayerCharacterMagicStatGraphics() {
        for (PlayerCharacter playerCharacter : playerCharacters) {
            playerCharacter.synchronizeMagicStatGraphic();
        }
    }
    
    public void updatePhysics(long frameTime) {
        for (PlayerCharacter playerCharacter : playerCharacters) {
            playerCharacter.updatePhysics(frameTime);
        }
    }
    
    /**
     * Writes the key, section start, gold line, each character's block and section end, in that
     * order, with indents of two and four spaces.
     */
    public void save() { 
        FileIO.writeLine("  " + FileParser.getPartyKey());
        FileIO.writeLine("  " + FileParser.getSectionStart());
        FileIO.writeLine("    " + FileParser.getGoldCoinsKey() + goldCoins);
        for (PlayerCharacter playerCharacter :  playerCharacters) {
            playerCharacter.save();
        }
        FileIO.writeLine("  " + FileParser.getSectionEnd());
    }
    
    /**
     * Stops at the first end-section line. Each player line is handed to the member of that type,
     * which reads its own lines. This relies on that member already being in the list, since
     * getPlayerCharacter returns null otherwise.
     */
    public void load() throws IOException {
        try {
            FileParser.moveToDataStart();
            String readLine;
            while ((readLine = FileIO.readLine()) != null) {
                if (FileParser.lineIsEndSection(readLine)) {
                    break;
                } else if (FileParser.lineContainsKey(readLine, FileParser.getGoldCoinsKey())) {
                    goldCoins = Integer.parseInt(FileParser.getLineData(readLine));
                } else if (FileParser.lineContainsKey(readLine, FileParser.getPlayerKey())) {
                    PlayerCharacterType type = PlayerCharacterType.getFromDescription(FileParser.getLineData(readLine));
                    PlayerCharacter playerCharacter = getPlayerCharacter(type);
                    playerCharacter.load();
                }
            }
        }
        catch (IOException e) {
            // A read failure stops loading with whatever values were already read, and is passed
            // on so that the caller knows the load failed.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Returns the first member of the given type in list order, or null if none matches.
     */
    public PlayerCharacter getPlayerCharacter(PlayerCharacterType type) {
        PlayerCharacter playerCharacter = null;
        for (PlayerCharacter p : playerCharacters) {
            if (p.getType() == type) {
                playerCharacter = p;
                break;
            }
        }
        return playerCharacter;
    }
    
    /**
     * The party's psyche is the highest psyche of any member. It is 0 for an empty party or when
     * no member is above 0.
     */
    @Override
    public int getPsyche () {
        int psyche = 0;
        for (PlayerCharacter p : playerCharacters) {
            if (p.getPsyche() > psyche) {
                psyche = p.getPsyche();
            }
        }
        return psyche;
    }
    
    public void addGoldCoins (int goldCoins) {
        this.goldCoins += goldCoins;
    }
    
    /**
     * Sorts by ascending agility, then reverses the list, so the highest agility comes first. For
     * A=5, B=9, C=5 the stable sort gives A, C, B and the reverse gives B, C, A, so ties end up in
     * reverse of their earlier order.
     */
    public void sortAfterAgility() {
        Collections.sort(playerCharacters, new agilityComparator());
        Collections.reverse(playerCharacters);
    }

    /**
     * True when no member is alive, and also when the party is empty.
     */
    public boolean isDestroyed () {
        boolean destroyed = true;
        for (PlayerCharacter playerCharacter :  playerCharacters) {
            if (playerCharacter.isAlive()) {
                destroyed = false;
                break;
            }
        }
        return destroyed;
    }

    /**
     * True while any character still shows a hit, shield or miss animation.
     */
    public boolean isAnimatingForCombat() {
        for (PlayerCharacter playerCharacter : playerCharacters) {
            if (playerCharacter.isAnimatingForCombat()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only members of the sorceror type get a spell list.
     */
    public void addSpells(SpellFactory spellFactory) {
        for (PlayerCharacter p : playerCharacters) {
            if (p.getType() == PlayerCharacterType.SORCEROR) {
             p.populateSpellList(spellFactory);
            }
        }
    }
    
    /**
     * Dead members are ignored, so a fallen character's square counts as free.
     */
    public boolean isPlayerAt (int x, int y) {
        boolean isPlayerHere = false;
        for (PlayerCharacter playerCharacter :  playerCharacters) {
            if (playerCharacter.isAlive() && x == playerCharacter.getCombatXPosition () && y == playerCharacter.getCombatYPosition ()) {
                isPlayerHere = true;
                break;
            }
        }
        return isPlayerHere;
    }
    
    /**
     * Returns the first living member standing on the square, or null.
     */
    public PlayerCharacter getSelectedPlayerCharacterAt (int x, int y) {
        PlayerCharacter gottenPlayerCharacter = null;
        for (PlayerCharacter playerCharacter :  playerCharacters) {
            if (playerCharacter.isAlive() && x == playerCharacter.getCombatXPosition () && y == playerCharacter.getCombatYPosition ()) {
                gottenPlayerCharacter = playerCharacter;
                break;
            }
        }
        return gottenPlayerCharacter;
    }
    
    @Override
    public void removeMagicEffects(){
        for (PlayerCharacter playerCharacter :  playerCharacters) {
            playerCharacter.removeMagicEffects();
        }
    }
    
    /**
     * Looks for another living member within one square on both axes, diagonals included. Members
     * of the bodyguard's own type are skipped. With the bodyguard at (4,4), a member at (5,3)
     * counts and one at (6,4) does not.
     */
    public boolean playerIsClose (PlayerCharacter bodyGuard) {
        boolean isClose = false;
        for (PlayerCharacter player : getPlayerCharacters()) {
            if (!player.isAlive() || player.getType() == bodyGuard.getType ()) {
                continue;
            } else if (player.getCombatXPosition() < bodyGuard.getCombatXPosition () + 2 &&
                    player.getCombatXPosition() > bodyGuard.getCombatXPosition () - 2) {
                if (player.getCombatYPosition() < bodyGuard.getCombatYPosition () + 2 &&
                        player.getCombatYPosition() > bodyGuard.getCombatYPosition() - 2) {
                    isClose = true;
                    break;
                }
            }
        }
        return isClose;
    }
    
    /**
     * True as soon as any living member reports the monster close by its own monsterIsClose test.
     */
    public boolean playerIsClose (Monster monster) {
        boolean isClose = false;
        for (PlayerCharacter player : getPlayerCharacters()) {
            if (player.isAlive()) {
                if (player.monsterIsClose (monster)) {
                    isClose = true;
                    break;
                }
            }
        }
        return isClose;
    }
    
    private class agilityComparator implements Comparator<PlayerCharacter> {

        @Override
        public int compare(PlayerCharacter lhs, PlayerCharacter rhs) {
            // Orders by ascending agility; equal agility compares as 0.
            return lhs.getAgility() < rhs.getAgility() ? -1 : lhs.getAgility() > rhs.getAgility() ? 1 : 0;
        }
    }
}
