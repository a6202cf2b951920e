/*
 * Settings screen whose preferences, loaded from the bugwallpapersettings XML, are stored in the
 * lbwp_settings file instead of the app's default preferences file.
 */
package com.zenbefen.bugswallf;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class BugsWallpaperSettings extends PreferenceActivity {

    public final String SHAREDPREFERENCES = "lbwp_settings";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The running wallpaper listens on this file, so each change applies at once.
		getPreferenceManager().setSharedPreferencesName(SHAREDPREFERENCES);
		addPreferencesFromResource(R.xml.bugwallpapersettings);
	}
}
