/*
 * Screen for editing one device's settings. onCreate reads the default SharedPreferences into the
 * pref fields, opens the device database and fills the form from those fields. OK copies the form
 * back into the fields, stores them in SharedPreferences, then inserts or updates that device's
 * row and closes with RESULT_OK; Cancel closes with RESULT_CANCELED and saves nothing. The pref
 * fields are the state that links reading, saving and the database write, so the save must come
 * before the database update. isScannedDevice, set while reading, decides whether the IP address
 * can be edited and stored.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Prefs extends Activity {

	Button btOK;
	Button btCancel;
	

	String prefIPAddress;
	String prefSkin;
	String prefKeyboard;
	String prefName = "";
	String prefRokuID = "";
	String prefOrientation = "";
	
	CheckBox cprefVibrate;
	CheckBox cprefDisableScroll;
	
	Spinner cprefSkin;
	Spinner cprefKeyboard;
	Spinner cprefOrientation;
	
	EditText cprefIPAddress;
	EditText cprefName;
	
	TextView cprefRokuID;
	
	/**
	 * Holds this activity, so PrefsSave can look up the preferences from inside the OK button's
	 * listener.
	 */
	Context ActivityContext;

	
	/**
	 * AUTO is the value PrefsRead uses when no orientation has been stored.
	 */
	public final String PREF_ORIENTATION_AUTO = "Auto";
	public final String PREF_ORIENTATION_PORTRAIT = "Lock Portrait";
	public final String PREF_ORIENTATION_LANDSCAPE = "Lock Landscape";
		
	boolean prefVibrate = false;
	boolean prefDisableScroll = false;
	
	private CharSequence[] listofskins;
	private CharSequence[] listofkeyboards;
	private CharSequence[] listoforientations;
	
	DBAdapter db;
	Cursor mCursor = null;
	
	/**
	 * True when the stored RokuID is not a valid IP address; for such a device the IP field is
	 * locked and the IP and RokuID are never rewritten.
	 */
	boolean isScannedDevice = false;
/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Resources res = getResources();

    // The index helpers search these arrays, so a position they return selects the right spinner
    // item only if the spinner lists the same entries in the same order.
    listofskins = res.getTextArray(R.array.skins);
    listofkeyboards = res.getTextArray(R.array.keyboards);
    listoforientations = res.getTextArray(R.array.orientation);

    ActivityContext = this;
    
    // Has to run before the widgets are filled below, because it sets the pref fields and
    // isScannedDevice that they read.
    PrefsRead();

	db = new DBAdapter(this);
	// The database stays open for the life of the activity and is closed in onDestroy.
	db.open();

    setContentView(R.layout.custompref);
    
    
	cprefRokuID = (TextView) findViewById(R.id.cprefRokuID);
	cprefIPAddress = (EditText) findViewById(R.id.cprefIPAddress);
	cprefName = (EditText) findViewById(R.id.cprefName);
    
	cprefSkin = (Spinner)findViewById(R.id.cprefSkin);
    cprefKeyboard = (Spinner)findViewById(R.id.cprefKeyboard);
    cprefVibrate = (CheckBox)findViewById(R.id.cprefVibrate);
    cprefDisableScroll = (CheckBox)findViewById(R.id.cprefDisableScroll);
    cprefOrientation = (Spinner)findViewById(R.id.cprefOrientation);
    btOK = (Button)findViewById(R.id.btOK);
    
    //Listen for the user pressing the OK button
    btOK.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {

			// A scanned device's IP field is disabled and is not saved, so there is nothing to
			// validate.
			if (isScannedDevice){
	        	//Save the preferences
	        	PrefsSave();
				
				//Update the database
				DBUpdateDevice();

				//close the activity
				Intent intent=new Intent();
	        	// The result intent has no extras; the caller gets only the result code.
	        	setResult(RESULT_OK, intent);
	        	finish();
			} else {
			    // For a manual device the typed address becomes both the IP and the RokuID. If it
			    // is invalid, a toast is shown and the activity stays open so it can be corrected.
			    if (RokuRemote.ValidateIPAddress(cprefIPAddress.getText().toString())){
		        	//Save the preferences
		        	PrefsSave();
					
					//Update the database
					DBUpdateDevice();

					//close the activity
					Intent intent=new Intent();
		        	setResult(RESULT_OK, intent);
		        	finish();
			    } else {
			    	Toast.makeText(Prefs.this, "Invalid IP address", Toast.LENGTH_SHORT).show();
			    }
			}
	


        }
    });

    
    //Listen for the user pressing the Cancel button
    btCancel = (Button)findViewById(R.id.btCancel);
    btCancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	Intent intent=new Intent();
        	setResult(RESULT_CANCELED, intent);
        	finish();
        }
    });

    //populate the activity with the preferences
    cprefRokuID.setText(prefRokuID);
    if (isScannedDevice){
    	cprefIPAddress.setEnabled(false);
    } else {
    	cprefIPAddress.setEnabled(true);
    }
    cprefIPAddress.setText(prefIPAddress);
    cprefName.setText(prefName);
    // A stored value that is not in the list selects the first item.
    cprefKeyboard.setSelection(KeyboardIndex(prefKeyboard));
    cprefSkin.setSelection(SkinIndex(prefSkin));
    cprefVibrate.setChecked(prefVibrate);
    cprefDisableScroll.setChecked(prefDisableScroll);
    cprefOrientation.setSelection(OrientationIndex(prefOrientation));
    
       
}

private void PrefsRead(){
	// Get the preferences from the system
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

	prefIPAddress = prefs.getString("IP_Address", "");
	prefSkin = prefs.getString("Skin", "Desert");
	prefKeyboard = prefs.getString("Keyboard", "Alpha");
	prefVibrate = prefs.getBoolean("Vibrate", false);
	prefDisableScroll = prefs.getBoolean("DisableScroll", false);
	prefName = prefs.getString("Name", "");
	prefRokuID = prefs.getString("RokuID", "");
	prefOrientation = prefs.getString("Orientation", PREF_ORIENTATION_AUTO);
	
	//Test the prefRokuID to see which type of device we are working with
	if (!RokuRemote.ValidateIPAddress(prefRokuID)){
		isScannedDevice = true;
	} else {
		isScannedDevice = false;
	}
}

private void PrefsSave(){
	// Save the preferences into the system

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityContext);
	SharedPreferences.Editor ed = prefs.edit();

	// getSelectedItem returns Object, so the cast assumes that the spinner holds strings.
	prefKeyboard = (String) cprefKeyboard.getSelectedItem();
    prefSkin = (String) cprefSkin.getSelectedItem();
    prefVibrate = cprefVibrate.isChecked();
    prefDisableScroll = cprefDisableScroll.isChecked();
    prefName = cprefName.getText().toString();
    prefOrientation = (String) cprefOrientation.getSelectedItem();
    
    // Only a manual device rewrites these two keys, and it always keeps them equal; a scanned
    // device keeps the values it already had.
    if (!isScannedDevice){
    	prefRokuID = cprefIPAddress.getText().toString();
    	prefIPAddress = prefRokuID;
    	
    	ed.putString("IP_Address", prefIPAddress);
        ed.putString("RokuID", prefRokuID);
    }

	ed.putString("Keyboard", prefKeyboard);
    ed.putString("Skin", prefSkin);
    ed.putBoolean("Vibrate", prefVibrate);
    ed.putString("Name", prefName);
    ed.putString("Orientation", prefOrientation);
    ed.putBoolean("DisableScroll", prefDisableScroll);
    // commit writes synchronously, so the values are stored before DBUpdateDevice runs and the
    // activity finishes.
    ed.commit();
}   


/**
 * Case-insensitive linear search. The break leaves i at the match; with no match the loop ends
 * with i equal to the length, which is reset to 0. For example, "desert" matches an entry
 * "Desert", and an unknown name gives 0.
 */
private int SkinIndex(String sSkin)
{
    int i = 0;
    for (i=0; i< listofskins.length;i++) {
    	if (sSkin.equalsIgnoreCase(listofskins[i].toString())){
    		break;
    	}
    }
    if (i >= listofskins.length){
    	i=0;
    }
    return i;
}	

/**
 * Same search as SkinIndex, over the keyboard list.
 */
private int KeyboardIndex(String sKeyboard)
{
    int i = 0;
    for (i=0; i< listofkeyboards.length;i++) {
    	if (sKeyboard.equalsIgnoreCase(listofkeyboards[i].toString())){
    		break;
    	}
    }
    if (i >= listofkeyboards.length){
    	i=0;
    }
    return i;
}	

/**
 * Same search as SkinIndex, over the orientation list.
 */
private int OrientationIndex(String sOrientation)
{
    int i = 0;
    for (i=0; i< listoforientations.length;i++) {
    	if (sOrientation.equalsIgnoreCase(listoforientations[i].toString())){
    		break;
    	}
    }
    if (i >= listoforientations.length){
    	i=0;
    }
    return i;
}	


//This activity should close, so close the database.
@Override
public void onDestroy() {
    // close db connection if not already closed
	if (mCursor != null){
		// The cursor is closed before the database it was read from.
		mCursor.close();
	}
	if (db != null){
		db.close();
	}

	super.onDestroy();
}

//update the Device table in the database
//NOTE: only call this after the preferences have been save
private void DBUpdateDevice(){
	// Reads the pref fields that PrefsSave has just refreshed from the form; called earlier, it
	// would write the values loaded at start-up.
	int tmpVibrate;
	
	//set the value for Vibrate to an int
    if (prefVibrate){
    	// The device table stores Vibrate as an int.
    	tmpVibrate = DBAdapter.VIBRATE_TRUE;
    } else {
    	tmpVibrate = DBAdapter.VIBRATE_FALSE;
    }
	
	//look for the device
	mCursor = db.getDeviceByRokuID(prefRokuID);
	
	//If the device does not exist, then insert it, else update it
	if (mCursor == null) {
		// Only name, ID, IP, vibrate, skin and keyboard go to the table; orientation and
		// DisableScroll are kept only in SharedPreferences.
		db.insertDevice(prefName, prefRokuID, prefIPAddress, tmpVibrate, prefSkin, prefKeyboard);
	} else {
		//Device exists, so update it
		db.updateDevice(db.Device_DBID, prefName, prefRokuID, prefIPAddress, tmpVibrate, prefSkin, prefKeyboard);
		// Nulling the cursor after closing it stops onDestroy from closing it again.
		mCursor.close();
		mCursor = null;
	}
}



}
