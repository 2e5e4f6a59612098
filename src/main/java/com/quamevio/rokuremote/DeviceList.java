/*
 * Shows the Roku devices stored in the database, merged with those found by a network search, and
 * returns the one the user picks to the calling activity. InitListView runs the DeviceManager
 * search and stores any found device that has no row yet under a placeholder name. It then reads
 * every database row into three parallel static arrays that IconicAdapter draws by position. Row
 * buttons, a long-press menu and the add-by-IP dialog change the rows and rebuild the list through
 * InitListView. The activity ends with RESULT_OK and a "FUNCTION" extra of "SELECTED" or "SCAN",
 * or with RESULT_CANCELED. The mCursor field is shared by all database helpers, and several of
 * them read the db's Device_ fields right after a lookup.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class DeviceList extends ListActivity
{

	/**
	 * Set to this activity in onCreate; PrefsRead and the rename dialog use it as their Context.
	 */
	public static Context AppContext =null;
	
	DeviceManager devMgr;
	
	Cursor mCursor;

	DBAdapter db;

	TextView tvTitle;
	
	Button btAddDevice;
	Button btCancel;

	String prefName = "";
	String prefRokuID = "";
	String prefIPAddress;

	
	ListView myListView;
	TextView selection;
	
	/**
	 * Index i in listNameArray, deviceIDArray and scannedArray describes the same database row, in
	 * the order getAllDevices returns, and equals that row's list position; each InitListView call
	 * replaces all three.
	 */
	static String[] listNameArray;
	static String[] deviceIDArray;

	static Boolean[] scannedArray;
	
	String[] filesInDir;


	/**
	 * Item id of the single context-menu entry, matched in onContextItemSelected.
	 */
	private final int SUBMENU_DELETE = 51;


	/**
	 * Gets called at the creation of this view
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Assigned before anything else so later dialogs and preference reads have a Context.
		AppContext = this;
		
		this.db = new DBAdapter(this);
	    // Opened once here and closed in onDestroy; every list build and button handler goes
	    // through it.
	    this.db.open();

		// Android requires requestWindowFeature before setContentView, otherwise it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);


		btAddDevice = (Button) findViewById(R.id.btAddDevice);
		btAddDevice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				PromptForIPAddress();
			}
		});

		btCancel = (Button) findViewById(R.id.btCancel);
		btCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Cancel returns no intent, so the caller gets no DEVICEID.
				setResult(RESULT_CANCELED, null);

				finish();
			}
		});

		
		// Builds the list, which first runs the SSDP search on this thread and waits until no
		// reply arrives within the socket timeout.
		InitListView();


	}  // onCreate

	
	public void onDestroy()
	{
		// Helpers set mCursor to null after closing it, so it is non-null here only if a handler
		// left a cursor assigned.
		if (mCursor!=null)
		{
			mCursor.close();
		}
		
		if (db!=null)
		{
			db.close();
		}
	
		super.onDestroy();
	}
	
	
	/**
	 * A new DeviceManager resets the shared device count to zero before locate refills the static
	 * ID and address arrays; search errors are only printed, so the list still builds from
	 * whatever was recorded and from the database.
	 */
	private void findDevices()
	{

		try
		{
			devMgr = new DeviceManager("blah");
			DeviceManager.locate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	/**
	 * Registered on the list in InitListView, so it applies to whichever row was long-pressed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		//NOTE:  Actions for this context menu are handled in onContextItemSelected()

		menu.add(0, SUBMENU_DELETE, 0, "Forget This Device");
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case (SUBMENU_DELETE):
		{
			AdapterView.AdapterContextMenuInfo menuInfo;
			// menuInfo.position is the row index into deviceIDArray.
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			DebugMsg("list pos:" + menuInfo.position + " id:" + menuInfo.id);

			String sRokuID = deviceIDArray[menuInfo.position];
			
			if (sRokuID != null)
			{
				mCursor = db.getDeviceByRokuID(sRokuID);
				
				if (mCursor != null)
				{
					// The first column's long is taken as the row key passed to deleteDevice.
					Long dbID = mCursor.getLong(0);
					mCursor.close();
					
					db.deleteDevice(dbID);
					
					// Rebuilds so the deleted row and its array entries disappear.
					InitListView();

				}
				else
				{
					Toast.makeText(this, "Problem finding record", Toast.LENGTH_SHORT).show();	
				}
				
			}
			else
			{
				Toast.makeText(this, "Problem removing record", Toast.LENGTH_SHORT).show();
			}
			
			// True marks the item handled; any other item id falls through to the superclass.
			return true;

		}

		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Tapping a row returns the same result as its Select button.
	 */
	@Override
	public void onListItemClick(android.widget.ListView parent, View v,
			int position, long id)
	{
		//user has selected a device, so send activity result and "this device" info
		//to the calling activity

		String sRokuID = deviceIDArray[position];
		
		Bundle bundle = new Bundle();
		bundle.putString("DEVICEID", sRokuID);
		bundle.putString("FUNCTION", "SELECTED");
		Intent i = new Intent();
		i.putExtras(bundle);
		
		setResult(RESULT_OK, i);

		finish();

	}
	
	
	/**
	 * Runs the search, adds unknown scanned devices, then rebuilds the arrays and adapter from the
	 * whole table, so stored devices not seen in this scan still appear.
	 */
	public void InitListView()
	{
		findDevices();
	
		
		for (int i = 0; i < devMgr.numDevices; i++)
		{
			//check for name of device in the db.  if it does not exist, add it to db
			String sID = devMgr.deviceID[i];

			String sName = DBDeviceNameLookup(sID, devMgr.deviceIPAddress[i]);
			
			if (sName==null)
			{
				// Takes the first free placeholder; for example, if rows named "Unknown 1" and
				// "Unknown 2" exist, the new device gets "Unknown 3", and once all four are taken
				// every further one gets plain "Unknown".
				if (DBDeviceNameUsed("Unknown 1")==null)
				{
					sName="Unknown 1";
				}
				else if (DBDeviceNameUsed("Unknown 2")==null)
				{
					sName="Unknown 2";
				}
				else if (DBDeviceNameUsed("Unknown 3")==null)
				{
					sName="Unknown 3";
				}
				else if (DBDeviceNameUsed("Unknown 4")==null)
				{
					sName="Unknown 4";
				}
				else
				{
					sName="Unknown";
				}
				
				String sIPAddress = devMgr.deviceIPAddress[i];
				
				// Stored with the same "Desert" and empty-string values that DBUpdateDevice
				// writes.
				db.insertDevice(sName, sID, sIPAddress, 1, "Desert", "");
				
			}
			
		}
		
		mCursor = db.getAllDevices();
		// The cursor must be on the first row before the loop reads columns; the loop moves it
		// forward once per record.
		mCursor.moveToFirst();
		
		ArrayList<String> deviceList = new ArrayList<String>();
		ArrayList<String> idList = new ArrayList<String>();
		ArrayList<Boolean> scannedList = new ArrayList<Boolean>();
		
		int numRecords = mCursor.getCount();
		
		for (int i=0; i< numRecords; i++)
		{
			
			String sName = mCursor.getString(1);	//get device name from db
			String sID = mCursor.getString(2);	//get device ID from db
			String sIPAddress = mCursor.getString(3);
			
			deviceList.add(sName + " ("+sIPAddress+")");
			idList.add(sID);
			// True only when this scan reported a device whose ID equals the stored ID exactly.
			if (devMgr.findDevice(sID)==devMgr.NOT_FOUND)
			{
				//device is not found by SSDP scan, so mark it on screen as not available
				scannedList.add(false);
			}
			else
			{
				scannedList.add(true);
			}

			mCursor.moveToNext();
		}
		
		mCursor.close();
		mCursor=null;
		
		// Sized to the row count, so an empty table gives zero-length arrays and an empty list.
		listNameArray = new String[numRecords];
		deviceList.toArray(listNameArray);
		
		deviceIDArray = new String[numRecords];
		idList.toArray(deviceIDArray);

		scannedArray = new Boolean[numRecords];
		scannedList.toArray(scannedArray);
	
		
		IconicAdapter ia = new IconicAdapter(this);
		ia.isEmpty();
		setListAdapter(ia);
		// Attaches the context menu to the list on each rebuild.
		registerForContextMenu(getListView());
	}
	

	private String DBDeviceNameLookup(String sID, String sIPAddress)
	{
		String sReturn=null;
		
		mCursor = db.getDeviceByRokuID(sID);
		
		if (mCursor!=null)
		{
			sReturn = db.Device_Name;
			
			//if ip address has changed, update the db
			if (!sIPAddress.equals(db.Device_IPAddress))
			{
				db.updateDeviceName(db.Device_DBID, db.Device_Name, db.Device_RokuID, sIPAddress);
			}
	
			CloseCursor();
		
		}
		
		return sReturn;
	}
	
	/**
	 * Despite the parameter name this looks up a name: returns it when some row already uses it,
	 * else null, so callers test only for null.
	 */
	private String DBDeviceNameUsed(String sID)
	{
		String sReturn=null;
		
		mCursor = db.getDeviceByName(sID);
		
		if (mCursor!=null)
		{
			sReturn = db.Device_Name;
			CloseCursor();
		}
		
		return sReturn;
	}
	

	/**
	 * Requires mCursor to be non-null.
	 */
	private void CloseCursor()
	{
		mCursor.close();
		mCursor = null;
	}
	

	/**
	 * Upserts the pref fields keyed by prefRokuID: inserts when no row has that ID, otherwise
	 * overwrites the row found by the lookup.
	 */
	private void DBUpdateDevice()
	{

		int tmpVibrate=DBAdapter.VIBRATE_TRUE;
		//check for this device in the db.  if it doesn't exist, add a new db entry.
		mCursor = db.getDeviceByRokuID(prefRokuID);

		if (mCursor == null)
		{
			db.insertDevice(prefName, prefRokuID, prefIPAddress, tmpVibrate, "Desert", "");
		}
		else
		{

			db.updateDevice(db.Device_DBID, prefName, prefRokuID, prefIPAddress, tmpVibrate, "Desert", "");

			CloseCursor();
		}

	}
	

	/**
	 * Reads the "IP_Address" preference, defaulting to an empty string; needs AppContext to have
	 * been set by onCreate.
	 */
	public void PrefsRead()
	{
		SharedPreferences prefs;

		prefs = PreferenceManager.getDefaultSharedPreferences(AppContext);
		
		if (prefs!=null)
		{	
			prefIPAddress = prefs.getString("IP_Address", "");				
			
			DebugMsg("prefs - found, IP address =" + prefIPAddress);
			
		}
		else
			DebugMsg("prefs - not found");

	}
	

	private void PromptForIPAddress()
	{
		// FUNCTION_SCAN shows the dialog's Scan button; OK reaches IPAddressListener.ready and
		// Scan reaches its scan method.
		EditTextDialog myDialog = new EditTextDialog(this, "Enter IP Address", "Enter the IP address of your Roku device:", "", new IPAddressListener(), EditTextDialog.FUNCTION_SCAN);
		myDialog.show();
	}

	
	/**
	 * getCount reads listNameArray, so the adapter must be built after InitListView has filled the
	 * arrays.
	 */
	class IconicAdapter extends ArrayAdapter
	{
		Activity context;

		public int getCount()
		{
			return listNameArray.length;
		}

		IconicAdapter(Activity context)
		{
			super(context, R.layout.devicelistitem, listNameArray);
			this.context = context;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Each call builds a new row view and binds its three buttons to this position.
			View row = context.getLayoutInflater().inflate(R.layout.devicelistitem, null);

	        TextView label = (TextView) row.findViewById(R.id.label);
	        label.setText(listNameArray[position]);
			
	        final int thePosition = position;
	        
	 	    Button btnSelect = (Button) row.findViewById(R.id.btSelect); 	    
	 	    btnSelect.setOnClickListener(new View.OnClickListener() {           	      
	 	      public void onClick(View v) 
	 	        {       
	 	    	   // Same result as tapping the row itself.
	 	    	   String sRokuID = deviceIDArray[thePosition];
	 	    	  	 		
	 	    	   Bundle bundle = new Bundle();
	 	       	   	
	 	    	   bundle.putString("DEVICEID", sRokuID);
	 	    	   bundle.putString("FUNCTION", "SELECTED");
	 	       	   	Intent i = new Intent();
	 	       	   	i.putExtras(bundle);
	 	       	   	
	 	       	   	setResult(RESULT_OK, i);
	 	       		finish();
	 	       		
	 	        }
	 	      
	 	      });
			
	 	    Button btnRename = (Button) row.findViewById(R.id.btRename);
	 	    btnRename.setOnClickListener(new View.OnClickListener()
	 	    {
				public void onClick(View v)
				{
					String sRokuID = deviceIDArray[thePosition];
					
					// Fills the db Device_ fields that the rename dialog shows and its OK handler
					// writes back; the cursor itself is not needed after that.
					mCursor = db.getDeviceByRokuID(sRokuID);

					// Null means no row holds this ID.
					if (mCursor == null)
					{
						Toast.makeText(DeviceList.this, "Invalid Roku ID.  (reason unknown)", Toast.LENGTH_SHORT).show();	
					}
					else
					{
						mCursor.close();
					
						// The field starts with the current name; OK saves its whole text as the
						// new name, keeping the row's ID and address, then rebuilds the list.
						AlertDialog.Builder alert = new AlertDialog.Builder(AppContext);
	
						alert.setTitle("Rename Roku");   
						alert.setMessage("Enter the name of this Roku box");
	
						// Set an EditText view to get user input 
						final EditText input = new EditText(AppContext);
						input.setText(db.Device_Name);
						alert.setView(input);
	
						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  String value = input.getText().toString();
					    	  
						  db.Device_Name = value;
						  
						  db.updateDeviceName(db.Device_DBID, db.Device_Name, db.Device_RokuID, db.Device_IPAddress);
							
						  InitListView();
						}
						});
	
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
						    // Canceled.
						  }
						});
			    
						alert.show();
						
					}
					
				}
			});

			
 	    // Same removal as the context menu's Forget entry.
 	    Button btnForget = (Button) row.findViewById(R.id.btForget); 	    
 	    btnForget.setOnClickListener(new View.OnClickListener() {           	      
 	      public void onClick(View v) 
 	        {       
 	    	  	String sRokuID = deviceIDArray[thePosition];
 	    	  	
 				mCursor = db.getDeviceByRokuID(sRokuID);

 				if (mCursor == null)
 				{
 					Toast.makeText(DeviceList.this, "Invalid Roku ID.  (reason unknown)", Toast.LENGTH_SHORT).show();	
 				}
 				else
 				{
				
 					Long dbID = mCursor.getLong(0);
 					mCursor.close();
				
 					db.deleteDevice(dbID);
				
 					InitListView();
 				}
 	        }
 	      
 	      });
 	    

 	    
	        ImageView icon = (ImageView) row.findViewById(R.id.icon);

	        // Green for a device seen in the latest scan, yellow for one known only from the
	        // database.
	        if (scannedArray[position]==true)
	        {
	        	icon.setImageResource(R.drawable.status_light_green);
	        }
	        else
	        {
	        	icon.setImageResource(R.drawable.status_light_yellow);
	        }
	        
			return (row);
		}
	}
	

	/**
	 * Has an empty body, so calls to it produce no output.
	 */
	public void DebugMsg(String s)
	{
	}

	
	
	/**
	 * Receives the add-device dialog's results.
	 */
	private class IPAddressListener implements EditTextDialog.ReadyListener
	{
		public void ready(String name)
		{
			
			if (name!=null)
			{
				name = name.replaceAll("\\n","");
				name = name.replaceAll(" ","");
			}
			
			if (RokuRemote.ValidateIPAddress(name))
			{
				prefIPAddress = name;
				prefName = "Unknown";
				
				// A manual entry uses its IP as its ID, so entering the same address again updates
				// that row instead of adding another.
				prefRokuID = name;
				
				DBUpdateDevice();
				
				InitListView();
				
			}
			
			else
			{
				// The list is rebuilt even when the input is rejected, then the error is shown.
				InitListView();
				Toast.makeText(DeviceList.this, "Invalid IP Address", Toast.LENGTH_SHORT).show();
			}
			
		}

		
		
		/**
		 * No action; the dialog shows its Search Now button only for FUNCTION_SEARCH_NOW, which
		 * this activity does not pass.
		 */
		public void readysearch(String name)
		{
			
		}

		
		/**
		 * Returns to the caller with FUNCTION "SCAN" and no DEVICEID; the entered text is ignored.
		 */
		public void scan(String value) 
		{
			Bundle bundle = new Bundle();
       	   	
			bundle.putString("FUNCTION", "SCAN");
			Intent i = new Intent();
       	   	i.putExtras(bundle);

       	   	setResult(RESULT_OK, i);
       		finish();
			
		}
	}


	
	
}  //DeviceList
