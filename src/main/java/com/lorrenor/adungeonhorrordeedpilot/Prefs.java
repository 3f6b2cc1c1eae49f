package com.lorrenor.adungeonhorrordeedpilot;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Settings screen started from the options menu; it holds the one setting the game reads.
 */
public class Prefs extends PreferenceActivity {

	private static final String OPT_SOUND = "sound";
	private static final boolean OPT_SOUND_DEF = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * Sound is on until the player turns it off.
	 */
	public static boolean getSound(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(OPT_SOUND, OPT_SOUND_DEF);
	}
}
