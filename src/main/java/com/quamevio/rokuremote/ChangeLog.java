/*
 * Decides whether to show the change log by comparing the app's versionName with the one stored in
 * default shared preferences at the previous call. It also builds an AlertDialog whose message is
 * the text of the raw changelog resource. firstRun both reads and overwrites the stored value, so
 * it should be asked once per start and its answer kept.
 */
package com.quamevio.rokuremote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Tells whether this is the first start since the app was installed or upgraded, and shows the
 * change log from res/raw/changelog.
 */
public class ChangeLog {

	/**
	 * Preference key under which firstRun stores the last versionName; renaming it makes every
	 * install look like a first run once.
	 */
	private static final String VERSION_KEY = "ChangeLogVersion";

	private final Context context;

	public ChangeLog(Context context) {
		this.context = context;
	}

	/**
	 * True when the manifest's versionName differs from the one saved at the last start. The
	 * current one is saved, so the next call gives false.
	 */
	public boolean firstRun() {
		String thisVersion = "";
		try {
			thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String lastVersion = prefs.getString(VERSION_KEY, "");
		// commit writes synchronously, so a second call right after sees the new value: stored
		// "1.0" and manifest "1.1" give true once, then false.
		prefs.edit().putString(VERSION_KEY, thisVersion).commit();
		return !thisVersion.equals(lastVersion);
	}

	public AlertDialog getFullLogDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.changelog_full_title)
		       .setMessage(readLog())
		       .setPositiveButton(R.string.changelog_ok_button, null);
		return builder.create();
	}

	private String readLog() {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.changelog)));
			String line;
			while ((line = br.readLine()) != null) {
				// readLine drops line ends, so each is restored as '\n'; a non-empty log always
				// ends with one.
				sb.append(line).append('\n');
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
