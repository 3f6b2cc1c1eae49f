/*
 * Runs the world-travel screen: it maps the nine touch buttons to party moves and actions, finds
 * what sits on the party's tile, and starts combat, shopping, temple visits, treasure picking,
 * portal travel or quest dialogs. Each action is shown through the town crier, and crierState
 * records which question is pending, so the next button press while the crier is active goes to
 * handleTownCrierResponse instead of moving the party. Quest progress lives in several lists
 * (solved plots, active and solved quests, plot keys, open portals) that are saved and read
 * section by section and pushed into the current map whenever it changes. The party, map, combat
 * manager and item factory come in through setters and must be set before the button and encounter
 * methods run.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityPalette;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityType;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.Monster;
import com.lorrenor.adungeonhorrordeedpilot.entities.Party;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterManager;
import com.lorrenor.adungeonhorrordeedpilot.entities.QuestViewScroll;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WorldTravelManager
{
    /**
     * Set from outside through setCombatManager; both combat-start paths call it without a null
     * check.
     */
    private CombatManager                    combatManager;
    private PlayerCharacterManager           playerCharacterManager;
    private ItemFactory                      itemFactory;
    /**
     * Replaced rather than filled in place: prepareForShopping points it at the chosen shop's own
     * item list.
     */
    private List<Item>                       shopInventory          = new ArrayList<Item>();
    /**
     * Shops cached by encounter title, so a shop keeps its stock between visits until it reports
     * being too old or clearShops empties the cache.
     */
    HashMap<String, Shop>                    shopLookup             = new HashMap<String, Shop>();
    /**
     * These three, together with activePortal, describe what is on the current tile;
     * checkForEncounters resets them all to null and sets at most one of them each time it runs.
     */
    private Encounter                        shopEncounter          = null;
    private Encounter                        templeEncounter        = null;
    private Encounter                        questEncounter         = null;
    private GameMap                          currentMap;
    /**
     * Items from the last stash; the STASH_FOUND answer only switches to treasure picking when
     * this list is not empty.
     */
    private List<Item>                       foundTreasure          = new ArrayList<Item>();
    /**
     * Items the party dropped, held until the next successful move, when they are left as a stash
     * on the tile being left.
     */
    private List<Item>                       ditchedTreasure        = null;
    private Party                            party;
    private ButtonImagePalette               buttonImagePalette;
    private Portal                           activePortal;
    /**
     * Plot titles already completed; questIsSolved checks a quest's goal against this list, and
     * each stash adds its title on pickup.
     */
    private List<String>                     solvedPlots            = new ArrayList<String>();
    private List<Encounter>                  activeQuests           = new ArrayList<Encounter>();
    private List<Encounter>                  solvedQuests           = new ArrayList<Encounter>();
    /**
     * Keys granted by started quests and stashes; a portal with a non-empty plot key opens once
     * its key is in this list.
     */
    private List<String>                     plotKeys               = new ArrayList<String>();
    /**
     * Portals the player has unlocked, matched by value in isOpened rather than by object
     * identity.
     */
    private List<Portal>                     openPortals            = new ArrayList<Portal>();
    private EntityPalette                    entityPalette;
    private TownCrier                        townCrier;
    /**
     * Scratch list rebuilt on each visit to the quest screen and passed to questViewScroll.
     */
    private List<Encounter>                  questOverView          = new ArrayList<Encounter>();
    private QuestViewScroll                  questViewScroll        = null;
    /**
     * Guard locks that stop a second combat or treasure start while one is already in progress;
     * each one is only taken with tryLock.
     */
    Lock                                     roamerCombatLock       = new ReentrantLock();
    Lock                                     treasureLock           = new ReentrantLock();
    Lock                                     combatLock             = new ReentrantLock();
    /**
     * Roaming monster found on the party's tile, stored here so intiateRoamerCombat can read it
     * after the lock is taken.
     */
    private Monster                          monster;
    /**
     * Which crier question is pending; it decides what an answer does and returns to PASSIVE once
     * that answer is handled.
     */
    private CrierState crierState;
    
    public enum CrierState {PASSIVE, EXIT_GAME, PORTAL, PORTAL_LOCKED, PORTAL_OPENED, SHOP, TEMPLE, STASH_FOUND, QUEST_START, QUEST_INFO, QUEST_SOLVED};
    
    /**
     * Needs MainView's tile width to be known already, since the crier and the quest scroll are
     * sized from it.
     */
    public WorldTravelManager()
    {
        crierState = CrierState.PASSIVE;
        buttonImagePalette = ButtonImagePalette.getInstance();
        entityPalette = EntityPalette.getInstance();
        townCrier = new TownCrier(MainView.getTileWidth());
        questViewScroll = new QuestViewScroll(MainView.getTileWidth());
    }
    
    /**
     * Fills the nine-slot button array for the travel screen; the centre slot is then replaced to
     * match what is on the party's tile, so party and currentMap must already be set.
     */
    public void prepareButtonsWorldTravel(Bitmap[] buttonImages)
    {
        
        buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.LOG_BOOK);
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.PLAYER);
        buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_LEFT);
        buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_RIGHT);
        buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.HOME);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.SAVE);
        checkForPortalsAndInteractions(party.getXPosition(), party.getYPosition(), buttonImages);
    }
    
    /**
     * Only TOP, CENTER, BOTTOM and BOTTOM_RIGHT carry actions here, matching the cases handled in
     * pressButtonQuestView.
     */
    public void prepareButtonsQuestView(Bitmap[] buttonImages)
    {
        buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
        buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
    }
    
    /**
     * Acts on the player's answer to the pending crier question, then closes the crier and resets
     * the state to PASSIVE, except when a quest is accepted.
     */
    private void handleTownCrierResponse(TownCrier myCrier, MainView mainView)
    {
        switch (crierState)
        {
        case EXIT_GAME:
            if (myCrier.hasGottenAnAye())
            {
                mainView.shiftGameState(MainView.GameState.START_SCREEN);
            }
            break;
            
        // Falls through on purpose: the portal is recorded as open whatever the answer, then
        // handled like an ordinary open portal.
        case PORTAL_OPENED:
            openPortals.add(activePortal);
        case PORTAL:
            if (myCrier.hasGottenAnAye())
            {
                mainView.shiftGameState(MainView.GameState.ENTER_PORTAL);
            }
            break;
        
        case SHOP:
            if (myCrier.hasGottenAnAye())
            {
                mainView.shiftGameState(MainView.GameState.SHOPPING);
            }
            break;
        
        case TEMPLE:
            if (myCrier.hasGottenAnAye())
            {
                mainView.shiftGameState(MainView.GameState.TEMPLE);
            }
            break;
        
        case STASH_FOUND:
            if (myCrier.hasGottenAnAye() && foundTreasure.size() > 0)
            {
                mainView.shiftGameState(MainView.GameState.TREASURE_PICKING);
            }
            break;
            
        // Accepting a quest activates it, stores its plot key if it has one, syncs the map's
        // monsters and dormant encounters, then calls handleQuest again so the crier at once shows
        // the quest's next message; the early return keeps that new dialog open instead of closing
        // it.
        case QUEST_START:
            if(myCrier.hasGottenAnAye())
            {
                activeQuests.add(questEncounter);
                if(questEncounter.getPlotKey().length() > 0)
                {
                    plotKeys.add(questEncounter.getPlotKey());
                }
                currentMap.synchronizeQuestRelatedMonsterMatrices(activeQuests, solvedQuests);
                currentMap.synchronizeDormantQuestEncounters(activeQuests, solvedQuests);
                handleQuest(questEncounter);
                return;
            }
            break;
            
        // No aye check here: the solved state is pushed into the map, and the case falls through
        // to return to world travel.
        case QUEST_SOLVED:
            currentMap.synchronizeQuestRelatedMonsterMatrices(activeQuests, solvedQuests);
            currentMap.synchronizeSolvedQuestEncounters(solvedQuests);
            
        case QUEST_INFO:
            mainView.shiftGameState(MainView.GameState.WORLD_TRAVEL);
            
            
        default:
            break;
        }
        
        townCrier.deActivate();
        crierState = CrierState.PASSIVE;
    }
    
    public boolean crierIsActive()
    {
        return townCrier.isActive();
    }
    
    /**
     * While the crier is showing, a touch goes to its buttons and only a complete response is
     * acted on; otherwise the touch area picks a move or an action.
     */
    public void pressButtonWorldTravel(int xPos, int yPos, TouchArea touchArea, MainView mainView)
    {
        if (townCrier.isActive())
        {
            townCrier.pressButton(xPos, yPos);
            if (townCrier.hasGottenAResponse())
            {
                handleTownCrierResponse(townCrier, mainView);
            }
        }
        else
        {
            // newX and newY start at the party's position and only the four arrow buttons change
            // them, so for example BUTTON_TOP at (5,5) gives (5,4) and a move is tried, while
            // every other button leaves them equal and no move happens.
            int newX = party.getXPosition();
            int newY = party.getYPosition();
            
            switch (touchArea)
            {
            case BUTTON_TOP_LEFT:
                prepareQuestView();
                mainView.shiftGameState(MainView.GameState.QUEST_VIEW);
                break;
            
            case BUTTON_TOP:
                newY--;
                break;
            
            case BUTTON_TOP_RIGHT:
                mainView.shiftGameState(MainView.GameState.CHARACTER_MANAGEMENT);
                break;
            
            case BUTTON_CENTER_LEFT:
                newX--;
                break;
            
            // The centre button acts on whatever checkForEncounters found on this tile, checked in
            // the order portal, shop, temple, quest.
            case BUTTON_CENTER:
                if (activePortal != null)
                {
                    handlePortal(activePortal);
                }
                else if (shopEncounter != null)
                {
                    prepareForShopping();
                    crierState = CrierState.SHOP;
                }
                else if (templeEncounter != null)
                {
                    // "&&" is used as a separator inside crier text. The plural is chosen from the
                    // donation value: a value of 1 gives "1 Gold Coin per health point", a value
                    // of 3 gives "3 Gold Coins per health point".
                    String info = TownCrier.PROCLAMATION_SHOUT + templeEncounter.getTitle() + "&&" + templeEncounter.getMessage();
                    info += "&&The required donation is " + templeEncounter.getValue() + " Gold Coin" + (templeEncounter.getValue() > 1 ? "s" : "") + " per health point. Are you interested?";
                    townCrier.showDecision(info, entityPalette.getEntry(templeEncounter.getEntityName()));
                    crierState = CrierState.TEMPLE;
                }
                else if (questEncounter != null)
                {
                    handleQuest(questEncounter);
                }
                break;
            
            case BUTTON_CENTER_RIGHT:
                newX++;
                break;
            
            case BUTTON_BOTTOM_LEFT:
                // No icon is passed, so the crier shows this question without a picture.
                townCrier.showDecision(TownCrier.PROCLAMATION_SHOUT + "Art thou sure thy wish is to quit the current game?", null);
                crierState = CrierState.EXIT_GAME;
                break;
            
            case BUTTON_BOTTOM:
                newY++;
                break;
            
            case BUTTON_BOTTOM_RIGHT:
                mainView.shiftGameState(MainView.GameState.SAVING_GAME);
                break;
            }
            
            if (party.getXPosition() != newX || party.getYPosition() != newY)
            {
                moveParty(newX, newY, mainView);
            }
        }
        
    }
    
    /**
     * Same crier handling as on the travel screen; otherwise the top and bottom buttons move the
     * selection, the centre leaves the quest screen, and bottom right shows the selected quest.
     */
    public void pressButtonQuestView(int xPos, int yPos, TouchArea touchArea, MainView mainView)
    {
        if (townCrier.isActive())
        {
            townCrier.pressButton(xPos, yPos);
            if (townCrier.hasGottenAResponse())
            {
                handleTownCrierResponse(townCrier, mainView);
            }
        }
        else
        {
            switch (touchArea)
            {
            case BUTTON_TOP:
                questViewScroll.moveSelectionUp();
                break;
            
            case BUTTON_CENTER:
                mainView.shiftGameState(MainView.GameState.WORLD_TRAVEL);
                break;
            
            case BUTTON_BOTTOM:
                questViewScroll.moveSelectionDown();
                break;
            
            case BUTTON_BOTTOM_RIGHT:
                // The size check means nothing is shown when the list is empty.
                if(questViewScroll.getNumberOfItems() > 0){
                    townCrier.showInfo(questViewScroll.getInfoOFSelection(), questViewScroll.getIconOfSelection());
                }
                break;
            }
        }
    }

    /**
     * Lists active quests first and solved quests after them, leaving out gossip encounters in
     * both lists.
     */
    private void prepareQuestView()
    {
        questOverView.clear();
        for(int i = 0; i < activeQuests.size(); i++)
        {
            if(!activeQuests.get(i).isGossip())
            {
                questOverView.add(activeQuests.get(i));
            }
        }
        for(int i = 0; i < solvedQuests.size(); i++)
        {
            if(!solvedQuests.get(i).isGossip())
            {
                questOverView.add(solvedQuests.get(i));
            }
        }
        questViewScroll.setItems(questOverView);
    }
    
    /**
     * An open portal asks whether to enter; a locked one only informs, opening when its plot key
     * has been earned and staying locked when it has not.
     */
    private void handlePortal(Portal portal)
    {
        if(isOpened(portal))
        {
            townCrier.showDecision(TownCrier.PROCLAMATION_SHOUT + portal.message, null);
            crierState = CrierState.PORTAL;
            
        }
        else
        {
            // isOpened is already true for an empty plot key, so this branch only sees keyed
            // portals.
            if(portal.plotKey.length() > 0)
            {
                if(plotKeys.contains(portal.plotKey))
                {
                    townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + portal.openMessage, null);
                    crierState = CrierState.PORTAL_OPENED;
                }
                else
                {
                    townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + portal.lockMessage, null);
                    crierState = CrierState.PORTAL_LOCKED;
                }
            }
        }
    }
    
    /**
     * A portal with an empty plot key always counts as open. Otherwise it must match an entry in
     * openPortals on origin, target map and destination, so a stored portal with origin (3,4)
     * leading to the same map at (10,2) opens a portal at the same origin only if its destination
     * is also (10,2).
     */
    private boolean isOpened(Portal portal)
    {
        boolean plotIsUnlocked = false;
        if(portal.plotKey.length() == 0)
        {
            plotIsUnlocked = true;
        }
        else
        {
            for(Portal openPortal : openPortals)
            {
                if(openPortal.originX == portal.originX && openPortal.originY == portal.originY)
                {
                    if(portal.targetMap.equals(openPortal.targetMap))
                    {
                        if(openPortal.destinationX == portal.destinationX && openPortal.destinationY == portal.destinationY)
                        {
                            plotIsUnlocked = true;
                            break;
                        }
                    }
                }
            }
        }
        return plotIsUnlocked;
    }

    /**
     * Reuses the cached shop for this title and restocks it only when it reports being too old; a
     * first visit builds a shop and caches it. The chosen shop's items become the shop inventory
     * and the crier asks whether to enter.
     */
    private void prepareForShopping()
    {
        // through the item factory, create a Shop.
        Shop newShop = shopLookup.get(shopEncounter.getTitle());
        if (newShop != null)
        {
            if (newShop.isToOld())
            {
                newShop.createInventory(shopEncounter, getItemFactory());
            }
        }
        else
        {
            newShop = new Shop(shopEncounter, getItemFactory());
            shopLookup.put(shopEncounter.getTitle(), newShop);
        }
        setShopInventory(newShop.getItemList());
        townCrier.showDecision(TownCrier.PROCLAMATION_SHOUT + "You are right outside '" + shopEncounter.getTitle() + "'&&" + shopEncounter.getMessage(), shopEncounter.getIcon());       
    }
    
    /**
     * Locks on the party object so the position is not changed by two threads at once. A blocked
     * tile leaves the party where it was, and ditched items are only dropped when the move
     * succeeds.
     */
    private void moveParty(int x, int y, MainView mainView)
    {
        synchronized (party)
        {
            boolean moveOkay = currentMap.tileIsPassable(x, y);
            if (moveOkay == true)
            {
                leaveDithcedTreasure(party.getXPosition(), party.getYPosition());
                party.setXPosition(x);
                party.setYPosition(y);
            }
        }
    }
    
    /**
     * Clearing the reference afterwards makes sure the same items are placed only once.
     */
    private void leaveDithcedTreasure(int x, int y)
    {
        if (ditchedTreasure != null)
        {
            currentMap.addDitchedStash(ditchedTreasure, x, y);
            ditchedTreasure = null;
        }
    }
    
    /**
     * Clears all tile-specific state first, so nothing from the previous tile carries over, then
     * looks up what is on the new tile. An activated encounter wins; only without one are a
     * roaming monster and then a portal checked.
     */
    public void checkForEncounters(int partyPosX, int partyPosY, MainView mainView)
    {
        activePortal = null;
        questEncounter = null;
        shopEncounter = null;
        templeEncounter = null;
        
        Encounter currentEncounter = currentMap.getEncounter(partyPosX, partyPosY);

        // An encounter that is present but not relevant falls to the else branch, so the tile can
        // still trigger a roamer or a portal.
        if (currentEncounter != null && encounterIsActivated(currentEncounter))
        {    
            switch (currentEncounter.getEntityType())
            {
            case MONSTER:
                threadSafeInitateCombat(mainView, currentEncounter);
                break;
            
            case TEMPLE:
                templeEncounter = currentEncounter;
                break;
            
            case SHOP:
                shopEncounter = currentEncounter;
                break;
            
            case QUEST:
                questEncounter = currentEncounter;
                break;
            
            case STASH:
                threadSafeStartTreasurePicking(currentEncounter);
                break;
            
            default:
                break;
            }
        }

        else
        {
            monster = currentMap.getRoamingMonster(partyPosX, partyPosY);
            if(monster != null){
                threadSafeInitateRoamerCombat(mainView);
            }
            else
            {
                if (currentMap.isPortal(partyPosX, partyPosY))
                {
                    activePortal = currentMap.getPortal(partyPosX, partyPosY);
                }
            }
        }
    }
    
    /**
     * The tryLock is wrapped in a synchronized block on the same lock object; if another thread
     * holds the lock, tryLock returns false and this start is skipped with a debug log instead of
     * waiting.
     */
    private void threadSafeInitateRoamerCombat(MainView mainView)
    {
        boolean lockAquired = false;
        // only start combat with a roamer if that start isn't already in progress.
        synchronized(roamerCombatLock)
        {
            lockAquired = roamerCombatLock.tryLock();
        }
        if(lockAquired)
        {
            try
            {
                intiateRoamerCombat(mainView);
            }
            finally{
                roamerCombatLock.unlock();
            }
        }
        else
        {
            debugLog("THANKS! - SAVED FROM DOUBLE ROAMER COMBAT START!");
        }
    }
    
    /**
     * Uses the monster stored by checkForEncounters and builds the rest of the horde from its
     * entity name; no encounter is passed, unlike initiateCombat.
     */
    private void intiateRoamerCombat(MainView mainView)
    {
        combatManager.startCombat(monster, currentMap.createHorde(monster.getEntityName()), null, party, currentMap, false);
        mainView.shiftGameState(MainView.GameState.COMBAT);
    }

    /**
     * Same skip-if-busy guard as the combat starts; the entity type is checked again inside the
     * lock before any items are handed out.
     */
    private void threadSafeStartTreasurePicking(Encounter currentEncounter)
    {
        boolean lockAquired = false;
        synchronized(treasureLock)
        {
            lockAquired = treasureLock.tryLock();
        }
        if(lockAquired)
        {
            try
            {
                if(currentEncounter.getEntityType() == EntityType.STASH)
                {
                    startTreasurePicking(currentEncounter);
                }
            }
            finally{
                treasureLock.unlock();
            }
        }
        else
        {
            debugLog("THANKS! - SAVED FROM DOUBLE TREASURE PICKING!");
        }
    }

    /**
     * Takes the items, removes the stash from the map so it cannot be picked twice, marks its
     * title as a solved plot and grants its plot key and gold. The message shows gold only when
     * there is some: 0 coins adds nothing, while 20 coins with items gives "You find 20 Gold Coins
     * and..." and 20 without items ends with a full stop.
     */
    private void startTreasurePicking(Encounter currentEncounter)
    {
        setFoundTreasure(currentEncounter.getTreasureStash(getItemFactory()));               
        currentMap.removeEncounter(currentEncounter);
        solvedPlots.add(currentEncounter.getTitle());
        // trim() means a key made only of spaces is not stored.
        if(currentEncounter.getPlotKey().trim().length() > 0)
        {
            addPlotKey(currentEncounter.getPlotKey());
        }
        party.addGoldCoins(currentEncounter.getGoldCoins());
        townCrier.showInfo(currentEncounter.getTitle() + "&&" + currentEncounter.getMessage() +
                (currentEncounter.getGoldCoins() > 0 ? "&& You find " + currentEncounter.getGoldCoins() + " Gold Coins" + (foundTreasure.size() > 0 ? " and..." : ".") : ""), currentEncounter.getIcon()); 
        crierState = CrierState.STASH_FOUND;
    }

    private void threadSafeInitateCombat(MainView mainView, Encounter currentEncounter)
    {
        boolean lockAquired = false;
        synchronized (combatLock)
        {
            lockAquired = combatLock.tryLock();
        }
        if(lockAquired)
        {
            try
            {
                initiateCombat(mainView, currentEncounter);
            }
            finally
            {
                combatLock.unlock();
            }   
        }
        else
        {
            debugLog("THANKS! - SAVED FROM DOUBLE COMBAT START!");
        }
    }
    
    /**
     * Passes the encounter itself to the combat manager and builds the horde from its entity name.
     */
    private void initiateCombat(MainView mainView, Encounter currentEncounter)
    {
        combatManager.startCombat(null, currentMap.createHorde(currentEncounter.getEntityName()), currentEncounter, party, currentMap, false);
        mainView.shiftGameState(MainView.GameState.COMBAT);
    }
    
    boolean encounterIsActivated(Encounter encounter)
    {
        return encounter.isRelevant();
    }
    
    /**
     * Picks one of three dialogs: a finished goal shows the solve message, an active quest or
     * gossip shows its progress text, and an unstarted quest offers to start it. A quest that is
     * already solved and not gossip shows nothing and leaves crierState as it was.
     */
    private void handleQuest(Encounter tempEnc)
    {
        String info = tempEnc.getTitle() + "&&";
        
        if(questGoalIsBeingDelivered(tempEnc))
        {
            info += tempEnc.getMessage(); 
            townCrier.showInfo(info, tempEnc.getIcon());
            crierState = CrierState.QUEST_SOLVED;
        }
        else if(questIsActive(tempEnc))
        {
            info += tempEnc.getOpenMessage();
            townCrier.showInfo(info, tempEnc.getIcon());
            crierState = CrierState.QUEST_INFO;
        }
        else if(!tempEnc.isSolved())
        {
            info += tempEnc.getLockMessage();
            townCrier.showDecision(info, tempEnc.getIcon());
            crierState = CrierState.QUEST_START;
        }
    }

    /**
     * Gossip is checked even after it is solved, so its message can be shown again; a solved
     * non-gossip quest is never treated as delivered again.
     */
    private boolean questGoalIsBeingDelivered(Encounter tempEnc)
    {
        boolean isAnswered = false;
        if(!tempEnc.isSolved() || (tempEnc.isSolved() && tempEnc.isGossip()))
        {
            isAnswered = questIsSolved(tempEnc);
        }
        return isAnswered;
    }
    
    /**
     * A quest already in solvedQuests is only flagged. Otherwise it is solved when its goal is in
     * solvedPlots, in which case it moves from the active list to the solved list.
     */
    private boolean questIsSolved(Encounter tempEnc)
    {
        if(encounterListContains(solvedQuests, tempEnc))
        {
            tempEnc.setSolved(true);
        }
        else if(solvedPlots.contains(questEncounter.getGoal()))
        {
            removeEncounterFromListByName(activeQuests, tempEnc);
            solvedQuests.add(tempEnc);
            tempEnc.setSolved(true);
        }
        return tempEnc.isSolved();
    }
    
    /**
     * Matches by title, not by object identity, so a copy read from a save file matches the map's
     * encounter with the same title.
     */
    private boolean encounterListContains(List<Encounter> encounterList, Encounter encounter)
    {
        boolean containsEncounter = false;
        
        for(Encounter tempEnc : encounterList)
        {
            if(tempEnc.getTitle().equals(encounter.getTitle()))
            {
                containsEncounter = true;
                break;
            }
        }
        
        return containsEncounter;
    }
    
    /**
     * Removes only the first entry with a matching title; the break right after the removal ends
     * the loop before the iterator is used again.
     */
    private void removeEncounterFromListByName(List<Encounter> list, Encounter encounter)
    {
        for(Encounter tempEnc : list)
        {
            if(tempEnc.getTitle().equals(encounter.getTitle()))
            {
                list.remove(tempEnc);
                break;
            }
        }
    }
    
    /**
     * Gossip always counts as active, so it is never offered as a quest to start.
     */
    private boolean questIsActive(Encounter tempEnc)
    {
        if(tempEnc.isGossip() || encounterListContains(activeQuests, tempEnc))
        {
            return true;
        }
        return false;
    }
    
    public void addSolvedPlot(String plot)
    {
        solvedPlots.add(plot);
    }
    
    /**
     * Resets the quest state for a new game; cached shops are kept and need clearShops separately.
     */
    public void clearSolvedQuestsAndPlots()
    {
        solvedPlots.clear();
        activeQuests.clear();
        solvedQuests.clear();
        plotKeys.clear();
        openPortals.clear();
        ditchedTreasure = null;
    }
    
    /**
     * Returns the live list, not a copy, so changes made by callers are seen here.
     */
    public List<String> getSolvedPlots()
    {
        return this.solvedPlots;
    }

    public List<Encounter> getSolvedQuests()
    {
        return this.solvedQuests;
    }
    
    /**
     * Each save method writes its key and a section start at two-space indent, one entry per line
     * at four-space indent, then a section end; the matching read method stops at that end marker.
     */
    public void saveSolvedPlots()
    {
        FileIO.writeLine("  " + FileParser.getSolvedPlotsKey());
        FileIO.writeLine("  " + FileParser.getSectionStart());
        for (String plot : solvedPlots)
        {
            FileIO.writeLine("    " + FileParser.getPlotKey() + plot);
        }
        FileIO.writeLine("  " + FileParser.getSectionEnd());
    }
    
    /**
     * The encounters write their own lines through writeDefinition.
     */
    public void saveActiveQuests()
    {
        FileIO.writeLine("  " + FileParser.getActiveQuestsKey());
        FileIO.writeLine("  " + FileParser.getSectionStart());
        
        for (Encounter encounter : activeQuests)
        {
            encounter.writeDefinition();
        }
        FileIO.writeLine("  " + FileParser.getSectionEnd());
    }
    
    public void saveSolvedQuests()
    {
        FileIO.writeLine("  " + FileParser.getSolvedQuestsKey());
        FileIO.writeLine("  " + FileParser.getSectionStart());
        
        for (Encounter encounter : solvedQuests)
        {
            encounter.writeDefinition();
        }
        FileIO.writeLine("  " + FileParser.getSectionEnd());
    }
    
    /**
     * Plot keys are tagged with the palette-entry key, which readPlotKeys looks for.
     */
    public void savePlotKeys()
    {
        FileIO.writeLine("  " + FileParser.getPlotKeysKey());
        FileIO.writeLine("  " + FileParser.getSectionStart());
        for (String plotKey : plotKeys)
        {
            FileIO.writeLine("    " + FileParser.getPaletteEntryKey() + plotKey);
        }
        FileIO.writeLine("  " + FileParser.getSectionEnd());
    }
    
    public void saveOpenPortals()
    {
        FileIO.writeLine("  " + FileParser.getOpenPortalsKey());
        FileIO.writeLine("  " + FileParser.getSectionStart());
        
        for (Portal portal : openPortals)
        {
            portal.save();
        }
        FileIO.writeLine("  " + FileParser.getSectionEnd());
    }
    
    /**
     * Reads from FileIO's current position until a section end or the end of input; lines without
     * the plot key are skipped.
     */
    public void readSolvedPlots() throws IOException
    {
        String line;
        while ((line = FileIO.readLine()) != null)
        {
            if (FileParser.lineIsEndSection(line) == true)
            {
                return;
            }
            else if (FileParser.lineContainsKey(line, FileParser.getPlotKey()))
            {
                addSolvedPlot(FileParser.getLineData(line));
            }
        }
    }
    
    /**
     * Rebuilds each saved quest from its line and takes its icon from the palette by entity name.
     */
    public void readActiveQuests() throws IOException
    {
        String line;
        while ((line = FileIO.readLine()) != null)
        {
            if (FileParser.lineIsEndSection(line) == true)
            {
                return;
            }
            else if (FileParser.lineContainsKey(line, FileParser.getEncounterKey()))
            {
                Encounter enc = new Encounter();
                enc.readDefinition(FileParser.getLineData(line));
                enc.setIcon(entityPalette.getEntry(enc.getEntityName()));
                activeQuests.add(enc);
            }
        }
    }
    
    /**
     * Solved quests are marked solved on load, since questIsSolved and handleQuest check that
     * flag.
     */
    public void readSolvedQuests() throws IOException
    {
        String line;
        while ((line = FileIO.readLine()) != null)
        {
            if (FileParser.lineIsEndSection(line) == true)
            {
                return;
            }
            else if (FileParser.lineContainsKey(line, FileParser.getEncounterKey()))
            {
                Encounter enc = new Encounter();
                enc.readDefinition(FileParser.getLineData(line));
                enc.setIcon(entityPalette.getEntry(enc.getEntityName()));
                enc.setSolved(true);
                solvedQuests.add(enc);
            }
        }
    }
    
    public void readPlotKeys() throws IOException
    {
        String line;
        while ((line = FileIO.readLine()) != null)
        {
            if (FileParser.lineIsEndSection(line) == true)
            {
                return;
            }
            else if (FileParser.lineContainsKey(line, FileParser.getPaletteEntryKey()))
            {
                plotKeys.add(FileParser.getLineData(line));
            }
        }
    }
    
    public void addPlotKey(String plotKey)
    {
        plotKeys.add(plotKey);      
    }
    
    /**
     * Only the portal-key line is used here; the portal reads its own definition.
     */
    public void readOpenPortals() throws IOException
    {
        String line;
        while ((line = FileIO.readLine()) != null)
        {
            if (FileParser.lineIsEndSection(line) == true)
            {
                return;
            }
            else if (FileParser.lineContainsKey(line, FileParser.getPortalKey()))
            {
                Portal portal = new Portal();
                portal.readDefinition();
                openPortals.add(portal);
            }
        }
    }

    private void debugLog(String string)
    {
        Log.d(getClass().getSimpleName(), string);
    }

    /**
     * Shows EXIT for a portal, shop or temple, TALK for an unsolved quest or gossip, and a blank
     * otherwise, so the centre button label matches what the BUTTON_CENTER case will do.
     */
    private void checkForPortalsAndInteractions(int partyPosX, int partyPosY, Bitmap[] buttonImages)
    {
        // check for portal, shop or temple on this tile;
        if (currentMap.isPortal(partyPosX, partyPosY)
                || (shopEncounter != null)
                || (templeEncounter != null))
        {
            buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
        }
        else if ((currentMap.isQuest(partyPosX, partyPosY) && !currentMap.getEncounter(partyPosX, partyPosY).isSolved()) || currentMap.isGossip(partyPosX, partyPosY))
        {
            buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.TALK);
        }
        else
        {
            buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        }
    }

    /**
     * The crier is drawn after the map so it lies on top.
     */
    public void draw(Canvas canvas)
    {
        // the map is hidden while the portal decision is shown
        if(crierState != CrierState.PORTAL)
        {
            currentMap.draw(canvas);
        }
        // if crier is active, draw him over the map
        if (townCrier.isActive())
        {
            townCrier.draw(canvas);
        }
    }
    /**
     * Same layering as the travel screen: the crier is drawn over the quest scroll.
     */
    public void drawQuestOverView(Canvas canvas)
    {
        questViewScroll.draw(canvas, "Quest Overview");
        if (townCrier.isActive())
        {
            townCrier.draw(canvas);
        }
    }
    public GameMap getCurrentMap()
    {
        return currentMap;
    }
    
    /**
     * Pushes the current quest lists into the new map so its monsters and quest encounters match
     * the story so far; read the quest sections before calling this so the loaded state is
     * applied.
     */
    public void setCurrentMap(GameMap currentMap)
    {
        this.currentMap = currentMap;
        this.currentMap.synchronizeQuestRelatedMonsterMatrices(activeQuests, solvedQuests);

        this.currentMap.synchronizeDormantQuestEncounters(activeQuests, solvedQuests);
        this.currentMap.synchronizeSolvedQuestEncounters(solvedQuests);
    }
    
    public CombatManager getCombatManager()
    {
        return combatManager;
    }
    
    public void setCombatManager(CombatManager combatManager)
    {
        this.combatManager = combatManager;
    }
    
    public ItemFactory getItemFactory()
    {
        return itemFactory;
    }
    
    public void setItemFactory(ItemFactory itemFactory)
    {
        this.itemFactory = itemFactory;
    }
    
    public PlayerCharacterManager getPlayerCharacterManager()
    {
        return playerCharacterManager;
    }
    
    public void setPlayerCharacterManager(PlayerCharacterManager playerCharacterManager)
    {
        this.playerCharacterManager = playerCharacterManager;
    }
    
    public List<Item> getShopInventory()
    {
        return shopInventory;
    }
    
    public void setShopInventory(List<Item> shopInventory)
    {
        this.shopInventory = shopInventory;
    }
    
    public List<Item> getFoundTreasure()
    {
        return foundTreasure;
    }
    
    public void setFoundTreasure(List<Item> foundTreasure)
    {
        this.foundTreasure = foundTreasure;
    }
    
    public void setParty(Party party)
    {
        this.party = party;
    }
    
    public Encounter getTempleEncounter()
    {
        return templeEncounter;
    }

    /**
     * Only one ditched stash is held; a second call before the party moves replaces the first.
     */
    public void addDitchedTreasureStash(List<Item> stash)
    {
        this.ditchedTreasure = stash;
    }

    /**
     * Forgets every cached shop, so each one is rebuilt with new stock on its next visit.
     */
    public void clearShops()
    {
        shopLookup.clear();        
    }
}
