/*
 * Shows a grid of apps parsed from an XML string passed in the intent and launches the one that is
 * tapped. onCreate parses the XML with XMLParse, then InitListView gives the grid an
 * IconicAdapter. The adapter's cell count comes from xmlparse.count, and each cell reads its name
 * and app id from xmlparse.results.RecordList at the same position. Icons are fetched from port
 * 8060 at the stored address. A tap calls launchApp with the record's app id, sets RESULT_OK and
 * closes the activity.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ListChannels extends Activity {

    public static final String TITLE_LIST_ARG_ID = "TITLE_LIST_ARG_ID";
    public static final String TITLE_LIST_ARG_URL = "TITLE_LIST_ARG_URL";
    public static final String TITLE_LIST_ARG_DESCRIPTION = "TITLE_LIST_ARG_DESCRIPTION";
	/**
	 * Set to this activity in onCreate. PrefsRead reads preferences through it, so PrefsRead works
	 * only after onCreate has run.
	 */
	public static Context AppContext = null;
	private boolean bInitComplete = false;
	int iTotalRecordCount = 0;
    public static final int PAGE_SIZE = 25;
    String sQueryID = "";
	Long lQueryID = new Long(0);
	String[] sParam = new String[20];
	int iParamCount = 0;
	String sParamType = "";
	private Handler handler = new Handler();
	private String sODataQuery = null;
	int iPageCurrent;
	GridView gView;
	
    String[] filesInDir;
    String[] listLabel1Array;
    String prefIPAddress;
    String prefSomething;
    private ProgressDialog MyDialog;
    TextView selection;
    Button btAddDevice;
    Button btCancel;
    private XMLParse xmlparse;

    private RokuHTTP rokuHTTP;

    private final int SUBMENU_DELETE = 51;

    /**
     * Rebuilds the grid when a message arrives, and dismisses the progress dialog only if one
     * exists.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            InitListView();
            if (MyDialog != null) {
                MyDialog.dismiss();
            }
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext = this;
        bInitComplete = false;
        
        xmlparse = new XMLParse();
        
        // finish() only schedules the close, so setContentView and InitListView below still run on
        // every path.
        Bundle extras = getIntent().getExtras();
        if (extras != null) 
        {
            this.prefIPAddress = extras.getString("IPADDRESS");
            String xmlstring = extras.getString("XML");
            rokuHTTP = new RokuHTTP(this.prefIPAddress, this);    

            // Without XML, nothing is parsed; a toast reports the failure and the activity closes.
            if ( xmlstring != null ) {
            	
	            xmlparse.Parse(xmlstring);
            	
            } else {
            	String s = "Query failed.";
            	Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            	finish();
            }
            
        }
        else {
        	Toast.makeText(getApplicationContext(), "Missing IP Address", Toast.LENGTH_LONG).show();
        	finish();
        }
        
        this.setContentView(R.layout.titlelist);        
        
		gView = (GridView) findViewById(R.id.gallery);

        InitListView();
    	
    }
    
	public void onClick(View v) {
		final ImageView button = (ImageView) v;
		if (button != null) {
			  String  sTag = button.getTag().toString();
		}
	}


    @Override
    public void onResume() {
        super.onResume();
    }

    public void onDestroy() {
    	super.onDestroy();
    }


	/**
	 * The selected list item is launched
	 */
    
    public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes RecordList directly, so the records must stay in the order the grid
		// shows them.
		XMLParseResults.Record  xParseRec = xmlparse.results.RecordList.get(position);

		rokuHTTP.launchApp(xParseRec.sAppID);
		
		setResult(RESULT_OK);
		finish();
		
		
    }
    

	 public void InitListView() {
		 
		ArrayList<String> label1List = new ArrayList<String>();
	    
	    // The array is only sized to xmlparse.count. toArray from the empty list leaves every slot
	    // null, but the array's length is what sets how many cells the adapter reports.
	    listLabel1Array = new String[ xmlparse.count ];
	    
        label1List.toArray(listLabel1Array);
 
       gView.setAdapter(new IconicAdapter(this));
       
       // Reads the same RecordList by position, launches that app and closes with RESULT_OK.
       gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
  				XMLParseResults.Record  xParseRec = xmlparse.results.RecordList.get(position);

  				rokuHTTP.launchApp(xParseRec.sAppID);
  			
  				setResult(RESULT_OK);
  				finish();
  				
  	    	}
  	    });        
    }

    /**
     * Checks only that default preferences can be obtained; no values are read into fields.
     */
    public void PrefsRead() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ListChannels.AppContext);
		if (prefs == null) {
			DebugMsg("prefs - not found");
		}
	}

    public void DebugMsg(String msg) {
        Log.d("BetNetSrc - ListChannels.", msg);
        
    }
	
    /**
     * Parses s as a decimal int and returns -1 when s is null or not a number, so an input of "-1"
     * gives the same result as a failure.
     */
    int sToi(String s) {
		int i = -1;
		try {
			i = Integer.parseInt(s);
		} catch(NumberFormatException e){}

		return i;
	}   
    
    /**
     * Keeps a cell's label and icon views in the cell's tag so getView does not have to look them
     * up again.
     */
    static public class ViewHolder {
        public ImageView image;
        public TextView text1;
    }
    
    
    /**
     * Uses listLabel1Array only for its length; the text and icon of each cell come from
     * RecordList at the same position.
     */
    class IconicAdapter extends ArrayAdapter {
        Activity                        context;
        public ImageLoader      imageLoader;
    	
        IconicAdapter(Activity context) {
          super(context, R.layout.titlelistitem, listLabel1Array);
          this.context=context;
          imageLoader=new ImageLoader(context.getApplicationContext(), R.drawable.ic_menu_play_clip);
        }
        
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View               vi=convertView;

            vi = convertView;
            LayoutInflater inflater = context.getLayoutInflater();

            XMLParseResults.Record xParseRec = xmlparse.results.RecordList.get(position);
            String   sLabel1 	= xParseRec.sAppName;
            // Built from prefIPAddress, the fixed port 8060 and the record's app id, so a record
            // with id 12 gives a URL ending in /query/icon/12.
            String   sURL 		= "http://" + prefIPAddress + ":8060/query/icon/" + xParseRec.sAppID;
            
            ViewHolder holder;
            // A recycled view already carries its holder; only new cells are inflated and tagged.
            if(convertView==null){
                vi = inflater.inflate(R.layout.titlelistitem, null);
                
                TextView label = (TextView)vi.findViewById(R.id.label);

                ImageView icon = (ImageView)vi.findViewById(R.id.icon);
                // fill holder
                holder = new ViewHolder();
                holder.text1 = label;
                holder.image = icon;
                //put holder in vi
                vi.setTag(holder);
            }
            // else get holder back... much faster than inflate
            holder = (ViewHolder)vi.getTag();
            
      	  	// Tags the icon view with the URL it should now show, replacing the tag from its
      	  	// previous position.
      	  	holder.image.setTag(sURL);
            holder.text1.setText(sLabel1);

            if ( ( sURL != null ) && ( sURL.length() > 0 ) ){
      	       imageLoader.DisplayImage(sURL, context, holder.image);
            }
            return vi;
        }
    }
}
