/*
 * Drives the app's secondary screens as a user would, through clicks, menu items, flings and list
 * taps. It checks both what each screen shows and what reaches the player. A screen that
 * RokuRemote launches is not started by itself: the test takes the intent from
 * getNextStartedActivity and builds the activity from it, which also checks the extras passed.
 * Player traffic is read from roku.requests, which RokuStandIn's threads fill, so tests wait on it
 * with Host.until or roku.await. The @After hook stops any player a test started, even when the
 * test fails.
 */
package com.quamevio.rokuremote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import roku.RokuStandIn;

/** Channels, the Search screen, Extras, Help, Report Problem and ConfigList. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Set only by startWithPlayer; tests that start no player leave it null, which stopPlayer
	 * checks.
	 */
	RokuStandIn roku;

	@After
	public void stopPlayer() {
		if (roku != null) roku.stop();
	}

	RokuRemote startWithPlayer() throws Exception {
		// The player is listening with channels 12 and 13, and saved as the remote's player,
		// before the remote starts, so the remote can reach it from launch.
		roku = new RokuStandIn("127.0.0.2", "SN0001", "12=Netflix", "13=Hulu").start();
		Host.savePlayer("127.0.0.2", "SN0001");
		return Host.startRemote();
	}

	@Test
	public void channelsShowWithIconsAndLaunch() throws Exception {
		RokuRemote a = startWithPlayer();
		a.findViewById(R.id.btChannel).performClick();
		List<Intent> started = new ArrayList<Intent>();
		// The channel query runs asynchronously, so this polls up to 10 seconds. The lambda both
		// checks and keeps the intent, because getNextStartedActivity removes it from the queue.
		Host.until("ListChannels", 10000, () -> {
			Intent i = shadowOf(a).getNextStartedActivity();
			return i != null && started.add(i);
		});
		Intent i = started.get(0);
		assertEquals(ListChannels.class.getName(), i.getComponent().getClassName());

		ListChannels list = Robolectric.buildActivity(ListChannels.class, i).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.gallery);
		// Idling lets the grid lay out its cells, so getCount and getChildAt see both channels.
		Host.idle();
		assertEquals(2, grid.getCount());
		View cell = grid.getChildAt(1);
		assertEquals("Hulu", ((TextView) cell.findViewById(R.id.label)).getText().toString());
		ImageView icon = (ImageView) cell.findViewById(R.id.icon);
		Drawable stub = list.getResources().getDrawable(R.drawable.ic_menu_play_clip);
		// Each cell fetches its icon from /query/icon/<id>. A constant state different from
		// ic_menu_play_clip shows the fetched image has replaced that drawable.
		assertTrue(roku.await("GET /query/icon/13", 5000));
		Host.until("the icon", 5000, () -> icon.getDrawable().getConstantState() != stub.getConstantState());

		// Clicking position 1 launches Hulu's id 13 and closes the list with RESULT_OK.
		grid.performItemClick(cell, 1, grid.getItemIdAtPosition(1));
		assertEquals("POST /launch/13", roku.requests.get(roku.requests.size() - 1));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void channelsQueryThatFailsShowsTheError() throws Exception {
		Host.savePlayer("127.0.0.3", "SN0003");
		RokuRemote a = Host.startRemote();
		a.findViewById(R.id.btChannel).performClick();
		Host.until("the error toast", 10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Communications Error searching for apps"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	static MotionEvent at(float x, float y, int action) {
		// Down and event times are both the current uptime, with no meta state.
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	Search flingToSearch(String keyboard, String skin) throws Exception {
		Host.prefs().edit().putString("Keyboard", keyboard).putString("Skin", skin).commit();
		RokuRemote a = startWithPlayer();
		// A leftward fling from x 300 to 20 at velocity -1500 opens Search, passing the saved
		// player's address as IPADDRESS. Keyboard and skin come from the preferences set just
		// above.
		assertTrue(a.onFling(at(300, 200, MotionEvent.ACTION_DOWN), at(20, 210, MotionEvent.ACTION_UP), -1500, 0));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Search.class.getName(), i.getComponent().getClassName());
		assertEquals("127.0.0.2", i.getStringExtra("IPADDRESS"));
		return Robolectric.buildActivity(Search.class, i).setup().get();
	}

	/**
	 * Returns the id of the key just right of id in its row, which tells the layouts apart: b
	 * follows a in Alpha, and w follows q in Qwerty.
	 */
	static int nextKey(Activity s, int id) {
		ViewGroup row = (ViewGroup) s.findViewById(id).getParent();
		return row.getChildAt(row.indexOfChild(s.findViewById(id)) + 1).getId();
	}

	@Test
	public void searchScreenSendsItsKeys() throws Exception {
		Search s = flingToSearch("Alpha", "Green");
		assertEquals(R.id.btnb, nextKey(s, R.id.btna));
		// The background's resource id shows the skin: Green selects pico_blank_320_480_green.
		assertEquals(R.drawable.pico_blank_320_480_green, shadowOf(s.findViewById(R.id.LinearLayout01).getBackground()).getCreatedFromResId());
		int[] keys = { R.id.btna, R.id.btn7, R.id.btnSpace, R.id.btnClear, R.id.btnDelete, R.id.btnSearch, R.id.btnSuggestions, R.id.btnReset };
		for (int id : keys) {
			s.findViewById(id).performClick();
		}
		// Each click queues one send, and runServices returns how many it ran: eight here.
		assertEquals(8, Host.runServices());
		// Requests from index 1 on follow click order. Space goes as LIT_+, Suggestions as Search
		// and Reset as Info.
		assertEquals(Arrays.asList("POST /keypress/LIT_a", "POST /keypress/LIT_7", "POST /keypress/LIT_+", "POST /keypress/Clear",
				"POST /keypress/Backspace", "POST /keypress/Enter", "POST /keypress/Search", "POST /keypress/Info"),
				roku.requests.subList(1, roku.requests.size()));
		s.findViewById(R.id.btnBack).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void searchScreenQwerty() throws Exception {
		Search s = flingToSearch("Qwerty", "Snow");
		assertEquals(R.id.btnw, nextKey(s, R.id.btnq));
		assertEquals(R.drawable.pico_blank_320_480_snow, shadowOf(s.findViewById(R.id.LinearLayout01).getBackground()).getCreatedFromResId());
		// A swipe to the right closes it
		Thread.sleep(510);
		s.onScroll(at(20, 200, MotionEvent.ACTION_DOWN), at(60, 200, MotionEvent.ACTION_MOVE), -40, 0);
		assertTrue(s.isFinishing());

		// Extras that name no keyboard get the Alpha one
		Search plain = Robolectric.buildActivity(Search.class, new Intent(Host.app(), Search.class).putExtra("IPADDRESS", "127.0.0.2")).setup().get();
		assertEquals(R.id.btnb, nextKey(plain, R.id.btna));
	}

	List<String> telnetLines() {
		List<String> lines = new ArrayList<String>();
		// The requests are copied first because the player's threads may add to the list during
		// the loop. Only telnet lines are kept, with the 7-character "TELNET " prefix removed.
		for (String r : new ArrayList<String>(roku.requests)) {
			if (r.startsWith("TELNET ")) lines.add(r.substring(7));
		}
		return lines;
	}

	@Test
	public void extrasSendTheirSequenceOverTelnet() throws Exception {
		RokuRemote a = startWithPlayer();
		shadowOf(a).clickMenuItem(9);
		// Menu item 9 opens Extras.
		Extras x = Robolectric.buildActivity(Extras.class, shadowOf(a).getNextStartedActivity()).setup().get();
		x.findViewById(R.id.btBitrate).performClick();
		for (int n = 1; n <= 10; n++) {
			// The bitrate button queues ten telnet presses on a timer: the first after 100 ms,
			// each later one 750 ms after the one before. For n > 1 the loop idles 749 ms and
			// waits 100 ms for any early send. It then checks that line n has not gone yet, and
			// idles 1 ms more so the line is due. This pins each gap to exactly 750 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n == 1 ? 100 : 749));
			if (n > 1) {
				Thread.sleep(100);
				assertEquals(n - 1, telnetLines().size());
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			}
			final int sent = n;
			Host.until("telnet line " + n, 5000, () -> telnetLines().size() == sent);
		}
		// The sequence is five home, three back and two fwd, after which the screen closes itself.
		assertEquals(Arrays.asList("press home", "press home", "press home", "press home", "press home",
				"press back", "press back", "press back", "press fwd", "press fwd"), telnetLines());
		assertTrue(x.isFinishing());

		// A swipe to the right closes the screen
		Extras y = Robolectric.buildActivity(Extras.class, new Intent()).setup().get();
		Thread.sleep(510);
		y.onScroll(at(20, 200, MotionEvent.ACTION_DOWN), at(60, 200, MotionEvent.ACTION_MOVE), -40, 0);
		assertTrue(y.isFinishing());
	}

	@Test
	public void helpShowsThePhoneAddressAndThePage() throws Exception {
		Host.loopbackWifi();
		RokuRemote a = startWithPlayer();
		// Menu item 0 opens Help.
		shadowOf(a).clickMenuItem(0);
		Help h = Robolectric.buildActivity(Help.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) h.findViewById(R.id.txtHelpAddress)).getText().toString().endsWith("127.0.0.1"));
		assertEquals("file:///android_asset/help.html", shadowOf((WebView) h.findViewById(R.id.webview)).getLastLoadedUrl());
		// The asset is opened directly to prove it exists and is not empty, because
		// getLastLoadedUrl only records the URL.
		assertTrue(h.getAssets().open("help.html").available() > 0);
	}

	@Test
	public void reportProblemOpensAnEmailChooser() throws Exception {
		RokuRemote a = startWithPlayer();
		// Menu item 10 opens a chooser wrapping an ACTION_SEND mail.
		shadowOf(a).clickMenuItem(10);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Remote for Roku Problem Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The device summary is built here the same way, so the mail body must end with exactly
		// that text.
		DeviceInfo dev = new DeviceInfo();
		dev.ReadDeviceInfo(a.getContentResolver(), null);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Device Info: " + dev.GetDeviceSummary()));
	}

	@Test
	public void configListPicksAndDeletesFiles() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "RokuRemote");
		dir.mkdirs();
		for (String name : new String[] { "den.cfg", "attic.cfg" }) {
			// Two empty .cfg files, in the directory ConfigList lists.
			new FileWriter(new File(dir, name)).close();
		}
		Intent i = new Intent(Host.app(), ConfigList.class);
		ConfigList c = Robolectric.buildActivity(ConfigList.class, i).setup().get();
		assertEquals(2, c.getListView().getCount());
		// The listing order is not assumed, so the first file is read by position.
		String first = (String) c.getListView().getItemAtPosition(0);

		// Item 51 with menu info at position 0, as a long press would supply, deletes the first
		// listed file.
		c.onContextItemSelected(new RoboMenuItem(51) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertFalse(new File(dir, first).exists());
		assertEquals(1, c.getListView().getCount());

		String left = (String) c.getListView().getItemAtPosition(0);
		shadowOf(c.getListView()).performItemClick(0);
		assertTrue(c.isFinishing());
		// A tap finishes the list with result code 1 and the chosen name in "Filename".
		assertEquals(1, shadowOf(c).getResultCode());
		assertEquals(left, shadowOf(c).getResultIntent().getStringExtra("Filename"));

		new File(dir, left).delete();
		// With no files left, the screen shows a toast and finishes at once with result code 0.
		ConfigList none = Robolectric.buildActivity(ConfigList.class, i).setup().get();
		assertEquals("There are no saved config files to load.", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
		assertEquals(0, shadowOf(none).getResultCode());
	}
}
