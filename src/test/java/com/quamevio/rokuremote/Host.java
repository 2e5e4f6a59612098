/*
 * Shared helpers for the Robolectric tests: starting the main screen, running queued
 * HTTPIntentService starts, idling the main looper, and setting the preferences and WiFi info the
 * app reads. Robolectric records startService calls instead of running them, so runServices pulls
 * each one and calls onHandleIntent on the test thread.
 */
package com.quamevio.rokuremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetAddress;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Plays the parts of the Android host that Robolectric only records. */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the main screen as the launcher does. */
	static RokuRemote startRemote() {
		// setup runs create, start and resume; idle then runs what they posted to the main looper.
		RokuRemote a = Robolectric.buildActivity(RokuRemote.class).setup().get();
		idle();
		return a;
	}

	/** Runs every HTTPIntentService start the app asked for, then delivers what they broadcast. */
	static int runServices() {
		int n = 0;
		Intent i;
		// Idling first lets posted work start its services, so their intents are counted too.
		idle();
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			Robolectric.buildService(HTTPIntentService.class, i).create().get().onHandleIntent(i);
			n++;
		}
		// Services started during this last idle stay queued for the next call.
		idle();
		return n;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's WiFi address is on loopback, so a scan only probes 127.0.0.0/24. */
	static void loopbackWifi() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Saves the player as the app's preferences hold it. */
	static void savePlayer(String ip, String rokuId) {
		prefs().edit().putString("IP_Address", ip).putString("RokuID", rokuId).commit();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Idles the main looper until the check holds, or fails after the time given. */
	static void until(String what, long millis, java.util.function.BooleanSupplier check) throws InterruptedException {
		// Uses the real clock, because the awaited work runs outside looper time; the loop sleeps
		// 20 ms between checks.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (check.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
