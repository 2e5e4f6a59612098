/*
 * Shows a dialog with a message, one text field and up to four buttons, and hands the entered text
 * to a ReadyListener. The function code given to the constructor decides which optional button
 * appears: FUNCTION_SEARCH_NOW shows only Search Now, FUNCTION_SCAN only Scan, and any other
 * value, such as FUNCTION_SIMPLE, shows neither. OK, Search Now and Scan each pass the field's
 * current text to ready, readysearch or scan respectively and then dismiss the dialog. Cancel
 * dismisses without calling the listener.
 */
package com.quamevio.rokuremote;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextDialog extends Dialog
{
	private String label;
	private String message;
	private String text;
	private ReadyListener readyListener;

	public static final int FUNCTION_SIMPLE=1;
	public static final int FUNCTION_SEARCH_NOW=2;
	public static final int FUNCTION_SCAN=3;
	
	
  	EditText etText;
  	TextView tvMessage;
  	
  	
  	boolean doSearch;  	
  	boolean doScan;
  	
	/**
	 * Only stores its arguments and flags; the views are created later in onCreate.
	 */
	public EditTextDialog(Context context, String label, String message, String text, ReadyListener readyListener, int function) 
	{
		super(context);
		this.text = text;
		this.label = label;
		this.message = message;
		this.readyListener = readyListener;
		
	  	doSearch=false;
	  	doScan=false;
	  	
	  	if (function==FUNCTION_SEARCH_NOW)
	  		doSearch=true;

	  	if (function==FUNCTION_SCAN)
	  		doScan=true;
		
	}

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.edittext);
	 
		setTitle(label);
	 
	  	Button buttonOK = (Button) findViewById(R.id.btOK);
	  	buttonOK.setOnClickListener(new OKListener());      

	  	Button buttonCancel = (Button) findViewById(R.id.btCancel);
	  	buttonCancel.setOnClickListener(new CancelListener());      
	  	
	  	Button buttonSearchNow = (Button) findViewById(R.id.btSearchNow);
	  	buttonSearchNow.setOnClickListener(new SearchNowListener());      
	  	
	  	Button buttonScan = (Button) findViewById(R.id.btScan);
	  	buttonScan.setOnClickListener(new ScanListener());      

	  	
	  	if (doSearch==true)
	  	{
	  		buttonSearchNow.setVisibility(View.VISIBLE);
	  	}
	  	else
	  	{
	  		buttonSearchNow.setVisibility(View.GONE);
	  	}

	  	if (doScan==true)
	  	{
	  		buttonScan.setVisibility(View.VISIBLE);
	  	}
	  	else
	  	{
	  		buttonScan.setVisibility(View.GONE);
	  	}
	  	
	  	etText = (EditText) findViewById(R.id.etText);
	  	tvMessage = (TextView) findViewById(R.id.tvMessage);	  	
	  	tvMessage.setText(message);

	}

	private class CancelListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
		  EditTextDialog.this.dismiss();
		}
	}

	private class OKListener implements View.OnClickListener 
	{    
		public void onClick(View v) 
		{
		  // The listener runs before dismissal; String.valueOf gives the field's current text, an
		  // empty string when nothing was typed.
		  readyListener.ready(String.valueOf(etText.getText()));
		  EditTextDialog.this.dismiss();
		}
	}

	private class SearchNowListener implements View.OnClickListener 
	{    
		public void onClick(View v) 
		{
		  readyListener.readysearch(String.valueOf(etText.getText()));
		  EditTextDialog.this.dismiss();
		}
	}

	private class ScanListener implements View.OnClickListener 
	{    
		public void onClick(View v) 
		{
		  readyListener.scan(String.valueOf(etText.getText()));
		  EditTextDialog.this.dismiss();
		}
	}


	
	
	/**
	 * One callback per button that reports text, each receiving the field's contents.
	 */
	public interface ReadyListener
	{
		public void ready(String text);
		public void readysearch(String text);
		public void scan(String text);
	}
	
}
