package com.pritabex.valentinesdaylivewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, over the default shared preferences that the wallpaper and the
 * renderer read. Leaving it records that settings were just changed (the renderer puts the hearts
 * back in the centre) and starts the five minutes after which the wallpaper resets them.
 */
public class LiveWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencescreen);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().edit()
				.putBoolean("JUST_FINISHED_SETTINGS", true)
				.putLong("RESET_START_TIME", System.currentTimeMillis()).commit();
	}
}
