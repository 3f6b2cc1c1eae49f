/*
 * Base type for dungeon creatures that combines dice-driven combat, damage handling, equipment and
 * spell effects with the bitmaps that show them. Attacks roll a hit with rollMeleeHits or
 * rollBallisticsHits, then roll damage, and the defender's receiveDamage or receiveMissedAttack
 * starts a countdown animation. updateCombatPhysics steps that countdown and drawCombatAnimations
 * draws it. Equipping and unequipping change stats and then call calculateBonusesAndArmour, which
 * also counts running Magic Shield effects. Effects added by addMagicEffect lose one duration per
 * manageMagicEffects call and undo their changes when they reach zero.
 */
package com.lorrenor.adungeonhorrordeedpilot.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lorrenor.adungeonhorrordeedpilot.DecorationPalette;
import com.lorrenor.adungeonhorrordeedpilot.utilities.Dice;
import com.lorrenor.adungeonhorrordeedpilot.utilities.SoundPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract class that defines an entity's stats and their actions during the game
 */
public abstract class Entity extends EntityCharacteristics {

    //Animation constants
    private static int NUMBER_OF_HIT_ANIMATION_FRAMES = 7;
    /**
     * The miss animation frames are loaded as "Miss 1" to "Miss 3" and played from the highest
     * index down.
     */
    private static int NUMBER_OF_MISS_ANIMATION_FRAMES = 3;
    private static int HIT_ANIMATION_FRAME_DELAY = 75;
    private static int MISS_ANIMATION_FRAME_DELAY = 75;
    private static int NUMBER_OF_SHIELD_ANIMATION_FRAMES = 6;
    private static int SHIELD_ANIMATION_FRAME_DELAY = 75;
    /**
     * Nine bar images, indexes 0 to 8, where 8 is a full bar; synchronizeHealthStatGraphic maps
     * the health ratio onto this range.
     */
    private static int NUMBER_OF_HEALTH_LEVELS = 9;
    private static String[] HEALT_DECORATION_NAMES = {"Health 0","Health 1","Health 2","Health 3",
            "Health 4","Health 5","Health 6","Health 7","Health 8"};
    private static int NUMBER_OF_MAGIC_LEVELS = 9;
    private static String[] MAGIC_DECORATION_NAMES = {"Magic 0","Magic 1","Magic 2","Magic 3",
            "Magic 4","Magic 5","Magic 6","Magic 7","Magic 8"};

    //Graphics
    protected Bitmap[] hitAnimationFrames;
    protected Bitmap[] missAnimationFrames;
    protected Bitmap[] shieldAnimationFrames;
    /**
     * Time of the last hit frame step; updateCombatPhysics compares it with the clock to pace the
     * animation.
     */
    private long hitTime;
    private long missTime;
    private long shieldTime;

    //Map and board related fields
    protected int xTilePosition;
    protected int yTilePosition;
    /**
     * Tiles left to move this turn; resetMovementAllowance refills it from movement.
     */
    private int movementAllowance = 0;
    protected Bitmap icon;

    //Item and equipment related fields
    protected List<Item> itemList = new ArrayList<>();
    private List<Spell> spellList = new ArrayList<>();
    protected int wornArmourValue = 0;
    /**
     * One slot per EquipmentPosition value, indexed by its getId(); an empty slot is null.
     */
    protected Item[] equipment = new Item[EquipmentPosition.values().length];

    //Combat related fields
    private int combatXTilePosition = 0,combatYTilePosition = 0;
    /**
     * Spell effects active on this entity, each with its own countdown duration; entries that have
     * run out stay here until removeMagicEffects clears the list.
     */
    private List<Spell> effectSpells = new ArrayList<>();
    private int targetSelectionX = 0, targetSelectionY = 0;

    /**
     * -1 means no animation; 0 or more is the frame index drawn next, counting down to 0 and then
     * back to -1.
     */
    private int hitAnimationCount = -1;
    private int missAnimationCount = -1;
    private int shieldAnimationCount = -1;

    /**
     * Bars start at index 8, so a new entity is drawn at full health and magic.
     */
    private int healthStartIndex = NUMBER_OF_HEALTH_LEVELS - 1;
    private int magicStartIndex = NUMBER_OF_MAGIC_LEVELS - 1;

    protected Entity(){
        DecorationPalette decorationPalette = DecorationPalette.getInstance();

        // Hit frames get "Hit 1" to "Hit 6" at indexes 1 to 6, and index 0 reuses "Hit 1", so the
        // countdown from 6 shows Hit 6 down to Hit 1 and then Hit 1 again.
        hitAnimationFrames = new Bitmap[NUMBER_OF_HIT_ANIMATION_FRAMES];
        for(int i = 1; i < NUMBER_OF_HIT_ANIMATION_FRAMES; i++){
            hitAnimationFrames[i] = decorationPalette.getEntry("Hit " + i);
        }
        hitAnimationFrames[0] = decorationPalette.getEntry("Hit 1");

        missAnimationFrames = new Bitmap[NUMBER_OF_MISS_ANIMATION_FRAMES];
        for(int i = 0; i < NUMBER_OF_MISS_ANIMATION_FRAMES; i++){
            missAnimationFrames[i] = decorationPalette.getEntry("Miss " + ( i + 1 ));
        }

        shieldAnimationFrames = new Bitmap[NUMBER_OF_SHIELD_ANIMATION_FRAMES];
        for(int i = 0; i < NUMBER_OF_SHIELD_ANIMATION_FRAMES; i++){
            shieldAnimationFrames[i] = decorationPalette.getEntry("Shield " + ( i + 1 ));
        }
    }

    /**
     * A d100 roll not above the melee value gives a hit result.
     */
    public boolean rollMeleeHits() {
        // Lower rolls are better: a melee value of 45 hits on any roll up to 45.
        return d100.roll() <= melee;
    }

    /**
     * A d100 roll not above the ballistics value gives a hit result.
     */
    public boolean rollBallisticsHits() {
        return d100.roll() <= ballistics;
    }

    protected int rollBasicDamage() {
        int damage = 0;
        int diceRoll;
        // Exploding die: each roll equal to Dice.MAX_D6 adds another roll, so the total has no
        // fixed upper limit.
        do {
            diceRoll = d6.roll();
            damage += diceRoll;
        }while(diceRoll == Dice.MAX_D6);
        return damage;
    }

    protected int rollBasicMeleeDamage(){
        int damage = rollBasicDamage();
        // Integer division, so strength 47 adds 4 and strength 9 adds nothing.
        damage += strength / 10;
        return damage;
    }

    public int rollMeleeDamage() {
        int damage = rollBasicMeleeDamage();
        Item weapon = equipment[EquipmentPosition.WEAPON_HAND.getId()];
        if(weapon != null){
            // The weapon's own damage range is added on top of the exploding base roll.
            damage += d6.rollSpecificRange(weapon.getMinDamage(),weapon.getMaxDamage());
        }else{
            // Unarmed attacks lose 4; a base roll of 3 gives -1, which the clamp below turns into
            // 0.
            damage -= 4;
        }
        if(damage < 0){
            damage = 0;
        }
        return damage;
    }

    public int rollBallisticsDamage() {
        int damage = rollBasicDamage();
        Item weapon = equipment[EquipmentPosition.WEAPON_HAND.getId()];
        // Only missile weapon types add damage; any other weapon, or an empty hand, makes the
        // result 0 whatever the base roll was.
        if(weapon != null && (weapon.getType() == ItemType.MISSILE_WEAPON || weapon.getType() == ItemType.MAGIC_MISSILE_MELEE_WEAPON)){
            damage += d6.rollSpecificRange(weapon.getMinDamage(),weapon.getMaxDamage());
        }else{
            damage = 0;
        }
        if(damage < 0){
            damage = 0;
        }
        return damage;
    }

    public boolean receiveDamage(int damage) {
        boolean isHit = false;
        // Armour is taken off the incoming damage: 7 damage against armour 3 gives 4 pain, while 3
        // or less gives none.
        int pain = damage - armour;
        if(pain > 0){
            isHit = true;
            hitAnimationCount = NUMBER_OF_HIT_ANIMATION_FRAMES - 1;
            hitTime = System.currentTimeMillis();
            // Health is clamped at 0, so pain larger than current health never makes it negative.
            setCurrentHealth(getCurrentHealth() > pain ? getCurrentHealth() - pain : 0);
            if(getCurrentHealth() == 0){
                SoundPlayer.getInstance().play(SoundPlayer.SoundName.RANDOM_DEATH);
            }else{
                SoundPlayer.getInstance().play(SoundPlayer.SoundName.IMPACT_PAIN);
            }
        }else{//damage absorbed by armour
            SoundPlayer.getInstance().play(SoundPlayer.SoundName.PARRY);
            shieldAnimationCount = NUMBER_OF_SHIELD_ANIMATION_FRAMES - 1;
            shieldTime = System.currentTimeMillis();
        }
        // The bar is refreshed in both branches, after any health change.
        synchronizeHealthStatGraphic();
        return isHit;
    }

    public void receiveMissedAttack(){
        SoundPlayer.getInstance().play(SoundPlayer.SoundName.MISSED_HIT);
        // Starts the miss countdown at the last frame index, 2, with the frame timer reset to now.
        missAnimationCount = NUMBER_OF_MISS_ANIMATION_FRAMES - 1;
        missTime = System.currentTimeMillis();
    }

    /**
     * Updates the character sheet stat graphic for health.
     */
    public void synchronizeHealthStatGraphic(){
        // The ratio divided by 0.125 is the ratio times 8: 10 of 40 health gives index 2, full
        // health gives 8.
        double doubleIndex = currentHealth/(double) health / 0.125;
        healthStartIndex = (int) doubleIndex;
        // A small nonzero ratio such as 1 of 40 gives 0.2, which truncates to 0, so it is raised
        // to 1; only zero health shows the empty bar.
        if(doubleIndex > 0 && healthStartIndex == 0){
            healthStartIndex = 1;
        }
    }

    public void synchronizeMagicStatGraphic(){
        // With no magic maximum the division is skipped and the index stays as it was; drawStats
        // also skips the magic bar then.
        if(magic != 0){
            double doubleIndex = currentMagic/(double) magic / 0.125;
            magicStartIndex = (int) doubleIndex;
            if(doubleIndex > 0 && magicStartIndex == 0){
                magicStartIndex = 1;
            }
        }
    }

    /**
     * Draws the entity's health and magic stats
     */
    public void drawStats(Canvas canvas,int x,int y){
        // Magic is drawn first and health second at the same point, so health lies on top.
        if(magic > 0){
            canvas.drawBitmap(DecorationPalette.getInstance().getEntry(
                    MAGIC_DECORATION_NAMES[magicStartIndex]),x,y,null);
        }
        canvas.drawBitmap(DecorationPalette.getInstance().getEntry(
                HEALT_DECORATION_NAMES[healthStartIndex]),x,y,null);
    }

    /**
     * Draws the combat effect animations at a given position.
     */
    public void drawCombatAnimations(Canvas canvas,int x,int y){
        // All three animations can run together and are drawn on top of one another in the order
        // hit, shield, miss.
        if(hitAnimationCount >=0){
            canvas.drawBitmap(hitAnimationFrames[hitAnimationCount],x,y,null);
        }
        if(shieldAnimationCount >=0){
            canvas.drawBitmap(shieldAnimationFrames[shieldAnimationCount],x,y,null);
        }
        if(missAnimationCount >=0){
            canvas.drawBitmap(missAnimationFrames[missAnimationCount],x,y,null);
        }
    }

    public void updateCombatPhysics(long frameTime){
        // A frame steps down only after more than 75 ms since the last step, so the seven hit
        // frames take over half a second before the count reaches -1 and stops.
        if(hitAnimationCount >=0 && System.currentTimeMillis() - hitTime > HIT_ANIMATION_FRAME_DELAY){
            hitTime = System.currentTimeMillis();
            hitAnimationCount--;
        }
        if(shieldAnimationCount >=0 && System.currentTimeMillis() - shieldTime > SHIELD_ANIMATION_FRAME_DELAY){
            shieldTime = System.currentTimeMillis();
            shieldAnimationCount--;
        }
        if(missAnimationCount >=0 && System.currentTimeMillis() - missTime > MISS_ANIMATION_FRAME_DELAY){
            missTime = System.currentTimeMillis();
            missAnimationCount--;
        }
    }

    /**
     * Checks if any animations are being shown
     */
    public boolean isAnimatingForCombat(){
        // True while any of the three countdowns has not yet reached -1.
        return hitAnimationCount >= 0 || shieldAnimationCount >= 0 || missAnimationCount >= 0;
    }

    /*
     * BELOW: accessors and mutators
     */

    public int getXPosition(){
        return xTilePosition;
    }

    public void setXPosition(int xPosition){
        this.xTilePosition = xPosition;
    }

    public int getYPosition(){
        return yTilePosition;
    }

    public void setYPosition(int yPosition){
        this.yTilePosition = yPosition;
    }

    public Bitmap getIcon(){
        return icon;
    }

    public void setIcon(Bitmap icon){
        this.icon = icon;
    }

    public List<Item> getItemList() {
        return itemList;
    }

    /**Item addition**/

    public void addItem(Item item){
        itemList.add(item);
    }

    /**Item equipping, unequipping, and armour calculation**/

    public boolean equipItem(Item item){
        // Starts true, so types that no case handles also get their modifiers applied below.
        boolean isEquipped = true;
        if(item != null){
            switch (item.getType()){
                case MELEE_WEAPON:
                case MISSILE_WEAPON:
                case MAGIC_MISSILE_MELEE_WEAPON:
                    // A two-handed weapon first frees the shield hand, which reverses the shield's
                    // modifiers.
                    if(isWeaponTwoHanded(item)){
                        unEquipItem(equipment[EquipmentPosition.SHIELD_HAND.getId()]);
                    }
                    // The old weapon is unequipped before the new one takes the slot, so its
                    // modifiers are removed first.
                    unEquipItem(equipment[EquipmentPosition.WEAPON_HAND.getId()]);
                    equipment[EquipmentPosition.WEAPON_HAND.getId()] = item;
                    break;
                case BODY_ARMOUR:
                    unEquipItem(equipment[EquipmentPosition.BODY.getId()]);
                    equipment[EquipmentPosition.BODY.getId()] = item;
                    break;
                case HEAD_ARMOUR:
                    unEquipItem(equipment[EquipmentPosition.HEAD.getId()]);
                    equipment[EquipmentPosition.HEAD.getId()] = item;
                    break;
                case LEGGINS:
                    unEquipItem(equipment[EquipmentPosition.LEGS.getId()]);
                    equipment[EquipmentPosition.LEGS.getId()] = item;
                    break;
                case GLOVES:
                    unEquipItem(equipment[EquipmentPosition.HANDS.getId()]);
                    equipment[EquipmentPosition.HANDS.getId()] = item;
                    break;
                case AMULET:
                    unEquipItem(equipment[EquipmentPosition.NECK.getId()]);
                    equipment[EquipmentPosition.NECK.getId()] = item;
                    break;
                case RING:
                    unEquipItem(equipment[EquipmentPosition.FINGER.getId()]);
                    equipment[EquipmentPosition.FINGER.getId()] = item;
                    break;
                case POTION:
                    // Potions never take a slot and add no modifiers.
                    isEquipped = false;
                    break;
                case SHIELD:
                    // A shield is refused while a two-handed weapon is held, and the item is left
                    // as it was.
                    if(!isWeaponTwoHanded(equipment[EquipmentPosition.WEAPON_HAND.getId()])){
                        unEquipItem(equipment[EquipmentPosition.SHIELD_HAND.getId()]);
                        equipment[EquipmentPosition.SHIELD_HAND.getId()] = item;
                    }else{
                        isEquipped = false;
                    }
                    break;
            }
        }
        // Modifiers apply only to an accepted item; NOT_USED_VALUE marks a modifier the item
        // lacks.
        if(isEquipped){
            item.equip();
            if(item.getHealthModifier() != Item.NOT_USED_VALUE){
                health += item.getHealthModifier();
                // Current health rises along with the maximum, so gaining the item does not lower
                // the health ratio.
                currentHealth += item.getHealthModifier();
            }
            if(item.getStrengthModifier() != Item.NOT_USED_VALUE){
                strength += item.getStrengthModifier();
            }
            // Recomputed after the strength change because the armour bonus depends on strength.
            calculateBonusesAndArmour();
        }
        return isEquipped;
    }

    public void unEquipItem(Item item){
        if(item != null){
            switch (item.getType()){
                case MELEE_WEAPON:
                case MISSILE_WEAPON:
                case MAGIC_MISSILE_MELEE_WEAPON:
                    // The slot is cleared by the item's type, without checking that this item is
                    // the one held there.
                    equipment[EquipmentPosition.WEAPON_HAND.getId()] = null;
                    break;
                case BODY_ARMOUR:
                    equipment[EquipmentPosition.BODY.getId()] = null;
                    break;
                case HEAD_ARMOUR:
                    equipment[EquipmentPosition.HEAD.getId()] = null;
                    break;
                case LEGGINS:
                    equipment[EquipmentPosition.LEGS.getId()] = null;
                    break;
                case GLOVES:
                    equipment[EquipmentPosition.HANDS.getId()] = null;
                    break;
                case AMULET:
                    equipment[EquipmentPosition.NECK.getId()] = null;
                    break;
                case RING:
                    equipment[EquipmentPosition.FINGER.getId()] = null;
                    break;
                case SHIELD:
                    equipment[EquipmentPosition.SHIELD_HAND.getId()] = null;
                    break;
            }
            // Reversing the modifiers mirrors equipItem, so an equip followed by an unequip
            // restores strength and maximum health.
            item.unEquip();
            if(item.getHealthModifier() != Item.NOT_USED_VALUE){
                health -= item.getHealthModifier();
                // Current health is lowered only when it exceeds the modifier. Otherwise it is
                // left as is, so unequipping never takes health to zero, unless it is above the
                // new maximum, which it then meets.
                if(currentHealth > item.getHealthModifier()){
                    currentHealth -= item.getHealthModifier();
                } else if(currentHealth > health){
                    currentHealth = health;
                }
            }
            if(item.getStrengthModifier() != Item.NOT_USED_VALUE){
                // Armour and bonuses are rebuilt below from the lowered strength and the item's
                // cleared equipped flag.
                strength -= item.getStrengthModifier();
            }
            calculateBonusesAndArmour();
        }
    }

    public void calculateBonusesAndArmour() {
        // Integer division truncates toward zero: agility 40 and strength 38 give (78 - 62) / 4 =
        // 4, while 30 and 30 give -2 / 4 = 0.
        setArmourBonus((getAgility() + getStrength() - 62)/4);
        setHealthPerLevelBonus((getPsyche() + getStrength() - 62)/4);
        wornArmourValue = 0;
        // Only items in itemList count, read through their equipped flag, not through the
        // equipment slots.
        for (Item item : itemList) {
            if (item.isEquipped() && (item.getArmourModifier() != Item.NOT_USED_VALUE)) {
                wornArmourValue += item.getArmourModifier();
            }
        }
        int shieldArmour = 0;
        for (Spell spell : effectSpells) {
            // A Magic Shield counts until its duration runs out.
            if (spell.getId() == UniqueSpellID.MAGIC_SHIELD && spell.getDuration() > 0) {
                shieldArmour += spell.getArmourModifier();
            }
        }
        // Armour is rebuilt from the worn items, the bonus and running shields, replacing its
        // previous value.
        setArmour(wornArmourValue + getArmourBonus() + shieldArmour);
    }

    /**Spell casting**/

    public boolean canCastASpell(){
        boolean canCast = false;
        Spell s;
        // True as soon as any spell costs no more than current magic; an empty list gives false.
        if(spellList.size() > 0){
            for(Iterator<Spell> iterator = spellList.iterator();
                iterator.hasNext();){
                s = iterator.next();
                if(s.getMagicPointCost() <= getCurrentMagic()){
                    canCast = true;
                    break;
                }
            }
        }
        return canCast;
    }

    public boolean canCastSpellOfType(SpellType type){
        boolean canCastType = false;
        Spell s;
        if(spellList.size() > 0){
            for(Iterator<Spell> iterator = spellList.iterator();
                iterator.hasNext();){
                s = iterator.next();
                // Same scan as canCastASpell, limited to spells of the given type.
                if(s.getType() == type &&
                        s.getMagicPointCost() <= getCurrentMagic()){
                    canCastType = true;
                    break;
                }
            }
        }
        return canCastType;
    }

    public Spell getRangedAttackSpell(){
        Spell s,spell = null;
        if(spellList.size() > 0){
            for(Iterator<Spell> iterator = spellList.iterator();
                iterator.hasNext();){
                s = iterator.next();
                // Returns the first affordable ranged attack spell in list order, or null if there
                // is none.
                if(s.getType() == SpellType.RANGED_ATTACK &&
                        (s.getMagicPointCost() <= getCurrentMagic())){
                    spell = s;
                    break;
                }
            }
        }
        return spell;
    }

    public Spell getCastableSpell(){
        Spell spell = null;
        // canCastASpell guarantees at least one affordable spell, so the retry loop below can end.
        if(spellList.size() > 0 && canCastASpell()){
            if(spellList.size() == 1){
                // With a single spell, the canCastASpell check has already shown that it is
                // affordable.
                spell = spellList.get(0);
            }else{
                while(spell == null){
                    // Picks a random index from 0 to size - 1 and retries until the spell drawn is
                    // affordable.
                    Spell s = spellList.get(d6.rollSpecificRange(0, spellList.size() - 1));
                    if(s.getMagicPointCost() <= getCurrentMagic()){
                        spell = s;
                    }
                }
            }
        }
        return spell;
    }

    /**Attack type support**/

    public boolean hasMeleeAttack() {
        // An empty weapon hand counts as a melee attack, matching the unarmed penalty in
        // rollMeleeDamage.
        return equipment[EquipmentPosition.WEAPON_HAND.getId()] == null ||
                equipment[EquipmentPosition.WEAPON_HAND.getId()].getType() == ItemType.MELEE_WEAPON ||
                equipment[EquipmentPosition.WEAPON_HAND.getId()].getType() == ItemType.MAGIC_MISSILE_MELEE_WEAPON;
    }

    public boolean hasRangedAttack() {
        // Only MISSILE_WEAPON counts here, while rollBallisticsDamage also accepts
        // MAGIC_MISSILE_MELEE_WEAPON.
        return equipment[EquipmentPosition.WEAPON_HAND.getId()] != null &&
                equipment[EquipmentPosition.WEAPON_HAND.getId()].getType() == ItemType.MISSILE_WEAPON;
    }

    public boolean hasMagicMeleeMissileAttack() {
        return equipment[EquipmentPosition.WEAPON_HAND.getId()] != null &&
                equipment[EquipmentPosition.WEAPON_HAND.getId()].getType() == ItemType.MAGIC_MISSILE_MELEE_WEAPON;
    }

    public Item getEquippedWeapon() {
        return equipment[EquipmentPosition.WEAPON_HAND.getId()];
    }

    public boolean isWeaponTwoHanded(Item weapon){
        // A null weapon counts as one-handed, so an empty hand never blocks a shield.
        return weapon != null && weapon.getNumberOfHandsToUSe() == 2;
    }

    /**Combat position and movement**/

    public int getCombatXPosition() {
        return combatXTilePosition;
    }

    public void setCombatXPosition(int combatXTilePosition) {
        this.combatXTilePosition = combatXTilePosition;
    }

    public int getCombatYPosition() {
        return combatYTilePosition;
    }

    public void setCombatYPosition(int combatYTilePosition) {
        this.combatYTilePosition = combatYTilePosition;
    }

    public double getDistanceTo(Entity entity){
        double targetVectorX, targetVectorY;
        targetVectorX = getCombatXPosition() - entity.getCombatXPosition();
        targetVectorY = getCombatYPosition() - entity.getCombatYPosition();
        // Straight-line distance in combat tiles: from (0,0) to (3,4) it is 5.
        return Math.sqrt(targetVectorX * targetVectorX + targetVectorY * targetVectorY);
    }

    /**
     * Keeps the target within one tile of the entity on each axis and off the entity's own tile,
     * returning true when it moved the target.
     */
    public boolean checkAndEnsureTargetSelectionIsClose(){
        boolean hasEnsured = false;
        if(targetSelectionX == combatXTilePosition
                && targetSelectionY == combatYTilePosition){
            // A target on the entity's own tile goes to the tile directly above, one row lower in
            // y.
            targetSelectionY = combatYTilePosition - 1;
            hasEnsured = true;
        }else{
            if(targetSelectionX >= combatXTilePosition + 2 ||
                    targetSelectionX <= combatXTilePosition - 2){
                // A column two or more away is reset to the entity's column; with the entity at
                // (5,5) and a target at (8,5) this gives (5,5), which the next check moves to
                // (5,4).
                targetSelectionX = combatXTilePosition;
                hasEnsured = true;
            }
            // A target pulled onto the entity's own tile goes one tile up, as above.
            if(targetSelectionY >= combatYTilePosition + 2 ||
                    targetSelectionY <= combatYTilePosition - 2 ||
                    targetSelectionX == combatXTilePosition && targetSelectionY == combatYTilePosition){
                targetSelectionY = combatYTilePosition - 1;
                hasEnsured = true;
            }
        }
        return hasEnsured;
    }

    public void setTargetSelection(int targetSelectionX, int targetSelectionY){
        this.targetSelectionX = targetSelectionX;
        this.targetSelectionY = targetSelectionY;
    }

    public int getTargetSelectionX() {
        return targetSelectionX;
    }

    public int getTargetSelectionY() {
        return targetSelectionY;
    }

    public List<Spell> getSpellList() {
        return spellList;
    }

    public void setSpellList(List<Spell> spellList) {
        this.spellList = spellList;
    }

    /**Spell Effects**/

    public void addMagicEffect(Spell spell){
        // A new Spell is built from the given one, so later duration changes act on this entry and
        // not on the caller's object.
        Spell newSpell = new Spell(spell);
        effectSpells.add(newSpell);
        switch (newSpell.getId()){
            case MAGIC_SHIELD:
                // The shield counts in armour while its duration is above 0, so armour is
                // recomputed now that the effect is in the list.
                calculateBonusesAndArmour();
                break;
            case ROOTING_VINE:
                // The current movement is stored in the effect so disableMagicEffect can give it
                // back; until then the entity cannot move.
                newSpell.setOriginalMovement(movement);
                movement = 0;
                break;
            default:
        }
    }

    public void manageMagicEffects(){
        for(Spell spell  : effectSpells){
            // Durations drop by one each call; only an effect that reaches exactly 0 is disabled,
            // and ended effects go below 0 without being disabled again.
            spell.setDuration(spell.getDuration() - 1);
            if(spell.getDuration() == 0){
                disableMagicEffect(spell);
            }
        }
    }

    public void removeMagicEffects(){
        for(Spell spell  : effectSpells){
            if(spell.getDuration() > 0){
                // Duration is set to 0 before disabling so that the Magic Shield armour recompute
                // leaves this spell out.
                spell.setDuration(0);
                disableMagicEffect(spell);
            }
        }
        // Ended effects are also dropped here; manageMagicEffects leaves them in the list.
        effectSpells.clear();
    }

    private void disableMagicEffect(Spell spell){
        switch (spell.getId()){
            case MAGIC_SHIELD:
                // Relies on the duration already being 0, so the recompute leaves this shield's
                // armour out.
                calculateBonusesAndArmour();
                break;
            case ROOTING_VINE:
                // Gives back the movement saved when the vine was added.
                movement = spell.getOriginalMovement();
                break;
            default:
        }
    }

    public void drawMagicEffects(Canvas canvas,int dx, int dy){
        for(Spell spell  : effectSpells){
            // Every running effect's icon is drawn at the same point, in list order.
            if(spell.getDuration() > 0){
                canvas.drawBitmap(DecorationPalette.getInstance().getEntry(
                        spell.getEffectIconName()),dx,dy,null);
            }
        }
    }

    public void paySpellCost(Spell spell){
        // No affordability check here; the canCast methods and getCastableSpell compare cost with
        // current magic.
        currentMagic -= spell.getMagicPointCost();
        synchronizeMagicStatGraphic();
    }

    public int getMovementAllowance() {
        return movementAllowance;
    }

    public void setMovementAllowance(int movementAllowance) {
        this.movementAllowance = movementAllowance;
    }

    public void resetMovementAllowance(){
        // Copies movement, which is 0 while a Rooting Vine is active.
        movementAllowance = movement;
    }
}
