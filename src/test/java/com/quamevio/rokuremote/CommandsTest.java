/*
 * Robolectric tests that press keys on the main screen, the navigation pad, the search dialog and
 * both home-screen widgets. They then run the queued HTTPIntentService starts through
 * Host.runServices and compare the requests the RokuStandIn recorded. The first recorded request
 * is the SSDP M-SEARCH sent when the main screen starts, so several checks skip it with subList(1,
 * ...). The player is stopped after every test, so none outlives its test.
 */
package com.quamevio.rokuremote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import roku.RokuStandIn;

/** Keys from the main screen and the widgets reach the player; failed ones are sent again. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

	/**
	 * JUnit makes a new instance per test, so this is null unless the test started a player;
	 * stopPlayer relies on that.
	 */
	RokuStandIn roku;

	@After
	public void stopPlayer() {
		if (roku != null) roku.stop();
	}

	/**
	 * The player is started and saved before the main screen starts, so the start-up search finds
	 * it; startRemote has already idled the main looper.
	 */
	RokuRemote startWithPlayer() throws Exception {
		roku = new RokuStandIn("127.0.0.2", "SN0001").start();
		Host.savePlayer("127.0.0.2", "SN0001");
		return Host.startRemote();
	}

	@Test
	public void mainScreenKeysReachThePlayer() throws Exception {
		RokuRemote a = startWithPlayer();
		int[] ids = { R.id.btHome, R.id.btBack, R.id.btRewind, R.id.btPausePlay, R.id.btFastForward, R.id.btInfo, R.id.btReplay };
		for (int id : ids) {
			a.findViewById(id).performClick();
		}
		// Seven clicks give seven service starts; the expected list has eight entries because the
		// start-up M-SEARCH comes first.
		assertEquals(7, Host.runServices());
		assertEquals(Arrays.asList("SSDP M-SEARCH", "POST /keypress/Home", "POST /keypress/Back", "POST /keypress/Rev",
				"POST /keypress/Play", "POST /keypress/Fwd", "POST /keypress/Info", "POST /keypress/InstantReplay"), roku.requests);
	}

	@Test
	public void keyWithoutAddressAsksForIt() {
		RokuRemote a = Host.startRemote();
		// With no saved address the address dialog opens at start; dismissing it lets the dialog
		// opened by the key press be told apart.
		Dialog atStart = ShadowDialog.getLatestDialog();
		atStart.dismiss();
		a.findViewById(R.id.btHome).performClick();
		Dialog asked = ShadowDialog.getLatestDialog();
		assertNotSame(atStart, asked);
		assertTrue(asked instanceof EditTextDialog && asked.isShowing());
		// No service start shows the key was dropped, not queued.
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void aTurnKeepsTheMainScreen() throws Exception {
		roku = new RokuStandIn("127.0.0.2", "SN0001").start();
		Host.savePlayer("127.0.0.2", "SN0001");
		ActivityController<RokuRemote> c = Robolectric.buildActivity(RokuRemote.class).setup();
		RokuRemote a = c.get();
		Host.idle();
		// setQualifiers plus configurationChange acts as a rotation; assertSame checks the same
		// activity is kept, not recreated.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		Host.idle();
		assertSame(a, c.get());
		c.get().findViewById(R.id.btHome).performClick();
		assertEquals(1, Host.runServices());
		// Exactly two entries: the rotation sent no second M-SEARCH.
		assertEquals(Arrays.asList("SSDP M-SEARCH", "POST /keypress/Home"), roku.requests);
	}

	@Test
	public void backLeavesTheMainScreen() {
		RokuRemote a = Host.startRemote();
		View search = a.findViewById(R.id.etSearch);
		assertFalse(search.isShown());
		// The search field is hidden and cannot take focus, so Back reaches the activity.
		assertFalse(search.requestFocus());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	static void touch(View v, int action, float fx, float fy) {
		long t = SystemClock.uptimeMillis();
		// Coordinates are fractions of the view's size: fx .5 and fy .1 on a 300 by 300 pad give
		// (150, 30), the top middle.
		MotionEvent e = MotionEvent.obtain(t, t, action, v.getWidth() * fx, v.getHeight() * fy, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void navigationPadSendsKeyDownAndUp() throws Exception {
		RokuRemote a = startWithPlayer();
		Button pad = (Button) a.findViewById(R.id.btNavigate);
		assertTrue(pad.getWidth() > 0);
		// Index i of regions, pictures and keys belong together: top middle is Up, left middle
		// Left, centre Select, right middle Right, bottom middle Down.
		float[][] regions = { { .5f, .1f }, { .1f, .5f }, { .5f, .5f }, { .9f, .5f }, { .5f, .9f } };
		int[] pictures = { R.drawable.pico_navigate_down_up, R.drawable.pico_navigate_down_left, R.drawable.pico_navigate_down_ok,
				R.drawable.pico_navigate_down_right, R.drawable.pico_navigate_down_down };
		String[] keys = { "Up", "Left", "Select", "Right", "Down" };
		for (int i = 0; i < keys.length; i++) {
			touch(pad, MotionEvent.ACTION_DOWN, regions[i][0], regions[i][1]);
			assertEquals(pictures[i], shadowOf(pad.getBackground()).getCreatedFromResId());
			assertEquals(1, Host.runServices());
			assertEquals("POST /keydown/" + keys[i], last(roku));
			touch(pad, MotionEvent.ACTION_UP, regions[i][0], regions[i][1]);
			// On release the background returns to pico_navigate_normal whichever region was
			// pressed.
			assertEquals(R.drawable.pico_navigate_normal, shadowOf(pad.getBackground()).getCreatedFromResId());
			assertEquals(1, Host.runServices());
			assertEquals("POST /keyup/" + keys[i], last(roku));
		}
		// A corner sends nothing, down or up
		touch(pad, MotionEvent.ACTION_DOWN, .1f, .1f);
		touch(pad, MotionEvent.ACTION_UP, .1f, .1f);
		assertEquals(0, Host.runServices());
	}

	@Test
	public void withScrollDisabledThePadSendsDownAndUpAtOnce() throws Exception {
		// Written before the activity starts, so the setting is read at creation.
		Host.prefs().edit().putBoolean("DisableScroll", true).commit();
		RokuRemote a = startWithPlayer();
		View pad = a.findViewById(R.id.btNavigate);
		touch(pad, MotionEvent.ACTION_DOWN, .5f, .5f);
		// Both keydown and keyup are queued on the down touch and nothing on release; subList(1,
		// 3) skips the M-SEARCH.
		assertEquals(2, Host.runServices());
		touch(pad, MotionEvent.ACTION_UP, .5f, .5f);
		assertEquals(0, Host.runServices());
		assertEquals(Arrays.asList("POST /keydown/Select", "POST /keyup/Select"), roku.requests.subList(1, 3));
	}

	static String last(RokuStandIn r) {
		// Throws on an empty list, so it is called only after a run that sent a request.
		return r.requests.get(r.requests.size() - 1);
	}

	@Test
	public void failedCommandToThePlayerIsSentAgain() {
		// Nothing listens on 127.0.0.3, so the POST fails
		Host.savePlayer("127.0.0.3", "SN0003");
		// Services are run by hand here, not through Host.runServices, so the retry each failure
		// starts can be inspected before it runs.
		RokuRemote a = Host.startRemote();
		a.findViewById(R.id.btHome).performClick();
		Intent sent = shadowOf(Host.app()).getNextStartedService();
		// onHandleIntent runs the POST on the test thread; the idle after it lets the main screen
		// react to what was broadcast.
		Robolectric.buildService(HTTPIntentService.class, sent).create().get().onHandleIntent(sent);
		Host.idle();
		Intent again = shadowOf(Host.app()).getNextStartedService();
		assertNotNull(again);
		// The retry carries the same URL, built from the saved address, port 8060 and the key
		// path.
		assertEquals("http://127.0.0.3:8060/keypress/Home", again.getStringExtra("URL"));
		// It is sent again once only
		Robolectric.buildService(HTTPIntentService.class, again).create().get().onHandleIntent(again);
		Host.idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// A failure for another host is not sent again
		Intent other = new Intent(sent).putExtra("URL", "http://127.0.0.4:8060/keypress/Home");
		Robolectric.buildService(HTTPIntentService.class, other).create().get().onHandleIntent(other);
		Host.idle();
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// A request with no URL, or with one that is no URI, is reported as failed
		Intent noURL = new Intent(sent);
		noURL.removeExtra("URL");
		// The space makes the string no valid URI though it still reads as a URL.
		Intent notURI = new Intent(sent).putExtra("URL", "http://127.0.0.4:8060/keypress/a b");
		for (Intent bad : new Intent[] { noURL, notURI }) {
			Robolectric.buildService(HTTPIntentService.class, bad).create().get().onHandleIntent(bad);
			List<Intent> told = shadowOf(Host.app()).getBroadcastIntents();
			Intent failed = told.get(told.size() - 1);
			// The failure broadcast carries result code -1 and the requested URL as payload; for
			// noURL both sides of the second check are null.
			assertEquals(-1, failed.getIntExtra(RokuRemote.RESULT_CODE, 0));
			assertEquals(bad.getStringExtra("URL"), failed.getStringExtra(RokuRemote.PAYLOAD));
		}
		// Nor does a request with no extras at all stop the service
		Intent none = new Intent(Host.app(), HTTPIntentService.class);
		Robolectric.buildService(HTTPIntentService.class, none).create().get().onHandleIntent(none);
	}

	EditTextDialog searchDialog(RokuRemote a, String text) {
		// Leaves the dialog open with the text typed, for the caller to press OK or Search Now.
		a.findViewById(R.id.btSearch).performClick();
		EditTextDialog d = (EditTextDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.etText)).setText(text);
		return d;
	}

	@Test
	public void searchTextGoesOneCharacterAtATime() throws Exception {
		RokuRemote a = startWithPlayer();
		searchDialog(a, "ab").findViewById(R.id.btOK).performClick();
		assertEquals(1, Host.runServices());
		// The next character waits 550 ms
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(0, Host.runServices());
		// After 600 ms in all the 550 ms wait has passed and b goes out; the further 2 s shows
		// nothing more is queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1, Host.runServices());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, Host.runServices());

		// Search Now sends the same two characters and then Enter, three starts in all.
		searchDialog(a, "ab").findViewById(R.id.btSearchNow).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, Host.runServices());

		// An empty text sent with OK queues nothing.
		searchDialog(a, "").findViewById(R.id.btOK).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, Host.runServices());
		assertEquals(Arrays.asList("POST /keypress/LIT_a", "POST /keypress/LIT_b", "POST /keypress/LIT_a", "POST /keypress/LIT_b",
				"POST /keypress/Enter"), roku.requests.subList(1, roku.requests.size()));
	}

	@Test
	public void widgetsSendKeysToTheSavedPlayer() throws Exception {
		roku = new RokuStandIn("127.0.0.2", "SN0001").start();
		// prefIPAddress is static, so it is cleared to start from a widget holding no address,
		// whatever an earlier test left.
		RokuWidget.prefIPAddress = "";
		AppWidgetManager awm = AppWidgetManager.getInstance(Host.app());
		// createWidget inflates the layout for the provider class and returns the widget id;
		// getViewFor gives that view, whose buttons are clicked below.
		int small = shadowOf(awm).createWidget(RokuWidget.class, R.layout.widget_4x1);
		int big = shadowOf(awm).createWidget(RokuWidget4x2.class, R.layout.widget_4x2);
		View v4x1 = shadowOf(awm).getViewFor(small);
		View v4x2 = shadowOf(awm).getViewFor(big);
		int[] buttons = { R.id.btRoku, R.id.btPlayPause, R.id.btHome, R.id.btRew, R.id.btFF, R.id.btLeft, R.id.btRight, R.id.btUp, R.id.btDown, R.id.btSelect };
		for (int id : buttons) {
			assertTrue(v4x1.findViewById(id).hasOnClickListeners());
			assertTrue(v4x2.findViewById(id).hasOnClickListeners());
		}

		// No address saved: a tap asks for the app to be set up
		v4x1.findViewById(R.id.btHome).performClick();
		Host.idle();
		assertEquals("Open the Remote for Roku app to configure your Roku device", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Host.runServices());

		// REFRESH takes the address saved since
		Host.savePlayer("127.0.0.2", "SN0001");
		// The REFRESH broadcast to RokuWidget copies the saved address into the static
		// prefIPAddress.
		Host.app().sendBroadcast(new Intent(Host.app(), RokuWidget.class).setAction(RokuWidget.REFRESH));
		Host.idle();
		assertEquals("127.0.0.2", RokuWidget.prefIPAddress);

		int[] presses = { R.id.btHome, R.id.btPlayPause, R.id.btRew, R.id.btFF, R.id.btSelect, R.id.btLeft };
		for (int id : presses) {
			v4x1.findViewById(id).performClick();
			Host.idle();
		}
		v4x2.findViewById(R.id.btUp).performClick();
		Host.idle();
		// Nine requests from seven taps: Home, Play, Rev, Fwd and Select are keypresses, while
		// Left and Up each send keydown then keyup.
		assertEquals(9, Host.runServices());
		assertEquals(Arrays.asList("POST /keypress/Home", "POST /keypress/Play", "POST /keypress/Rev", "POST /keypress/Fwd",
				"POST /keypress/Select", "POST /keydown/Left", "POST /keyup/Left", "POST /keydown/Up", "POST /keyup/Up"), roku.requests);

		// A widget that holds no address (a new process) re-reads it, and the first tap goes through
		for (View v : new View[] { v4x1, v4x2 }) {
			RokuWidget.prefIPAddress = "";
			v.findViewById(R.id.btPlayPause).performClick();
			Host.idle();
			assertEquals(1, Host.runServices());
			assertEquals("POST /keypress/Play", last(roku));
		}

		v4x2.findViewById(R.id.btRoku).performClick();
		// btRoku starts the main screen instead of sending a key.
		assertEquals(RokuRemote.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
