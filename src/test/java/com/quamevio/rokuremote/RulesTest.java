/*
 * Checks the app's non-screen code directly. Each test builds its own objects, then asserts on
 * return values and on the public fields those objects leave behind, such as XMLParse.count,
 * Telnet.sErrorMessage and DBAdapter's Device_ fields. Network tests use only loopback. lineSink
 * and the IAC test serve an ephemeral port from the test's own threads. The HTTP test starts a
 * RokuStandIn and stops it in finally, so its ports are free for later tests. Checks that depend
 * on another thread poll against a deadline instead of sleeping a fixed time.
 */
package com.quamevio.rokuremote;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import roku.RokuStandIn;

/** The rules the app rests on: parsing, telnet, files, ranges, the device table, addresses, HTTP and messages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void xmlParseMakesRecordsAndASummary() {
		XMLParse x = new XMLParse();
		// The summary gives the count plus the last record's name and id, so with two apps it ends
		// on Hulu and 13, not Netflix.
		assertEquals("Count = 2, value=Hulu, id =13", x.Parse("<apps><app id=\"12\">Netflix</app><app id=\"13\">Hulu</app></apps>"));
		assertEquals(2, x.count);
		assertEquals("Netflix", x.results.GetField(0, XMLParseResults.APP_NAME));
		assertEquals("12", x.results.GetField(0, XMLParseResults.APP_ID));
		// A field index past the record's fields answers an empty string.
		assertEquals("", x.results.GetField(0, 9));
		// A record index past the end answers null, unlike the field case above.
		assertNull(x.results.GetField(2, XMLParseResults.APP_NAME));
		// A second list replaces the first, and a name the parser hands over in pieces stays whole
		assertEquals("Count = 2, value=Tom & Jerry, id =5", x.Parse("<apps><app id=\"4\">News</app><app id=\"5\">Tom &amp; Jerry</app></apps>"));
		// Two records, not 2 + 2 = 4, shows the second Parse cleared the list before filling it.
		assertEquals(2, x.results.RecordList.size());

		XMLParse one = new XMLParse();
		// With a single record the summary is the count alone, without the value and id part.
		assertEquals("Count = 1", one.Parse("<apps><app id=\"7\">News</app></apps>"));
		// A null input returns this fixed text instead of throwing.
		assertEquals("Null string", one.Parse(null));

		// Malformed: what came before the error stays
		XMLParse bad = new XMLParse();
		// The second app is never closed before </apps>, so only A was recorded when parsing
		// stopped.
		assertEquals("Count = 1", bad.Parse("<apps><app id=\"1\">A</app><app id=\"2\">B</apps>"));
		assertEquals("A", bad.results.GetField(0, XMLParseResults.APP_NAME));
	}

	/** Collects the lines every connection to it sends. */
	static List<String> lineSink(ServerSocket server) {
		// Synchronized because the accept thread adds lines while the test thread polls the size
		// and compares.
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		// Connections are served one after another, so a client's lines are read only after the
		// previous client has closed.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					// accept throws once the server socket is closed, which ends the loop through
					// the catch below.
					Socket s = server.accept();
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
					for (String l; (l = r.readLine()) != null;) lines.add(l);
					s.close();
				}
			} catch (Exception e) {
				// closed
			}
		});
		// Daemon, so a sink whose server is never closed cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return lines;
	}

	@Test
	public void telnetWritesLines() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server off
		// other interfaces.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		List<String> lines = lineSink(server);
		Telnet t = new Telnet();
		assertTrue(t.Connect("127.0.0.1", server.getLocalPort()));
		assertTrue(t.SendKeepOpen("one"));
		assertTrue(t.SendAndBuffer("two"));
		t.Close();
		// These still arrive after Close, so Send and SendReceive each open their own connection
		// to where Connect went. SendReceive answers "" because the sink never writes back.
		assertTrue(t.Send("three"));
		assertEquals("", t.SendReceive("four"));
		long end = System.currentTimeMillis() + 5000;
		while (lines.size() < 4 && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(Arrays.asList("one", "two", "three", "four"), lines);
		server.close();
		// The port is let go only once the sink's blocked accept has returned
		Thread.sleep(100);

		// Nothing listens there any more
		assertEquals("(Send error)", t.SendReceive("five"));
		// The refused connection shows as false here, and as the "(Send error)" text from
		// SendReceive above.
		assertFalse(t.SendKeepOpen("six"));

		// Once it listens again, SendAndBuffer connects anew
		ServerSocket again = new ServerSocket(server.getLocalPort(), 5, InetAddress.getLoopbackAddress());
		List<String> later = lineSink(again);
		assertTrue(t.SendAndBuffer("seven"));
		t.Close();
		end = System.currentTimeMillis() + 5000;
		while (later.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(Arrays.asList("seven"), later);
		again.close();
	}

	@Test
	public void telnetReadDropsIacSequences() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Read connects anew to where Connect last went, so the server answers each connection
		Thread t = new Thread(() -> {
			// Two rounds: one accept for Connect's connection and one for Read's new one. A third
			// round would leave the join below blocked.
			for (int i = 0; i < 2; i++) {
				try (Socket s = server.accept()) {
					OutputStream out = s.getOutputStream();
					// Eight bytes: two sequences led by 255, around "ok". The expected result
					// shows Len counts all 8 raw bytes, while the returned text keeps only "ok"
					// and the newline.
					out.write(new byte[] { (byte) 255, (byte) 251, 1, 'o', 'k', (byte) 255, (byte) 254, '\n' });
					out.flush();
				} catch (Exception e) {
				}
			}
		});
		t.start();
		Telnet telnet = new Telnet();
		telnet.Connect("127.0.0.1", server.getLocalPort());
		telnet.Close();
		String got = telnet.Read();
		assertEquals("", telnet.sErrorMessage);
		assertEquals("(DEBUG: Len=8)ok\n", got);
		// join makes sure both connections were served before the server socket closes.
		t.join();
		server.close();
	}

	@Test
	public void fileUtilWritesTheFile() throws Exception {
		FileUtil f = new FileUtil();
		// Open creates the file with its first text and Write adds to it. The file is read back
		// only after Close, under RokuRemote/ in Robolectric's external storage directory.
		f.Open("notes.txt", "first ");
		f.Write("second");
		f.Close();
		File written = new File(Environment.getExternalStorageDirectory(), "RokuRemote/notes.txt");
		assertEquals("first second", new String(Files.readAllBytes(written.toPath())));
	}

	@Test
	public void scannersRanges() {
		int[] r = Scanners.rangeFromCidr("127.1.2.77/24");
		assertEquals("127.1.2.0", Scanners.InetRange.intToIp(r[0]));
		assertEquals("127.1.2.77", Scanners.InetRange.intToIp(r[1]));
		// A /8 keeps only the first octet, so the start is 127.0.0.0.
		assertEquals("127.0.0.0", Scanners.InetRange.intToIp(Scanners.rangeFromCidr("127.1.2.77/8")[0]));

		int[] m = Scanners.myrangeFromCidr("127.0.0.9", 5, 110);
		assertEquals("127.0.0.5", Scanners.InetRange.intToIp(m[0]));
		assertEquals("127.0.0.110", Scanners.InetRange.intToIp(m[1]));
	}

	@Test
	public void scannersDoScanListsReachableLoopbackHosts() {
		Scanners sc = new Scanners();
		sc.myIPAddress = "127.0.0.1";
		String status = sc.DoScan();
		// The status opens with the range as two integers, and lists each host that answered as
		// its address followed by "(". So .1 and .110, the range end, appear, while .111, one past
		// it, does not.
		assertTrue(status, status.startsWith("range = " + Scanners.InetRange.ipToInt("127.0.0.0") + "-" + Scanners.InetRange.ipToInt("127.0.0.110")));
		assertTrue(status, status.contains("127.0.0.1("));
		assertTrue(status, status.contains("127.0.0.110("));
		assertFalse(status, status.contains("127.0.0.111("));
	}

	@Test
	public void deviceTable() {
		// open() returns the adapter itself, which lets it chain.
		DBAdapter db = new DBAdapter(Host.app()).open();
		// insertDevice returns the new row id, kept in den to find and change this row later.
		long den = db.insertDevice("Den", "SN0001", "127.0.0.2", 1, "Lava", "Qwerty");
		db.insertDevice("Attic", "127.0.0.5", "127.0.0.5", 0, "Snow", "Alpha");
		assertEquals(2, (int) db.DeviceCount());

		// A hit returns non-null and loads the row into the adapter's Device_ fields. Each
		// assertion therefore reads the row of the most recent lookup.
		assertNotNull(db.getDeviceByName("Attic"));
		assertEquals("127.0.0.5", db.Device_RokuID);
		assertNotNull(db.getDeviceByRokuID("SN0001"));
		assertEquals(den, (long) db.Device_DBID);
		assertEquals("Lava", db.Device_Skin);

		// The update writes only the table, so the lookup after it is what refreshes the Device_
		// fields.
		assertTrue(db.updateDevice(den, "Den", "SN0001", "127.0.0.3", 0, "Sky", "Alpha"));
		db.getDeviceByRokuID("SN0001");
		assertEquals("127.0.0.3", db.Device_IPAddress);
		assertEquals(0, db.Device_Vibrate);

		// updateDeviceName keeps vibrate, skin and keyboard
		assertTrue(db.updateDeviceName(den, "Hall", "SN0001", "127.0.0.4"));
		db.getDeviceByRokuID("SN0001");
		assertEquals("Hall", db.Device_Name);
		assertEquals("Sky", db.Device_Skin);

		// A miss resets only the id and Roku ID
		assertNull(db.getDeviceByRokuID("nobody"));
		// Device_Name still holds "Hall" from the earlier hit, so callers must check the return
		// value or Device_DBID == 0 before trusting these fields.
		assertEquals(0L, (long) db.Device_DBID);
		assertEquals("", db.Device_RokuID);
		assertEquals("Hall", db.Device_Name);
		assertNull(db.getDeviceByName("nobody"));

		assertTrue(db.deleteDevice(den));
		// The second delete finds no row with that id and returns false, leaving one device.
		assertFalse(db.deleteDevice(den));
		assertEquals(1, (int) db.DeviceCount());
		db.close();
	}

	@Test
	public void addressRules() {
		assertTrue(RokuRemote.ValidateIPAddress("127.0.0.1"));
		// Surrounding whitespace is trimmed before checking. Out-of-range numbers, a three-part
		// address, non-digits and null are all rejected without throwing.
		assertTrue(RokuRemote.ValidateIPAddress(" 127.0.0.1\n"));
		assertFalse(RokuRemote.ValidateIPAddress("256.0.0.1"));
		assertFalse(RokuRemote.ValidateIPAddress("127.0.0"));
		assertFalse(RokuRemote.ValidateIPAddress("127.0.0.x"));
		assertFalse(RokuRemote.ValidateIPAddress(null));

		assertEquals(42, RokuRemote.LastNumberOfIPAddress("127.0.0.42"));
		// Any address that fails validation gives 0: 300 is out of range, three parts have no
		// fourth number, and x is not a number.
		assertEquals(0, RokuRemote.LastNumberOfIPAddress("127.0.0.300"));
		assertEquals(0, RokuRemote.LastNumberOfIPAddress("127.0.0"));
		assertEquals(0, RokuRemote.LastNumberOfIPAddress("127.0.0.x"));
	}

	@Test
	public void rokuHttpQueriesAndLaunches() throws Exception {
		RokuStandIn roku = new RokuStandIn("127.0.0.2", "SN0001", "12=Netflix").start();
		try {
			RokuHTTP http = new RokuHTTP("127.0.0.2", Host.app());
			http.QueryAppsOLD();
			// xmlString is the response body followed by the platform line separator, so
			// comparisons must include it.
			assertEquals("<apps><app id=\"12\">Netflix</app></apps>" + System.getProperty("line.separator"), http.xmlString);
			http.launchApp("12");
			// The recorded order shows the query went out as a GET and the launch as a POST with
			// the id in the path.
			assertEquals(Arrays.asList("GET /query/apps", "POST /launch/12"), roku.requests);
		} finally {
			roku.stop();
		}
		RokuHTTP none = new RokuHTTP("127.0.0.3", Host.app());
		none.QueryAppsOLD();
		assertNull(none.xmlString);
	}

	@Test
	public void messagesAnswerMissingKeys() {
		// A key missing from the bundle comes back wrapped in '!' instead of throwing.
		assertEquals("!remote.title!", Messages.getString("remote.title"));
	}
}
