/*
 * Runs a shop or treasure screen as a small state machine: the state picks which selector is
 * shown, which button images are set and which handler gets each touch, while the mode decides
 * whether items cost gold, whether backpack items are sold or discarded, and whether leftovers are
 * kept. Touches go in through pressButtons and images out through prepareButtons and draw, all
 * keyed on the same state field. While the TownCrier popup is active it takes all touches and the
 * whole screen. setParty has to run before the selectors hold players and before a shopping screen
 * is drawn; start loads the item list and returns to item selection.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lorrenor.adungeonhorrordeedpilot.entities.EquipmentScroll;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.Party;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterSelectionScroll;

import java.util.ArrayList;
import java.util.List;

public class ShopAndTreasureManager {
                
   /**
    * ITEM_SELECTION browses the offered items; the two character-selection states share the player
    * scroll and differ only in what the confirm button does; BACKPACK_MANAGEMENT edits the chosen
    * player's backpack.
    */
   private enum ManagerState{ITEM_SELECTION, RECEIVING_CHARACTER_SELECTION, BACKPACK_CHARACTER_SELECTION, BACKPACK_MANAGEMENT}
   
   public static enum ManagerMode{SHOPPING, TREASURE_PICKING}  
   
   private ManagerState state;
   
   private ManagerMode mode;
    
   private Party party;
  
   private PlayerCharacterSelectionScroll playerSelector;
      
   private EquipmentScroll backPackSelector;
   
   private EquipmentScroll itemSelector;
   
   private TownCrier townCrier;
   
   /**
    * Set only when TOP_RIGHT is pressed during character selection, so buying, taking treasure and
    * backpack handling always act on the last confirmed player.
    */
   private PlayerCharacter activePlayer;
   
   private ButtonImagePalette buttonImagePalette;
   
   /**
    * Its size decides which item-picking buttons are shown and whether the hand and eye presses do
    * anything.
    */
   private List<Item> itemList;
   
   /**
    * Filled only when the exit button is pressed in treasure mode; the caller reads it afterwards
    * through getDitchedTreasure.
    */
   private List<Item> ditchedTreasure;
   
   /**
    * The manager starts in item selection and shopping mode with an empty itemList until start.
    * party stays null until setParty, so it must be called before buttons are prepared or drawn.
    */
   public ShopAndTreasureManager(){
      ditchedTreasure = new ArrayList<Item>();
      itemList = new ArrayList<Item>();
      state = ManagerState.ITEM_SELECTION;
      mode = ManagerMode.SHOPPING;
      playerSelector = new PlayerCharacterSelectionScroll(MainView.getTileWidth());
      backPackSelector = new EquipmentScroll(MainView.getTileWidth());
      itemSelector = new EquipmentScroll(MainView.getTileWidth());
      townCrier = new TownCrier(MainView.getTileWidth());
      buttonImagePalette = ButtonImagePalette.getInstance();
   }
   
   /**
    * Scroll arrows need more than one item, while hand and eye need at least one; with an empty
    * list BOTTOM_RIGHT is not written at all, so it keeps whatever image the array already held.
    */
   private void prepareButtonsItemPicking(Bitmap[] buttonImages){
      buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.PLAYER);
      buttonImages[MainView.TOP] = itemList.size() > 1 ? buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP) : buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
      buttonImages[MainView.TOP_RIGHT] = itemList.size() > 0 ? buttonImagePalette.getButtonImage(ButtonImagePalette.HAND) : buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
      buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
      buttonImages[MainView.BOTTOM] = itemList.size() > 1 ? buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN) : buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
      if(itemList.size() > 0){
         buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
      }
   }
   
   /**
    * TOP_LEFT and BOTTOM_RIGHT are not set here, so they keep their earlier images.
    */
   private void prepareButtonsCharacterSelection(Bitmap[] buttonImages){
      buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
      buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BACKPACK);
      buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
      buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN); 
   }
   
   private void prepareButtonsBackPackManagement(Bitmap[] buttonImages){
      buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EQUIPMENT);
      buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
      // Matches the TOP_RIGHT press handler, which sells in shopping mode and discards otherwise.
      buttonImages[MainView.TOP_RIGHT] = mode == ManagerMode.SHOPPING ? buttonImagePalette.getButtonImage(ButtonImagePalette.SELL) : buttonImagePalette.getButtonImage(ButtonImagePalette.NAY_CANCEL);      
      buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
      buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN); 
      buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
   }
        
   public void prepareButtons(Bitmap[] buttonImages){
      switch(state){
         case RECEIVING_CHARACTER_SELECTION:
         case BACKPACK_CHARACTER_SELECTION:
            prepareButtonsCharacterSelection(buttonImages);
           break;
         case BACKPACK_MANAGEMENT:
            prepareButtonsBackPackManagement(buttonImages);
           break;
         default :
            prepareButtonsItemPicking(buttonImages);
           break;
      }
   }
   
   /**
    * While the crier is active, the touch goes only to the popup, so list buttons cannot fire
    * underneath it.
    */
   private void pressButtonsItemPicking(int x, int y, TouchArea touchArea, MainView currentView){
      if(townCrier.isActive()){
         townCrier.pressButton(x, y);      
         if(townCrier.hasGottenAResponse()){
            handleTownCrierResponse(townCrier);
         }
      } else {
         switch(touchArea){
            case BUTTON_TOP_LEFT:
               changeState(ManagerState.BACKPACK_CHARACTER_SELECTION);
               break;
            case BUTTON_TOP:
               itemSelector.moveSelectionUp();            
               break;
            case BUTTON_TOP_RIGHT:
               if(itemList.size() > 0) {
                  changeState(ManagerState.RECEIVING_CHARACTER_SELECTION);
               }
               break;
            case BUTTON_CENTER:
               // In treasure mode, exiting moves everything still offered into ditchedTreasure;
               // e.g. three untaken items end up there and itemList is left empty. In shopping
               // mode the list is kept as it is.
               if(mode == ManagerMode.TREASURE_PICKING){
                  // Cleared first so leftovers from an earlier treasure screen are not counted
                  // again.
                  ditchedTreasure.clear();
                  if(itemList.size() > 0) {
                     ditchedTreasure.addAll(itemList);
                  }
                  itemList.clear();
               }
               currentView.shiftGameState(MainView.GameState.WORLD_TRAVEL);         
               break;
            case BUTTON_BOTTOM:
                 itemSelector.moveSelectionDown();
               break;
            case BUTTON_BOTTOM_RIGHT:
                 if(itemList.size() > 0) {
                  showItemInfo(itemSelector.getSelection());
                 }
               break;         
            default:
               break;
         }
      }
   }
   
   private void handleTownCrierResponse(TownCrier townCrier){
      // Only an aye closes the popup; any other response leaves it active.
      if(townCrier.hasGottenAnAye()){
         this.townCrier.deActivate();
      }
   }
   
   private void showItemInfo(final Item itemToView){
      if(itemToView != null){
         // Name and description are joined with "&&" into the single message string passed to
         // showInfo; a null item shows nothing.
         StringBuilder message = new StringBuilder();
         message.append(itemToView.getName());
         message.append("&&");
         message.append(itemToView.getDescription());         
         townCrier.showInfo(message.toString(), itemToView.getIcon());
      }
   }
   
   private void pressButtonsCharacterSelection(int x, int y, TouchArea touchArea, MainView currentView){
      if(townCrier.isActive()){
         townCrier.pressButton(x, y);      
         if(townCrier.hasGottenAResponse()){
            handleTownCrierResponse(townCrier);
         }
      } else {
         switch(touchArea){
            case BUTTON_TOP:
               playerSelector.moveSelectionUp();
               break;
            case BUTTON_TOP_RIGHT:
               // Taken in both character-selection states; the nested switch then decides whether
               // this player receives an item or has their backpack opened.
               activePlayer = playerSelector.getSelection();
               switch (state) {
                  case RECEIVING_CHARACTER_SELECTION:
                     switch(mode){
                        case TREASURE_PICKING:
                           // When the last item is taken, both lists are cleared and play returns
                           // to world travel, so nothing is ditched. Otherwise selection goes back
                           // to the list; failure means a full backpack or no removable selection.
                           if(takeTreasureSelection()){
                              if(itemList.size() == 0){
                                 ditchedTreasure.clear();
                                 itemList.clear();
                                 currentView.shiftGameState(MainView.GameState.WORLD_TRAVEL);
                              } else {
                                 changeState(ManagerState.ITEM_SELECTION);
                              }
                           }  else {
                              townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + "Thou shalt and cannot carry more items, thou must reorganize thy backpack!", null);
                           }                        
                           break;
                        default:
                           // A purchase fails when the backpack is full, gold is short or no
                           // selection can be removed; the state then stays in character
                           // selection.
                           if(buyShopSelection()){
                              changeState(ManagerState.ITEM_SELECTION);
                           }  else {
                              townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + "Thou art either to poor or Thou shalt and cannot carry more items!", null);
                           }
                           break;
                     }
                     break;
                  default:
                     // The backpack scroll is loaded with the confirmed player's own item list
                     // before its screen is shown.
                     backPackSelector.setItems(activePlayer.getItemList());
                     changeState(ManagerState.BACKPACK_MANAGEMENT);
                     break;
               }
               break;
            case BUTTON_CENTER:
               changeState(ManagerState.ITEM_SELECTION);
               break;
            case BUTTON_BOTTOM:
               playerSelector.moveSelectionDown();
               break;
            default:
               break;
         }
      }
   }
   
   /**
    * Gold is checked against the selected item's value before removal, and deducted only after
    * removal succeeds; e.g. 50 coins buying a 30-coin item leaves 20.
    */
   public boolean buyShopSelection(){
      boolean response = false;
      if(!activePlayer.isBackpackFull() && party.getGoldCoins() >= itemSelector.getSelection().getValue()){
         Item selectedItem = itemSelector.removeSelection();
         if(selectedItem != null){         
            activePlayer.addItem(selectedItem);
            party.setGoldCoins(party.getGoldCoins() - selectedItem.getValue());
            response = true;
         }
      }
      return response;
   }
   
   /**
    * Works like buyShopSelection but needs only backpack room and charges no gold.
    */
   private boolean takeTreasureSelection(){
      boolean response = false;
      if(!activePlayer.isBackpackFull()){
         final Item selectedItem = itemSelector.removeSelection();
         if(selectedItem != null){         
            activePlayer.addItem(selectedItem);
            response = true;
         }
      }
      return response;
   }
   
   private void pressButtonsBackPackManagement(int x, int y, TouchArea touchArea, MainView currentView){
      if(townCrier.isActive()){
         townCrier.pressButton(x, y);      
         if(townCrier.hasGottenAResponse()){
            handleTownCrierResponse(townCrier);
         }
      } else {
         switch(touchArea){
            case BUTTON_TOP_LEFT:
               // Toggles the selected item between equipped and unequipped; an empty backpack
               // makes the press do nothing.
               if(!activePlayer.isBackpackEmpty()) {
                  if(backPackSelector.getSelection().isEquipped()){
                     activePlayer.unEquipItem(backPackSelector.getSelection());            
                  } else {
                     activePlayer.equipItem(backPackSelector.getSelection());
                  }
               }                    
               break;
            case BUTTON_TOP:
               backPackSelector.moveSelectionUp();
               break;
            case BUTTON_TOP_RIGHT:
               if(mode == ManagerMode.SHOPPING){
                  sellBackpackSelection();
               } else {
                  removeBackpackSelection();
               }
               break;
            case BUTTON_CENTER:
                  changeState(ManagerState.ITEM_SELECTION);
               break;
            case BUTTON_BOTTOM:
               backPackSelector.moveSelectionDown();
               break;
            case BUTTON_BOTTOM_RIGHT:
               if(!activePlayer.isBackpackEmpty()){
                  showItemInfo(backPackSelector.getSelection());
               }
               break;         
            default:
               break;
         }
      }
   }

   /**
    * Sale price is a third of the value using integer division: value 10 gives 3 coins, value 2
    * gives 0.
    */
   private void sellBackpackSelection(){
      final Item itemSold = backPackSelector.getSelection();
      if(itemSold != null){
         party.addGoldCoins(itemSold.getValue()/3);
         removeBackpackSelection();
      } 
   }

   /**
    * An equipped item is unequipped before it leaves the scroll, so the player's equipped state is
    * cleared for it. Returns the selection, or null when nothing is selected; in treasure mode the
    * removed item is not added to ditchedTreasure.
    */
   private Item removeBackpackSelection(){
      Item removedItem = backPackSelector.getSelection();
      if(removedItem != null){
         if(removedItem.isEquipped()){
            activePlayer.unEquipItem(removedItem);
         }
         backPackSelector.removeSelection();
      } 
      return removedItem;
   }
   
   /**
    * Uses the same grouping of states as prepareButtons, so the images shown and the presses
    * handled always come from the same state.
    */
   public void pressButtons(int x, int y, TouchArea touchArea, MainView currentView){
      switch(state){
         case RECEIVING_CHARACTER_SELECTION:
         case BACKPACK_CHARACTER_SELECTION:
            pressButtonsCharacterSelection(x, y, touchArea, currentView);
            break;
         case BACKPACK_MANAGEMENT:
            pressButtonsBackPackManagement(x, y, touchArea, currentView);
            break;
         default :
            pressButtonsItemPicking(x, y, touchArea, currentView);
             break;
      }            
   }
   
   public void draw(Canvas canvas){
      // The popup replaces the whole screen rather than being drawn over the current selector.
      if(townCrier.isActive()){
         townCrier.draw(canvas);
      }  else {
         switch(state){
            case RECEIVING_CHARACTER_SELECTION:
            case BACKPACK_CHARACTER_SELECTION:
               playerSelector.draw(canvas, state == ManagerState.BACKPACK_CHARACTER_SELECTION ? "Select Backpack owner..." : "Select Character to get item...");
               break;
            case BACKPACK_MANAGEMENT:
               // The title uses the player scroll's current selection, which is the player whose
               // backpack was loaded on confirm.
               backPackSelector.draw(canvas, playerSelector.getSelection().getName() + "s Backpack");
               break;
            default :
               switch (mode) {
                  case TREASURE_PICKING:
                     itemSelector.draw(canvas, "You have found treasure");
                     break;
                  default:
                     StringBuilder message = new StringBuilder();
                     message.append("You Have ");
                     // Reads the party's gold, so party must already be set when a shopping screen
                     // is drawn.
                     message.append(party.getGoldCoins());
                     message.append(" Gold Coins");
                     itemSelector.draw(canvas, message.toString());
                    break;
               }
               break;
         }
      }
   }
   
   /**
    * newParty must be non-null, since its characters are handed straight to the player scroll.
    */
   public void setParty(Party newParty){   
      party = newParty;
      playerSelector.setPlayers(party.getPlayerCharacters());
   }
   
   /**
    * Resets the state to item selection but leaves ditchedTreasure and activePlayer untouched;
    * item prices are shown only in shopping mode.
    */
   public void start(List<Item> newItems, ManagerMode newMode){
      //first we add the items to the GUI
      itemList = newItems;
      itemSelector.setItems(itemList);
      itemSelector.setShowValue(newMode == ManagerMode.SHOPPING);
      mode = newMode;
      changeState(ManagerState.ITEM_SELECTION);
   }
      
   private void changeState(ManagerState newState){
      state = newState;
   }
   
   public List<Item> getDitchedTreasure(){
      // Returns the field itself, whose contents are cleared the next time treasure is exited or
      // fully taken.
      return ditchedTreasure;
   }
   
   public boolean hasDitchedTreasure(){
      // True only after a treasure exit that left at least one item behind.
      return ditchedTreasure.size() > 0;
   }
   
}
