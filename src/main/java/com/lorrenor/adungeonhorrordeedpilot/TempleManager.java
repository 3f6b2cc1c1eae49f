/*
 * Runs the temple screen, where party members are healed or brought back to life for gold.
 * setParty and start must be called before input or drawing, because the party, its selector list
 * and the temple's value are used without checks. Each touch goes to the town crier while it is
 * active; otherwise it moves the selection, heals, shows info or leaves. Healing costs wound size
 * times the temple value, and a dead member costs twice that.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.Party;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterSelectionScroll;

public class TempleManager {
    /**
     * Its value is the price per point of wound.
     */
    private Encounter temple;
    private Party party;
    private PlayerCharacter activePlayer;
    /**
     * Holds the message built by showInfo before it is given to the crier.
     */
    private String crierInfoText = "";

    //----- Compound Objects
    private PlayerCharacterSelectionScroll playerSelector = new PlayerCharacterSelectionScroll(MainView.getTileWidth());
    private TownCrier townCrier = new TownCrier(MainView.getTileWidth());

    private ButtonImagePalette buttonImagePalette = ButtonImagePalette.getInstance();

    //----- Setup
    private void prepareButtonsPlayerSelection(Bitmap[] buttonImages){
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.HEAL);
        buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
    }

    public void prepareButtons(Bitmap[] buttonImages){
        prepareButtonsPlayerSelection(buttonImages);
    }

    //----- Reaction to User Input
    private void handleTownCrierResponse(TownCrier townCrier){
        // Only an "aye" closes the crier; other responses leave it active.
        if (townCrier.hasGottenAnAye()){
            this.townCrier.deActivate();
        }
    }

    private void pressButtonsCharacterSelection(int touchX, int touchY, TouchArea userButtonPressed, MainView mainView){
        int donationAmount;

        if (townCrier.isActive()) {
            townCrier.pressButton(touchX, touchY);
            if (townCrier.hasGottenAResponse())
                handleTownCrierResponse(townCrier);
        }
        else {
            switch (userButtonPressed)
            {
                case BUTTON_TOP:
                    playerSelector.moveSelectionUp();
                    break;
                case BUTTON_TOP_RIGHT:
                    activePlayer = playerSelector.getSelection();
                    // A living member pays the healing fee and a dead one pays the resurrection
                    // fee.
                    if (activePlayer.isAlive())
                        donationAmount = getHealingFee(activePlayer);
                    else
                        donationAmount = getResurrectionFee(activePlayer);

                    // The gold check comes before the health check. For example, a fee of 30 with
                    // 12 coins asks for 30 - 12 = 18 more.
                    if (party.getGoldCoins() < donationAmount)
                        townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + activePlayer.getName() + ", thou shalt aquire " +
                                (donationAmount - party.getGoldCoins()) + " more Gold Coins before we can help you!",
                                null);
                    else if (activePlayer.getCurrentHealth() >= activePlayer.getHealth())
                        townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + activePlayer.getName() + " does not require any healing!",
                                null);
                    else
                        healPlayer(temple.getValue());
                    break;
                case BUTTON_BOTTOM_RIGHT:
                    showInfo(playerSelector.getSelection());
                    break;
                case BUTTON_CENTER:
                    mainView.shiftGameState(MainView.GameState.WORLD_TRAVEL);
                    break;
                case BUTTON_BOTTOM:
                    playerSelector.moveSelectionDown();
                    break;
                case BUTTON_TOP_LEFT:
                case BUTTON_CENTER_RIGHT:
                case BUTTON_CENTER_LEFT:
                case BUTTON_BOTTOM_LEFT:
                case GAME_VIEW:
                case NOWHERE:
                default:
                    break;
            }
        }
    }
    
    private void showInfo(PlayerCharacter playerCharacter){
        // With no selection nothing is shown.
        if (playerCharacter != null)
        {
            if (playerCharacter.isAlive()) {
                if (!playerCharacter.isWounded())
                    crierInfoText = playerCharacter.getName() + " does not require healing...";
                else
                    crierInfoText = playerCharacter.getName() + "&has " + playerCharacter.getCurrentHealth() + "/" +
                            playerCharacter.getHealth() + " health points and can be healed by donating " +
                            getHealingFee(playerCharacter) + " Gold Coins";
            }
            else
                crierInfoText = "A donation of " + getResurrectionFee(playerCharacter) + " Gold Coins will resurrect " +
                        playerCharacter.getName();
            townCrier.showInfo(TownCrier.PROCLAMATION_INTRO + "&&" +
                    crierInfoText, null);
        }
    }

    private int getHealingFee(PlayerCharacter playerCharacter)
    {
        // Example: a wound size of 5 at a temple value of 3 costs 15 gold; resurrection costs 30.
        return playerCharacter.getWoundSize() * temple.getValue();
    }

    private int getResurrectionFee(PlayerCharacter playerCharacter)
    {
        return getHealingFee(playerCharacter) * 2;
    }

    private void healPlayer(int donationStep)
    {
        int incomeValue = 0;

        if (activePlayer.isAlive()) {
            incomeValue = getHealingFee(activePlayer);
            party.setGoldCoins(party.getGoldCoins() - incomeValue);
            // incomeValue is reused to hold the healed points for the message, after the gold has
            // been taken.
            incomeValue = activePlayer.getHealth() - activePlayer.getCurrentHealth();
            activePlayer.setCurrentHealth(activePlayer.getHealth());
            townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + activePlayer.getName() + " recieved " +
                incomeValue + " points of healing", null);
        }
        else
        {
            incomeValue = getResurrectionFee(activePlayer);
            party.setGoldCoins(party.getGoldCoins() - incomeValue);
            // A resurrected member returns with a quarter of max health plus one, using integer
            // division: max 20 gives 20 / 4 + 1 = 6.
            activePlayer.setCurrentHealth((activePlayer.getHealth() / 4) + 1);
            townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + activePlayer.getName() + " has been resurrected!",
                null);
        }
        // Runs after both healing and resurrection, so the health graphic matches the new current
        // health.
        activePlayer.synchronizeHealthStatGraphic();
    }

    public void pressButtons(int touchX, int touchY, TouchArea userButtonPressed, MainView mainView){
        pressButtonsCharacterSelection(touchX, touchY, userButtonPressed, mainView);
    }

    //----- Draw
    public void draw(Canvas baseCanvas){
        if (townCrier.isActive())
            townCrier.draw(baseCanvas);
        else
            playerSelector.draw(baseCanvas, "Which party member requires healing?");

    }

    public void setParty(Party party) {
        this.party = party;
        // The selector shows the party's member list, so this must come before drawing or
        // selection.
        playerSelector.setPlayers(party.getPlayerCharacters());
    }

    public void start(Encounter temple)
    {
        // Sets the encounter whose value prices every fee until start is called again.
        this.temple = temple;
    }
}
