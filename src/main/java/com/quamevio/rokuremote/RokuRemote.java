/*
 * Turns button presses, touches on a navigation pad, swipes and typed text into key commands that
 * rokuHTTP sends to the device at the saved IP address. Global settings live in default
 * SharedPreferences and per-device settings in DBAdapter rows. PrefsRead copies them into the
 * pref* fields and PrefsSave writes them back, also updating rokuHTTP and the widget. onResume
 * matches the saved device against what DeviceManager detects, and StartProgressBar can sweep the
 * subnet on a background thread, matching ARP entries and reporting through progressHandler on the
 * UI thread. HTTPIntentService replies arrive as PRIVATE_ACTION broadcasts, and app queries come
 * back through httpHandler.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Registers itself as the GestureDetector listener so that swipes anywhere on the screen, seen
 * through dispatchTouchEvent, can open the search screen.
 */
public class RokuRemote extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Working copies of the stored settings, filled by PrefsRead and by the device loaders.
	 * SetSkin reads prefOrientation and prefSkin, so PrefsRead must run before the first SetSkin.
	 */
	String prefIPAddress, prefKeyboard, prefSkin, prefOrientation;
	int prefIPPort;
	Context ActivityContext;
	private LinearLayout myLayout;
	
	public final static int REQUEST_CODE=24601;
	/**
	 * Value of the RESULT_CODE extra that marks a command reply as successful in handleResult; any
	 * other value, including a missing extra, is a failure.
	 */
	public final static int SUCCESS=1337;
	public final static String RESULT_CODE="com.quamevio.rokuremote.RESULT_CODE";
	public final static String PENDING_RESULT="com.commonsware.PENDING_RESULT";
	/**
	 * Extra holding the command URL in a reply; handleResult resends that URL when a retry is
	 * allowed.
	 */
	public final static String PAYLOAD="com.quamevio.rokuremote.PAYLOAD";
	/**
	 * Action this activity registers for in onCreate and hands to HTTPIntentService, so the
	 * service's replies come back to onBroadcast.
	 */
	public final static String PRIVATE_ACTION="com.quamevio.rokuremote.PRIVATE_BROADCAST_ACTION";
	public final static String BROADCAST_ACTION="com.quamevio.rokuremote.BROADCAST_ACTION";
	public final static String BROADCAST_PACKAGE="com.quamevio.rokuremote.BROADCAST_PACKAGE";
	/**
	 * Boolean extra set on a resent command, so its own failure reply is not resent a second time.
	 */
	public final static String RETRY="com.quamevio.rokuremote.RETRY";
	public final static String DEFAULT_DEVICE_NAME = "Unknown";
	public final static String DEFAULT_SKIN_NAME = "Desert";
	
	/**
	 * Key whose key-down has been sent but whose key-up has not. It is cleared when the finger
	 * lifts, before a swipe opens search, and in onDestroy, so the device is not left holding a
	 * key.
	 */
	private String PendingKey;
	boolean bResult;
	/**
	 * Limits the "using previous setting" toast in onResume to once per activity instance, even
	 * though onResume runs on every return to the screen.
	 */
	private boolean bWarningShown;
	/**
	 * PromptForWifi shows its dialog only while this is true and clears it, so the user is asked
	 * once per activity instance.
	 */
	private boolean bFirstWifiWarning = true;
	
	//---------- Begin Extras menu items
	private final int MENU_ITEM_HELP = 0;
	/**
	 * Menu IDs double as request codes: MENU_ITEM_PREFERENCES and MENU_ITEM_PICK_DEVICE are passed
	 * to startActivityForResult and matched again in onActivityResult.
	 */
	private final int MENU_ITEM_PREFERENCES = 1;
	private final int MENU_ITEM_SCAN = 2;
	private final int MENU_ITEM_SEARCH = 3;
	private final int MENU_ITEM_LOAD = 4;
	private final int MENU_ITEM_PICK_DEVICE = 6;
	private final int MENU_ITEM_GO_TO_CHANNEL = 8;
	private final int MENU_ITEM_EXTRAS = 9;
	private final int MENU_ITEM_PROBLEM = 10;
	private final int MENU_ITEM_TEST_COMMAND = 11;
	//------- Testing options
	private final int MENU_ITEM_TEST_DETECT = 16;
	private final int MENU_ITEM_TEST_DELETE = 18;
	
	//---------- End Extras menu items
	private final int REGION_TOP_LEFT = 1;
	/**
	 * Cells of a 3x3 grid over the navigation button, numbered row by row from 1 at top left to 9
	 * at bottom right, as GetRegion returns them.
	 */
	private final int REGION_TOP_CENTER = 2;
	private final int REGION_TOP_RIGHT = 3;
	private final int REGION_MIDDLE_LEFT = 4;
	private final int REGION_MIDDLE_CENTER = 5;
	private final int REGION_MIDDLE_RIGHT = 6;
	private final int REGION_BOTTOM_LEFT = 7;
	private final int REGION_BOTTOM_CENTER = 8;
	private final int REGION_BOTTOM_RIGHT = 9;
	
	WifiManager manager;
	/**
	 * Set by the scan dialog's cancel listener and polled by the scan thread before each address.
	 */
	private boolean bCancelThread = false;

	// This activity can serve as
	// Controller for 3 things.
	// 1. Roku HTTP
	// 2. XMLParse
	// 3. Wifi
	private RokuHTTP rokuHTTP;  
	private XMLParse xmlparse;
	
	// GUI Controls
	TextView tvMain;
	Button btHome;
	Button btChannel;
	Button btNavigate;
	Button btRewind;
	Button btPausePlay;
	Button btFastForward;
	Button btBack;
	Button btInfo;
	Button btReplay;
	Button btSearch;
	Button btSelect;
	EditText etSearch;
	Thread myThread = null;
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	long lastGesture = System.currentTimeMillis();
	
	/**
	 * Message codes the scan thread sends to progressHandler: the address now being probed, a hit,
	 * or an end with no hit.
	 */
	private final int SCANNER_UPDATE_IP = 1;
	private final int SCANNER_FOUND = 2;
	private final int SCANNER_NOT_FOUND = 3;
	DBAdapter db;
	Cursor mCursor;

	String prefName = "";
	String prefRokuID = "";
	/**
	 * This phone's own address, set in onResume and used as the base of every subnet scan.
	 * PromptForWifi replaces it with a placeholder that fails ValidateIPAddress.
	 */
	String phoneIPAddrStr = "";
	public boolean bFound = false;
	public String sFoundIP = "";
	ProgressDialog pd;
	/**
	 * The dialog of the newest scan. The handler dismisses it and sets it to null when a scan
	 * ends, and each scan thread compares it with the dialog it started with.
	 */
	ProgressDialog myProgressDialog = null;
	
	public void onClick(View v) {
		LayoutInflater.Filter tag = (LayoutInflater.Filter)v.getTag();
		Toast.makeText(this, "onClick", Toast.LENGTH_SHORT).show();
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// The order matters: preferences are read before RokuHTTP is built so it gets the stored
    	// address, and the database is opened before any device lookup.
    	ActivityContext = this;
    	PendingKey = null;
        bWarningShown = false;
        bFirstWifiWarning = true;
        CreateSDFolder();
        PrefsRead();
        rokuHTTP = new RokuHTTP(prefIPAddress, this);
        xmlparse = new XMLParse();
        
        // Manage Wifi Settings
        manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        // This runs before super.onCreate, which the platform requires for window feature calls
        // such as the progress bar.
        setProgressBarVisibility(true);

        super.onCreate(savedInstanceState);
        // Builds the layout and wires every control; InitializeMap fills the search grid that
        // DoSearchOLD navigates.
        SetSkin();
        InitializeMap();
        gestureDetector = new GestureDetector(this);
        db = new DBAdapter(this);
        db.open();
        
        // Handle broadcast replies to HTTP commands
        registerReceiver(onBroadcast, new IntentFilter(PRIVATE_ACTION));

	    // Check for first run, display version info if it is
	    ChangeLog cl = new ChangeLog(this);
	    // On a first run, the change log dialog is shown over the freshly built screen.
	    if (cl.firstRun()) {
	    	cl.getFullLogDialog().show();
	    }
    }

    /**
     * The layout is rebuilt because SetSkin is the only place that inflates the content view and
     * attaches the control listeners.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Rebuild the layout for the new configuration
    	SetSkin();
    }

    public boolean onTouch(View v, MotionEvent event) {
		DebugMsg("onTouch");
		return false;
	 }
 
    /**
     * Every single-press button goes through here to DoPressNew, which sends one key press.
     */
    private void DoPress(String key) {
    	DoPressNew(key);
    }
    
    /**
     * With no address saved, a key-up is dropped silently, unlike key-down, which prompts for an
     * address. bResetPending is passed through to rokuHTTP.SendKeyUp.
     */
    private void DoKeyUp(String key, boolean bResetPending) {
    	DebugMsg("DoKeyUp: " + key);
		if (prefIPAddress != null && prefIPAddress.length()>0) {
			rokuHTTP.SendKeyUp(key, httpHandler, bResetPending);
		}
    }
    
    private void DoKeyDown(String key) {
    	DebugMsg("DoKeyDown: " + key);
		if (prefIPAddress != null && prefIPAddress.length()>0) {
			rokuHTTP.SendKeyDown(key, httpHandler);
		} else {
			PromptForIPAddress();
		}
    	DoVibrate();
    }
    
    /**
     * Sends a key-down, waits 200 ms on the calling thread, then sends the key-up. The touch
     * listener calls this on the UI thread, so the screen stalls for that time.
     */
    private void DoKeyDownUp(String key) {
    	DebugMsg("DoKeyDown: " + key);
		if (prefIPAddress != null && prefIPAddress.length()>0) {
			rokuHTTP.SendKeyDown(key, httpHandler);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			rokuHTTP.SendKeyUp(key, httpHandler, false);
		} else {
			PromptForIPAddress();
		}
    	DoVibrate();
    }
    
    private void DoPressOld(String key) {
    	DoVibrate();
    }

    private void DoPressNew(String key) {
    	DebugMsg("DoPress: " + key);
		if (prefIPAddress != null && prefIPAddress.length()>0) {
			rokuHTTP.SendKeyPress(key, httpHandler);
		} else {
			PromptForIPAddress();
		}
    	DoVibrate();
    }
    
    /**
     * A 20 ms buzz, only when the vibrate setting is on.
     */
    private void DoVibrate() {
    	if (prefVibrate == true) {			
			Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vib.vibrate(20);
		}
    }
    
    boolean prefVibrate = false;
    boolean prefDisableScroll = false;
    
	/**
	 * Called when returning from Manage Devices or Preferences activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles results from the two screens started for a result, keyed by the menu ID used as
		// the request code.
		super.onActivityResult(requestCode, resultCode, data);
		String sFunction;
		String sRokuID;
		switch (requestCode) {
		// MENU_ITEM_PREFERENCES is the request code of the Prefs screen. The preferences and the
		// skin are reloaded on OK.
		case MENU_ITEM_PREFERENCES:
			if (resultCode == RESULT_OK) {
				// New IP address or Port
				PrefsRead();
				SetSkin();
			}
			
			break;
			
		// MENU_ITEM_PICK_DEVICE is the request code of ShowDeviceList. A "SCAN" result starts a
		// scan; any other result loads the chosen device if an ID came back.
		case MENU_ITEM_PICK_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// DeviceList is expected to return a FUNCTION extra with every OK result. DEVICEID
				// may be absent, for example on a scan request.
				sFunction = data.getStringExtra("FUNCTION");
				sRokuID = data.getStringExtra("DEVICEID");
				if (sFunction.equals("SCAN")) {
					// Scan, once WiFi is known to be on
					if (manager.isWifiEnabled() == false) {
						PromptForWifi();
					} else {
						tvMain.setText("");
						// A scan requested from the device list starts at the bottom of the
						// phone's subnet, with the status text cleared first.
						StartProgressBar(phoneIPAddrStr, 0);
					}
				} else {
					if (sRokuID != null) {
						// Load a device
						LoadDevicePrefs(sRokuID);
					}
				}
			}
			break;
		}
	}

	/**
	 * Successful results are ignored. A failed result is resent once, only when its URL targets
	 * the currently selected device; a failed resend is not resent again. A missing RESULT_CODE
	 * reads as -1 and so counts as a failure.
	 */
	private void handleResult(Intent i) {
		String result=i.getStringExtra(PAYLOAD);
		int resultCode=i.getIntExtra(RESULT_CODE, -1);
		if (resultCode == SUCCESS) {
		}
		else if (isDeviceURL(result) && !i.getBooleanExtra(RETRY, false)) {
			// Retry sending RESTful command
			Intent intent=new Intent(this, HTTPIntentService.class);
			intent.putExtra("URL", result);
			intent.putExtra(RETRY, true);
			// The resend is addressed back to PRIVATE_ACTION, so its reply reaches handleResult
			// again, now carrying RETRY=true.
			intent.putExtra(BROADCAST_ACTION, PRIVATE_ACTION);
			intent.putExtra(BROADCAST_PACKAGE, "com.quamevio.rokuremote");
			startService(intent);
			Log.i("-RokuIS-", "SendRequest-RETRY");
		}
	}

	private boolean isDeviceURL(String url) {
		if (url == null || prefIPAddress == null || prefIPAddress.length() == 0) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(prefIPAddress);
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so replies reach it only while the
	 * activity exists.
	 */
	private BroadcastReceiver onBroadcast=new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent i) {
			handleResult(i);
		}
	};
	
	private final boolean IS_BETA = false;
	private Boolean isExpired() {
		return false;
	}
	
	/**
	 * On every return to the screen, reloads preferences, pushes the address to rokuHTTP, rebuilds
	 * the layout and checks WiFi. It then works out the phone's address, runs device detection and
	 * decides which device to use. super.onResume is called last.
	 */
	@Override
	public void onResume() {
		if (isExpired()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("The BETA version of Remote for Roku has expired. Please download the latest version.")
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                RokuRemote.this.finish();
			           }
			       });

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		PrefsRead();
		rokuHTTP.SetIPAddress(prefIPAddress);
		SetSkin();
		
		// If WiFi is not enabled, tell the user here (don't call toast)
		if (manager.isWifiEnabled() == false) {
			// When WiFi is on, the status line is cleared, removing the "Wifi is not enabled" text
			// an earlier PromptForWifi may have set.
			PromptForWifi();
		} else {
			tvMain.setText("");	
		}
		// Get current IP address
		WifiInfo w = manager.getConnectionInfo();

		// WifiInfo gives the address as an int, which ipAddressToString turns into dotted form.
		if (w != null) {		
			int ipAddress = w.getIpAddress();
			phoneIPAddrStr = ipAddressToString(ipAddress);
			// An all-zero address means WiFi has no address, so the first non-loopback address of
			// an "eth" interface is tried instead.
			if (phoneIPAddrStr.equals("0.0.0.0")) {
				phoneIPAddrStr = getAltIPAddress();
			}
		} else {
			phoneIPAddrStr = getAltIPAddress();
		}
		
		// Auto-detect devices
		findDevices();
		// DeviceManager keeps its detection results in static fields, so findDevices must run
		// before this lookup of the saved device ID.
		int deviceIndex = devMgr.findDevice(prefRokuID);
		
		// Nothing detected: a saved address is kept, with a one-time toast, and only when no
		// address is saved is the user asked to type one.
		if (DeviceManager.numDevices == 0) {
			// No devices detected, check if we need to prompt for address
			if (prefIPAddress.length() > 0) {
				if (bWarningShown == false) {
					Toast.makeText(this, "No Roku devices auto-detected. Using your previous setting (" + prefIPAddress + ")", Toast.LENGTH_LONG).show();
					bWarningShown = true;
				}
			}
			else {
				PromptForIPAddress();
			}
		} else {
			// The saved ID was not among the detected devices. A saved address wins; otherwise the
			// first detected device is adopted and saved.
			if (deviceIndex == DeviceManager.NOT_FOUND) {
				if (prefIPAddress.length() > 0) {
					if (bWarningShown == false) {
						Toast.makeText(this, "Using your previous setting (" + prefIPAddress + ")", Toast.LENGTH_LONG).show();
					}
					bWarningShown = true;
				} else {
					prefIPAddress = removeSpaces(DeviceManager.deviceIPAddress[0]);
					prefRokuID = DeviceManager.deviceID[0];
					Toast.makeText(this, "Auto detected device " + prefRokuID + " at " + prefIPAddress, Toast.LENGTH_LONG).show();
					PrefsSave();
				}
			} else {
				// The saved device was detected, so its address is refreshed from detection (it
				// may have changed), and DBCheckDevice reloads that device's stored name, skin,
				// keyboard and vibrate settings.
				prefIPAddress = removeSpaces(DeviceManager.deviceIPAddress[deviceIndex]);
				DBCheckDevice(prefRokuID, prefIPAddress);
				PrefsSave();
			}
		}
		super.onResume();
	}
	
	/**
	 * Builds one label per detected device as "name (id)", using the name stored for that ID, or
	 * the detected address if none is stored. With no devices, it asks for an address instead.
	 */
	private void PickDevice() {
		// Create a list of devices
		findDevices();
		if (DeviceManager.numDevices == 0) {
			PromptForIPAddress();
			return;
		}
		ArrayList<String> devices = new ArrayList<String>();
		for (int i=0; i < DeviceManager.numDevices; i++) {
			String sID = DeviceManager.deviceID[i];
			String sName = DBDeviceNameLookup(sID);
			if (sName == null) {
				sName = DeviceManager.deviceIPAddress[i];
			}
			devices.add(sName + " (" + sID + ")");
		}
		String[] strArray = new String[DeviceManager.numDevices];
		devices.toArray(strArray);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose a Roku Device");
		builder.setItems(strArray, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// The index is checked against the live static count, because the static detection
		    	// arrays can be refilled by another findDevices call while the dialog is open.
		    	if (item >= 0 && item < DeviceManager.numDevices) {
		    		prefRokuID = DeviceManager.deviceID[item];
		    		prefIPAddress = removeSpaces(DeviceManager.deviceIPAddress[item]);
		    		DBCheckDevice(prefRokuID, prefIPAddress);
		    		PrefsSave();
		    	} else {
		    		Toast.makeText(RokuRemote.this, "Device Not Set", Toast.LENGTH_SHORT).show();
		    	}
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	/**
	 * Always sets the status text, but shows the dialog only on the first call. The placeholder
	 * address it sets fails ValidateIPAddress, so the Scan menu prompts for WiFi again instead of
	 * scanning.
	 */
	public void PromptForWifi() {
		tvMain.setText("Wifi is not enabled");
		// This let's users know they need to turn on wifi
		if (bFirstWifiWarning == true) {
			bFirstWifiWarning = false;
			phoneIPAddrStr = "(NO IP ADDRESS)";
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("WIFI is required for this application, but it is turned off.  Turn it on?")
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                Intent myIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			                startActivity(myIntent);
			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	/**
	 * Confirms that the device is on its search screen, then opens Search with the current
	 * address, keyboard and skin.
	 */
	public void PromptForTextEntry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You must first go to a Roku search screen, with the letter 'a' highlighted.  Are you there now?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        		Intent myIntent = new Intent(ActivityContext, Search.class);
		        		myIntent.putExtra("IPADDRESS", prefIPAddress);
		        		myIntent.putExtra("KEYBOARD", prefKeyboard);
		        		myIntent.putExtra("SKIN", prefSkin);
		        		startActivity(myIntent);
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Releases a held key on the device before closing the cursor and the database, then
	 * unregisters the reply receiver added in onCreate.
	 */
	@Override
	public void onDestroy() {
		// Key up commands being sent
		if (PendingKey != null) {
			DoKeyUp(PendingKey, false);
			PendingKey = null;
		}
		
		if (mCursor != null) {
			mCursor.close();
		}
		if (db != null) {
			db.close();
		}
		super.onDestroy();
		unregisterReceiver(onBroadcast);
	}
	
	/**
	 * Only these six items appear in the menu. onOptionsItemSelected also handles IDs that are
	 * never added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_ITEM_PREFERENCES, 0, "Device Preferences").setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ITEM_PICK_DEVICE, 0, "Choose Another Device").setIcon(R.drawable.ic_menu_mark);
		menu.add(0, MENU_ITEM_SCAN, 0, "Scan").setIcon(R.drawable.ic_menu_scan_network);
		menu.add(0, MENU_ITEM_EXTRAS, 0, "Extras").setIcon(R.drawable.ic_menu_add);
		menu.add(0, MENU_ITEM_HELP, 0, "Help").setIcon(R.drawable.ic_menu_help);
		menu.add(0, MENU_ITEM_PROBLEM, 0, "Report Problem").setIcon(R.drawable.ic_dialog_email);

		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Unknown item IDs return false, so the framework's default handling still runs.
    	boolean retValue = true;
    	switch (item.getItemId()) {
		case MENU_ITEM_HELP:
			{
				Intent myIntent = new Intent(this, Help.class);
				myIntent.putExtra("IPADDRESS", phoneIPAddrStr);
				startActivity(myIntent);
			}
			break;
			
		case MENU_ITEM_PREFERENCES:
			{
				Intent myIntent = new Intent(this, Prefs.class);
				startActivityForResult(myIntent, MENU_ITEM_PREFERENCES);
			}
			break;
			
		case MENU_ITEM_LOAD:
			ShowDeviceList();
			break;
			
		case MENU_ITEM_SEARCH:
			PromptForTextEntry();
			break;
			
		case MENU_ITEM_SCAN:
			// With WiFi off, a scan is still allowed if the phone has a usable address from
			// another interface; the placeholder and "(UNKNOWN)" addresses fail validation and
			// lead to the WiFi prompt.
			if (manager.isWifiEnabled() == true) {
				StartProgressBar(phoneIPAddrStr, 0);
			} else {
				if (ValidateIPAddress(phoneIPAddrStr) && phoneIPAddrStr.equals("0.0.0.0") == false) {
					StartProgressBar(phoneIPAddrStr, 0);
				} else {
					PromptForWifi();
				}
			}
			break;
			
		case MENU_ITEM_PICK_DEVICE:
			ShowDeviceList();
			break;
			
		case MENU_ITEM_GO_TO_CHANNEL:
			GetChannels();
			break;
			
		case MENU_ITEM_EXTRAS:
			{
				Intent myIntent = new Intent(ActivityContext, Extras.class);
				myIntent.putExtra("IPADDRESS", prefIPAddress);
				myIntent.putExtra("SKIN", prefSkin);
				startActivity(myIntent);
			}
			break;
		case MENU_ITEM_PROBLEM:
			{
				// Builds a report message with blank prompts for the user to fill in, appends a
				// summary from DeviceInfo, and lets the user choose the app that sends it.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				final String[] aEmailList = { "support@remote.example" };
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Remote for Roku Problem Report");
				String sBody = "Before sending, please fill out the following info: \n";
				sBody = sBody + "\nRouter manufacturer and model: ";
				sBody = sBody + "\n\nWireless or wired?: ";
				sBody = sBody + "\n\nType of problem (crash, connectivity problem, error message)?: ";
				sBody = sBody + "\n\nDescription of problem: ";
				DeviceInfo dev = new DeviceInfo();
				dev.ReadDeviceInfo(this.getContentResolver(), manager);
				sBody = sBody + "\n\n\nDevice Info: " + dev.GetDeviceSummary();
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
				startActivity(Intent.createChooser(emailIntent, "Send your email from:"));
			}
			break;
			
    	case MENU_ITEM_TEST_COMMAND:
    		DoTestCommand();
    		break;
    		//----- testing -----
    	case MENU_ITEM_TEST_DETECT:
    		findDevices();
    		// Shows a toast only when exactly one or two devices were detected.
    		if (DeviceManager.numDevices == 1) {
    			Toast.makeText(this, "Detected: " + DeviceManager.deviceIPAddress[0], Toast.LENGTH_LONG).show();
    		}
    		if (DeviceManager.numDevices == 2) {
    			Toast.makeText(this, "Detected: " + DeviceManager.deviceIPAddress[0] + ", " + DeviceManager.deviceIPAddress[1], Toast.LENGTH_LONG).show();
    		}
    		break;
    	case MENU_ITEM_TEST_DELETE:
    		// Deletes the database row whose row ID is 1.
    		db.deleteDevice(1L);
    		Toast.makeText(this, "Deleted device #1", Toast.LENGTH_LONG).show();
    		break;
		default:
			retValue = false;
			break;
    	}
    	return retValue;
    }
    DeviceManager devMgr;
    
    /**
     * Asks for a name, then writes the current settings to a file of that name through
     * ConfigWrite.
     */
    private void ConfigSave() {
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);

    	alert.setTitle("Save Config");
    	alert.setMessage("What do you want to call this configuration?");

    	// Set an EditText view to get user input 
    	final EditText input = new EditText(this);
    	alert.setView(input);

    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	  Editable eFileName = input.getText();
    	  String sFileName = eFileName.toString();
    	  ConfigWrite(sFileName);
    	  }
    	});

    	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	  // Canceled.
    	  }
    	});

    	alert.show();
		
	}
    
    /**
     * The chosen device or a scan request comes back through onActivityResult under
     * MENU_ITEM_PICK_DEVICE.
     */
    private void ShowDeviceList() {
		// Open the device list and wait for its result
		Intent myIntent = new Intent(this, DeviceList.class);
		startActivityForResult(myIntent, MENU_ITEM_PICK_DEVICE);
    }
    
	/**
	 * Writes four lines to RokuRemote/<FileName> on external storage: address, "true" or "false"
	 * for vibrate, skin, keyboard. ConfigRead expects that same order. Returns true only if no
	 * IOException was thrown.
	 */
	private boolean ConfigWrite(String FileName)
	{
		boolean result = false;
		try {	
			File root = Environment.getExternalStorageDirectory();  
		    String AppDir = root + "/" + "RokuRemote"; 
		    File gpxfile = new File(AppDir);
	    	// Creates the folder if needed, because opening a writer in a missing directory fails
	    	// with FileNotFoundException, which the IOException handler catches.
	    	if (!gpxfile.isDirectory()) {
		    	gpxfile.mkdirs();
	    	}
	    	String sdFileName = AppDir + "/" + FileName;
	    	PrintWriter out = new PrintWriter(sdFileName);
	    	FileWriter fstream = new FileWriter(sdFileName);
	    	
	 		//Write the Address, one per line
	    	out.println(prefIPAddress);
	    	
	    	//Write the vibrate setting
	    	if (prefVibrate == true) {
	    		out.println("true");
	    	} else {
	    		out.println("false");
	    	}
	    	
	    	//Write the skin
	    	out.println(prefSkin);
	    	
	    	//Write the keyboard
	    	out.println(prefKeyboard);
	    	
		    out.close();
		    Toast.makeText(this, "Config Saved to " + FileName, Toast.LENGTH_SHORT).show();
		    result = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads back the four-line format written by ConfigWrite, saves the values through PrefsSave
	 * and reapplies the skin. Errors show a toast, but the method returns true in every case.
	 */
	private boolean ConfigRead(String FileName)
	{
		String s1="", s2="", s3="", s4="";
		File root = Environment.getExternalStorageDirectory();  
	    String AppDir = root + "/" + "RokuRemote"; 
	    String sdFileName = AppDir + "/" + FileName;
		try {
			File f = new File(sdFileName);
			FileInputStream fileIS = new FileInputStream(f);
		    BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
		    
		    s1 = buf.readLine();
		    // Each further line is read only while the line before it was read, so a short file
		    // stops reading at its end.
		    if (s1 != null) {
		    	s2 = buf.readLine();
		    }
		    if (s2 != null) {
		    	s3 = buf.readLine();
		    }
		    if (s3 != null) {
		    	s4 = buf.readLine();
		    }
		    
		    buf.close();
		    fileIS.close();
		    
		    // The address line is stripped of spaces and line breaks. Vibrate is on only for the
		    // exact text "true"; any other line turns it off.
		    if (s1 != null) {
		    	prefIPAddress = removeSpaces(s1);
		    }
		    if (s2 != null) {
		    	if (s2.equals("true") == true) {
		    		prefVibrate = true;
		    	} else {
		    		prefVibrate = false;
		    	}
		    }
		    if (s3 != null) {
		    	prefSkin = s3;
		    }
		    if (s4 != null) {
		    	prefKeyboard = s4;
		    }

		    PrefsSave();
		    Toast.makeText(this, "Configuration Loaded", Toast.LENGTH_SHORT).show();

		    SetSkin();
		    
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "Error reading file " + FileName, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(this, "Error reading file " + FileName, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	    return true;
	}

	/**
	 * Makes sure RokuRemote/ exists on external storage so that configs and custom skin images can
	 * be placed there; it always returns true.
	 */
	private boolean CreateSDFolder() {
		File root = Environment.getExternalStorageDirectory();  
	    String AppDir = root + "/" + "RokuRemote"; 
	    File gpxfile = new File(AppDir);
    	if (!gpxfile.isDirectory()) {
	    	gpxfile.mkdirs();
    	}
    	return true;
	}
	
	
	/**
	 * True when Integer.parseInt accepts the text, for example "42" or "-7". Null, empty or
	 * out-of-range text gives false.
	 */
	public boolean isInteger( String input )  
	{  
	   try  
	   {  
	      Integer.parseInt( input );  
	      return true;  
	   }  
	   catch( NumberFormatException e )  
	   {  
	      return false;  
	   }  
	}

	private static String ipAddressToString(int addr) {
		StringBuffer buf = new StringBuffer();
		buf.append((addr) & 0xFF).append('.').
        	append((addr >>>= 8) & 0xFF).append('.').
        	append((addr >>>= 8) & 0xFF).append('.').
        	append((addr >>>= 8) & 0xFF);
		return buf.toString();
	}

	/**
	 * Refuses an invalid base address with a dialog whose OK button closes the activity.
	 * Otherwise, it shows a cancelable progress dialog and probes one host at a time on a new
	 * thread, starting at host number startingAddress, until a hit, a cancel or the end of the
	 * range.
	 */
	private void StartProgressBar(String myaddress, int startingAddress) {
		if (ValidateIPAddress(myaddress) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Could not continue using this IP address for your device: " + myaddress)
			       .setCancelable(false)
			       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                RokuRemote.this.finish();
			           }
			       });
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			return;
		}
		myProgressDialog = ProgressDialog.show(this, "Scanning...", "Scanning network...", true);
		myProgressDialog.setCancelable(true);
		myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel (DialogInterface dialog){
	                bCancelThread = true;
	            }
	        });
		// Cleared here on the UI thread and again inside the thread, so the handler's found flag
		// from an earlier scan does not count for this one.
		bFound = false;
		// Each scan belongs to its own dialog; a scan whose dialog was replaced by a newer one stops
		final ProgressDialog scanDialog = myProgressDialog;
		new Thread () {
			public void run() {
                // Reset when the new thread starts, so cancelling an earlier scan does not stop
                // this one.
                bCancelThread = false;
				Scanners sc = new Scanners();
				Telnet tNetScan = new Telnet();
				try {
					boolean bContinue = true;
					// The scan range comes back as inclusive int bounds, which intToIp turns back
					// into dotted addresses. A Continue after a hit at .23 passes 24 here, so the
					// sweep resumes past the device already found.
					int[] bounds = sc.myrangeFromCidr(myaddress, startingAddress, 255);
					bFound = false;
					for (int i=bounds[0]; (i <= bounds[1] && bContinue == true && bContinue == true); i++) {
						// A newer scan replaces myProgressDialog, and a finished or cancelled scan
						// sets it to null, so an old thread sees the mismatch and stops without
						// sending any message.
						if (bCancelThread == true || scanDialog != myProgressDialog) {
							return;
						}
						String address = Scanners.InetRange.intToIp(i);

						// Posts the address to progressHandler, which shows it in the dialog;
						// views cannot be touched from this thread.
						progressHandler.sendMessage(progressHandler.obtainMessage(SCANNER_UPDATE_IP, address));
						try {
							// Probe the host; its ARP entry is checked whether or not it answered
							InetAddress.getByName(address).isReachable(300);
							// Looks up the ARP line for this address, which the reachability probe
							// above can create even when the host does not answer.
							String s = getMAC(address);
							if (s != null) {
								// A line that contains this hardware address prefix counts as a
								// hit. The thread reports the address and ends, so no NOT_FOUND
								// follows.
								if (s.contains("00:0D:4B")) {
									bContinue = false;
									bFound = true;
									progressHandler.sendMessage(progressHandler.obtainMessage(SCANNER_FOUND, address));
									return;
								}
							}
							tNetScan.Close();
						} catch (UnknownHostException e) {
							System.out.printf("Remote for Roku ERROR UnknownHostException: %s\n", e.toString());
							e.printStackTrace();
						} catch (IOException e) {
							System.out.printf("Remote for Roku ERROR IOException: %s\n", e.toString());
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
								
				// Let the queue finish
				try {
					// The short pause gives queued UPDATE_IP messages time to be handled before
					// the final NOT_FOUND.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reached only when the loop ran out of addresses or an exception ended it;
				// cancels and hits return earlier.
				if (bFound == false) {
					progressHandler.sendMessage(progressHandler.obtainMessage(SCANNER_NOT_FOUND, ""));
				}
			}

		}.start();
	}

	/**
	 * Scans the kernel ARP table line by line and returns the first matching line in upper case,
	 * or "" when there is none or the file cannot be read.
	 */
	public String getMAC(String addr) {
		String s="";
		final String sSearch = addr + " ";
        try {
        	File f = new File("/proc/net/arp");
        	FileInputStream fileIS = new FileInputStream(f);
            BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
            String line = new String();
        	while ((line = buf.readLine()) != null) {
        		s += " / " + line;
            	if (line.contains(sSearch)) {
            		buf.close();
            		fileIS.close();
            		return line.toUpperCase();
            	}
            }
            buf.close();
            fileIS.close();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return "";
    }
    
	/**
	 * Update: the current device's database row is changed to the scanned address. Add New Device:
	 * the address becomes the name, ID and address of a new or updated row. Both save the
	 * preferences and call onResume directly to run detection again.
	 */
	private void UseScannedDevice(String sIPAddressArg) {
		final String sIPAddress = removeSpaces(sIPAddressArg);
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContext);
		builder.setMessage("Update current preferences, or add a new device?")
		       .setCancelable(false)
		       .setPositiveButton("Update", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   RokuRemote.this.DBChangeDevice(sIPAddress);
		        	   RokuRemote.this.PrefsSave();
		        	   RokuRemote.this.onResume();
		           }
		       })
		       .setNegativeButton("Add New Device", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   // No device ID is known from a scan, so the address itself is used as the
		        	   // ID and name; DBUpdateDevice then inserts a row unless one already has
		        	   // that ID.
		        	   RokuRemote.this.prefIPAddress = sIPAddress;
		        	   RokuRemote.this.prefName = sIPAddress;
		        	   RokuRemote.this.prefRokuID = sIPAddress;
		        	   RokuRemote.this.DBUpdateDevice();
		        	   RokuRemote.this.PrefsSave();
		        	   RokuRemote.this.onResume();
		           }
		       });

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
   
	/**
	 * Created while the activity is constructed on the main thread, so the scan thread's messages
	 * are handled on the UI thread, where the dialogs can be changed.
	 */
	final Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null) {
				String sMessageValue = "";
				if (msg.obj != null) {
					sMessageValue = msg.obj.toString();
				}
				// Only the current scan's thread sends messages, because threads of replaced or
				// cancelled scans stop first, so myProgressDialog is set when UPDATE_IP arrives.
				if (msg.what == SCANNER_UPDATE_IP) {
					myProgressDialog.setMessage(sMessageValue);
				} else {
					if (msg.what == SCANNER_FOUND) {
						// If found, capture IP address and stop with progress
						myProgressDialog.dismiss();
						// Clearing the field also tells any still-running scan thread that its
						// dialog is no longer current.
						myProgressDialog = null;
						bFound = true;

						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContext);
						final String s = sMessageValue;
						builder.setMessage("It looks like the Roku's IP address is " + sMessageValue + ".  Use it as your preferred Roku IP address?")
						       .setCancelable(false)
						       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						               RokuRemote.this.UseScannedDevice(s);
						           }
						       })
						       .setNegativeButton("No", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       })
						       .setNeutralButton("Continue", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           		dialog.cancel();
						           		RokuRemote.this.StartProgressBar(RokuRemote.this.phoneIPAddrStr, LastNumberOfIPAddress(s)+1);
						           }
						       });

						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					} else {
						if (msg.what == SCANNER_NOT_FOUND) {
							// If not found, stop with progress and inform user
							myProgressDialog.dismiss();
							myProgressDialog = null;

							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContext);
							builder.setMessage("Couldn't find the Roku. It sometimes it takes a few scans for the Roku to be found. Try again?")
							       .setCancelable(false)
							       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							               // A retry starts a full new sweep from host 0.
							               RokuRemote.this.StartProgressBar(RokuRemote.this.phoneIPAddrStr, 0);
							           }
							       })
							       .setNegativeButton("No", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {
							                dialog.cancel();
							           }
							       });

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				}
			}
		}
	};

	/**
	 * Rebuilds the whole screen: orientation lock, the main layout, the skin background and the
	 * title, then fresh listeners on every control. It runs again after any change of skin or
	 * device. A skin whose name contains "XYZ-Teal" keeps the current content view and only
	 * rewires the controls.
	 */
	private void SetSkin()
	{			
		// Reading the orientation below needs PrefsRead to have run, because prefOrientation has
		// no fallback here.
		if (prefSkin == null) {
			prefSkin = DEFAULT_SKIN_NAME;
		}
		// Skins containing "XYZ-Teal" skip the layout and background setup
		if (prefSkin.contains("XYZ-Teal") == false) {
			// Lock auto-rotate if requested
			if (prefOrientation.equals("Lock Portrait"))
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (prefOrientation.equals("Lock Landscape"))
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			
			// The content view is inflated again on every call, so all the view fields below must
			// be looked up again.
			setContentView(R.layout.main_new);
			myLayout = (LinearLayout)findViewById(R.id.MyAbsLayout);
			if (prefSkin.equalsIgnoreCase("Lava")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_lava);
			} else if (prefSkin.equalsIgnoreCase("Desert")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_desert);
			} else if (prefSkin.equalsIgnoreCase("Green")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_green);
			} else if (prefSkin.equalsIgnoreCase("Grey")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_grey);
			} else if (prefSkin.equalsIgnoreCase("Gray")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_grey);
			} else if (prefSkin.equalsIgnoreCase("Hillside")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_hillside);
			} else if (prefSkin.equalsIgnoreCase("Red")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_red);
			} else if (prefSkin.equalsIgnoreCase("Sky")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_sky);
			} else if (prefSkin.equalsIgnoreCase("Snow")) {
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_snow);
			} else if (prefSkin.equalsIgnoreCase("Custom1") || prefSkin.equalsIgnoreCase("Custom2") || prefSkin.equalsIgnoreCase("Custom3")) {
				setCustomSkin(prefSkin);
			} else {
				// Default desert
				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_desert);
			}
			if (prefName != null) {
				setTitle("Remote for Roku - " + prefName);
			} else {
				setTitle("Remote for Roku");
			}
		}
		tvMain = (TextView)findViewById(R.id.tvMain);
		btHome = (Button)findViewById(R.id.btHome);
		btHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPress("Home");
			}
		});
		btChannel = (Button)findViewById(R.id.btChannel);
		btChannel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GetChannels();
			}
		});
		btNavigate = (Button)findViewById(R.id.btNavigate);
		// The navigation button is one image split into a 3x3 grid: the edge centers give Up,
		// Left, Right and Down, the center gives Select, and corners send nothing. The key is held
		// from finger-down to finger-up, which lets the device repeat scrolling.
		btNavigate.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event){
				String sKey = null;
				float x=event.getX();
				float y=event.getY();

				// Find out if touch is in the hot region
				int region = GetRegion(x, y, btNavigate.getWidth(), btNavigate.getHeight());
				if (region == REGION_TOP_CENTER) {
					sKey = "Up";
				} else if (region == REGION_MIDDLE_LEFT) {
					sKey = "Left";
				} else if (region == REGION_MIDDLE_CENTER) {
					sKey = "Select";
				} else if (region == REGION_MIDDLE_RIGHT) {
					sKey = "Right";
				} else if (region == REGION_BOTTOM_CENTER) {
					sKey = "Down";
				}
				
				// Simulate Key Down and Key Up events
				int action=event.getAction();
				// PendingKey is set even to null on a corner touch, so a later finger-up sends no
				// key-up.
				if (action==MotionEvent.ACTION_DOWN) {
					PendingKey = sKey;
					if (sKey != null) {
						// With scrolling disabled, the press is sent at once as a down and up
						// pair, and nothing is left pending for finger-up.
						if (prefDisableScroll == true) {
							// In this case, "Key Down" is a Key Down/Key Up
							DoKeyDownUp(sKey);
							PendingKey = null;
						} else {
							DoKeyDown(sKey);
						}
					}
					if (region == REGION_TOP_CENTER) {
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_up);
					} else if (region == REGION_MIDDLE_LEFT) {
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_left);
					} else if (region == REGION_MIDDLE_CENTER) {
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_ok);
					} else if (region == REGION_MIDDLE_RIGHT) {
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_right);
					} else if (region == REGION_BOTTOM_CENTER) {
						btNavigate.setBackgroundResource(R.drawable.pico_navigate_down_down);
					}
				} else if (action==MotionEvent.ACTION_UP) {
					// A key-up is sent only for a key still pending, so an immediate press or a
					// corner touch sends none.
					if (PendingKey != null) {
						DoKeyUp(PendingKey, false);
					}
					PendingKey = null;
					btNavigate.setBackgroundResource(R.drawable.pico_navigate_normal);
					DebugMsg("onTouch - button...up");
				}
				// Returning false lets the button's own touch handling and the activity's gesture
				// detector still see the event.
				return false;
			}
		});
		
		btRewind = (Button)findViewById(R.id.btRewind);
		btRewind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPress("Rev");
			}
		});
		btPausePlay = (Button)findViewById(R.id.btPausePlay);
		btPausePlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPress("Play");
			}
		});
		btFastForward = (Button)findViewById(R.id.btFastForward);
		btFastForward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPress("Fwd");
			}
		});
		btBack = (Button)findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPress("Back");
			}
		});
		btInfo = (Button)findViewById(R.id.btInfo);
		btInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPress("Info");
			}
		});
		btReplay = (Button)findViewById(R.id.btReplay);
		btReplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoPress("InstantReplay");
			}
		});
		btSearch = (Button)findViewById(R.id.btSearch);
		btSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoSearch("Enter title to search for:", "");
			}
		});
		etSearch = (EditText)findViewById(R.id.etSearch);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
			    // Only the search action counts as handled. The key listener below consumes every
			    // key event, so hardware keys never reach the field.
			    return actionId == EditorInfo.IME_ACTION_SEARCH;
			}
		});
		etSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    return true;
			}
		});
		etSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	/**
	 * For a skin named Custom1, tries RokuRemote/Custom1.jpg, then RokuRemote/custom1.jpg, and
	 * falls back to the Desert background if neither exists. The folder is created so the user has
	 * a place to put the images.
	 */
	private void setCustomSkin(String sSkin) {
		if (myLayout != null) {
			File root = Environment.getExternalStorageDirectory();  
		    String AppDir = root + "/" + "RokuRemote"; 
		    File gpxfile = new File(AppDir);
	    	String sdFileName = AppDir + "/" + sSkin + ".jpg";
	    	if (!gpxfile.isDirectory())
		    	gpxfile.mkdirs();
	    	File f = new File(sdFileName);
	    	if (!f.exists()) {
	    		// Fall back to the lower-case file name
	    		sdFileName = AppDir + "/" + sSkin.toLowerCase() + ".jpg";
    			File f1 = new File(sdFileName);
    			if (!f1.exists()) {
    				myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_desert);
    				return;
    			}
	    	}
	    	myLayout.setBackgroundDrawable(Drawable.createFromPath(sdFileName));
		}
	}
	
	/**
	 * Converts the touch into fractions of the control's size and picks a cell. For example, on a
	 * 300x300 button a touch at (150, 50) gives x 0.5 and y about 0.17, which is
	 * REGION_TOP_CENTER.
	 */
	private int GetRegion(float Click_X, float Click_Y, int Control_Width, int Control_Height) {		
		float x_pct, y_pct;
		int g;
		
		// A coordinate of exactly zero is treated as one pixel in, which still maps to the first
		// third.
		if (Click_X == 0)
			x_pct = (float)1/Control_Width;
		else
			x_pct = Click_X/Control_Width;

		if (Click_Y == 0)
			y_pct = (float)1/Control_Height;
		else
			y_pct = Click_Y/Control_Height;
		
		// Columns: left below 0.33, center below 0.67, right otherwise. Rows: top below 0.33,
		// bottom only above 0.67, so exactly 0.67 falls in the middle row.
		if (x_pct < 0.33) {
			if (y_pct < 0.33)
				g = REGION_TOP_LEFT;
			else if (y_pct > 0.67)
				g = REGION_BOTTOM_LEFT;
			else
				g = REGION_MIDDLE_LEFT;
		} else if (x_pct < 0.67) {
			if (y_pct < 0.33)
				g = REGION_TOP_CENTER;
			else if (y_pct > 0.67)
				g = REGION_BOTTOM_CENTER;
			else
				g = REGION_MIDDLE_CENTER;
		} else {
			if (y_pct < 0.33)
				g = REGION_TOP_RIGHT;
			else if (y_pct > 0.67)
				g = REGION_BOTTOM_RIGHT;
			else
				g = REGION_MIDDLE_RIGHT;
		}
		return g;
	}
	
	/**
	 * Saves every pref* field except orientation, which only the preference screen writes. It then
	 * hands the address to rokuHTTP and broadcasts REFRESH so RokuWidget picks up the change.
	 */
	private void PrefsSave() {
		// Write user preference values to shared preferences
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityContext);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("IP_Address", prefIPAddress );
		ed.putString("Keyboard", prefKeyboard );
		ed.putString("Skin", prefSkin );
		ed.putBoolean("Vibrate", prefVibrate);
		ed.putBoolean("DisableScroll", prefDisableScroll);
		ed.putString("Name", prefName);
		ed.putString("RokuID", prefRokuID);
		// commit writes synchronously, so the widget refresh broadcast below sees the new values.
		ed.commit();
		
		// Now we need to update the Roku Widget
		rokuHTTP.SetIPAddress(prefIPAddress);
		Intent i = new Intent(this, RokuWidget.class);
		i.setAction(RokuWidget.REFRESH);
		sendBroadcast(i);
	}

	/**
	 * If the database has a row for this ID, its name, skin, keyboard and vibrate settings replace
	 * the current ones and the skin is rebuilt. The address is left alone and nothing is saved
	 * here, so the caller must save.
	 */
	private void DBCheckDevice(String sRokuID, String sIPAddress) {
		mCursor = db.getDeviceByRokuID(sRokuID);
		if (mCursor != null) {
			prefRokuID = db.Device_RokuID;
			prefName = db.Device_Name;
			prefSkin = db.Device_Skin;
			prefKeyboard = db.Device_Keyboard;
			if (db.Device_Vibrate == DBAdapter.VIBRATE_TRUE) prefVibrate = true; else prefVibrate = false;
			SetSkin();
			CloseCursor();
		}
	}
	
	/**
	 * Like DBCheckDevice, but it also takes the stored address and saves to preferences before
	 * rebuilding the skin. An unknown ID changes nothing.
	 */
	private void LoadDevicePrefs(String sRokuID) {
		// Find device by RokuID
		mCursor = db.getDeviceByRokuID(sRokuID);
		if (mCursor != null) {
			prefRokuID = db.Device_RokuID;
			prefIPAddress = removeSpaces(db.Device_IPAddress);
			prefName = db.Device_Name;
			prefSkin = db.Device_Skin;
			prefKeyboard = db.Device_Keyboard;
			if (db.Device_Vibrate == DBAdapter.VIBRATE_TRUE) prefVibrate = true; else prefVibrate = false;
			PrefsSave();
			SetSkin();
			CloseCursor();
		}
	}
	
	/**
	 * Writes the current settings to the row keyed by prefRokuID, inserting a row when the ID is
	 * new. A duplicate ID updates the existing row instead of adding a second one.
	 */
	private void DBUpdateDevice() {
		int tmpVibrate;
		if (prefVibrate) tmpVibrate = DBAdapter.VIBRATE_TRUE; else tmpVibrate = DBAdapter.VIBRATE_FALSE;

		mCursor = db.getDeviceByRokuID(prefRokuID);
		if (mCursor == null) {
			db.insertDevice(prefName, prefRokuID, prefIPAddress, tmpVibrate, prefSkin, prefKeyboard);
		} else {
			db.updateDevice(db.Device_DBID, prefName, prefRokuID, prefIPAddress, tmpVibrate, prefSkin, prefKeyboard);
			CloseCursor();
		}
	}
	
	/**
	 * Moves the current device's row to a new address and sets its ID to that address.
	 */
	private void DBChangeDevice(String sNewIPAddress) {
		int tmpVibrate;
		if (prefVibrate) tmpVibrate = DBAdapter.VIBRATE_TRUE; else tmpVibrate = DBAdapter.VIBRATE_FALSE;

		// The lookup must come before prefRokuID is replaced, so that the update hits the old row
		// and does not miss it and insert a new one.
		mCursor = db.getDeviceByRokuID(prefRokuID);
		prefIPAddress = removeSpaces(sNewIPAddress);
		prefRokuID = sNewIPAddress;
		if (mCursor == null) {
			db.insertDevice(prefName, prefRokuID, prefIPAddress, tmpVibrate, prefSkin, prefKeyboard);
		} else {
			db.updateDevice(db.Device_DBID, prefName, prefRokuID, prefIPAddress, tmpVibrate, prefSkin, prefKeyboard);
			CloseCursor();
		}
	}
	
	/**
	 * Returns the stored name for an ID, or null when no row has that ID.
	 */
	private String DBDeviceNameLookup(String sID) {
		String sReturn = null;
		mCursor = db.getDeviceByRokuID(sID);
		if (mCursor != null) {
			sReturn = db.Device_Name;
			CloseCursor();
		}
		return sReturn;
	}
	
	/**
	 * Callers must only use this while mCursor holds an open cursor.
	 */
	private void CloseCursor() {
		mCursor.close();
		mCursor = null;
	}

	/**
	 * Missing keys fall back to: empty address, name and ID, the Desert skin, the Alpha keyboard,
	 * vibrate and scroll-disable off, and "Auto" orientation.
	 */
	private void PrefsRead() {
		// Load user preferences for IP address
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefIPAddress = removeSpaces(prefs.getString("IP_Address", ""));
		prefSkin = prefs.getString("Skin", DEFAULT_SKIN_NAME);
		prefKeyboard = prefs.getString("Keyboard", "Alpha");
		prefVibrate = prefs.getBoolean("Vibrate", false);
		prefDisableScroll = prefs.getBoolean("DisableScroll", false);
		prefName = prefs.getString("Name", "");
		prefRokuID = prefs.getString("RokuID", "");
		prefOrientation = prefs.getString("Orientation", "Auto");
	}
	
	public final static boolean ValidateIPAddress(String ipAddress) {
		boolean bResult = false;
		String[] parts = removeSpaces(ipAddress).split("\\.");
		if (parts.length == 4) {
			for (String s : parts) {
				try {
					int octet = Integer.parseInt(s);
					if (octet < 0 || octet > 255)
						return bResult;
				} catch (NumberFormatException e) {
					return bResult;
				}
			}
			bResult = true;
		}
		return bResult;
	}

	public static final int LastNumberOfIPAddress(String ipAddress) {
		int iReturn = 0;
		String[] parts = removeSpaces(ipAddress).split("\\.");
		if (parts.length == 4) {
			String s = parts[3];
			try {
				iReturn = Integer.parseInt(s);
				if (iReturn < 0 || iReturn > 255)
					iReturn = 0;
			} catch (NumberFormatException e) {
				iReturn = 0;
			}
		}
		return iReturn;
	}
	// ### SEARCH HELPER FUNCTIONS ###
	
	char[][] map = new char[7][7];
	/**
	 * The grid is 7x7 so that it can be indexed from 1; row 0 and column 0 stay empty, and the
	 * letters and digits fill rows and columns 1 to 6.
	 */
	private final int MAP_WIDTH=6;
	private final int MAP_HEIGHT=6;
	
	/**
	 * Lays out six rows of six: a to z across the first rows, then 1 to 9 and 0, with 'a' at
	 * (1,1), where the search navigation starts.
	 */
	private void InitializeMap()
	{
		map[1][1] = 'a';
		map[1][2] = 'b';
		map[1][3] = 'c';
		map[1][4] = 'd';
		map[1][5] = 'e';
		map[1][6] = 'f';
		map[2][1] = 'g';
		map[2][2] = 'h';
		map[2][3] = 'i';
		map[2][4] = 'j';
		map[2][5] = 'k';
		map[2][6] = 'l';
		map[3][1] = 'm';
		map[3][2] = 'n';
		map[3][3] = 'o';
		map[3][4] = 'p';
		map[3][5] = 'q';
		map[3][6] = 'r';
		map[4][1] = 's';
		map[4][2] = 't';
		map[4][3] = 'u';
		map[4][4] = 'v';
		map[4][5] = 'w';
		map[4][6] = 'x';
		map[5][1] = 'y';
		map[5][2] = 'z';
		map[5][3] = '1';
		map[5][4] = '2';
		map[5][5] = '3';
		map[5][6] = '4';
		map[6][1] = '5';
		map[6][2] = '6';
		map[6][3] = '7';
		map[6][4] = '8';
		map[6][5] = '9';
		map[6][6] = '0';
		return;
	}
	
	class Position
	{
		int row;
		int col;
		Position(int r, int c)
		{
			row = r;
			col = c;
		}
	}
	
	/**
	 * Scans rows, then columns, and returns the first cell holding c. The match is case-sensitive,
	 * so upper-case letters, spaces and punctuation give null.
	 */
	Position FindInMap(char c)
	{
		for (int row=1; row <= MAP_HEIGHT; row++) {
			for (int col=1; col <= MAP_WIDTH; col++) {
				if (c == map[row][col])
					return new Position(row, col);
			}
		}
		return null;
	}
	
	/**
	 * Types text on the device's on-screen keyboard by moving the highlight from 'a' to each
	 * character and pressing select. For example, "hi" sends right, down and select for 'h' at
	 * (2,2), then right and select for 'i' at (2,3).
	 */
	public void DoSearchOLD() {
		final EditText input = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(input);
		builder.setMessage("For the Search function to work, you must be on a Roku search screen, and the 'a' character must be highlighted.  If you are, enter the search text and click OK.")
		       .setCancelable(false)
		       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	    // The user confirmed that 'a' is highlighted, so the walk starts at (1,1).
		        	    Position currPos = new Position(1,1);
		        	    String searchString = input.getText().toString();
		        	    if (searchString.length() > 0) {

		        		    //Strings are zero based, but my map is 1 based
		        		    for (int i=0; i < searchString.length(); i++) {
		        		    	char c = searchString.charAt(i);
		        		    	Position charPos = FindInMap(c);
		        		    	if (charPos != null) {
		        		    		int left = 0;
		        		    		int right = 0;

		        		    		// Only the difference between the current cell and the target
		        		    		// cell is sent, as a count of left or right and up or down
		        		    		// presses.
		        		    		if (currPos.col > charPos.col) {
		        		    			left = currPos.col-charPos.col;
		        		    		} else if (currPos.col < charPos.col) {
		        		    			right = charPos.col-currPos.col;
		        		    		}

		        		    		int up = 0;
		        		    		int down = 0;

		        		    		if (currPos.row > charPos.row) {
		        		    			up = currPos.row-charPos.row;
		        		    		} else if (currPos.row < charPos.row) {
		        		    			down = charPos.row-currPos.row;
		        		    		}
		        		    		
		        				    // A character missing from the map is skipped without moving,
		        				    // so the current cell stays correct for the next character.
		        				    MoveLeft(left);
		        				    MoveRight(right);
		        				    MoveUp(up);
		        				    MoveDown(down);
		        		    		PressSelect();
		        		    		currPos = charPos;
		        		    	}
		        		    }
		        	    }
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Each move is one key press followed by a 100 ms pause, giving the device time to move its
	 * highlight.
	 */
	private void PressSelect() {
	    DoPress("press select");
	    KeyPause();
	}
	
	private void MoveUp(int up) {
		for (int i=0; i < up; i++) {
		    DoPress("press up");
		    KeyPause();
		}
	}
	private void MoveDown(int down) {
	    for (int i=0; i < down; i++) {
	    	DoPress("press down");
	    	KeyPause();
	    }
	}
	private void MoveLeft(int left) {
	    for (int i=0; i < left; i++) {
	    	DoPress("press left");
	    	KeyPause();
	    }
	}
	private void MoveRight(int right) {
	    for (int i=0; i < right; i++) {
	    	DoPress("press right");
	    	KeyPause();
	    }
	}
	/**
	 * Sleeps on the calling thread; DoSearchOLD calls it from a dialog click, so the UI thread is
	 * blocked for the whole text.
	 */
	public void KeyPause()
	{
		try {
			Thread.sleep(100);	
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return;
	}

	// GESTURE HELPER FUNCTIONS
	
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Swipe limits in pixels and pixels per second: at most 250 px of vertical drift, at least 250
	 * px of horizontal travel, and faster than 500 px/s.
	 */
	private static final int SWIPE_MIN_DISTANCE = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 500;
	
	/**
	 * Touches not taken by any child view reach here and are passed to the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) 
	{
		DebugMsg("onTouchEvent");
		return gestureDetector.onTouchEvent(me);
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	/**
	 * Only a fast right-to-left swipe does anything: it sends a pending key-up, then opens Search
	 * with the current address, keyboard and skin. Other swipe directions match but do nothing,
	 * and every path that passes the drift check returns true.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		DebugMsg("onFling");
	      try {
	          // Too much vertical drift means it is not a horizontal swipe, so the fling is not
	          // consumed.
	          if ((Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)) {
	        	  return false;
	          }
	          // right to left swipe          
	          else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	        	  // End pending keys
	        	  if (PendingKey != null) {
	        		  DoKeyUp(PendingKey, false);
	        		  PendingKey = null;
	        	  }

	        	  // Open the search screen
	        	  Intent myIntent = new Intent(ActivityContext, Search.class);
	        	  myIntent.putExtra("IPADDRESS", prefIPAddress);
	        	  myIntent.putExtra("KEYBOARD", prefKeyboard);
	        	  myIntent.putExtra("SKIN", prefSkin);
	        	  startActivity(myIntent);
	        	  
	          } else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
	            // left to right swipe
		      } else if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            //bottom to top swipe 
		      } else if(e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            //top to bottom swipe
		      }
	      } catch (Exception e) {
	          // nothing
	      }
		// Any exception in the checks above, such as from a missing start event, is swallowed and
		// the fling still counts as consumed.
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	/**
	 * Every touch goes to the gesture detector before normal dispatch, so a swipe that starts on a
	 * button is still recognised.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		  gestureDetector.onTouchEvent(me); 
		  return super.dispatchTouchEvent(me); 
	}

	// HTTP Helper
	private void findDevices() 
	{
		// Detection results are kept in DeviceManager's static fields, which the callers read
		// after this returns. Failures are printed and swallowed.
		try {
			devMgr = new DeviceManager("blah");
			DeviceManager.locate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the text dialog in search mode; OnTimerReadyListener gets the text and sends it one
	 * character at a time.
	 */
	private void DoSearch(String label, String text) {
		EditTextDialog myDialog = new EditTextDialog(this, label, "", text, new OnTimerReadyListener(), EditTextDialog.FUNCTION_SEARCH_NOW);
		myDialog.show();
	}
	
	/**
	 * Receives the manually typed address. A valid address becomes the name, ID and address of the
	 * current device and is saved to preferences and to the database; an invalid one only shows a
	 * toast.
	 */
	private class IPAddressListener implements EditTextDialog.ReadyListener {
		public void ready(String name) {
			if (ValidateIPAddress(name)) {
				prefIPAddress = removeSpaces(name);
				prefName = name;
				prefRokuID = name;
				PrefsSave();
				DBUpdateDevice();
			} else {
				Toast.makeText(getApplicationContext(), "Invalid IP address", Toast.LENGTH_SHORT).show();
			}
		}
		public void readysearch(String name) {
		}
		/**
		 * The scan button in the address dialog starts a full sweep only when WiFi is on.
		 */
		public void scan(String value) {
			if (manager.isWifiEnabled()) {
				StartProgressBar(phoneIPAddrStr, 0);
			} else {
				PromptForWifi();
			}
		}
	}
	
	/**
	 * Sends whatever text is entered as one key name.
	 */
	private class OnTestListener implements EditTextDialog.ReadyListener {
		public void ready(String name) {
			DoPress(name);
		}
		public void readysearch(String name) {
		}
		public void scan(String value) {
		}
	}
	
	/**
	 * Both entry points load the text into the shared outer fields and start the timed sender;
	 * only readysearch also presses Enter at the end.
	 */
	private class OnTimerReadyListener implements EditTextDialog.ReadyListener {
		public void ready(String name) {
			if (name!=null && name.length()!=0) {
				// THis will divide up the string to send the characters 1 at a time
				searchStringArray = name.toCharArray();
				searchStringPos = 0;
				searchStringLen = name.length();
				bDoEnter = false;
				SendCharactersToDevice();
				
			}
		}
		public void readysearch(String name) {
			if (name != null && name.length()!=0) {
				// THis will divide up the string to send the characters 1 at a time
				searchStringArray = name.toCharArray();
				searchStringPos = 0;
				searchStringLen = name.length();
				bDoEnter = true;
				SendCharactersToDevice();
			}
		}
		public void scan(String value) {
		}
		
		/**
		 * Runs on the UI thread: each run sends "LIT_" plus one character, then schedules the
		 * next. The wait after characters 1 to 9 is 550 ms, after 10 to 13 it is 375 ms, and after
		 * that 200 ms. For example, "hello" goes out at 0, 550, 1100, 1650 and 2200 ms.
		 */
		private void SendCharactersToDevice() {
			// Send one character per run, slowing down less as the text grows
			final Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				public void run() {
					DoPress("LIT_" + searchStringArray[searchStringPos]);
					searchStringPos++;
					long delay;
					if (searchStringPos < 10) {
						delay = 550;
					} else if (searchStringPos < 14) {
						delay = 375;
					} else {
						delay=200;
					}

					// After the last character, the counters reset, and Enter is pressed only when
					// the text came through readysearch.
					if (searchStringPos < searchStringLen) {
						handler.postDelayed(this, delay);
					} else {
						searchStringPos = 0;
						searchStringLen = 0;
						if (bDoEnter) {
							DoPress("Enter");
						}
					}
				}
			};
			handler.post(runnable);
		}
		
	}
	
	/**
	 * The progress of the timed character sender, shared by every run of its Runnable.
	 */
	private int searchStringPos;
	private int searchStringLen;
	private String searchString;
	private char[] searchStringArray;
	/**
	 * Static, so the Enter choice is shared by every instance of this activity.
	 */
	private static boolean bDoEnter = false;
	
	/**
	 * Used when WiFi gives no address: returns the first non-loopback address on any interface
	 * whose name contains "eth", or "(UNKNOWN)", which fails ValidateIPAddress.
	 */
	private String getAltIPAddress() {
		try {
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        NetworkInterface intf = en.nextElement();
		        if (intf.getName().contains("eth")) {
			        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			            InetAddress inetAddress = enumIpAddr.nextElement();
			            if (!inetAddress.isLoopbackAddress()) {
			                String ipAddress=inetAddress.getHostAddress().toString();
			                return ipAddress;
			            }
			        }
		        }
		    }
		} catch (SocketException ex) {
		}
		return "(UNKNOWN)";
	}
	
	/**
	 * Shows every non-loopback address on every interface in one toast. The list starts with ", "
	 * because each address is appended after a separator.
	 */
	private void DoTestCommand() {
		
		// List every non-loopback address of this device
		String sAllAddresses = "";
		try {
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        NetworkInterface intf = en.nextElement();
		        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		            InetAddress inetAddress = enumIpAddr.nextElement();
		            if (!inetAddress.isLoopbackAddress()) {
		                String ipAddress=inetAddress.getHostAddress().toString();
		                sAllAddresses = sAllAddresses + ", " + ipAddress;
		            }
		        }
		    }
		} catch (SocketException ex) {
		}
		Toast.makeText(this, "IP Addresses: " + sAllAddresses, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The typed address goes to IPAddressListener.ready; the dialog's scan function goes to
	 * IPAddressListener.scan.
	 */
	private void PromptForIPAddress() {
		EditTextDialog myDialog = new EditTextDialog(this, "Enter IP Address", "Auto detect could not find a Roku player on your network. Enter the IP address of your Roku:", "", new IPAddressListener(), EditTextDialog.FUNCTION_SCAN);
		myDialog.show();
	}
	
	public void DebugMsg(String message) {
	}
    
	/**
	 * Runs on the UI thread. HTTP_STATUS_ERROR_SEND_KEY_UP sends a key up for "up" with the pending
	 * reset flag set. HTTP_STATUS_OK_QUERY_APPS opens ListChannels with the XML held by rokuHTTP.
	 */
	private Handler httpHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
					// Key send errors
					DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
					break;
				// A failed key-up is answered with another key-up for "up", with rokuHTTP's
				// pending reset flag set.
				case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_UP:
					DoKeyUp("up", true);
					break;
				case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS:
					// Querying the installed apps failed
					DebugMsg("HTTP error querying apps");
					// The error text is read from the static field RokuHTTP.sErrorString, which
					// the failed query is expected to have filled.
					Toast.makeText(RokuRemote.this, "Communications Error searching for apps: " + RokuHTTP.sErrorString, Toast.LENGTH_LONG).show();
					break;
				case RokuHTTP.HTTP_STATUS_OK_QUERY_APPS:
					// Apps list received, show the channels
					Intent myIntent = new Intent(RokuRemote.this.ActivityContext, ListChannels.class);
					myIntent.putExtra("IPADDRESS", prefIPAddress);
					// The apps XML is read from rokuHTTP after it reports success, and handed to
					// ListChannels with the address.
					myIntent.putExtra("XML", rokuHTTP.xmlString);
					startActivity(myIntent);
					break;
			}
		}
	};

	/**
	 * Returns at once; the apps list or an error arrives later through httpHandler.
	 */
	public void GetChannels() {
		rokuHTTP.QueryApps(httpHandler);
	}

	public static String removeSpaces(String s) { 
		if (s == null)
			return "";
		else
			return s.replaceAll(" ", "").replaceAll("(\\r|\\n)","");
	}
}
