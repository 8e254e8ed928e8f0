/*
 * Shows the wallpaper's settings screen, stored in the same shared preferences file the wallpaper
 * reads, so edits reach it.
 */
package com.MelnoNo.android.NexusBootLiveWallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class NexusBootSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// This must come before the preferences are added, or they bind to the default preferences
		// file instead.
		getPreferenceManager().setSharedPreferencesName(NexusBootLiveWallpaper.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
