package com.quamevio.rokuremote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import roku.RokuStandIn;

/** Finding the player at start, the address dialog, the scan, Device Preferences and the device list. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	RokuStandIn roku;

	@After
	public void stopPlayer() {
		if (roku != null) roku.stop();
	}

	void player() throws Exception {
		roku = new RokuStandIn("127.0.0.2", "SN0001").start();
	}

	static DBAdapter db() {
		// Each call opens a new DBAdapter; getDeviceByRokuID fills its Device_ fields, so asserts
		// read them from the same instance.
		return new DBAdapter(Host.app()).open();
	}

	@Test
	public void changeLogShowsOnTheFirstStartOnly() {
		// Fresh preferences hold no stored version, so the first start shows the log; the second
		// start shows no new dialog, so the latest is still the first.
		Host.startRemote();
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(log.isShowing());
		assertEquals("Change Log", shadowOf(log).getTitle().toString());
		assertTrue(shadowOf(log).getMessage().toString().startsWith("Version 1.0"));
		Host.startRemote();
		assertSame(log, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void startAdoptsTheFirstPlayerFound() throws Exception {
		player();
		Host.startRemote();
		// The toast names the serial and address the player answered with; the loop then looks for
		// REFRESH among every broadcast the app sent, so widgets pick up the new address.
		assertEquals("Auto detected device SN0001 at 127.0.0.2", ShadowToast.getTextOfLatestToast());
		assertEquals("127.0.0.2", Host.prefs().getString("IP_Address", ""));
		assertEquals("SN0001", Host.prefs().getString("RokuID", ""));
		boolean refreshed = false;
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			refreshed |= RokuWidget.REFRESH.equals(i.getAction());
		}
		assertTrue(refreshed);
	}

	@Test
	public void startRefreshesTheSavedPlayerAndLoadsItsSettings() throws Exception {
		player();
		Host.savePlayer("127.0.0.9", "SN0001");
		db().insertDevice("Den", "SN0001", "127.0.0.9", 1, "Lava", "Qwerty");
		RokuRemote a = Host.startRemote();
		assertEquals("127.0.0.2", Host.prefs().getString("IP_Address", ""));
		assertEquals("Den", Host.prefs().getString("Name", ""));
		assertEquals("Lava", Host.prefs().getString("Skin", ""));
		assertEquals("Qwerty", Host.prefs().getString("Keyboard", ""));
		// The fourth insertDevice argument, 1, is expected to come back as Vibrate true.
		assertTrue(Host.prefs().getBoolean("Vibrate", false));
		assertEquals("Remote for Roku - Den", a.getTitle().toString());
	}

	@Test
	public void startWithNothingFound() {
		Host.startRemote();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof EditTextDialog && d.isShowing());
		assertEquals("Enter IP Address", shadowOf(d).getTitle().toString());

		// Address and RokuID are the same string, as the address dialog saves a typed address;
		// with no player answering, the start keeps it and says so in the toast.
		Host.savePlayer("127.0.0.5", "127.0.0.5");
		Host.startRemote();
		assertEquals("No Roku devices auto-detected. Using your previous setting (127.0.0.5)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addressDialogSavesOnlyAValidAddress() {
		RokuRemote a = Host.startRemote();
		EditTextDialog d = (EditTextDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etText)).setText("300.1.2.3");
		d.findViewById(R.id.btOK).performClick();
		// 300 is outside 0 to 255, so the address is refused and nothing is saved.
		assertEquals("Invalid IP address", ShadowToast.getTextOfLatestToast());
		assertEquals("", Host.prefs().getString("IP_Address", ""));

		// A key with no saved address opens the address dialog again, taken here as the latest
		// dialog.
		a.findViewById(R.id.btHome).performClick();
		d = (EditTextDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etText)).setText("127.0.0.5");
		d.findViewById(R.id.btOK).performClick();
		assertEquals("127.0.0.5", Host.prefs().getString("IP_Address", ""));
		assertEquals("127.0.0.5", Host.prefs().getString("RokuID", ""));
		DBAdapter db = db();
		// A typed address is also stored as a database row whose RokuID is the address itself.
		assertNotNull(db.getDeviceByRokuID("127.0.0.5"));
		assertEquals("127.0.0.5", db.Device_IPAddress);
	}

	static void awaitNotFound() throws InterruptedException {
		// The scan's end comes in real time, not looper time, so this polls the main looper for up
		// to two minutes until the not-found alert shows.
		Host.until("the scan's end", 120000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith("Couldn't find the Roku");
		});
	}

	@Test
	public void scanOnLoopbackFindsNoPlayer() throws Exception {
		// No player is started here, so every probe on the loopback range fails and each scan ends
		// in the not-found alert.
		Host.loopbackWifi();
		RokuRemote a = Host.startRemote();
		// The address dialog's Scan button
		ShadowDialog.getLatestDialog().findViewById(R.id.btScan).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		awaitNotFound();
		// The progress dialog is closed before the alert appears.
		assertFalse(progress.isShowing());

		// The menu's Scan
		assertTrue(shadowOf(a).clickMenuItem(2));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		awaitNotFound();

		// With no address for the phone, the scan stops at the warning
		a.phoneIPAddrStr = "";
		assertTrue(shadowOf(a).clickMenuItem(2));
		Dialog warning = ShadowDialog.getLatestDialog();
		assertFalse(warning instanceof ProgressDialog);
		assertEquals("Could not continue using this IP address for your device: ", shadowOf((AlertDialog) warning).getMessage().toString());
	}

	static Prefs prefsScreen(Intent i) {
		// setup runs create, start and resume with the given intent.
		return Robolectric.buildActivity(Prefs.class, i).setup().get();
	}

	@Test
	public void devicePreferencesSaveAValidAddressAndTheSkin() {
		Host.savePlayer("127.0.0.5", "127.0.0.5");
		Host.prefs().edit().putString("Name", "Den").putString("Skin", "Sky").commit();
		RokuRemote a = Host.startRemote();
		// Menu item 1 opens Prefs for a result with request code 1.
		shadowOf(a).clickMenuItem(1);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);

		Prefs p = prefsScreen(started.intent);
		EditText ip = (EditText) p.findViewById(R.id.cprefIPAddress);
		assertEquals("127.0.0.5", ip.getText().toString());
		// Here RokuID equals the address; with a serial as RokuID the field is disabled, as
		// devicePreferencesCancelAndScannedDevice checks.
		assertTrue(ip.isEnabled());
		assertEquals("Den", ((EditText) p.findViewById(R.id.cprefName)).getText().toString());
		Spinner skin = (Spinner) p.findViewById(R.id.cprefSkin);
		assertEquals("Sky", skin.getSelectedItem());

		// Three parts make no IPv4 address, so OK only toasts and the screen stays open.
		ip.setText("1.2.3");
		p.findViewById(R.id.btOK).performClick();
		assertEquals("Invalid IP address", ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		ip.setText("127.0.0.6");
		// Spinner position 5 is expected to hold Red.
		skin.setSelection(5);
		p.findViewById(R.id.btOK).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals("127.0.0.6", Host.prefs().getString("IP_Address", ""));
		assertEquals("Red", Host.prefs().getString("Skin", ""));
		DBAdapter db = db();
		assertNotNull(db.getDeviceByRokuID("127.0.0.6"));
		assertEquals("Red", db.Device_Skin);

		// Handing RESULT_OK back makes the main screen apply the saved skin, so its layout
		// background becomes the red picture.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
		View layout = a.findViewById(R.id.MyAbsLayout);
		assertEquals(R.drawable.pico_blank_320_480_red, shadowOf(layout.getBackground()).getCreatedFromResId());
	}

	@Test
	public void devicePreferencesCancelAndScannedDevice() {
		Host.savePlayer("127.0.0.2", "SN0001");
		Host.prefs().edit().putString("Name", "Den").commit();
		Prefs p = prefsScreen(new Intent(Host.app(), Prefs.class));
		assertFalse(p.findViewById(R.id.cprefIPAddress).isEnabled());
		((EditText) p.findViewById(R.id.cprefName)).setText("Attic");
		// Cancel returns RESULT_CANCELED and the typed name is not saved.
		p.findViewById(R.id.btCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertEquals("Den", Host.prefs().getString("Name", ""));
	}

	static DeviceList deviceList() {
		DeviceList d = Robolectric.buildActivity(DeviceList.class).setup().get();
		// Lets what the activity posted at start run before rows are read.
		Host.idle();
		return d;
	}

	static View row(DeviceList d, int position) {
		ListView list = d.getListView();
		// Gets a fresh row view straight from the adapter, without a layout pass, so its buttons
		// can be clicked directly.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void deviceListShowsStoredAndFoundPlayers() throws Exception {
		player();
		db().insertDevice("Den", "127.0.0.5", "127.0.0.5", 1, "Desert", "");
		db().insertDevice("Unknown 1", "127.0.0.7", "127.0.0.7", 1, "Desert", "");
		DeviceList d = deviceList();
		assertEquals(3, d.getListView().getAdapter().getCount());
		assertEquals("Den (127.0.0.5)", ((TextView) row(d, 0).findViewById(R.id.label)).getText().toString());
		// The found player takes the next free Unknown number, 2, because Unknown 1 is stored.
		assertEquals("Unknown 2 (127.0.0.2)", ((TextView) row(d, 2).findViewById(R.id.label)).getText().toString());
		// Yellow marks the stored player that did not answer, green the one that did.
		assertEquals(R.drawable.status_light_yellow, shadowOf(((ImageView) row(d, 0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.status_light_green, shadowOf(((ImageView) row(d, 2).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deviceListRenamesAndForgets() {
		db().insertDevice("Den", "127.0.0.5", "127.0.0.5", 1, "Desert", "");
		db().insertDevice("Attic", "127.0.0.6", "127.0.0.6", 1, "Desert", "");
		db().insertDevice("Hall", "127.0.0.7", "127.0.0.7", 1, "Desert", "");
		DeviceList d = deviceList();

		row(d, 0).findViewById(R.id.btRename).performClick();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Kitchen");
		// The rename dialog's view is the EditText itself; its positive button saves the name to
		// the row with RokuID 127.0.0.5.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		DBAdapter db = db();
		assertNotNull(db.getDeviceByRokuID("127.0.0.5"));
		assertEquals("Kitchen", db.Device_Name);

		row(d, 1).findViewById(R.id.btForget).performClick();
		// The row is gone right after the click, with no confirmation dialog.
		assertNull(db.getDeviceByRokuID("127.0.0.6"));

		// A long press on what is now the second row, then its menu's "Forget This Device"
		Host.idle();
		// Held 1000 ms, the touch counts as a long press and opens the row's popup menu.
		touchRow(d, 1, 1000);
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		assertEquals("Forget This Device", menu.getListView().getAdapter().getItem(0).toString());
		menu.performItemClick(0);
		assertNull(db.getDeviceByRokuID("127.0.0.7"));
		assertEquals(1, (int) db.DeviceCount());
		// One row left in the adapter as well as the database.
		assertEquals(1, d.getListView().getAdapter().getCount());

		// A tap on the row selects it
		Host.idle();
		// A 0 ms hold is a tap on the label, so the list itself handles the click.
		touchRow(d, 0, 0);
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertEquals("SELECTED", shadowOf(d).getResultIntent().getStringExtra("FUNCTION"));
		assertEquals("127.0.0.5", shadowOf(d).getResultIntent().getStringExtra("DEVICEID"));
	}

	/** A touch on a row's name, held for the time given, as a finger gives it to the list. */
	static void touchRow(DeviceList d, int position, long heldMillis) {
		ListView list = d.getListView();
		View row = list.getChildAt(position);
		View label = row.findViewById(R.id.label);
		// Coordinates are in the list's space: the row's offset plus the label's horizontal
		// centre, and the row's vertical centre.
		float x = row.getLeft() + label.getLeft() + label.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling in looper time while held lets the long-press callback fire when heldMillis
		// passes its timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The extra 500 ms runs the click or menu work posted after the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void deviceListAddsByAddress() {
		DeviceList d = deviceList();
		d.findViewById(R.id.btAddDevice).performClick();
		EditTextDialog add = (EditTextDialog) ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.etText)).setText("127.0.0.6");
		add.findViewById(R.id.btOK).performClick();
		DBAdapter db = db();
		assertNotNull(db.getDeviceByRokuID("127.0.0.6"));
		// An address added here is named Unknown and uses the address as RokuID.
		assertEquals("Unknown", db.Device_Name);

		d.findViewById(R.id.btAddDevice).performClick();
		add = (EditTextDialog) ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.etText)).setText("127.0.0");
		add.findViewById(R.id.btOK).performClick();
		// The address is refused with a toast and no row is added, so the count stays one.
		assertEquals("Invalid IP Address", ShadowToast.getTextOfLatestToast());
		assertEquals(1, (int) db.DeviceCount());
	}

	@Test
	public void deviceListChoicesGoBackToTheMainScreen() throws Exception {
		Host.loopbackWifi();
		Host.savePlayer("127.0.0.5", "127.0.0.5");
		db().insertDevice("Den", "127.0.0.6", "127.0.0.6", 0, "Snow", "Qwerty");
		RokuRemote a = Host.startRemote();
		// Menu item 6 opens DeviceList for a result with request code 6.
		shadowOf(a).clickMenuItem(6);
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(6, started.requestCode);

		DeviceList d = Robolectric.buildActivity(DeviceList.class, started.intent).setup().get();
		// Row 0 is the only stored device; its Select button returns its RokuID as DEVICEID.
		row(d, 0).findViewById(R.id.btSelect).performClick();
		assertTrue(d.isFinishing());
		Intent chosen = shadowOf(d).getResultIntent();
		assertEquals("127.0.0.6", chosen.getStringExtra("DEVICEID"));
		shadowOf(a).receiveResult(started.intent, shadowOf(d).getResultCode(), chosen);
		// The main screen takes the chosen row's address and skin, and its name for the title.
		assertEquals("127.0.0.6", Host.prefs().getString("IP_Address", ""));
		assertEquals("Snow", Host.prefs().getString("Skin", ""));
		assertEquals("Remote for Roku - Den", a.getTitle().toString());

		// Scan in the add dialog hands the scan back
		d = Robolectric.buildActivity(DeviceList.class, started.intent).setup().get();
		d.findViewById(R.id.btAddDevice).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btScan).performClick();
		// Scan in the add dialog finishes DeviceList with FUNCTION SCAN; passing that back starts
		// the scan, shown by its progress dialog.
		assertEquals("SCAN", shadowOf(d).getResultIntent().getStringExtra("FUNCTION"));
		shadowOf(a).receiveResult(started.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Cancelled so the next case starts with no progress dialog showing.
		progress.cancel();

		// With WiFi off, the scan waits for it
		((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// The same SCAN result with WiFi off shows the WiFi question first.
		shadowOf(a).receiveResult(started.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		Dialog asked = ShadowDialog.getLatestDialog();
		assertEquals("WIFI is required for this application, but it is turned off.  Turn it on?", shadowOf((AlertDialog) asked).getMessage().toString());
		// Every dialog shown so far is checked, so no progress dialog may be showing.
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		}
	}
}
