/*
 * Shows the files saved in the RokuRemote folder on external storage as a list, and hands the
 * chosen file name back to the activity that started it. Picking a row sets a result intent that
 * carries the name and finishes the activity. A long press opens a context menu whose delete item
 * removes that file and rebuilds the list. InitListView runs both at creation and after each
 * delete. When the folder is missing or empty, it shows a toast and ends the activity as
 * cancelled.
 */
package com.quamevio.rokuremote;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ConfigList extends ListActivity {

	TextView tvTitle;
	ListView myListView;
	/**
	 * File names from File.list for the config folder. The adapter is built over this same array,
	 * so a list position indexes it directly in both click handlers.
	 */
	String[] filesInDir;
	private final int SUBMENU_DELETE=51;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.configlist);
        
        InitListView();   
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0,SUBMENU_DELETE,Menu.NONE,"Delete Config");
	}
	
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId())
        {
    		// The position comes from the long-pressed row, and the path is rebuilt the same way
    		// InitListView builds it. The list is then reloaded so filesInDir and the adapter stay
    		// aligned. If that was the last file, the reload finishes the activity with
    		// RESULT_CANCELED.
    		case SUBMENU_DELETE:
    			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    			DebugMsg("list pos:"+menuInfo.position+" id:"+menuInfo.id);
    			String FileName=filesInDir[menuInfo.position];
    			DebugMsg("filename:"+FileName);
    			
    			File root = Environment.getExternalStorageDirectory();
    			String AppDir=root + "/RokuRemote";
    			
    			String sdFileName=AppDir+"/"+FileName;
    			File f = new File(sdFileName);
    			f.delete();

    			InitListView();
    			break;
    		default:
    			return super.onContextItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	Bundle bundle = new Bundle();
        bundle.putString("Filename", filesInDir[position]); 
        Intent i = new Intent();
        i.putExtras(bundle);
        // The result code is 1, not RESULT_OK, so the caller must test for 1. The "Filename" extra
        // holds only the bare name, without the folder path.
        setResult(1, i);       	      
        finish();                                 //close menu
    }
    
    public void InitListView() {
    	tvTitle = (TextView)findViewById(R.id.tvTitle);
    	tvTitle.setText("Select a configuration");
    	
    	File root = Environment.getExternalStorageDirectory();
		String AppDir=root + "/RokuRemote";
		File dir = new File(AppDir);
		filesInDir=dir.list();
		// File.list returns null when the folder does not exist, so null and empty are handled the
		// same way.
		if (filesInDir==null || filesInDir.length<1) {         
          Toast
		  .makeText(this, "There are no saved config files to load.", Toast.LENGTH_LONG)
		  .show();
          setResult(RESULT_CANCELED);
          finish();             //close menu      
		}
		else {
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, filesInDir));
			// This is registered again on every reload; only the delete item is handled.
			registerForContextMenu(getListView());
		}		
    }
    
	public void DebugMsg(String s) {
	}
}
