/*
 * Runs the title screen and the save/load slot screen. For each mode it fills the nine button
 * images, sends each touch either to the town crier dialog or to a button action, and draws either
 * the crier or the screen's own content. While the crier is active it takes every touch and is
 * drawn instead of anything else, so one crier object gates all input and drawing here. A
 * successful save sets gameWasSaved, and the later "aye" that closes the crier moves the game to
 * world travel. A three-button sequence on the title screen is tracked in a counter that
 * IsCheatRolling reads and resets.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lorrenor.adungeonhorrordeedpilot.utilities.FileIO;
import com.lorrenor.adungeonhorrordeedpilot.utilities.FileParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartScreenManager {
    /**
     * Version text size scales with the tile: TEXT_BASE_SIZE * tileWidth / 32 in float math, so a
     * 64 px tile gives 8 * 64 / 32 = 16 px text.
     */
    private static final float TEXT_BASE_SIZE = 8F;
    private int screenTileWidth = 0;
    private int gameScreenXOffset = 0;
    private int gameScreenYOffset = 0;
    /**
     * The ten slot names listed in the slot scroll; the selected name is used in the save, load
     * and "not found" messages.
     */
    private List<String> gameSlots = new ArrayList<>(Arrays.asList(
            "Slot1","Slot2","Slot3","Slot4","Slot5",
            "Slot6","Slot7","Slot8","Slot9","Slot10"
    ));
    /**
     * Progress through the title-screen sequence: center-left gives 1, bottom at 1 gives 2,
     * center-right at 2 gives 3. Any other step in between, including a second center-left, resets
     * it to 0.
     */
    private int generatepowerPlayersWhenThisIs3 = 0;
    /**
     * Set only after a successful save, so the "aye" that dismisses the confirmation leaves the
     * slot screen for world travel.
     */
    private boolean gameWasSaved = false;
    private Paint versionPaint = new Paint();
    /**
     * About text the crier shows with the info icon when the center button is pressed on the title
     * screen; the version name and build date are read once, when this object is built.
     */
    private final String ABOUT_TEXT = TownCrier.PROCLAMATION_SHOUT +
            "The construction info on this contraption is hereby proclaimend:"+
            "&&This is a Pilot of&A Dungeon Horror Deed&Version " + MainActivity.getVersionName() +
            ", " + MainActivity.getBuildDate() + "&"+
            "Idea/Design by Example Studio&Code by Example Studio&"+
            "Graphics by Example Studio&Audio by Example Studio&&"+
            "Copyright \u00A9 Example Studio";

    //----- Compound Objects
    private TownCrier townCrier = new TownCrier(MainView.getTileWidth());
    private ButtonImagePalette buttonImagePalette = ButtonImagePalette.getInstance();
    private GameSlotScroll gameSlotScroll;

    //----- Images
    private Bitmap startScreenImg;

    //----- Construction Methods
    public StartScreenManager(){
        screenTileWidth = MainView.getTileWidth();
        // Both offsets are half a tile, so the background is inset by half a tile on each axis,
        // e.g. 32,32 for a 64 px tile.
        gameScreenXOffset = gameScreenYOffset = screenTileWidth / 2;

        startScreenImg = WallPaperPalette.getInstance().getImage(WallPaperPalette.WallPaperType.START_SCREEN);
        gameSlotScroll = new GameSlotScroll(screenTileWidth);
        gameSlotScroll.setItems(gameSlots);
    }

    //----- Setup
    public void prepareButtons(Bitmap[] buttonImages){
        // Only new, load and exit get visible icons here, but the blank center buttons still react
        // in pressButtons (about text and the button sequence).
        buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.NEW);
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.LOAD);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
    }

    /**
     * The slot-screen layout: top and bottom scroll the slots, top right leaves, and bottom right
     * reports where an existing save was made.
     */
    public void prepareButtonsSavingOrLoadingGame(Bitmap[] buttonImages, MainView.GameState gameState)
    {
        // top left shows the save or the load button, depending on the state
        if (gameState == MainView.GameState.SAVING_GAME)
            buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.SAVE);
        else {
            buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.LOAD);
        }
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
        buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
    }

    //----- Reaction to User Input
    public void pressButtons(int touchX, int touchY, TouchArea userButtonPressed, MainView mainView){
        // While the crier is active, the touch goes to it by coordinates and userButtonPressed is
        // ignored.
        if (townCrier.isActive()) {
            townCrier.pressButton(touchX, touchY);
            if (townCrier.hasGottenAResponse())
                handleTownCrierResponse(townCrier, mainView);
        }
        else {
            // cheat sequence: center left, bottom, center right
            switch (userButtonPressed)
            {
                case BUTTON_TOP_LEFT:
                    mainView.shiftGameState(MainView.GameState.CHARACTER_GENERATION);
                    break;
                case BUTTON_CENTER_LEFT:
                    // From 0 this starts the sequence at 1; from any other value it clears
                    // progress back to 0.
                    generatepowerPlayersWhenThisIs3 = (generatepowerPlayersWhenThisIs3 != 0) ? 0 : 1;
                    break;
                case BUTTON_CENTER:
                    showVersionInfo(mainView);
                    break;
                case BUTTON_CENTER_RIGHT:
                    generatepowerPlayersWhenThisIs3 = (generatepowerPlayersWhenThisIs3 == 2) ? 3 : 0;
                    break;
                case BUTTON_BOTTOM_LEFT:
                    // Ends the whole process at once, so the break below is never reached.
                    System.exit(0);
                    break;
                case BUTTON_BOTTOM:
                    generatepowerPlayersWhenThisIs3 = (generatepowerPlayersWhenThisIs3 == 1) ? 2 : 0;
                    break;
                case BUTTON_BOTTOM_RIGHT:
                    mainView.shiftGameState(MainView.GameState.LOADING_GAME);
                    break;
                case BUTTON_TOP:
                case BUTTON_TOP_RIGHT:
                case GAME_VIEW:
                case NOWHERE:
                default:
                    break;
            }
        }
    }

    private void handleTownCrierResponse(TownCrier townCrier, MainView mainView)
    {
        // Only an "aye" closes the crier; any other response leaves it active and showing.
        if (townCrier.hasGottenAnAye()){
            if (gameWasSaved) {
                gameWasSaved = false;
                mainView.shiftGameState(MainView.GameState.WORLD_TRAVEL);
            }
            // Closes the field's crier; every call shown passes that same object as the parameter.
            this.townCrier.deActivate();
        }
    }

    public void pressButtonSavingOrLoadingGame(int touchX, int touchY, boolean isSaving, TouchArea userButtonPressed, MainView mainView){
        if (townCrier.isActive()) {
            townCrier.pressButton(touchX, touchY);
            if (townCrier.hasGottenAResponse())
                handleTownCrierResponse(townCrier, mainView);
        } else {
            switch (userButtonPressed) {
                case BUTTON_TOP_LEFT:
                    // An empty selection makes the button do nothing.
                    String saveFileName = gameSlotScroll.getSelection();
                    if(saveFileName.length() > 0)
                    {
                        if (isSaving)
                        {
                            // Only a successful save sets the flag. On failure the crier shows the
                            // message and the player stays on the slot screen after closing it.
                            if(mainView.saveGame(gameSlotScroll.getFilePath(),saveFileName)) {
                                townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + TownCrier.PROCLAMATION_INTRO + ".&&Thou hast saved thy game in " + saveFileName + "!", null);
                                gameWasSaved = true;
                            }
                            else
                                townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + TownCrier.PROCLAMATION_INTRO + ".&&Thou cannoth save thy game in " + saveFileName + "!", null);

                        }
                        else
                        {
                            // A successful load goes straight to world travel with no crier
                            // message.
                            if(mainView.loadGame(gameSlotScroll.getFilePath()))
                                mainView.shiftGameState(MainView.GameState.WORLD_TRAVEL);
                            else
                                townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + TownCrier.PROCLAMATION_INTRO + ".&&Thou cannoth find a saved game in " + saveFileName + "!", null);
                        }
                    }
                    break;
                case BUTTON_TOP:
                    gameSlotScroll.moveSelectionUp();
                    break;
                case BUTTON_TOP_RIGHT:
                    // Leaving returns to the title screen when the slot screen was opened from
                    // there; from anywhere else it returns to world travel.
                    mainView.shiftGameState((mainView.getPreviousGameState() == MainView.GameState.START_SCREEN) ?
                            MainView.GameState.START_SCREEN : MainView.GameState.WORLD_TRAVEL);
                    break;
                case BUTTON_BOTTOM:
                    gameSlotScroll.moveSelectionDown();
                    break;
                case BUTTON_BOTTOM_RIGHT:
                    //display location of save
                    if (gameSlotScroll.selectionIsAnExistingFile())
                        townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + TownCrier.PROCLAMATION_INTRO +
                                ".&&" + gameSlotScroll.getSelection() + " was saved when the Party was in " +
                                getMapName(gameSlotScroll.getFilePath()), null);
                    break;
                case BUTTON_BOTTOM_LEFT:
                case BUTTON_CENTER_LEFT:
                case BUTTON_CENTER:
                case BUTTON_CENTER_RIGHT:
                case GAME_VIEW:
                case NOWHERE:
                default:
                    break;
            }
        }
    }

    /**
     * Reads the save file line by line until it finds the save-game key, then hands off to
     * readMapName. If the file ends first, it returns the corrupt-file text. Any exception is
     * logged and also returns that default. Both defaults are worded to complete the caller's "was
     * saved when the Party was in ..." sentence.
     */
    private String getMapName(String path)
    {
        String mapName = "Nothing since the file is corrupt";
        String currentLine;
        try {
            FileIO.openReaderToFileSystem(path);
            do
            {
                currentLine = FileIO.readLine();
                if (currentLine == null)
                    return mapName;
                else
                    if (FileParser.lineContainsKey(currentLine, FileParser.getSaveGameKey()))
                    {
                        mapName = readMapName();
                        break;
                    }
            } while (true);
        } catch (Exception e) {
            FileIO.logError();
        } finally {
            // Runs on every path, including the early return and exceptions; readMapName also
            // closes the reader before returning.
            FileIO.closeReader();
        }

        return mapName;
    }

    private String readMapName() throws IOException
    {
        String mapName = "in an unknown Realm, since the file is corrupt";
        String currentLine;
        // From the data start it reads until a line with the map key and returns that line's data.
        // If the file ends first, the unknown-realm text is kept. IOException goes up to
        // getMapName, which logs it.
        FileParser.moveToDataStart();
        while ((currentLine = FileIO.readLine()) != null)
        {
            if  (FileParser.lineContainsKey(currentLine, FileParser.getMapKey()))
            {
                mapName = FileParser.getLineData(currentLine);
                break;
            }
        }
        FileIO.closeReader();
        return mapName;
    }

    //----- Other Methods
    public void showVersionInfo(Canvas canvas, Rect[] buttonRectangles){
        versionPaint.setStyle(Paint.Style.FILL);
        versionPaint.setAntiAlias(true);
        versionPaint.setTextSize(TEXT_BASE_SIZE * screenTileWidth / 32);
        // Text starts a quarter tile inside the center button's left edge and one tile below its
        // top. With a 64 px tile that is left + 16 and top + 64.
        int xPos = buttonRectangles[MainView.CENTER].left + screenTileWidth/4;
        int yPos = buttonRectangles[MainView.CENTER].top + screenTileWidth;

        writeShadowText("A Pilot...", xPos, yPos, canvas);
        // Second line sits a third of a tile plus 2 px lower: 64 / 3 + 2 = 23 px with integer
        // division.
        yPos += screenTileWidth/3 + 2;
        writeShadowText(MainActivity.getVersionName(), xPos, yPos, canvas);
    }

    /**
     * Draws in white twice (in place and one px up-right), then in black twice (two and one px
     * down-left). Later draws cover earlier ones, so the black layers end up on top. The paint is
     * left black afterwards.
     */
    private void writeShadowText(String stringToDraw, int xPos, int yPos, Canvas canvas){
        versionPaint.setColor(Color.argb(255, 255, 255, 255));
        canvas.drawText(stringToDraw, xPos, yPos, versionPaint);
        canvas.drawText(stringToDraw, xPos+1, yPos-1, versionPaint);
        versionPaint.setColor(Color.argb(255, 0, 0, 0));
        canvas.drawText(stringToDraw, xPos-2, yPos+2, versionPaint);
        canvas.drawText(stringToDraw, xPos-1, yPos+1, versionPaint);
    }

    private void showVersionInfo(MainView mainView){
        townCrier.showInfo(ABOUT_TEXT, mainView.getInfoIcon());
    }

    //----- Draw
    public void draw(Canvas baseCanvas){
        // Draws either the crier or the background image, never both, so the crier hides the title
        // screen while it is active.
        if (townCrier.isActive())
            townCrier.draw(baseCanvas);
        else
            // only draw the background image
            baseCanvas.drawBitmap(startScreenImg, gameScreenXOffset, gameScreenYOffset, null);
    }

    public void drawGameSlotScroll(Canvas baseCanvas, String title){
        if (townCrier.isActive())
            townCrier.draw(baseCanvas);
        else
        {
            gameSlotScroll.draw(baseCanvas, title);
        }
    }

    //----- Get Commands
    public boolean IsCheatRolling(){
        // Reading consumes the result: the counter is cleared, so true is returned once per
        // completed sequence.
        boolean out = (generatepowerPlayersWhenThisIs3 == 3);
        generatepowerPlayersWhenThisIs3 = 0;
        return out;
    }

}
