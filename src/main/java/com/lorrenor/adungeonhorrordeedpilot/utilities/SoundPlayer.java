/*
 * Plays the game's short sound effects through one Android SoundPool that holds every clip. The
 * constructor loads all twenty-one raw resources once and keeps the ID each load returns in its
 * own field, and getInstance creates that player lazily and then hands back the same object.
 * Callers pass a SoundName to play, which returns silently when the sound preference is off and
 * otherwise dispatches to a method that plays one clip or picks between two with a dice roll. The
 * name-based helpers at the end map monster, NPC and missile names to a SoundName and go through
 * play, so they honour the preference too.
 */
package com.lorrenor.adungeonhorrordeedpilot.utilities;

import android.media.AudioManager;
import android.media.SoundPool;

import com.lorrenor.adungeonhorrordeedpilot.MainView;
import com.lorrenor.adungeonhorrordeedpilot.Prefs;
import com.lorrenor.adungeonhorrordeedpilot.R;

public class SoundPlayer
{
	/**
	 * Source of the rolls that choose between alternative clips in the playRandom methods.
	 */
	private Dice dice = null;
	/**
	 * Shared player returned by getInstance; stays null until the first call.
	 */
	private static SoundPlayer instance = null;
	/**
	 * Pool that owns every loaded clip; the int fields below only mean something as keys into this
	 * pool.
	 */
	private SoundPool gameSounds = null;
	
	/**
	 * Each sound ID field holds the value SoundPool.load returned for one raw resource and is
	 * passed back to gameSounds.play; the fields without an initializer still start at zero, as
	 * Java ints do.
	 */
	private int monsterSlowSoundId = 0;
	private int monsterFastSoundId = 0;	
	private int monsterRoarSoundId = 0;
	private int monsterDeepRoarSoundId = 0;
	private int ratSoundId = 0;
	private int stashSoundId = 0;
	private int thugSoundId = 0;
	private int hurtHimBossSoundId = 0;
	private int evilLaughSoundId = 0;
	private int undeadSoundId = 0;
	private int missedHitSoundId;
	private int parrySoundId;
	private int impactPainSoundId;
	private int slowDeathSoundId;
	private int quickDeathSoundId;
	private int maleQuestNPCSoundId;
	private int maleCityGuardSoundId;
	private int femaleQuestNPCSoundId;
	private int femaleCityGuardSoundId;
	private int missileSoundId;
	private int shotSoundId;
	
	//enum of the sounds which can be played
	public enum SoundName
	{
		MONSTER_SLOW,
		MONSTER_FAST,
		/**
		 * Random entries have no clip of their own: play maps each to a method that rolls and
		 * picks one of two clips.
		 */
		MONSTER_RANDOM,
		MONSTER_ROAR,
		MONSTER_DEEPROAR,
		MONSTER_RANDOM_ROAR,
		RAT,
		STASH,
		/**
		 * THUG goes through playRandomThug, so it can play the hurt-him-boss clip instead of the
		 * plain thug clip.
		 */
		THUG,
		HURT_HIM_BOSS,
		EVIL_LAUGH,
		UNDEAD,
		MISSED_HIT,
		PARRY,
		IMPACT_PAIN,
		SLOW_DEATH,
		QUICK_DEATH,
		RANDOM_DEATH,
		MALE_QUEST_NPC,
		MALE_CITY_GUARD,
		FEMALE_QUEST_NPC,
		FEMALE_CITY_GUARD,
		MISSILE,
		SHOT
	}
	 		
	public SoundPlayer()
	{
		dice = new Dice();
		// At most eleven streams play at once, on the music stream.
		gameSounds = new SoundPool(11, AudioManager.STREAM_MUSIC, 0);
		// Each load decodes asynchronously and returns an ID at once, so a clip played before its
		// load finishes may be silent; MainView must already hold a game context, since every load
		// reads the resource through it.
		monsterSlowSoundId = gameSounds.load(MainView.getGameContext(), R.raw.monsterslow, 1);
		monsterFastSoundId = gameSounds.load(MainView.getGameContext(), R.raw.monsterfast, 1);
		monsterRoarSoundId = gameSounds.load(MainView.getGameContext(), R.raw.monsterroar, 1);
		monsterDeepRoarSoundId = gameSounds.load(MainView.getGameContext(), R.raw.monsterdeeproar, 1);
		ratSoundId = gameSounds.load(MainView.getGameContext(), R.raw.rat, 1);
		stashSoundId = gameSounds.load(MainView.getGameContext(), R.raw.stash, 1);
		thugSoundId = gameSounds.load(MainView.getGameContext(), R.raw.thug, 1);
		hurtHimBossSoundId = gameSounds.load(MainView.getGameContext(), R.raw.wantmetohurthim, 1);
		evilLaughSoundId = gameSounds.load(MainView.getGameContext(), R.raw.evillaugh, 1);
		undeadSoundId = gameSounds.load(MainView.getGameContext(), R.raw.undead, 1);
		missedHitSoundId = gameSounds.load(MainView.getGameContext(), R.raw.missedhit, 1);
		parrySoundId = gameSounds.load(MainView.getGameContext(), R.raw.parry, 1);
		impactPainSoundId = gameSounds.load(MainView.getGameContext(), R.raw.impactpain, 1);
		slowDeathSoundId = gameSounds.load(MainView.getGameContext(), R.raw.slowdeath, 1);
		quickDeathSoundId = gameSounds.load(MainView.getGameContext(), R.raw.quickdeath, 1);
		maleQuestNPCSoundId = gameSounds.load(MainView.getGameContext(), R.raw.malequestnpc, 1);
		maleCityGuardSoundId = gameSounds.load(MainView.getGameContext(), R.raw.malecityguard, 1);
		femaleQuestNPCSoundId = gameSounds.load(MainView.getGameContext(), R.raw.femalequestnpc, 1);
		femaleCityGuardSoundId = gameSounds.load(MainView.getGameContext(), R.raw.femalecityguard, 1);
		missileSoundId = gameSounds.load(MainView.getGameContext(), R.raw.missile, 1);
		shotSoundId = gameSounds.load(MainView.getGameContext(), R.raw.shot, 1);
	}
	
	public static SoundPlayer getInstance()
	{
		// Lazily builds the player on first use, which loads every clip; later calls reuse the
		// same pool.
		if (instance == null)
		{
			instance = new SoundPlayer();
		}
		return instance;
	}
	
	public void play(SoundName soundName)
	{
		// The preference is read on every call, so toggling it takes effect on the next sound;
		// calling the public play methods directly skips this check.
		if(Prefs.getSound(MainView.getGameContext()))
		{
			// A null soundName throws NullPointerException here. Every SoundName constant has a
			// case, so the empty default is reached only by a constant added later without one.
			switch (soundName)
			{
				case MONSTER_SLOW:
					playMonsterSlow();
					break;
				case MONSTER_FAST:
					playMonsterFast();
					break;
				case MONSTER_RANDOM:
					playRandomMonster();
					break;	
				case MONSTER_ROAR:
					playMonsterRoar();
					break;
				case MONSTER_DEEPROAR:
					playMonsterDeepRoar();
					break;
				case MONSTER_RANDOM_ROAR:
					playRandomMonsterRoar();
					break;
				case RAT:
					playRat();
					break;
				case STASH:
					playStash();
					break;
				case THUG:
					playRandomThug();
					break;
				case HURT_HIM_BOSS:
					playHurtHimBoss();
					break;
				case EVIL_LAUGH:
					playEvilLaugh();
					break;
				case UNDEAD:
					playUndead();
					break;
				case MISSED_HIT:
					playMissedHit();
					break;
				case PARRY:
					playParry();
					break;
				case IMPACT_PAIN:
					playImpactPain();
					break;
				case SLOW_DEATH:
					playSlowDeath();
					break;
				case QUICK_DEATH:
					playQuickDeath();
					break;
				case RANDOM_DEATH:
					playRandomDeath();
					break;
				case MALE_QUEST_NPC:
					playMaleQuestNPC();
					break;
				case MALE_CITY_GUARD:
					playMaleCityGuard();
					break;
				case FEMALE_QUEST_NPC:
					playFemaleQuestNPC();
					break;
				case FEMALE_CITY_GUARD:
					playFemaleCityGuard();
					break;
				case MISSILE:
					playMissile();
					break;
				case SHOT:
					playShot();
					break;									
				default:
					
					break;
			}
		}
	}
	
	private void playMissedHit()
	{
		// Arguments are the sound ID, full left and right volume, lowest priority 0, no loop and
		// normal rate 1; every single-clip method here uses the same values.
		gameSounds.play(missedHitSoundId, 1, 1, 0, 0, 1);
	}

	private void playParry()
	{
		gameSounds.play(parrySoundId, 1, 1, 0, 0, 1);
	}

	private void playImpactPain()
	{
		gameSounds.play(impactPainSoundId, 1, 1, 0, 0, 1);		
	}

	private void playSlowDeath()
	{
		gameSounds.play(slowDeathSoundId, 1, 1, 0, 0, 1);		
	}

	private void playQuickDeath()
	{
		gameSounds.play(quickDeathSoundId, 1, 1, 0, 0, 1);		
	}
	
	private void playRat()
	{
		gameSounds.play(ratSoundId, 1, 1, 0, 0, 1);
	}
	
	private void playMonsterDeepRoar()
	{
		gameSounds.play(monsterDeepRoarSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playMonsterFast()
	{
		gameSounds.play(monsterFastSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playMonsterSlow()
	{
		gameSounds.play(monsterSlowSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playMonsterRoar()
	{
		gameSounds.play(monsterRoarSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playStash()
	{
		gameSounds.play(stashSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playThug()
	{
		gameSounds.play(thugSoundId, 1, 1, 0, 0, 1);
	}

	public void playHurtHimBoss()
	{
		gameSounds.play(hurtHimBossSoundId, 1, 1, 0, 0, 1);
	}

	public void playEvilLaugh()
	{
		gameSounds.play(evilLaughSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playUndead()
	{
		gameSounds.play(undeadSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playMaleQuestNPC()
	{
		gameSounds.play(maleQuestNPCSoundId, 1, 1, 0, 0, 1);
	}

	public void playMaleCityGuard()
	{
		gameSounds.play(maleCityGuardSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playFemaleQuestNPC()
	{
		gameSounds.play(femaleQuestNPCSoundId, 1, 1, 0, 0, 1);
	}

	public void playFemaleCityGuard()
	{
		gameSounds.play(femaleCityGuardSoundId, 1, 1, 0, 0, 1);
	}

	public void playMissile()
	{
		gameSounds.play(missileSoundId, 1, 1, 0, 0, 1);
	}

	public void playShot()
	{
		gameSounds.play(shotSoundId, 1, 1, 0, 0, 1);
	}
	
	public void playRandomThug()
	{
		// Only a roll of 1 plays the boss line; any other result from the range 1 to 7 plays the
		// plain thug clip.
		int random = dice.rollSpecificRange(1, 7);
		switch(random)
		{
			case 1:
				playHurtHimBoss();
				break;
			default:
				playThug();
				break;
		}
	}
	
	public void playRandomMonster()
	{
		// A roll of 1 gives the fast clip, anything else the slow one.
		int random = dice.rollSpecificRange(1, 2);
		switch(random)
		{
			case 1:
				playMonsterFast();
				break;
			default:
				playMonsterSlow();
				break;
		}
	}
	
	public void playRandomMonsterRoar()
	{
		int random = dice.rollSpecificRange(1, 2);
		switch(random)
		{
			case 1:
				playMonsterRoar();
				break;
			default:
				playMonsterDeepRoar();
				break;
		}		
	}
	
	public void playRandomDeath()
	{
		// Only a roll of 1 plays the slow death; any other result from 1 to 5 plays the quick
		// death.
		int random = dice.rollSpecificRange(1, 5);
		switch(random)
		{
			case 1:
				playSlowDeath();
				break;
			default:
				playQuickDeath();
				break;
		}		
	}
	
	public void playMonsterSound(String monsterName)
	{
		// Names are compared ignoring case and checked group by group, so the first matching group
		// wins; a null monsterName throws NullPointerException. Any unlisted name falls through to
		// a random fast or slow monster clip.
		if (monsterName.equalsIgnoreCase("Rat Mutant Giant") || monsterName.equalsIgnoreCase("Troll") || monsterName.equalsIgnoreCase("Green Dragon"))
		{
			play(SoundName.MONSTER_RANDOM_ROAR);
		}
		else if (monsterName.equalsIgnoreCase("Goblin Shaman") || monsterName.equalsIgnoreCase("Rat Mutant Apprentice") || monsterName.equalsIgnoreCase("Rat Mutant Shaman"))
		{
			play(SoundName.EVIL_LAUGH);
		}		
		else if (monsterName.equalsIgnoreCase("Skeleton") || monsterName.equalsIgnoreCase("Skeleton Guard") || monsterName.equalsIgnoreCase("Liche"))
		{
			play(SoundName.UNDEAD);
		}
		else if (monsterName.equalsIgnoreCase("Thug") || monsterName.equalsIgnoreCase("Crossbow Thug") || monsterName.equalsIgnoreCase("Highway Man") || monsterName.equalsIgnoreCase("Crime Lord"))
		{
			play(SoundName.THUG);
		}
		else if (monsterName.equalsIgnoreCase("Rat Swarm"))
		{
			play(SoundName.RAT);
		}
		else
		{
			play(SoundName.MONSTER_RANDOM);
		}
	}

	public void playNPCSound(String entityName)
	{
		// Any name outside these groups gets the female city guard clip, so a new male NPC left
		// out of the groups would speak with that voice.
		if (entityName.equalsIgnoreCase("Sigrid Schmidt") || entityName.equalsIgnoreCase("Damsel In Distress"))
		{
			play(SoundName.FEMALE_QUEST_NPC);
		}
		else if (entityName.equalsIgnoreCase("Black Smith") || entityName.equalsIgnoreCase("Blind Brother") || entityName.equalsIgnoreCase("Fat Blind Brother") || entityName.equalsIgnoreCase("Aldenholler") || entityName.equalsIgnoreCase("Greedricht") || entityName.equalsIgnoreCase("Inn Keeper"))
		{
			play(SoundName.MALE_QUEST_NPC);
		}
		else if (entityName.equalsIgnoreCase("Newport City Guard") || entityName.equalsIgnoreCase("Felsenbad City Watch"))
		{
			play(SoundName.MALE_CITY_GUARD);
		}
		else
		{
			play(SoundName.FEMALE_CITY_GUARD);
		}
	}	
	
	public void playMissileSound(String missileName, boolean isSling)
	{
		// A sling always plays the missile clip whatever the name, and because isSling is tested
		// first, missileName is not read then; only non-sling shots named one of these three play
		// the shot clip.
		if (!isSling && (missileName.equalsIgnoreCase("Bullit") || missileName.equalsIgnoreCase("Hail Cloud") || missileName.equalsIgnoreCase("Rat Bullit")))
		{
			play(SoundName.SHOT);
		}
		else
		{
			play(SoundName.MISSILE);
		}
	}	
}
