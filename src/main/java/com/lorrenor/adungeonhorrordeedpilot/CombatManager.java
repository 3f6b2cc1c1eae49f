/*
 * Runs a turn-based battle between the party and a horde of monsters on a 9-by-9 tile arena, from
 * placing the fighters to the result scroll. The host view sends touches to pressButtonCombat,
 * asks prepareButtonsCombat for button images, advances time with upDatePhysics and renders with
 * draw; all four branch on the shared combatState and then on the nested player-character or
 * monster state. A player action goes from target selection to a flying missile, an optional
 * impact animation and an executed state, and upDatePhysics resolves the damage as each animation
 * finishes. When the active fighter's movement allowance reaches zero the next living character
 * acts, then each monster in turn, until evaluateCombat finds one side destroyed.
 * playerCharacterManager must be set before startCombat, and itemFactory before a horde can be
 * defeated, because both are dereferenced there.
 */
package com.lorrenor.adungeonhorrordeedpilot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.lorrenor.adungeonhorrordeedpilot.entities.Encounter;
import com.lorrenor.adungeonhorrordeedpilot.entities.Entity;
import com.lorrenor.adungeonhorrordeedpilot.entities.EntityPosition;
import com.lorrenor.adungeonhorrordeedpilot.entities.EquipmentScroll;
import com.lorrenor.adungeonhorrordeedpilot.entities.Horde;
import com.lorrenor.adungeonhorrordeedpilot.entities.Item;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.ItemType;
import com.lorrenor.adungeonhorrordeedpilot.entities.MissileAnimation;
import com.lorrenor.adungeonhorrordeedpilot.entities.Monster;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterAI;
import com.lorrenor.adungeonhorrordeedpilot.entities.MonsterFactory;
import com.lorrenor.adungeonhorrordeedpilot.entities.Party;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacter;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterManager;
import com.lorrenor.adungeonhorrordeedpilot.entities.PlayerCharacterType;
import com.lorrenor.adungeonhorrordeedpilot.entities.Spell;
import com.lorrenor.adungeonhorrordeedpilot.entities.SpellSelectionScroll;
import com.lorrenor.adungeonhorrordeedpilot.entities.SpellType;
import com.lorrenor.adungeonhorrordeedpilot.entities.UniqueSpellID;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;
import com.lorrenor.adungeonhorrordeedpilot.utilities.EffectAnimation;
import com.lorrenor.adungeonhorrordeedpilot.utilities.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CombatManager {

    /**
     * Players start on row 7, one row above the bottom fog ring; postionEntities spreads them to
     * columns 3, 4 and 5 around this column.
     */
    private static int PLAYER_CHARACTER_START_X = 4;
    private static int PLAYER_CHARACTER_START_Y = 7;
    /**
     * Bounds handed to the horde when it places monsters: columns 1 to 7 and rows 1 to 6 keep them
     * inside the impassable ring and off the players' starting row 7.
     */
    private static int MONSTER_MIN_X = 1;
    private static int MONSTER_MAX_X = 7;
    private static int MONSTER_MIN_Y = 1;
    private static int MONSTER_MAX_Y = 6;
    /**
     * evaluateCombat appends this text on defeat, and pressButtonFinishingCombat searches the
     * result text for it to choose the start screen over travel, so both uses depend on this one
     * string.
     */
    private static String DEATH_MESSAGE = "You died, rest in peace!";
    private static int WIDTH_IN_TILES = 9;
    private static int HEIGHT_IN_TILES = 9;
    /**
     * 9 times 9 gives 81 tiles; the passable flags and position rects are indexed as x + 9 * y, so
     * tile (4,7) is entry 67.
     */
    private static int NUMBER_OF_TILES = WIDTH_IN_TILES * HEIGHT_IN_TILES;
    /**
     * Percent chance, rolled on 1..100, used twice: in searhcForTreasure it keeps the boosted
     * first item, and in findGold it multiplies every gold die by five.
     */
    private static int HOARD_PROBABLITY = 5;

    /**
     * Top-level phase of the battle; draw, upDatePhysics, prepareButtonsCombat and
     * pressButtonCombat all switch on it before looking at the finer states.
     */
    private enum CombatState {
        INITALIZING_COMBAT,
        PLAYER_CHARACTER_TURN,
        MONSTER_TURN,
        FINISHING_COMBAT
    }

    /**
     * Step of the active monster during MONSTER_TURN. The three executed values make upDatePhysics
     * wait until every hit animation has ended before it moves on.
     */
    private enum MonsterState {
        MOVING,
        MELEE_ATTACK_EXECUTED,
        MISSILE_FLYING,
        RANGED_ATTACK_EXECUTED,
        MAGIC_IMPACT_ANIMATING,
        SUMMONING_EXECUTED,
    }

    /**
     * Step of the active character. Selection states react to direction buttons, the flying and
     * animating states are advanced by upDatePhysics, and the executed states pass control to
     * managePlayerCharacterTurn once the monsters stop animating.
     */
    private enum PlayerCharacterState {
        MOVING,
        SELECTING_ENEMY_FOR_MELEE,
        MELEE_ATTACK_EXECUTED,
        SELECTING_ENEMY_FOR_RANGED_ATTACK,
        ATTACK_MISSILE_FLYING,
        RANGED_ATTACK_EXECUTED,
        SELECTING_FRIEND_FOR_TOUCH_SUPPORT,
        SELECTING_FRIEND_FOR_RANGED_SUPPORT,
        SUPPORT_MISSILE_FLYING,
        SPELL_SELECTION,
        MAGIC_IMPACT_ANIMATING,
        ORGANIZING_EQUIPMENT,
    }

    // REFERENCES
    private PlayerCharacterManager playerCharacterManager;
    private ItemFactory itemFactory;
    private Horde horde;
    private Party party;
    private Monster activeMonster;
    private PlayerCharacter activePlayerCharacter;
    /**
     * Potion waiting for a yes or no from the town crier; set in pressButtonOrganizeEquipment and
     * cleared by handleTownCrierResponse once the answer has been handled.
     */
    private Item itemToBeUsed = null;
    /**
     * Set while the crier shows the result of drinking a potion, so that the next answer to the
     * crier ends the turn.
     */
    private boolean itemUsageReported = false;

    // GENERAL STATE VARIABLES
    private int activePlayerIndex = 0;
    private PlayerCharacterState playerCharacterState = PlayerCharacterState.MOVING;
    /**
     * Spell chosen in the spell scroll for the current action; null means a weapon action.
     * managePlayerCharacterTurn clears it on every call.
     */
    private Spell playerActionSpell = null;
    private int activeMonsterIndex = 0;
    /**
     * Monster picked for a melee or touch attack; rangedTargetedMonster below is the one a missile
     * or single-target spell flies to.
     */
    private Monster closeTargetedMonster;
    private Monster rangedTargetedMonster = null;
    private MonsterState monsterState = MonsterState.MOVING;
    /**
     * Spell the active monster is using this step; manageMonsterTurn clears it on every call.
     */
    private Spell monsterActionSpell = null;
    /**
     * Character hit by the active monster, or the ally chosen for a support spell; both missile
     * arming paths read its tile.
     */
    private PlayerCharacter targetedPlayerCharacter;
    /**
     * Shared singleton that hands out approach strategies and moves monsters toward the party.
     */
    private MonsterAI monsterAI = MonsterAI.getInstance();
    /**
     * Encounter removed from the map by the last victory; the host reads it with
     * getDestroyedEncounter and clears it with resetDestroyedEncounter.
     */
    private Encounter destroyedEncounter;

    // GRAPHICS
    private String[] magicMissileFrames = {"Magic Missile Impact 1", "Magic Missile Impact 2",
            "Magic Missile Impact 3",};
    private String[] fireBallFrames = {"Fire Ball Impact 1", "Fire Ball Impact 2",
            "Fire Ball Impact 3", "Fire Ball Impact 4",
            "Fire Ball Impact 5", "Fire Ball Impact 6", };
    private String[] lightningBoltFrames = {"Lightning Bolt Impact 1", "Lightning Bolt Impact 2",
                "Lightning Bolt Impact 3", "Lightning Bolt Impact 4",
                "Lightning Bolt Impact 5", };
    /**
     * One impact animation shared by player and monster spells; startSpellImpactEffect reloads its
     * frames before every use, so the fire-ball frames here only give it a starting value.
     */
    private EffectAnimation magicImpactEffect = new EffectAnimation(fireBallFrames);
    /**
     * Impact offsets relative to the spell's centre tile; this smallest pattern covers the centre
     * alone.
     */
    private EntityPosition[] level1SpellImpactArea = {new EntityPosition(0,0)};
    /**
     * Plus shape of five tiles: the centre and its four orthogonal neighbours.
     */
    private EntityPosition[] level2SpellImpactArea = {new EntityPosition(0,-1),
            new EntityPosition(-1,0), new EntityPosition(0,0),
            new EntityPosition(+1,0), new EntityPosition(0,+1)};
    /**
     * Full 3-by-3 block of nine tiles around the centre.
     */
    private EntityPosition[] level3SpellImpactArea = {new EntityPosition(-1,-1),
            new EntityPosition(0,-1), new EntityPosition(1,-1),
            new EntityPosition(-1,0), new EntityPosition(0,0), new EntityPosition(1,0),
            new EntityPosition(-1,+1), new EntityPosition(0,1),new EntityPosition(1,1)};
    /**
     * Diamond of thirteen tiles reaching two tiles out along each axis and one tile out on each
     * diagonal.
     */
    private EntityPosition[] level4SpellImpactArea = {new EntityPosition(0,-2),
            new EntityPosition(-1,-1), new EntityPosition(0,-1),new EntityPosition(1,-1),
            new EntityPosition(-2,0), new EntityPosition(-1,0), new EntityPosition(0,0),
            new EntityPosition(1,0), new EntityPosition(2,0),
            new EntityPosition(-1,1), new EntityPosition(0,1),new EntityPosition(1,1),
            new EntityPosition(0,2)};

    /**
     * Offsets, not absolute tiles, of the current area impact, already filtered so that centre
     * plus offset lies inside the grid; drawSpellImpact and handleSpellAfterImpact add
     * spellTargetAreaCenterPosition to each entry.
     */
    private List<EntityPosition> spellImpactPositionList = new ArrayList<>();
    /**
     * Tile at the middle of an area spell or magic-missile impact, copied from the active
     * character's target selection by setMagicImpactPosition.
     */
    private EntityPosition spellTargetAreaCenterPosition = new EntityPosition(0,0);
    /**
     * Scratch list rebuilt by handleSpellAfterImpact for every area spell, holding the monsters
     * and characters standing in the blast.
     */
    List<Entity> areaTargets = new ArrayList<>();
    /**
     * Filled by drawEntities the first time an entity is neither alive nor animating; startCombat
     * empties both lists, and their bones are painted beneath the living.
     */
    private List<Monster> deadMonsters = new ArrayList<>();
    private List<PlayerCharacter> deadPlayerCharacters = new ArrayList<>();

    private Bitmap encounterIcon;
    private MissileAnimation missileAnimation;
    private Bitmap bones;
    private Bitmap monsterBones;

    // COMBAT VARIABLES
    private CombatState combatState = CombatState.INITALIZING_COMBAT;

    private Dice dice = new Dice();
    private Encounter currentEncounter;
    private GameMap currentMap;
    private Monster roamingMonster;
    /**
     * Text of the final scroll; evaluateCombat builds it with "&" as the line separator, and the
     * exit button only reacts once it is non-empty.
     */
    private String combatResultInfo = "";
    /**
     * Items dropped by a defeated horde; evaluateCombat replaces this list with the rolled one,
     * and a non-empty list sends the game to treasure picking.
     */
    private List<Item> foundTreasure = new ArrayList<>();
    /**
     * Gold added to the party after a victory; evaluateCombat only rolls it when at least one
     * treasure item was found.
     */
    int foundGold =0;
    /**
     * True while an area spell is applied to its second and later targets, so castAttackSpell
     * charges the caster's magic points only for the first target.
     */
    private boolean areaSpellIsActive;

    // LOOKUP TABLES
    private int[] xPixelCoordinateLookup = new int[WIDTH_IN_TILES];
    private int[] yPixelCoordinateLookup = new int[HEIGHT_IN_TILES];
    /**
     * False for every tile in the outer ring and true inside; filled by createPassableArray and
     * read through x + 9 * y.
     */
    private boolean[] isPositionPassable = new boolean[NUMBER_OF_TILES];
    /**
     * Each rect is shifted half a tile right and down from the grid origin; painting code
     * subtracts that half tile again, and draw places the whole off-screen bitmap at the same
     * half-tile offset.
     */
    private Rect[] positionRects = new Rect[NUMBER_OF_TILES];

    // GRAPHICS
    private Bitmap offScreenBitmap = null;
    private Canvas offScreenCanvas = null;
    private Bitmap arenaFloor;
    private Bitmap arenaEdge;
    private Canvas decorationCanvas = new Canvas();
    private int arenaTileIndex = 0;
    /**
     * Scratch pixel coordinates reused for every entity drawn in drawEntities.
     */
    private int dx = 0;
    private int dy = 0;
    /**
     * Screen offset of the off-screen bitmap, half a tile in each direction; set as a side effect
     * of createPositionRects and used by draw.
     */
    int drawX;
    int drawY;
    private TilePalette tilePalette = TilePalette.getInstance();
    private ButtonImagePalette buttonImagePalette = ButtonImagePalette.getInstance();
    private DecorationPalette decorationPalette = DecorationPalette.getInstance();
    private int tileSideLength = MainView.getTileWidth();
    private Scroll infoScroll = new Scroll(tileSideLength);
    private TownCrier townCrier = new TownCrier(tileSideLength);
    private EquipmentScroll equipmentManager = new EquipmentScroll(tileSideLength);
    private SpellSelectionScroll spellSelector = new SpellSelectionScroll(tileSideLength);

    /**
     * prepareGraphics must run after prepareLookupTables only for the later draws, but the arena
     * painted inside it needs positionRects, which prepareArena builds first; the bones bitmaps
     * are fetched once and reused every frame.
     */
    public CombatManager() {
        prepareLookupTables();
        prepareGraphics();
        missileAnimation = new MissileAnimation();
        bones = decorationPalette.getEntry("Bones");
        monsterBones = decorationPalette.getEntry("MonsterBones");
    }

    /**
     * Column and row origins are plain multiples of the tile side, so the draw loops can look them
     * up instead of multiplying per entity.
     */
    private void prepareLookupTables() {
        for (int x=0; x<WIDTH_IN_TILES; x++) {
            xPixelCoordinateLookup[x] = x * tileSideLength;
        }
        for (int y=0; y<HEIGHT_IN_TILES; y++) {
            yPixelCoordinateLookup[y] = y * tileSideLength;
        }
    }

    /**
     * The arena layers are built before the off-screen bitmap; that bitmap is 9 tiles square and
     * is the target of every draw call in the arena view.
     */
    private void prepareGraphics() {
        offScreenCanvas = new Canvas();
        prepareArena();
        offScreenBitmap = Bitmap.createBitmap(WIDTH_IN_TILES * tileSideLength, HEIGHT_IN_TILES * tileSideLength, Bitmap.Config.ARGB_8888);
        offScreenCanvas.setBitmap(offScreenBitmap);
    }

    public void setPlayerCharacterManager(PlayerCharacterManager playerCharacterManager) {
        this.playerCharacterManager = playerCharacterManager;
    }

    public void setItemFactory(ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    public List<Item> getFoundTreasure() {
        return foundTreasure;
    }

    public Encounter getDestroyedEncounter() {
        return destroyedEncounter;
    }

    public void resetDestroyedEncounter() {
        destroyedEncounter = null;
    }

    /**
     * Rects must exist before floor and edge are painted, since both read positionRects for their
     * pixel positions.
     */
    public void prepareArena() {
        createPositionRects();
        createPassableArray();
        createArenaFloor();
        createArenaEdge();
    }


    /**
     * Walks the grid row by row so rect index matches x + 9 * y; with 48-pixel tiles, index 0
     * spans (24,24)-(72,72) and index 10, tile (1,1), spans (72,72)-(120,120).
     */
    private void createPositionRects() {
        int pixelX = tileSideLength / 2;
        drawX = pixelX;
        int pixelY = tileSideLength / 2;
        drawY = pixelY;
        int i = 0;

        for (int y=0; y<HEIGHT_IN_TILES; y++) {
            for (int x=0; x<WIDTH_IN_TILES; x++) {
                positionRects[i] = new Rect(pixelX, pixelY, tileSideLength + pixelX, tileSideLength + pixelY);
                pixelX += tileSideLength;
                i++;
            }
            pixelY += tileSideLength;
            pixelX = drawX;
        }
    }


    /**
     * Starts with everything passable, then blocks the outer ring: on a 9-wide grid that is
     * indices 0 to 8, 72 to 80, and the first and last index of each row such as 9 and 17.
     */
    private void createPassableArray() {
        Arrays.fill(isPositionPassable, true);

        int offset;
        for (int y = 0; y< HEIGHT_IN_TILES; y++) {
            offset = y * WIDTH_IN_TILES;
            isPositionPassable[0 + offset] = false;
            isPositionPassable[WIDTH_IN_TILES + offset - 1] = false;
        }
        offset = (HEIGHT_IN_TILES- 1) * WIDTH_IN_TILES;
        for (int x = 0; x< WIDTH_IN_TILES; x++) {
            isPositionPassable[x] = false;
            isPositionPassable[x + offset] = false;
        }
    }

    /**
     * Out-of-grid or ring tiles fail before any party check. Other characters are told apart from
     * the active one by type, and dead characters and corpses never block the tile. Called by
     * movePlayerCharacter for each step.
     */
    public boolean playerCharacterCanEnterPosition(int x, int y) {
        // check if map tile is passable
        boolean isPassable = false;
        if (x >= 0
                && y >= 0
                && x < WIDTH_IN_TILES
                && y < HEIGHT_IN_TILES){
            int tileIndex = x + WIDTH_IN_TILES*y;
            isPassable = isPositionPassable[tileIndex];
        }

        // check if a living player character other than the active one is here
        if (isPassable) {
            for (PlayerCharacter playerCharacter : party.getPlayerCharacters()) {
                if (activePlayerCharacter.getType() != playerCharacter.getType()
                        && playerCharacter.isAlive()
                        && playerCharacter.getCombatXPosition() == x
                        && playerCharacter.getCombatYPosition() == y) {
                    isPassable = false;
                    break;
                }
            }
        }

        // check if any monsters are here
        if (isPassable && horde.isAMonsterAt(x, y)) {
            isPassable = false;
        }

        return isPassable;
    }

    /**
     * Used for monster steps and for placing summoned monsters. Dead fighters do not block, and
     * the moving monster is excluded by reference so it does not block itself; a summoned monster
     * is tested before it joins the horde.
     */
    public boolean monsterCanEnterPosition(Monster movingMonster, int x, int y) {
        // check if map tile is passable
        boolean isPassable = false;
        if (x >= 0
                && y >= 0
                && x < WIDTH_IN_TILES
                && y < HEIGHT_IN_TILES){
            int tileIndex = x + WIDTH_IN_TILES*y;
            isPassable = isPositionPassable[tileIndex];
        }

        // check if a living player character is here
        if (isPassable) {
            for (PlayerCharacter playerCharacter : party.getPlayerCharacters()) {
                if (playerCharacter.isAlive()
                        && playerCharacter.getCombatXPosition() == x
                        && playerCharacter.getCombatYPosition() == y) {
                    isPassable = false;
                    break;
                }
            }
        }

        // check if another living monster is here
        if (isPassable) {
            for (Monster monster : horde.getMonsters()) {
                if (monster.isAlive()
                        && monster != movingMonster
                        && monster.getCombatXPosition() == x
                        && monster.getCombatYPosition() == y) {
                    isPassable = false;
                    break;
                }
            }
        }

        return isPassable;
    }

    /**
     * Floor bitmap is the same size as the off-screen bitmap so it can be blitted at (0,0) as the
     * first layer.
     */
    private void createArenaFloor() {
        arenaFloor = Bitmap.createBitmap(WIDTH_IN_TILES * tileSideLength, HEIGHT_IN_TILES * tileSideLength, Bitmap.Config.ARGB_8888);
        paintArenaFloor();
    }

    /**
     * Repaints all 81 tiles with one tile image picked by arenaTileIndex; startCombat calls it
     * again after taking the index from the current map. Subtracting half a tile puts tile i at
     * column times side length.
     */
    private void paintArenaFloor() {
        int pixelOffset = (tileSideLength) / 2;
        decorationCanvas.setBitmap(arenaFloor);
        for (int i=0; i<NUMBER_OF_TILES; i++) {
            decorationCanvas.drawBitmap(tilePalette.getTile(arenaTileIndex), positionRects[i].left - pixelOffset, positionRects[i].top - pixelOffset, null);
        }
    }

    /**
     * Clears the bitmap to transparent, then draws fog only on the ring: straight pieces along
     * each side skipping the corners, then the four corner pieces. It is drawn last in draw, over
     * entities and selection markers.
     */
    private void createArenaEdge() {
        arenaEdge = Bitmap.createBitmap(WIDTH_IN_TILES * tileSideLength, HEIGHT_IN_TILES * tileSideLength, Bitmap.Config.ARGB_8888);
        decorationCanvas.setBitmap(arenaEdge);
        decorationCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int pixelOffset = tileSideLength / 2;
        int offset;
        for (int y = 1; y< HEIGHT_IN_TILES-1; y++) {
            offset = y * WIDTH_IN_TILES;
            decorationCanvas.drawBitmap(decorationPalette.getEntry("Vest Fog"), positionRects[0 + offset].left - pixelOffset, positionRects[0 + offset].top - pixelOffset, null);
            decorationCanvas.drawBitmap(decorationPalette.getEntry("East Fog"), positionRects[WIDTH_IN_TILES + offset - 1].left - pixelOffset, positionRects[WIDTH_IN_TILES + offset - 1].top - pixelOffset, null);
        }
        offset = (HEIGHT_IN_TILES- 1) * WIDTH_IN_TILES;
        for (int x = 1; x< WIDTH_IN_TILES-1; x++) {
            decorationCanvas.drawBitmap(decorationPalette.getEntry("North Fog"), positionRects[x].left - pixelOffset, positionRects[x].top - pixelOffset, null);
            decorationCanvas.drawBitmap(decorationPalette.getEntry("South Fog"), positionRects[x + offset].left - pixelOffset, positionRects[x + offset].top - pixelOffset, null);
        }

        int x = 0;
        decorationCanvas.drawBitmap(decorationPalette.getEntry("North Vest Fog"), positionRects[x].left - pixelOffset, positionRects[x].top - pixelOffset, null);
        decorationCanvas.drawBitmap(decorationPalette.getEntry("South Vest Fog"), positionRects[x + offset].left - pixelOffset, positionRects[x + offset].top - pixelOffset, null);
        x = WIDTH_IN_TILES -1;
        decorationCanvas.drawBitmap(decorationPalette.getEntry("North East Fog"), positionRects[x].left - pixelOffset, positionRects[x].top - pixelOffset, null);
        decorationCanvas.drawBitmap(decorationPalette.getEntry("South East Fog"), positionRects[x + offset].left - pixelOffset, positionRects[x + offset].top - pixelOffset, null);
    }

    /**
     * Only fills slots of the given array; during initialisation or the monster turn nothing is
     * written, so the caller's contents remain.
     */
    public void prepareButtonsCombat(Bitmap[] buttonImages) {
        switch (combatState) {
            case PLAYER_CHARACTER_TURN:
                prepareButtonsPlayerCharacterTurn(buttonImages);
                break;
            case FINISHING_COMBAT:
                buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
                break;
        }
    }

    private void prepareButtonsPlayerCharacterTurn(Bitmap[] buttonImages) {

        switch (playerCharacterState) {
            case MOVING:
                prepareButtonsMoving(buttonImages);
                break;
            case SELECTING_ENEMY_FOR_MELEE:
            case SELECTING_ENEMY_FOR_RANGED_ATTACK:
                prepareButtonsEnemySelection(buttonImages);
                break;
            case SELECTING_FRIEND_FOR_TOUCH_SUPPORT:
            case SELECTING_FRIEND_FOR_RANGED_SUPPORT:
                prepareButtonsFriendSelection(buttonImages);
                break;
            case SPELL_SELECTION:
                prepareButtonsSpellSelection(buttonImages);
                break;
            case ORGANIZING_EQUIPMENT:
                prepareButtonsOrganizingEquipment(buttonImages);
                break;
        }
    }

    /**
     * Button choices mirror the checks in pressButtonMoving: ranged for a ranged weapon or
     * magic-missile weapon, melee only with a melee weapon and an adjacent monster, and the magic
     * button only for a sorceror.
     */
    private void prepareButtonsMoving(Bitmap[] buttonImages) {
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_LEFT);
        buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_RIGHT);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.BACKPACK);
        buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.PASS_ACTION);

        if (activePlayerCharacter.hasRangedAttack()
                || activePlayerCharacter.hasMagicMeleeMissileAttack()) {
            buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.RANGE_ATTACK);
        }

        if (horde.monsterIsClose(activePlayerCharacter)) {
            if (activePlayerCharacter.hasMeleeAttack()) {
                buttonImages[MainView.TOP_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MELEE_ATTACK);
            }
        }

        if (activePlayerCharacter.getType() == PlayerCharacterType.SORCEROR) {
            buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.MAGIC_ACTION);
        }
    }

    /**
     * Equip button turns blank when the selected item cannot be equipped; the use button appears
     * only for usable items, and pressButtonOrganizeEquipment accepts a use only for potions.
     */
    private void prepareButtonsOrganizingEquipment(Bitmap[] buttonImages) {

        buttonImages[MainView.TOP_LEFT] = equipmentManager.canSelectionBeEquippedByPlayer(activePlayerCharacter)
                ? buttonImagePalette.getButtonImage(ButtonImagePalette.EQUIPMENT)
                : buttonImagePalette.getButtonImage(ButtonImagePalette.BLANK);
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.TOP_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.NAY_CANCEL);
        buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);

        if (equipmentManager.canSelectionBeUsedByPlayer(activePlayerCharacter)) {
            buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.HAND);
        }
    }

    /**
     * Scroll arrows appear only with two or more spells; the cast button uses the same test as
     * startSpellCasting, so a shown button always leads to a target selection.
     */
    private void prepareButtonsSpellSelection(Bitmap[] buttonImages) {
        if (spellSelector.getNumberOfSpells() > 1) {
                buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
                buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        }
        buttonImages[MainView.BOTTOM_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EYE);
        buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);

        if (spellCanBeCastInCombat(activePlayerCharacter, spellSelector.getSelection())) {
            buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MAGIC_ACTION);
        }
    }

    /**
     * Needs enough magic points first. Touch attacks need an adjacent monster, ranged spells need
     * no adjacent monster, and touch support needs an adjacent ally; any other spell type, such as
     * summoning, yields false.
     */
    private boolean spellCanBeCastInCombat(PlayerCharacter playerCharacter, Spell spell) {
        boolean canBeCast = false;
        if (playerCharacter.getCurrentMagic() >= spell.getMagicPointCost()) {
            switch (spell.getType()) {
                case TOUCH_ATTACK:
                    canBeCast = horde.monsterIsClose(playerCharacter);
                    break;
                case RANGED_ATTACK:
                case RANGED_SUPPORT:
                    canBeCast = !horde.monsterIsClose(playerCharacter);
                    break;
                case TOUCH_SUPPORT:
                    canBeCast = party.playerIsClose(playerCharacter);
                    break;
            }
        }
        return canBeCast;
    }

    /**
     * Bottom-left only shows an exit while a spell is chosen. Area spells may aim at an empty
     * tile, so the attack button appears for them even when no monster is under the selection.
     */
    private void prepareButtonsEnemySelection(Bitmap[] buttonImages) {
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_LEFT);
        buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_RIGHT);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        if (playerActionSpell != null) {
            buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);
        }

        if (selectionIsOnMonster(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY())
                || isCastingAreaSpell(playerActionSpell)){
            buttonImages[MainView.CENTER] = getAttackButton();
        }
    }

    /**
     * Weapon actions get a melee or ranged icon depending on the selection state; any chosen spell
     * shows the magic icon instead.
     */
    private Bitmap getAttackButton() {
        Bitmap attackButton;
        if (playerActionSpell == null) {
            switch (playerCharacterState) {
                case SELECTING_ENEMY_FOR_MELEE:
                    attackButton = buttonImagePalette.getButtonImage(ButtonImagePalette.MELEE_ATTACK);
                    break;
                default:
                    attackButton = buttonImagePalette.getButtonImage(ButtonImagePalette.RANGE_ATTACK);
                    break;
            }
        } else {
            attackButton = buttonImagePalette.getButtonImage(ButtonImagePalette.MAGIC_ACTION);
        }
        return attackButton;
    }

    /**
     * The magic button appears only when the selection rests on a party member, matching the check
     * in both friend-selection handlers.
     */
    private void prepareButtonsFriendSelection(Bitmap[] buttonImages) {
        buttonImages[MainView.TOP] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_UP);
        buttonImages[MainView.CENTER_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_LEFT);
        buttonImages[MainView.CENTER_RIGHT] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_RIGHT);
        buttonImages[MainView.BOTTOM] = buttonImagePalette.getButtonImage(ButtonImagePalette.MOVE_DOWN);
        buttonImages[MainView.BOTTOM_LEFT] = buttonImagePalette.getButtonImage(ButtonImagePalette.EXIT);

        if (party.isPlayerAt(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY())) {
            buttonImages[MainView.CENTER] = buttonImagePalette.getButtonImage(ButtonImagePalette.MAGIC_ACTION);
        }
    }

    private boolean selectionIsOnMonster(int x, int y) {
        return horde.isAMonsterAt(x, y);
    }

    private Monster getSelectedMonster(int x, int y) {
        return horde.getMonsterAt(x,y);
    }

    /**
     * party and horde are stored first because startPartyTurn and postionEntities read them. The
     * state stays INITALIZING_COMBAT until the crier gets an aye in handleTownCrierResponse. A
     * null monster means a fixed map encounter, whose icon and text are shown; otherwise the
     * roaming monster is announced.
     */
    public void startCombat(Monster monster, Horde horde, Encounter encounter, Party party, GameMap map, boolean isAmbush) {
        this.party = party;
        this.horde = horde;
        initializeApproachStrategies(this.horde);
        deadMonsters.clear();
        deadPlayerCharacters.clear();
        foundTreasure.clear();
        destroyedEncounter = null;
        combatResultInfo = "";
        foundGold = 0;
        roamingMonster = monster;
        arenaTileIndex = map.getAreaTileIndex();
        paintArenaFloor();
        combatState = CombatState.INITALIZING_COMBAT;
        playerCharacterManager.setInCombat(true);
        this.party.sortAfterAgility();
        startPartyTurn();
        shiftPlayerCharacterState(PlayerCharacterState.MOVING);
        currentMap = map;
        currentEncounter = encounter;
        String info;
        if (roamingMonster == null) {
            encounterIcon = encounter.getIcon();
            info = TownCrier.PROCLAMATION_SHOUT + currentEncounter.getTitle()
                    + "&&" + currentEncounter.getMessage()
                    + "&&Brace yerself!";
        } else {
            encounterIcon = roamingMonster.getIcon();
            info = TownCrier.PROCLAMATION_SHOUT + "Brace yerself, here be monsters!"
                    + "&A " + roamingMonster.getEntityName() + " is nearby!";
        }
        postionEntities();
        townCrier.showInfo(info, encounterIcon);
    }

    /**
     * Each monster gets its own strategy from the AI, so monsters of one horde may approach the
     * party differently.
     */
    private void initializeApproachStrategies(Horde horde) {
        for (Monster monster : horde.getMonsters()) {
            monster.setApproachStrategy(monsterAI.getApproachStrategy());
        }
    }

    /**
     * Example: a marksman starts at (3,7), a sorceror at (5,7) and any other type at (4,7); each
     * target selection starts on the tile straight above, such as (4,6).
     */
    private void postionEntities() {
        horde.distributeMonstersForCombat(dice, MONSTER_MIN_X, MONSTER_MAX_X, MONSTER_MIN_Y, MONSTER_MAX_Y);
        int x;
        int y = PLAYER_CHARACTER_START_Y;

        for (PlayerCharacter pc : party.getPlayerCharacters()) {
            switch (pc.getType()) {
                case MARKSMAN:
                    x = PLAYER_CHARACTER_START_X -1;
                    break;
                case SORCEROR:
                    x = PLAYER_CHARACTER_START_X +1 ;
                    break;
                default:
                    x = PLAYER_CHARACTER_START_X;
                    break;
            }
            pc.setCombatXPosition(x);
            pc.setCombatYPosition(y);
            pc.setTargetSelection(pc.getCombatXPosition(), pc.getCombatYPosition() - 1);
        }
    }

    /**
     * Side effects run before the new state is stored: melee and touch selections are pulled next
     * to the character, missiles are armed, and the backpack is loaded.
     */
    private void shiftPlayerCharacterState(PlayerCharacterState state) {
        switch (state) {
            case SELECTING_ENEMY_FOR_MELEE:
            case SELECTING_FRIEND_FOR_TOUCH_SUPPORT:
                activePlayerCharacter.checkAndEnsureTargetSelectionIsClose();
                break;
            // Missile coordinates are pixel positions on the off-screen canvas, without the
            // half-tile screen offset; an area spell flies to the chosen centre tile, anything
            // else to the targeted monster.
            case ATTACK_MISSILE_FLYING:
                String missileName;
                if (playerActionSpell == null) {
                    missileName = activePlayerCharacter.getEquippedWeapon().getMissileName();
                } else {
                    missileName = playerActionSpell.getMissileName();
                }

                int x;
                int y;
                if (isCastingAreaSpell(playerActionSpell)) {
                    x= spellTargetAreaCenterPosition.getXTilePosition();
                    y= spellTargetAreaCenterPosition.getYTilePosition();
                } else {
                    x = rangedTargetedMonster.getCombatXPosition();
                    y = rangedTargetedMonster.getCombatYPosition();
                }

                missileAnimation.armMissile(
                        activePlayerCharacter.getCombatXPosition() * tileSideLength,
                        activePlayerCharacter.getCombatYPosition() * tileSideLength,
                        x * tileSideLength,
                        y * tileSideLength,
                        decorationPalette.getEntry(missileName));
                // The sling flag is only passed for weapon shots; a spell missile always passes
                // false.
                SoundPlayer.getInstance().playMissileSound(missileName,
                        playerActionSpell != null ? false
                                : activePlayerCharacter.getEquippedWeapon().getName().equalsIgnoreCase("Sling"));
                break;
            // A support missile is always armed toward targetedPlayerCharacter, which must have
            // been chosen before this state is entered.
            case SUPPORT_MISSILE_FLYING:
                if (playerActionSpell == null) {
                    missileName = activePlayerCharacter.getEquippedWeapon().getMissileName();
                } else {
                    missileName = playerActionSpell.getMissileName();
                }
                missileAnimation.armMissile(
                        activePlayerCharacter.getCombatXPosition() * tileSideLength,
                        activePlayerCharacter.getCombatYPosition() * tileSideLength,
                        targetedPlayerCharacter.getCombatXPosition() * tileSideLength,
                        targetedPlayerCharacter.getCombatYPosition() * tileSideLength,
                        decorationPalette.getEntry(missileName));
                SoundPlayer.getInstance().playMissileSound(missileName, false);
                break;
            // The backpack view is refreshed from the character's current items each time it
            // opens.
            case ORGANIZING_EQUIPMENT:
                equipmentManager.setItems(activePlayerCharacter.getItemList());
                break;
        }
        playerCharacterState = state;
    }

    /**
     * Only MISSILE_FLYING has a side effect: it arms the missile from the active monster to
     * targetedPlayerCharacter, using the spell's missile when monsterActionSpell is set and the
     * weapon's otherwise.
     */
    private void shiftMonsterState(MonsterState state) {
        switch (state) {
            case MISSILE_FLYING:
                String missileName = monsterActionSpell != null
                        ? monsterActionSpell.getMissileName()
                        : activeMonster.getEquippedWeapon().getMissileName();
                missileAnimation.armMissile(
                        activeMonster.getCombatXPosition() * tileSideLength,
                        activeMonster.getCombatYPosition() * tileSideLength,
                        targetedPlayerCharacter.getCombatXPosition() * tileSideLength,
                        targetedPlayerCharacter.getCombatYPosition() * tileSideLength,
                        decorationPalette.getEntry(missileName));
                SoundPlayer.getInstance().playMissileSound(missileName, false);
                break;
        }
        monsterState = state;
    }

    /**
     * While the crier is shown it takes every touch and nothing reaches the arena; a response is
     * handled at once in handleTownCrierResponse.
     */
    public void pressButtonCombat(int x, int y, TouchArea touchArea, MainView view) {
        if (townCrier.isActive()) {
            townCrier.pressButton(x, y);
            if (townCrier.hasGottenAResponse()) {
                handleTownCrierResponse(townCrier);
            }
        } else {
            switch (combatState) {
                case PLAYER_CHARACTER_TURN:
                    pressButtonPlayerCharacterTurn(x, y, touchArea, view);
                    break;
                case FINISHING_COMBAT:
                    pressButtonFinishingCombat(x, y, touchArea, view);
                    break;
            }
        }
    }

    /**
     * Routes crier answers by phase. During initialisation only an aye starts the party turn.
     */
    private void handleTownCrierResponse(TownCrier crier) {
        String itemUsageInfo = "";

        switch (combatState) {
            case INITALIZING_COMBAT:
                if (crier.hasGottenAResponse()) {
                    if (crier.hasGottenAnAye()) {
                        crier.deActivate();
                        combatState = CombatState.PLAYER_CHARACTER_TURN;
                    }
                }
                break;
            case PLAYER_CHARACTER_TURN:
                // An aye drinks the potion, and an empty potion is taken out of the backpack; a
                // nay ends the turn without drinking.
                if (playerCharacterState == PlayerCharacterState.ORGANIZING_EQUIPMENT && itemToBeUsed != null) {
                    if (crier.hasGottenAnAye()) {
                        itemUsageInfo = activePlayerCharacter.takePotion(itemToBeUsed);
                        if (itemToBeUsed.hasNoMoreUse()) {
                            equipmentManager.removeSelectionFromPlayer(activePlayerCharacter);
                        }
                    } else {
                        stopPlayerCharacterTurn();
                    }
                    itemToBeUsed = null;
                }

                // For a healing spell the crier shows the result, and the aye to that message ends
                // the caster's turn.
                if ((playerCharacterState == PlayerCharacterState.SUPPORT_MISSILE_FLYING
                    || playerCharacterState == PlayerCharacterState.SELECTING_FRIEND_FOR_TOUCH_SUPPORT)
                    && crier.hasGottenAnAye()) {
                        stopPlayerCharacterTurn();
                }
                break;
            case MONSTER_TURN:
                break;
            case FINISHING_COMBAT:
                break;
        }

        // Item feedback re-opens the crier. The next answer then lands in the branch below and
        // ends the turn, because the state is still ORGANIZING_EQUIPMENT. The answer to an
        // item's description leaves the turn going.
        if (itemUsageInfo.length() > 0) {
            townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + itemUsageInfo, null);
            itemUsageReported = true;

        } else if (crier.hasGottenAResponse()){
            crier.deActivate();
            if (combatState == CombatState.PLAYER_CHARACTER_TURN
                    && playerCharacterState == PlayerCharacterState.ORGANIZING_EQUIPMENT && itemUsageReported) {
                itemUsageReported = false;
                stopPlayerCharacterTurn();
            }
        }
    }

    /**
     * Only the top-left exit reacts, and only once the result text exists; defeat leads to the
     * start screen, victory to treasure picking when items were found and to travel otherwise.
     */
    private void pressButtonFinishingCombat(int x, int y, TouchArea touchArea, MainView view) {
        switch (touchArea) {
            case BUTTON_TOP_LEFT:
                if (combatResultInfo.length() > 0) {
                    if (combatResultInfo.contains(DEATH_MESSAGE)) {
                        combatResultInfo = "";
                        view.shiftGameState(MainView.GameState.START_SCREEN);
                    } else {
                        combatResultInfo = "";
                        if (foundTreasure.size() > 0) {
                            view.shiftGameState(MainView.GameState.TREASURE_PICKING);
                        } else {
                            view.shiftGameState(MainView.GameState.WORLD_TRAVEL);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Dispatches to the handler of the active character's selection state; flying, animating and
     * executed states ignore touches.
     */
    private void pressButtonPlayerCharacterTurn(int x, int y, TouchArea touchArea, MainView view) {
        switch (playerCharacterState) {
            case MOVING:
                pressButtonMoving(x, y, touchArea);
                break;
            case SELECTING_ENEMY_FOR_MELEE:
                pressButtonSelectingEnemyForMelee(x, y, touchArea);
                break;
            case SELECTING_ENEMY_FOR_RANGED_ATTACK:
                pressButtonSelectingEnemyForRangedAttack(x, y, touchArea);
                break;
            case SELECTING_FRIEND_FOR_TOUCH_SUPPORT:
                pressButtonSelectingFriendForTouchSupport(x, y, touchArea);
                break;
            case SELECTING_FRIEND_FOR_RANGED_SUPPORT:
                pressButtonSelectingFriendForRangedSupport(x, y, touchArea);
                break;
            case SPELL_SELECTION:
                pressButtonSpellSelection(x, y, touchArea);
                break;
            case ORGANIZING_EQUIPMENT:
                pressButtonOrganizeEquipment(x, y, touchArea, view);
                break;
        }
    }

    /**
     * Each step that would land on the active character's own tile jumps one tile further.
     * Example: standing at (4,7) with the selection at (4,6), pressing down gives 7, which is the
     * own tile, so 8; row 8 is impassable, so moveRangedSelection keeps (4,6).
     */
    private void pressButtonSelectingEnemyForRangedAttack(int x, int y, TouchArea touchArea) {
        int newX = activePlayerCharacter.getTargetSelectionX();
        int newY = activePlayerCharacter.getTargetSelectionY();

        switch (touchArea) {
            case BUTTON_TOP:
                newY -= 1;
                if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                    newY -= 1;
                }
                break;
            case BUTTON_CENTER_LEFT:
                newX -= 1;
                if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                    newX -= 1;
                }
                break;
            case BUTTON_CENTER:
                // The centre button either fixes the area centre for an area spell or locks onto
                // the monster under the selection; a magic-missile weapon also records that tile
                // as its impact centre.
                if (selectionIsOnMonster(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY())
                        || isCastingAreaSpell(playerActionSpell)) {
                    if (isCastingAreaSpell(playerActionSpell)) {
                        setMagicImpactPosition();
                    } else {
                        rangedTargetedMonster = getSelectedMonster(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY());
                        if (activePlayerCharacter.hasMagicMeleeMissileAttack()) {
                            setMagicImpactPosition();
                        }
                    }
                    shiftPlayerCharacterState(PlayerCharacterState.ATTACK_MISSILE_FLYING);
                }
                break;
            case BUTTON_CENTER_RIGHT:
                newX += 1;
                if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                    newX += 1;
                }
                break;
            case BUTTON_BOTTOM:
                newY += 1;
                if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                    newY += 1;
                }
                break;
            case BUTTON_BOTTOM_LEFT:
                if (playerActionSpell != null) {
                    stopPlayerCharacterTurn();
                }
                break;
        }

        if (activePlayerCharacter.getTargetSelectionX() != newX
                || activePlayerCharacter.getTargetSelectionY() != newY) {
            moveRangedSelection(newX, newY);
        }
    }

    /**
     * Copies the current target selection into the shared impact centre; drawing and area damage
     * both read it later.
     */
    private void setMagicImpactPosition() {
        spellTargetAreaCenterPosition.setXTilePosition(activePlayerCharacter.getTargetSelectionX());
        spellTargetAreaCenterPosition.setYTilePosition(activePlayerCharacter.getTargetSelectionY());
    }

    /**
     * The centre button attacks only when a monster is under the selection; a chosen touch spell
     * goes through handleSpellImpact, otherwise a weapon blow is rolled. Either way the state
     * becomes MELEE_ATTACK_EXECUTED, and upDatePhysics ends the turn once the hit animation stops.
     */
    private void pressButtonSelectingEnemyForMelee(int x, int y, TouchArea touchArea) {
        switch (touchArea) {
            case BUTTON_CENTER:
                if (selectionIsOnMonster(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY())) {
                    closeTargetedMonster = getSelectedMonster(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY());
                    if (playerActionSpell != null) {
                        handleSpellImpact(activePlayerCharacter, playerActionSpell, closeTargetedMonster);
                    } else {
                        meleeAttackMonster(activePlayerCharacter, closeTargetedMonster);
                    }
                    shiftPlayerCharacterState(PlayerCharacterState.MELEE_ATTACK_EXECUTED);
                }
                break;
            case BUTTON_BOTTOM_LEFT:
                stopPlayerCharacterTurn();
                break;
            default:
                selectEnemyForMelee(x, y, touchArea);
        }
    }

    /**
     * Targeting with no spell chosen does nothing. A healing spell leaves the state here while the
     * crier shows its result, and the aye handled in handleTownCrierResponse ends the turn.
     */
    private void pressButtonSelectingFriendForTouchSupport(int x, int y, TouchArea touchArea) {
        switch (touchArea) {
            case BUTTON_CENTER:
                if (party.isPlayerAt(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY())) {
                    targetedPlayerCharacter = party.getSelectedPlayerCharacterAt(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY());
                    if (playerActionSpell != null) {
                        castSupportSpell(targetedPlayerCharacter, playerActionSpell);
                    }
                }
                break;
            case BUTTON_BOTTOM_LEFT:
                stopPlayerCharacterTurn();
                break;
            default:
                selectFriendForTouch(x, y, touchArea);
        }
    }

    /**
     * Unlike the enemy selection, this movement does not skip the caster's own tile, and
     * moveRangedSupportSelection only checks that the tile is inside the passable area.
     */
    private void pressButtonSelectingFriendForRangedSupport(int x, int y, TouchArea touchArea) {
        int newX = activePlayerCharacter.getTargetSelectionX();
        int newY = activePlayerCharacter.getTargetSelectionY();

        switch (touchArea) {
            case BUTTON_TOP:
                newY -= 1;
                break;
            case BUTTON_CENTER_LEFT:
                newX -= 1;
                break;
            case BUTTON_CENTER:
                if (party.isPlayerAt(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY())) {
                    targetedPlayerCharacter = party.getSelectedPlayerCharacterAt(activePlayerCharacter.getTargetSelectionX(), activePlayerCharacter.getTargetSelectionY());
                    shiftPlayerCharacterState(PlayerCharacterState.SUPPORT_MISSILE_FLYING);
                }
                break;
            case BUTTON_CENTER_RIGHT:
                newX += 1;
                break;
            case BUTTON_BOTTOM:
                newY += 1;
                break;
            case BUTTON_BOTTOM_LEFT:
                stopPlayerCharacterTurn();
                break;
        }

        if (activePlayerCharacter.getTargetSelectionX() != newX
                || activePlayerCharacter.getTargetSelectionY() != newY) {
            moveRangedSupportSelection(newX, newY);
        }
    }

    /**
     * Healing reports through the crier and the turn ends on the aye; a magic shield pays, applies
     * the effect and ends the turn immediately. Other spell ids do nothing here.
     */
    private void castSupportSpell(PlayerCharacter receiver, Spell spell) {
        switch (spell.getId()) {
            case HEALING_TOUCH:
            case WORD_OF_HEALING:
                String castInfo = activePlayerCharacter.castHealingSpellOn(receiver, spell);
                townCrier.showInfo(TownCrier.PROCLAMATION_SHOUT + castInfo, null);
                break;
            case MAGIC_SHIELD:
                activePlayerCharacter.paySpellCost(spell);
                receiver.addMagicEffect(spell);
                stopPlayerCharacterTurn();
                break;
        }
    }


    /**
     * Keeps the selection within the 3-by-3 block around the caster and may rest on the caster
     * itself; at (4,7) it stays within columns 3 to 5 and rows 6 to 8.
     */
    private void selectFriendForTouch(int x, int y, TouchArea touchArea) {
        int newX = activePlayerCharacter.getTargetSelectionX();
        int newY = activePlayerCharacter.getTargetSelectionY();

        switch (touchArea) {
            case BUTTON_TOP:
                if (newY > activePlayerCharacter.getCombatYPosition() - 1) {
                    newY -= 1;
                }
                break;
            case BUTTON_CENTER_LEFT:
                if (newX > activePlayerCharacter.getCombatXPosition() - 1) {
                    newX -= 1;
                }
                break;
            case BUTTON_CENTER_RIGHT:
                if (newX < activePlayerCharacter.getCombatXPosition() + 1) {
                    newX += 1;
                }
                break;
            case BUTTON_BOTTOM:
                if (newY < activePlayerCharacter.getCombatYPosition() + 1) {
                    newY += 1;
                }
                break;
        }

        activePlayerCharacter.setTargetSelection(newX, newY);
    }

    /**
     * Move buttons change only the local copy of the position; the character moves at the end, and
     * only if the position changed.
     */
    private void pressButtonMoving(int x, int y, TouchArea touchArea) {

        int newX = activePlayerCharacter.getCombatXPosition();
        int newY = activePlayerCharacter.getCombatYPosition();

        switch (touchArea) {
            case BUTTON_TOP_LEFT:
                if (horde.monsterIsClose(activePlayerCharacter)) {
                    if (activePlayerCharacter.hasMeleeAttack()) {
                        shiftPlayerCharacterState(PlayerCharacterState.SELECTING_ENEMY_FOR_MELEE);
                    }
                }
                break;
            case BUTTON_TOP:
                newY -= 1;
                break;
            case BUTTON_TOP_RIGHT:
                if (activePlayerCharacter.hasRangedAttack()
                        || activePlayerCharacter.hasMagicMeleeMissileAttack()) {
                    shiftPlayerCharacterState(PlayerCharacterState.SELECTING_ENEMY_FOR_RANGED_ATTACK);
                }
                break;
            case BUTTON_CENTER_LEFT:
                newX -= 1;
                break;
            case BUTTON_CENTER_RIGHT:
                newX += 1;
                break;
            case BUTTON_BOTTOM:
                newY += 1;
                break;
            case BUTTON_BOTTOM_LEFT:
                stopPlayerCharacterTurn();
                break;
            case BUTTON_BOTTOM_RIGHT:
                // The backpack only opens when it holds something, so the equipment view never
                // starts empty.
                if (!activePlayerCharacter.isBackpackEmpty()) {
                    shiftPlayerCharacterState(PlayerCharacterState.ORGANIZING_EQUIPMENT);
                }
                break;
            case BUTTON_CENTER:
                if (activePlayerCharacter.getType() == PlayerCharacterType.SORCEROR) {
                    startSpellSelection();
                }
                break;
        }

        if (activePlayerCharacter.getCombatXPosition() != newX
                || activePlayerCharacter.getCombatYPosition() != newY) {
            movePlayerCharacter(newX, newY);
        }
    }

    /**
     * Equipping, unequipping, dropping and closing the backpack all end the turn; scrolling and
     * looking at item info do not. Only potions can be used, through a yes or no question on the
     * crier.
     */
    private void pressButtonOrganizeEquipment(int x, int y, TouchArea touchArea, MainView view) {
        switch (touchArea) {
            case BUTTON_TOP_LEFT:
                if (equipmentManager.canSelectionBeEquippedByPlayer(activePlayerCharacter)) {
                    Item item = equipmentManager.getSelection();

                    if (item != null) {
                        if (item.isEquipped()) {
                            activePlayerCharacter.unEquipItem(item);
                        } else {
                            activePlayerCharacter.equipItem(item);
                        }
                        stopPlayerCharacterTurn();
                    }
                }
                break;
            case BUTTON_TOP:
                equipmentManager.moveSelectionUp();
                break;
            case BUTTON_TOP_RIGHT:
                equipmentManager.removeSelectionFromPlayer(activePlayerCharacter);
                stopPlayerCharacterTurn();
                break;
            case BUTTON_BOTTOM:
                equipmentManager.moveSelectionDown();
                break;
            case BUTTON_CENTER:
                stopPlayerCharacterTurn();
                break;
            case BUTTON_BOTTOM_LEFT:
                if (equipmentManager.canSelectionBeUsedByPlayer(activePlayerCharacter)) {
                    itemToBeUsed = equipmentManager.getSelection();
                    if (itemToBeUsed.getType() == ItemType.POTION) {
                        townCrier.showDecision("Use " + itemToBeUsed.getName() + "?",
                                itemToBeUsed.getIcon());
                    } else {
                        itemToBeUsed = null;
                    }
                }
                break;
            case BUTTON_BOTTOM_RIGHT:
                showItemInfo(equipmentManager.getSelection());
                break;
        }
    }

    /**
     * Null selections are ignored; otherwise name and description go to the crier, and the answer
     * to it leaves the turn running.
     */
    private void showItemInfo(Item item) {
        if (item != null) {
            townCrier.showInfo(item.getName() + "&&" + item.getDescription(), item.getIcon());
        }
    }

    private void pressButtonSpellSelection(int x, int y, TouchArea touchArea) {
        switch (touchArea) {
            case BUTTON_TOP:
                spellSelector.moveSelectionUp();
                break;
            case BUTTON_BOTTOM:
                spellSelector.moveSelectionDown();
                break;
            case BUTTON_BOTTOM_LEFT:
                startSpellCasting();
                break;
            case BUTTON_CENTER:
                stopPlayerCharacterTurn();
                break;
            case BUTTON_BOTTOM_RIGHT:
                showSpellInfo(spellSelector.getSelection());
                break;
        }
    }

    /**
     * Every spell re-checks adjacency and magic here before its target selection.
     */
    private void startSpellCasting() {
        // A spell whose type has no case here, such as a summoning, is dropped again so no spell
        // stays armed.
        playerActionSpell = spellSelector.getSelection();

        switch(playerActionSpell.getType()) {
            case TOUCH_ATTACK:
                if (spellCanBeCastInCombat(activePlayerCharacter, spellSelector.getSelection())) {
                    shiftPlayerCharacterState(PlayerCharacterState.SELECTING_ENEMY_FOR_MELEE);
                }
                break;
            case RANGED_ATTACK:
                if (spellCanBeCastInCombat(activePlayerCharacter, spellSelector.getSelection())) {
                    shiftPlayerCharacterState(PlayerCharacterState.SELECTING_ENEMY_FOR_RANGED_ATTACK);
                }
                break;
            case TOUCH_SUPPORT:
                if (spellCanBeCastInCombat(activePlayerCharacter, spellSelector.getSelection())) {
                    shiftPlayerCharacterState(PlayerCharacterState.SELECTING_FRIEND_FOR_TOUCH_SUPPORT);
                }
                break;
            case RANGED_SUPPORT:
                if (spellCanBeCastInCombat(activePlayerCharacter, spellSelector.getSelection())) {
                    shiftPlayerCharacterState(PlayerCharacterState.SELECTING_FRIEND_FOR_RANGED_SUPPORT);
                }
                break;
            default:
                playerActionSpell = null;
        }
    }

    /**
     * Shows name and description without an icon; a null selection shows nothing.
     */
    private void showSpellInfo(Spell spell) {
        if (spell != null) {
            townCrier.showInfo(spell.getName() + "&&" + spell.getDescription(), null);
        }
    }

    /**
     * The spell list is reloaded from the character before the scroll is shown.
     */
    private void startSpellSelection() {
        spellSelector.setSpells(activePlayerCharacter.getSpellList());
        shiftPlayerCharacterState(PlayerCharacterState.SPELL_SELECTION);
    }

    /**
     * The selection stays in the 3-by-3 block around the character and steps over the character's
     * own tile. Example: at (4,7) with the selection on (4,6), pressing down gives 7, the own
     * tile, so it continues to (4,8).
     */
    private void selectEnemyForMelee(int x, int y, TouchArea touchArea) {
        int newX;
        int newY;
        newX = activePlayerCharacter.getTargetSelectionX();
        newY = activePlayerCharacter.getTargetSelectionY();

        switch (touchArea) {
            case BUTTON_TOP:
                if (newY > activePlayerCharacter.getCombatYPosition() - 1) {
                    newY -= 1;
                    if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                        newY -= 1;
                    }
                }
                break;
            case BUTTON_CENTER_LEFT:
                if (newX > activePlayerCharacter.getCombatXPosition() - 1) {
                    newX -= 1;
                    if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                        newX -= 1;
                    }
                }
                break;
            case BUTTON_CENTER_RIGHT:
                if (newX < activePlayerCharacter.getCombatXPosition() + 1) {
                    newX += 1;
                    if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                        newX += 1;
                    }
                }
                break;
            case BUTTON_BOTTOM:
                if (newY < activePlayerCharacter.getCombatYPosition() + 1) {
                    newY += 1;
                    if (positionIsOnPlayerCharacter(activePlayerCharacter, newX, newY)) {
                        newY += 1;
                    }
                }
                break;
        }

        activePlayerCharacter.setTargetSelection(newX, newY);
    }

    /**
     * Moves only onto a passable tile that is not the character's own tile.
     */
    private void moveRangedSelection(int x, int y) {
        if (rangedSelectionCanBeAt(x, y)) {
            activePlayerCharacter.setTargetSelection(x, y);
        }
    }

    /**
     * Moves only onto a passable tile, which may be the caster's own.
     */
    private void moveRangedSupportSelection(int x, int y) {
        if (tileIsPassable(x, y)) {
            activePlayerCharacter.setTargetSelection(x, y);
        }
    }

    private boolean rangedSelectionCanBeAt(int x, int y) {
        boolean canBeAt = tileIsPassable(x, y);

        if (activePlayerCharacter.getCombatXPosition() == x
                && activePlayerCharacter.getCombatYPosition() == y) {
            canBeAt = false;
        }

        return canBeAt;
    }

    /**
     * True only inside the grid and off the fog ring; entities are not checked.
     */
    private boolean tileIsPassable(int x, int y) {
        // check if map tile is passable
        boolean canBeAt = false;
        if (x >= 0
                && y >= 0
                && x < WIDTH_IN_TILES
                && y < HEIGHT_IN_TILES){
            int tileIndex = x + WIDTH_IN_TILES*y;
            canBeAt = isPositionPassable[tileIndex];
        }
        return canBeAt;
    }

    private boolean positionIsOnPlayerCharacter(PlayerCharacter playerCharacter, int x, int y) {
        return x == playerCharacter.getCombatXPosition()
                && y == playerCharacter.getCombatYPosition();
    }

    /**
     * A blocked step still calls managePlayerCharacterTurn but costs no movement; a successful
     * step costs one point, and at zero the turn passes on.
     */
    private void movePlayerCharacter(int x, int y) {
        if (playerCharacterCanEnterPosition(x, y)) {
            activePlayerCharacter.setCombatXPosition(x);
            activePlayerCharacter.setCombatYPosition(y);
            activePlayerCharacter.setMovementAllowance(activePlayerCharacter.getMovementAllowance() - 1);
        }
        managePlayerCharacterTurn();
    }

    /**
     * The index is reset to the list start so activateNextPlayerCharacter picks the first living
     * character in agility order.
     */
    private void startPartyTurn() {
        activePlayerIndex = 0;
        activateNextPlayerCharacter();
        playerCharacterManager.setPlayerCharacter(activePlayerCharacter);
    }

    /**
     * Skips dead characters but stops at the end of the list, so the character left active can be
     * dead. Example: party [alive, dead, alive] with index 1 reads the dead one, then the third,
     * leaving the index at 3.
     */
    private void activateNextPlayerCharacter() {
        do {
            activePlayerCharacter = party.getPlayerCharacters().get(activePlayerIndex);
            activePlayerCharacter.resetMovementAllowance();
            activePlayerIndex++;
        } while (activePlayerCharacter.isDead() && activePlayerIndex < party.getPlayerCharacters().size());
    }

    /**
     * Zeroing the allowance makes managePlayerCharacterTurn hand the turn on at once.
     */
    private void stopPlayerCharacterTurn() {
        activePlayerCharacter.setMovementAllowance(0);
        managePlayerCharacterTurn();
    }

    /**
     * Does nothing to the turn while movement remains. At zero, magic effects on the character
     * tick, and after the last character, or when only dead ones remain, the monsters move. The
     * chosen spell is cleared on every call.
     */
    public void managePlayerCharacterTurn() {
        if (activePlayerCharacter.getMovementAllowance() == 0) {
            activePlayerCharacter.manageMagicEffects();
            if (activePlayerIndex == party.getPlayerCharacters().size()) {
                startMonsterTurn();
            } else {
                activateNextPlayerCharacter();
                if (activePlayerIndex > party.getPlayerCharacters().size()
                        || !activePlayerCharacter.isAlive()){
                    startMonsterTurn();
                } else {
                    activePlayerCharacter.resetMovementAllowance();
                    playerCharacterManager.setPlayerCharacter(activePlayerCharacter);
                    shiftPlayerCharacterState(PlayerCharacterState.MOVING);
                }
            }
        }
        playerActionSpell = null;
    }

    /**
     * Resets the character state to MOVING so no selection marker or scroll is drawn during the
     * monsters' turn.
     */
    private void startMonsterTurn() {
        shiftPlayerCharacterState(PlayerCharacterState.MOVING);
        activeMonsterIndex = 0;
        activateNextMonster();
        combatState = CombatState.MONSTER_TURN;
        monsterState = MonsterState.MOVING;
    }

    /**
     * Same skipping as activateNextPlayerCharacter; the horde size is read on every pass, so
     * monsters summoned this round are included.
     */
    private void activateNextMonster() {
        do {
            activeMonster = horde.getMonsters().get(activeMonsterIndex);
            activeMonster.resetMovementAllowance();
            activeMonsterIndex++;
        } while (activeMonster.isDead() && activeMonsterIndex < horde.getMonsters().size());
    }

    /**
     * Mirrors managePlayerCharacterTurn: once the last living monster has used its allowance,
     * combat returns to the party turn starting from the first character.
     */
    private void manageMonsterTurn() {
        if (activeMonster.getMovementAllowance() == 0) {
            activeMonster.manageMagicEffects();
            if (activeMonsterIndex == horde.getMonsters().size()) {
                shiftPlayerCharacterState(PlayerCharacterState.MOVING);
                combatState = CombatState.PLAYER_CHARACTER_TURN;
                startPartyTurn();
            } else {
                activateNextMonster();
                if (activeMonsterIndex > horde.getMonsters().size()
                        || !activeMonster.isAlive()){
                    shiftPlayerCharacterState(PlayerCharacterState.MOVING);
                    combatState = CombatState.PLAYER_CHARACTER_TURN;
                    startPartyTurn();
                } else {
                    monsterState = MonsterState.MOVING;
                }
            }
        }
        monsterActionSpell = null;
    }

    /**
     * Backpack and spell scrolls replace the arena while open. Otherwise the layers go floor,
     * entities, missile and impact, active-fighter marker, target marker and fog, and the finished
     * bitmap is placed half a tile in from the screen origin. The crier is drawn on top in every
     * phase.
     */
    public void draw(Canvas canvas) {

        switch (combatState) {
            case INITALIZING_COMBAT:
                break;
            case FINISHING_COMBAT:
                infoScroll.drawScroll(canvas, combatResultInfo, Scroll.ScrollType.FULL_SCREEN, encounterIcon);
                break;
            default:
                switch (playerCharacterState) {
                    case SPELL_SELECTION:
                        spellSelector.draw(canvas, "Spells of " + activePlayerCharacter.getName());
                        break;
                    case ORGANIZING_EQUIPMENT:
                        equipmentManager.draw(canvas, "Backpack for " + activePlayerCharacter.getName());
                        break;
                    default:
                        offScreenCanvas.drawBitmap(arenaFloor, 0, 0, null);
                        drawEntities(offScreenCanvas); // draws remains of the dead and all living or still animating entities
                        if ((playerCharacterState == PlayerCharacterState.MOVING && combatState == CombatState.PLAYER_CHARACTER_TURN)) {
                            offScreenCanvas.drawBitmap(
                                    decorationPalette.getEntry("Selection"),
                                    xPixelCoordinateLookup[activePlayerCharacter.getCombatXPosition()],
                                    yPixelCoordinateLookup[activePlayerCharacter.getCombatYPosition()],
                                    null);
                        }
                        if (combatState == CombatState.MONSTER_TURN) {
                            offScreenCanvas.drawBitmap(
                                    decorationPalette.getEntry("Selection"),
                                    xPixelCoordinateLookup[activeMonster.getCombatXPosition()],
                                    yPixelCoordinateLookup[activeMonster.getCombatYPosition()],
                                    null);
                        }

                        if (playerCharacterState == PlayerCharacterState.SELECTING_ENEMY_FOR_MELEE
                                || playerCharacterState == PlayerCharacterState.SELECTING_ENEMY_FOR_RANGED_ATTACK
                                || playerCharacterState == PlayerCharacterState.SELECTING_FRIEND_FOR_TOUCH_SUPPORT
                                || playerCharacterState == PlayerCharacterState.SELECTING_FRIEND_FOR_RANGED_SUPPORT ) {
                            offScreenCanvas.drawBitmap(
                                    decorationPalette.getEntry("Red Selection"),
                                    xPixelCoordinateLookup[activePlayerCharacter.getTargetSelectionX()],
                                    yPixelCoordinateLookup[activePlayerCharacter.getTargetSelectionY()],
                                    null);
                        }


                        offScreenCanvas.drawBitmap(arenaEdge, 0, 0, null);
                        canvas.drawBitmap(offScreenBitmap, drawX, drawY, null);
                        break;
                }
                break;
        }
        if (townCrier.isActive()) {
            townCrier.draw(canvas);
        }
    }

    /**
     * Bones come first so the living appear above them. An entity is drawn while alive or still
     * playing a hit animation, and is moved to the dead list on the first frame after both stop.
     */
    private void drawEntities(Canvas canvas) {
        for (Monster monster : deadMonsters) {
            dx = (xPixelCoordinateLookup[monster.getCombatXPosition()]);
            dy = (yPixelCoordinateLookup[monster.getCombatYPosition()]);
            canvas.drawBitmap(monsterBones, dx, dy, null);
        }

        for (PlayerCharacter playerCharacter : deadPlayerCharacters) {
            dx = (xPixelCoordinateLookup[playerCharacter.getCombatXPosition()]);
            dy = (yPixelCoordinateLookup[playerCharacter.getCombatYPosition()]);
            canvas.drawBitmap(bones, dx, dy, null);
        }

        for (PlayerCharacter playerCharacter : party.getPlayerCharacters()) {
            dx = (xPixelCoordinateLookup[playerCharacter.getCombatXPosition()]);
            dy = (yPixelCoordinateLookup[playerCharacter.getCombatYPosition()]);
            if (playerCharacter.isAlive() || playerCharacter.isAnimatingForCombat()) {
                canvas.drawBitmap(playerCharacter.getIcon(), dx, dy, null);
                playerCharacter.drawCombatAnimations(canvas, dx, dy);
                playerCharacter.drawMagicEffects(canvas, dx, dy);
                playerCharacter.drawStats(canvas, dx, dy);
            } else if (!deadPlayerCharacters.contains(playerCharacter)) {
                deadPlayerCharacters.add(playerCharacter);
            }
        }
        for (Monster monster : horde.getMonsters()) {
            dx = (xPixelCoordinateLookup[monster.getCombatXPosition()]);
            dy = (yPixelCoordinateLookup[monster.getCombatYPosition()]);
            if (monster.isAlive() || monster.isAnimatingForCombat()) {
                canvas.drawBitmap(monster.getIcon(), dx, dy, null);
                monster.drawCombatAnimations(canvas, dx, dy);
                monster.drawMagicEffects(canvas, dx, dy);
                monster.drawStats(canvas, dx, dy);
            } else if (!deadMonsters.contains(monster)) {
                deadMonsters.add(monster);
            }
        }
        drawMissile(canvas);
        drawSpellImpact(canvas);
    }

    /**
     * The missile is drawn only while a flying state is set and the animation still runs.
     */
    private void drawMissile(Canvas canvas) {
        if ((playerCharacterState == PlayerCharacterState.ATTACK_MISSILE_FLYING
                || monsterState == MonsterState.MISSILE_FLYING
                || playerCharacterState == PlayerCharacterState.SUPPORT_MISSILE_FLYING)
                && missileAnimation.isActive())
        {
            missileAnimation.draw(canvas);
        }
    }

    /**
     * The three area spells, and magic-missile weapon shots where no spell is set, draw one frame
     * at each impact offset around the stored centre; any other player spell draws once at the
     * targeted monster, and a monster spell draws once at the targeted character.
     */
    private void drawSpellImpact(Canvas canvas) {

        if (playerCharacterState == PlayerCharacterState.MAGIC_IMPACT_ANIMATING
                && magicImpactEffect.isAnimating()) {

            UniqueSpellID spellID;
            if (playerActionSpell != null) {
                spellID = playerActionSpell.getId();
            } else {
                spellID = UniqueSpellID.MAGIC_MISSILE;
            }

            switch (spellID) {
                case MAGIC_MISSILE:
                case FIREBALL:
                case LIGHTNING_BOLT:
                    for (EntityPosition p : spellImpactPositionList) {
                        magicImpactEffect.draw(
                                canvas,
                                xPixelCoordinateLookup[spellTargetAreaCenterPosition.getXTilePosition() + p.getXTilePosition()],
                                yPixelCoordinateLookup[spellTargetAreaCenterPosition.getYTilePosition() + p.getYTilePosition()]);
                    }
                    break;
                default:
                    magicImpactEffect.draw(
                            canvas,
                            xPixelCoordinateLookup[rangedTargetedMonster.getCombatXPosition()],
                            yPixelCoordinateLookup[rangedTargetedMonster.getCombatYPosition()]);
                    break;
            }
        } else if (monsterState == MonsterState.MAGIC_IMPACT_ANIMATING
                && magicImpactEffect.isAnimating()) {
            int i = monsterActionSpell.getId().ordinal();
            magicImpactEffect.draw(
                    canvas,
                    xPixelCoordinateLookup[targetedPlayerCharacter.getCombatXPosition()],
                    yPixelCoordinateLookup[targetedPlayerCharacter.getCombatYPosition()]);
        }
    }

    /**
     * Example: a treasure chance of 20 with three monsters gives 35, so a roll up to 35 drops
     * loot. The item cap starts at 3 and grows by one per monster on a 10 percent roll, and the
     * count is 1 to the cap. With the boost kept, the first item's value range is raised by 50 at
     * the bottom and by 100 to 1000 at the top; every later item uses the monster's plain range.
     */
    private List<Item> searhcForTreasure(Monster monster) {
        boolean hasSuperItem = true;

        List<Item> treasureList = new ArrayList<>();
        int treasureSize = 3;
        int treasureProbability = monster.getTreasureProbability() + horde.getMonsters().size() * 5;
        if (dice.rollSpecificRange(1, 100) <= treasureProbability) {
            for (int i = 0; i < horde.getMonsters().size(); i++) {
                if (dice.rollSpecificRange(1, 100) <= 10) {
                    treasureSize++;
                }
            }
            int numberOfItems = dice.rollSpecificRange(1, treasureSize);
            if (dice.rollSpecificRange(1, 100) > HOARD_PROBABLITY) {
                hasSuperItem = false;
            }
            int maxModifier = dice.rollSpecificRange(100, 1000);
            int minModifier = 50;
            while (numberOfItems-- > 0) {
                if (hasSuperItem) {
                    hasSuperItem = false;
                } else {
                    maxModifier = 0;
                    minModifier = 0;
                }
                treasureList.add(itemFactory.getRandomBasicItem(
                                        monster.getTreasureMinValue() + minModifier,
                                        monster.getTreasureMaxValue() + maxModifier));
            }
        }
        return treasureList;
    }

    /**
     * Example: with a gold die size of 10 and no hoard, the base is 1 to 10; each monster in the
     * horde, the first included, then adds its own roll with a 25 percent chance. A hoard makes
     * every die five times larger.
     */
    private int findGold(Monster monster) {
        int multiplier;
        if (dice.rollSpecificRange(1, 100) <= HOARD_PROBABLITY) {
            multiplier = 5;
        } else {
            multiplier = 1;
        }
        int gold = dice.rollSpecificRange(1, monster.getGoldCoinTreasureDiceSize() * multiplier);
        for (Monster minion : horde.getMonsters()) {
            if (dice.rollSpecificRange(1, 100) <= 25) {
                gold += dice.rollSpecificRange(1, minion.getGoldCoinTreasureDiceSize() * multiplier);
            }
        }
        return gold;
    }

    /**
     * Advances the current state by one frame and then lets every fighter update its own
     * animations, whatever the phase.
     */
    public void upDatePhysics(long time) {
        switch (combatState) {
            case PLAYER_CHARACTER_TURN:
                // Waits until the monsters' hit animations end, then checks whether either side is
                // wiped out before passing the turn on. An area spell may strike the party too.
                if (playerCharacterState == PlayerCharacterState.MELEE_ATTACK_EXECUTED
                        || playerCharacterState == PlayerCharacterState.RANGED_ATTACK_EXECUTED) {
                    if (!horde.isAnimatingForCombat()) {
                        if (horde.isDestroyed() || party.isDestroyed()) {
                            evaluateCombat();
                        } else {
                            managePlayerCharacterTurn();
                        }
                    }
                }

                // The missile moves until it reaches its target, and the arrival is handled on the
                // first frame it is no longer active.
                if (playerCharacterState == PlayerCharacterState.ATTACK_MISSILE_FLYING
                    || playerCharacterState == PlayerCharacterState.SUPPORT_MISSILE_FLYING) {
                    if (missileAnimation.isActive()) {
                        missileAnimation.updatePhysics(time);
                    } else {
                        switch (playerCharacterState) {
                            case SUPPORT_MISSILE_FLYING:
                                // A support missile delivers its spell once when it arrives; its
                                // report then waits for the aye.
                                if (!townCrier.isActive()) {
                                    castSupportSpell(targetedPlayerCharacter, playerActionSpell);
                                }
                                break;
                            default:
                                // A chosen spell goes through handleSpellImpact, a magic-missile
                                // weapon through its own handler, and any other ranged weapon
                                // rolls at once. Whether an impact animation was started decides
                                // between waiting for it and finishing.
                                if (playerActionSpell != null) {
                                    handleSpellImpact(activePlayerCharacter, playerActionSpell, rangedTargetedMonster);
                                } else if (activePlayerCharacter.hasMagicMeleeMissileAttack()) {
                                    handleMagicMeleeMissileImpact(activePlayerCharacter, rangedTargetedMonster);
                                } else {
                                    rangedAttackMonster(activePlayerCharacter, rangedTargetedMonster);
                                }

                                if (magicImpactEffect.isAnimating()) {
                                    shiftPlayerCharacterState(PlayerCharacterState.MAGIC_IMPACT_ANIMATING);
                                } else {
                                    shiftPlayerCharacterState(PlayerCharacterState.RANGED_ATTACK_EXECUTED);
                                }
                                break;
                        }
                    }
                }

                // Damage from area spells and magic-missile weapons is applied only after the
                // impact animation finishes.
                if (playerCharacterState == PlayerCharacterState.MAGIC_IMPACT_ANIMATING) {
                    if (magicImpactEffect.isAnimating()) {
                        magicImpactEffect.updatePhysics(time);
                    } else {
                        if (playerActionSpell != null) {
                            handleSpellAfterImpact(activePlayerCharacter, playerActionSpell, rangedTargetedMonster);
                        } else {
                            rangedAttackMonster(activePlayerCharacter, rangedTargetedMonster);
                        }
                        shiftPlayerCharacterState(PlayerCharacterState.RANGED_ATTACK_EXECUTED);
                    }
                }
                break;
            case MONSTER_TURN:
                switch (monsterState) {
                    // Called every frame while the monster moves, until it attacks or its
                    // allowance runs out.
                    case MOVING:
                        updateMonsterPhysics(activeMonster);
                        break;
                    case MELEE_ATTACK_EXECUTED:
                    case RANGED_ATTACK_EXECUTED:
                    case SUMMONING_EXECUTED:
                        // Only party destruction is checked after a monster's action; the next
                        // monster acts once both sides stop animating.
                        if (!horde.isAnimatingForCombat() && !party.isAnimatingForCombat()) {
                            if (party.isDestroyed()) {
                                evaluateCombat();
                            } else {
                                manageMonsterTurn();
                            }
                        }
                        break;
                    case MISSILE_FLYING:
                        if (missileAnimation.isActive()) {
                            missileAnimation.updatePhysics(time);
                        } else {
                            // A monster spell starts its impact animation; a plain missile rolls
                            // its hit immediately.
                            if (monsterActionSpell != null) {
                                handleMonsterSpellImpact(activeMonster, monsterActionSpell, targetedPlayerCharacter);
                            } else {
                                ballisticsAttackPlayerCharacter(activeMonster, targetedPlayerCharacter);
                            }

                            if (magicImpactEffect.isAnimating()) {
                                shiftMonsterState(MonsterState.MAGIC_IMPACT_ANIMATING);
                            } else {
                                shiftMonsterState(MonsterState.RANGED_ATTACK_EXECUTED);
                            }
                        }
                        break;
                    case MAGIC_IMPACT_ANIMATING:
                        if (magicImpactEffect.isAnimating()) {
                            magicImpactEffect.updatePhysics(time);
                        } else {
                            // Monster spell damage is dealt after the impact animation ends, and
                            // the monster's turn then waits in RANGED_ATTACK_EXECUTED.
                            monsterCastAttackSpell(activeMonster, monsterActionSpell, targetedPlayerCharacter);
                            shiftMonsterState(MonsterState.RANGED_ATTACK_EXECUTED);
                        }
                        break;
                }
                break;
            case INITALIZING_COMBAT:
                break;
            case FINISHING_COMBAT:
                break;
        }

        for (Monster monster : horde.getMonsters()) {
            monster.updateCombatPhysics(time);
        }
        for (PlayerCharacter player : party.getPlayerCharacters()) {
            player.updateCombatPhysics(time);
        }
    }

    /**
     * Only magic missile, fireball and lightning bolt count as area spells; a null spell is not
     * one.
     */
    private boolean isCastingAreaSpell(Spell spell) {
        boolean isCasting = false;
        if (spell != null) {
            switch (spell.getId()) {
                case MAGIC_MISSILE:
                case FIREBALL:
                case LIGHTNING_BOLT:
                    isCasting = true;
                    break;
            }
        }
        return isCasting;
    }

    /**
     * For area spells each tile of the pattern is checked for a monster first and then a party
     * member, so allies in the blast are hit as well. When nobody stands in the area the turn
     * still ends, but castAttackSpell is never called and no magic is paid. Other spells hit the
     * single target.
     */
    private void handleSpellAfterImpact(PlayerCharacter caster, Spell spell, Monster target) {
        switch (spell.getId()) {
            case MAGIC_MISSILE:
            case FIREBALL:
            case LIGHTNING_BOLT:
                areaTargets.clear();
                for (EntityPosition p : spellImpactPositionList) {
                    int x = spellTargetAreaCenterPosition.getXTilePosition() + p.getXTilePosition();
                    int y = spellTargetAreaCenterPosition.getYTilePosition() + p.getYTilePosition();
                    Entity foundTarget = horde.getMonsterAt(x, y);
                    if (foundTarget != null) {
                        areaTargets.add(foundTarget);
                    } else {
                        foundTarget = party.getSelectedPlayerCharacterAt(x, y);
                        if (foundTarget != null) {
                            areaTargets.add(foundTarget);
                        }
                    }
                }

                if (areaTargets.size() > 0){
                    for (Entity e : areaTargets) {
                        castAttackSpell(caster, spell, e);
                        areaSpellIsActive = true;
                    }
                    areaSpellIsActive = false;
                } else {
                    caster.setMovementAllowance(0);
                }
                break;
            default:
                castAttackSpell(caster, spell, target);
                break;
        }
    }

    /**
     * A monster with no character adjacent and a castable spell casts it; a summoning ends its
     * turn at once. Monsters without ranged means strike the first adjacent character or walk
     * toward the party, and ranged monsters shoot the nearest living character.
     */
    private void updateMonsterPhysics(Monster monster) {
        if (!party.playerIsClose(monster)
                && monster.canCastASpell()) {

            monsterActionSpell = monster.getCastableSpell();
            switch (monsterActionSpell.getType()) {

                case SUMMONING:
                    castSummoning(monster, monsterActionSpell);
                    monster.setMovementAllowance(0);
                    shiftMonsterState(MonsterState.SUMMONING_EXECUTED);
                    break;

                default:
                    targetedPlayerCharacter = selectNearestPlayerCharacter(monster);
                    shiftMonsterState(MonsterState.MISSILE_FLYING);
                    break;
            }
        } else if (!monster.hasRangedAttack()
                && !monster.hasMagicMeleeMissileAttack()) {
            targetedPlayerCharacter = selectPlayerCharacterForMeleeAttack(monster);
            if (targetedPlayerCharacter != null) {
                meleeAttackPlayerCharacter(monster, targetedPlayerCharacter);
                monsterState = MonsterState.MELEE_ATTACK_EXECUTED;
            } else {
                approachParty(monster, party);
            }
        } else {
            targetedPlayerCharacter = selectNearestPlayerCharacter(monster);
            shiftMonsterState(MonsterState.MISSILE_FLYING);
        }
    }

    /**
     * The monster is moved first, then picks a target by its strategy. With movement left it
     * strikes an adjacent target; with none left its turn passes on. If neither applies it stays
     * in MOVING and is called again next frame.
     */
    private void approachParty(Monster monster, Party party) {
        monsterAI.approach(monster, party, this);
        PlayerCharacter potentialTarget;
        if (monster.getApproachStrategy() == MonsterAI.ApproachStrategy.NEAREST_ENEMY) {
            potentialTarget = selectNearestPlayerCharacter(monster);
        } else {
            potentialTarget = monsterAI.getPlayerCharacter(party, monster.getApproachStrategy());
        }

        if (monster.getMovementAllowance() > 0) {
            if (potentialTarget != null) {
                if (potentialTarget.monsterIsClose(monster)) {
                    meleeAttackPlayerCharacter(monster, potentialTarget);
                    monsterState = MonsterState.MELEE_ATTACK_EXECUTED;
                }
            }
        } else if (monster.getMovementAllowance() == 0) {
            manageMonsterTurn();
        }
    }

    /**
     * The cost is paid before summoning, even if no free tile is found; a skeleton horde tries to
     * add 2 to 4 skeletons one by one.
     */
    private void castSummoning(Monster monster, Spell spell) {
        monster.paySpellCost(spell);
        switch (spell.getId()) {
            case INSTANT_GOBLIN:
                summonAndAddMonster(monster, "Goblin", 1);
                break;
            case SUMMON_SKELETON_HORDE:
                int number_of_minions = dice.rollSpecificRange(2, 4);
                while (number_of_minions-- > 0) {
                    summonAndAddMonster(monster, "Skeleton", 2);
                }
                break;
        }
    }

    /**
     * Scans a square around the caster, row from the largest offset down and left to right, and
     * places the monster on the first free tile. With range 1 the rows run +1, 0, -1 and columns
     * -1 to +1; range 2 makes a 5-by-5 square. Returns false when the factory yields null or no
     * tile is free.
     */
    private boolean summonAndAddMonster(Monster castingMonster, String entityName, int range) {
        MonsterFactory monsterFactory = MonsterFactory.getInstance();
        Monster summonedMonster = monsterFactory.createMonster(entityName);

        int xMin = 0 - range;
        int xMax = 0 + range + 1;
        int yMin = -1 - range;
        int yMax = 0 + range;

        if (summonedMonster != null) {
            for (int y = yMax; y > yMin; y--) {
                for (int x = xMin; x < xMax; x++) {
                    if (monsterCanEnterPosition(summonedMonster,
                            castingMonster.getCombatXPosition()+x,
                            castingMonster.getCombatYPosition()+y)) {
                        summonedMonster.setCombatXPosition(castingMonster.getCombatXPosition()+x);
                        summonedMonster.setCombatYPosition(castingMonster.getCombatYPosition()+y);
                        summonedMonster.setApproachStrategy(monsterAI.getApproachStrategy());
                        horde.addMonster(summonedMonster);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first living character, in party order, that is adjacent to the monster, or null
     * when none is.
     */
    private PlayerCharacter selectPlayerCharacterForMeleeAttack(Monster monster) {
        PlayerCharacter target = null;
        for (PlayerCharacter playerCharacter: party.getPlayerCharacters()){
            if (!playerCharacter.isDead()) {
                if (playerCharacter.monsterIsClose(monster)) {
                    target = playerCharacter;
                    break;
                }
            }
        }

        return target;
    }

    /**
     * Ties keep the earlier character because only a strictly smaller distance replaces the
     * target; with every character dead the result is null.
     */
    public PlayerCharacter selectNearestPlayerCharacter(Monster monster) {
        double currentDistance = 0;
        PlayerCharacter target = null;
        for (PlayerCharacter playerCharacter: party.getPlayerCharacters()){
            if (!playerCharacter.isDead()) {
                if (target == null) {
                    target = playerCharacter;
                    currentDistance = monster.getDistanceTo(target);
                } else {
                    if (monster.getDistanceTo(playerCharacter) < currentDistance) {
                        target = playerCharacter;
                        currentDistance = monster.getDistanceTo(target);
                    }
                }
            }
        }

        return target;
    }

    /**
     * The first monster of the horde names the foe and sets the loot rolls. On victory the living
     * share the experience, loot and gold are rolled, the result text lists every character's
     * health and experience, and the encounter or roaming monster leaves the map. Both outcomes
     * clear effects and spell and switch to FINISHING_COMBAT.
     */
    private void evaluateCombat() {
        Monster encounteredMonster = horde.getMonsters().get(0);

        if (horde.isDestroyed()) {
            int reward = horde.getExperienceReward();
            String advancementMessage = "";
            for (PlayerCharacter playerCharacter : party.getPlayerCharacters()) {
                if (playerCharacter.isAlive()) {
                    advancementMessage += playerCharacterManager.manageExperience(playerCharacter, reward);
                }
            }
            foundGold = 0;
            foundTreasure = searhcForTreasure(encounteredMonster);
            if (foundTreasure.size() > 0){
                foundGold = findGold(encounteredMonster);
            }

            String goldMessage = "";
            if (foundGold > 0) {
                party.addGoldCoins(foundGold);
                goldMessage = "Searching the bodies, you find " + foundGold + " Gold Coin" + (foundGold > 1 ? "s" : "") + " and enemy treasure!";
            }

            combatResultInfo += "&You disposed of the " + encounteredMonster.getName()
                    + (horde.getMonsters().size() > 1 ? " and its retinue," : ",")
                    + " right on Adventurer!&& You gained " + reward + " experience points,&";
            for (PlayerCharacter playerCharacter : party.getPlayerCharacters()) {
                // Only the first word of each name is shown, split on a space.
                combatResultInfo += "&"
                        + playerCharacter.getName().split(" ")[0] + ":"
                        + " Hlt: " + playerCharacter.getCurrentHealth() + "/" + playerCharacter.getHealth()
                        + ", Exp: " + playerCharacter.getExperience() + "/" + playerCharacter.getNextExperienceLimit();
            }
            combatResultInfo += "&" + goldMessage + advancementMessage;

            if (currentEncounter != null) {
                currentMap.removeEncounter(currentEncounter);
                destroyedEncounter = currentEncounter;
            } else {
                currentMap.removeRoamingMonster(roamingMonster);
            }
        } else {
            combatResultInfo += "You could not handle the " + encounteredMonster.getName() + ".&&"
                    + DEATH_MESSAGE;
        }

        currentEncounter = null;
        playerActionSpell = null;
        party.removeMagicEffects();
        playerCharacterManager.setInCombat(false);
        combatState = CombatState.FINISHING_COMBAT;
    }

    /**
     * Every attack, hit or miss, uses up the monster's whole allowance; a roll of zero damage is
     * shown as a miss.
     */
    private int meleeAttackPlayerCharacter(Monster attacker, PlayerCharacter defender) {
        attacker.setMovementAllowance(0);
        int damage = 0;
        if (attacker.rollMeleeHits()) {
            damage = attacker.rollMeleeDamage();
            if (damage > 0) {
                defender.receiveDamage(damage);
            } else {
                defender.receiveMissedAttack();
            }
        } else {
            defender.receiveMissedAttack();
        }
        return damage;
    }

    /**
     * Spell ids outside these four deal nothing but still cost the monster its magic and its turn.
     * Spells that ignore armour add the target's armour to the damage before it is applied.
     */
    private void monsterCastAttackSpell(Monster attacker, Spell spell, PlayerCharacter target) {
        attacker.setMovementAllowance(0);
        attacker.paySpellCost(spell);

        int damage;
        switch (spell.getId()) {
            case MAGIC_MISSILE:
            case CHAOTIC_MISSILE:
            case MINOR_DRAGON_BREATH:
            case WITHERING_CLOUD:
                damage = spell.rollDamage();
                if (damage > 0) {

                    if (spell.ignoresArmour()) {
                        damage += target.getArmour();
                    }
                    target.receiveDamage(damage);
                } else {
                    target.receiveMissedAttack();
                }
                break;
        }

    }

    /**
     * Same shape as the melee roll but with the monster's ballistics rolls; zero damage is shown
     * as a miss.
     */
    private int ballisticsAttackPlayerCharacter(Monster attacker, PlayerCharacter defender) {
        attacker.setMovementAllowance(0);
        int damage = 0;
        if (attacker.rollBallisticsHits()) {
            damage = attacker.rollBallisticsDamage();
            if (damage > 0) {
                defender.receiveDamage(damage);
            } else {
                defender.receiveMissedAttack();
            }
        } else {
            defender.receiveMissedAttack();
        }
        return damage;
    }

    /**
     * Uses the character's whole allowance; zero damage after a hit is shown as a miss.
     */
    private int meleeAttackMonster(PlayerCharacter attacker, Monster target) {
        attacker.setMovementAllowance(0);
        int damage = 0;
        if (attacker.rollMeleeHits()) {
            damage = attacker.rollMeleeDamage();
            if (damage > 0) {
                target.receiveDamage(damage);
            } else {
                target.receiveMissedAttack();
            }
        } else {
            target.receiveMissedAttack();
        }

        return damage;
    }

    /**
     * Misses and zero-damage hits return early without calling receiveDamage.
     */
    private int rangedAttackMonster(PlayerCharacter attacker, Monster target) {
        attacker.setMovementAllowance(0);
        int damage = 0;
        // Magic-missile wielders skip the hit roll: their missile always lands.
        if (attacker.hasMagicMeleeMissileAttack()) {
            damage = attacker.rollBallisticsDamage();
        } else {
            if (attacker.rollBallisticsHits()) {
                damage = attacker.rollBallisticsDamage();
                if (damage <= 0) {
                    target.receiveMissedAttack();
                    return damage;
                }
            } else {
                target.receiveMissedAttack();
                return damage;
            }
        }
        target.receiveDamage(damage);
        return damage;
    }

    /**
     * For an area spell the impact pattern is sized by the caster's experience level around the
     * stored centre. The three area spells only start their animation here, with damage following
     * in handleSpellAfterImpact; every other spell is cast immediately.
     */
    private void handleSpellImpact(PlayerCharacter attacker, Spell spell, Monster target) {
        if (isCastingAreaSpell(playerActionSpell)) {
            getSpellImpactPositions(spell.getId(), attacker.getExperienceLevel(),
                    spellTargetAreaCenterPosition.getXTilePosition(),
                    spellTargetAreaCenterPosition.getYTilePosition());
        }
        switch (spell.getId()) {
            case MAGIC_MISSILE:
                startSpellImpactEffect(magicMissileFrames);
                break;
            case FIREBALL:
                startSpellImpactEffect(fireBallFrames);
                break;
            case LIGHTNING_BOLT:
                startSpellImpactEffect(lightningBoltFrames);
                break;
            default:
                castAttackSpell(attacker, spell, target);
                break;
        }
    }

    /**
     * Only a weapon whose missile is named "Magic Missile" gets the single-tile impact animation
     * at the target; any other weapon rolls a normal ranged attack right away.
     */
    private void handleMagicMeleeMissileImpact(PlayerCharacter attacker, Monster target) {
        Item rangedWeapon = activePlayerCharacter.getEquippedWeapon();
        if (rangedWeapon.getMissileName().equals("Magic Missile")) {
            getSpellImpactPositions(UniqueSpellID.MAGIC_MISSILE, 1, target.getCombatXPosition(), target.getCombatYPosition());
            startSpellImpactEffect(magicMissileFrames);
        } else {
            rangedAttackMonster(attacker, target);
        }
    }

    /**
     * Monster spells with an impact animation only start it here; any other id is cast at once.
     */
    private void handleMonsterSpellImpact(Monster attacker, Spell spell, PlayerCharacter target) {
        switch (spell.getId()) {
            case MAGIC_MISSILE:
            case CHAOTIC_MISSILE:
            case WITHERING_CLOUD:
                startSpellImpactEffect(magicMissileFrames);
                break;
            case MINOR_DRAGON_BREATH:
                startSpellImpactEffect(fireBallFrames);
                break;
            default:
                monsterCastAttackSpell(attacker, spell, target);
                break;
        }
    }

    private void startSpellImpactEffect(String[] frameNames) {
        magicImpactEffect.initializeFromFrameNames(frameNames);
        magicImpactEffect.start();
    }

    /**
     * Example: a level-9 caster's fireball uses the plus shape. Centred on (4,1), the diamond's
     * offset (0,-2) would reach row -1 and is left out, while (0,2) reaching row 3 stays. Ids
     * other than the three area spells leave the list empty.
     */
    private void getSpellImpactPositions(UniqueSpellID spellId, int experienceLevel, int impactX, int impactY) {
        spellImpactPositionList.clear();
        EntityPosition[] basePositions = null;

        switch (spellId) {
            case MAGIC_MISSILE:
                if (experienceLevel < 4) {
                    basePositions = level1SpellImpactArea;
                } else if (experienceLevel < 8) {
                    basePositions = level2SpellImpactArea;
                } else if (experienceLevel < 12) {
                    basePositions = level3SpellImpactArea;
                } else {
                    basePositions = level4SpellImpactArea;
                }
                break;
            case FIREBALL:
                if (experienceLevel < 6) {
                    basePositions = level1SpellImpactArea;
                } else if (experienceLevel < 10) {
                    basePositions = level2SpellImpactArea;
                } else if (experienceLevel < 14) {
                    basePositions = level3SpellImpactArea;
                } else {
                    basePositions = level4SpellImpactArea;
                }
                break;
            case LIGHTNING_BOLT:
                if (experienceLevel < 8) {
                    basePositions = level1SpellImpactArea;
                } else if (experienceLevel < 12) {
                    basePositions = level2SpellImpactArea;
                } else if (experienceLevel < 16) {
                    basePositions = level3SpellImpactArea;
                } else {
                    basePositions = level4SpellImpactArea;
                }
                break;
        }
        if (basePositions != null) {
            int x;
            int y;
            for (EntityPosition p : basePositions) {
                x = impactX + p.getXTilePosition();
                y = impactY + p.getYTilePosition();
                if (x < xPixelCoordinateLookup.length && x > -1) {
                    if (y < yPixelCoordinateLookup.length && y > -1) {
                        spellImpactPositionList.add(p);
                    }
                }

            }
        }
    }

    /**
     * Casting always uses the caster's whole allowance. Spell ids not listed here have no effect
     * beyond that and the cost, and rooting vine adds a magic effect to the target instead of
     * damage.
     */
    private void castAttackSpell(PlayerCharacter attacker, Spell spell, Entity target) {
        attacker.setMovementAllowance(0);
        if (!areaSpellIsActive) {
            attacker.paySpellCost(spell);
        }

        int damage;
        switch (spell.getId()) {
            case MAGIC_MISSILE:
            case SHOCKING_GRASP:
            case FIREBALL:
            case LIGHTNING_BOLT:
                damage = spell.rollDamage();
                if (damage > 0) {
                    if (spell.ignoresArmour()) {
                        damage += target.getArmour();
                    }
                    target.receiveDamage(damage);
                } else {
                    target.receiveMissedAttack();
                }
                break;
            case ROOTING_VINE:
                target.addMagicEffect(spell);
                break;
        }
    }
}
