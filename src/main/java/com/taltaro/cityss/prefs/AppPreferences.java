/*
 * Reads six values from the private "GLOBAL_PREFERENCIAS" file into fields once, at construction;
 * a missing key reads as false or null. Setters change only those fields, and nothing is persisted
 * until save writes all six back together.
 */
package com.taltaro.cityss.prefs;

import android.content.Context;
import android.content.SharedPreferences;

// The app's persisted flags and cache versions; changes are written by save()
public class AppPreferences {
	private final SharedPreferences preferences;
	private boolean stopsCacheImported;
	private boolean concesionesCacheImported;
	private String cacheVersion;
	private String stopsCacheVersion;
	private String concesionesCacheVersion;
	private boolean helpShown;

	public AppPreferences(Context context) {
		preferences = context.getSharedPreferences("GLOBAL_PREFERENCIAS", Context.MODE_PRIVATE);
		stopsCacheImported = preferences.getBoolean("paradas_importadas", false);
		concesionesCacheImported = preferences.getBoolean("concesiones_importadas", false);
		// The three version strings stay null until one is set and saved.
		cacheVersion = preferences.getString("version_cache", null);
		stopsCacheVersion = preferences.getString("version_paradas", null);
		concesionesCacheVersion = preferences.getString("version_concesiones", null);
		helpShown = preferences.getBoolean("ayuda_mostrada", false);
	}

	/**
	 * Writes all six fields in one edit, so a value set without a later save is lost with this
	 * object. apply returns at once and commits in the background. Two instances each hold their
	 * own copy, so the later save overwrites every key the earlier one wrote.
	 */
	public void save() {
		preferences.edit()
				.putBoolean("paradas_importadas", stopsCacheImported)
				.putBoolean("concesiones_importadas", concesionesCacheImported)
				.putString("version_cache", cacheVersion)
				.putString("version_paradas", stopsCacheVersion)
				.putString("version_concesiones", concesionesCacheVersion)
				.putBoolean("ayuda_mostrada", helpShown)
				.apply();
	}

	public boolean getStopsCacheImported() { return stopsCacheImported; }

	public void setStopsCacheImported(boolean stopsCacheImported) { this.stopsCacheImported = stopsCacheImported; }

	public boolean getConcesionesCacheImported() { return concesionesCacheImported; }

	public void setConcesionesCacheImported(boolean concesionesCacheImported) { this.concesionesCacheImported = concesionesCacheImported; }

	public String getCacheVersion() { return cacheVersion; }

	public void setCacheVersion(String cacheVersion) { this.cacheVersion = cacheVersion; }

	public String getStopsCacheVersion() { return stopsCacheVersion; }

	public void setStopsCacheVersion(String stopsCacheVersion) { this.stopsCacheVersion = stopsCacheVersion; }

	public String getConcesionesCacheVersion() { return concesionesCacheVersion; }

	public void setConcesionesCacheVersion(String concesionesCacheVersion) { this.concesionesCacheVersion = concesionesCacheVersion; }

	public boolean getHelpShown() { return helpShown; }

	public void setHelpShown(boolean helpShown) { this.helpShown = helpShown; }
}
