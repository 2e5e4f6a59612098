/*
 * Builds command URLs for a device's port 8060 and sends them or hands them off. The constructor
 * and SetIPAddress rebuild the base URL, and every request appends a command path to it. The app
 * list is fetched either on the calling thread or on a new thread that stores the reply text in
 * xmlString and reports the outcome to a Handler. Key press, down and up calls send nothing
 * themselves: each encodes the key name and passes the full URL to HTTPIntentService. status_msg,
 * xmlString and sErrorString hold whatever the last request wrote to them.
 */
package com.quamevio.rokuremote;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RokuHTTP 
{
	/**
	 * Paths appended to RokuURL; those ending in '/' take a key name or app ID straight after the
	 * slash.
	 */
	public static final String	PROC_QUERY_APPS			= "query/apps";
	public static final String	PROC_KEY_PRESS			= "keypress/";
	public static final String	PROC_KEY_DOWN			= "keydown/";
	public static final String	PROC_KEY_UP				= "keyup/";
	public static final String	PROC_LAUNCH				= "launch/";
	
	/**
	 * QueryApps puts HTTP_STATUS_OK_QUERY_APPS or HTTP_STATUS_ERROR_QUERY_APPS in both
	 * Message.what and arg1; handlers switch on these values.
	 */
	public static final int HTTP_STATUS_OK_SEND_KEY			= 1;
	public static final int HTTP_STATUS_ERROR_SEND_KEY_PRESS= 2;
	public static final int HTTP_STATUS_ERROR_SEND_KEY_UP	= 3;
	public static final int HTTP_STATUS_ERROR_SEND_KEY_DOWN	= 4;
	public static final int HTTP_STATUS_ERROR_QUERY_APPS	= 5;
	public static final int HTTP_STATUS_OK_QUERY_APPS		= 6;

	
	private static final int	RokuPort			= 8060;

	public String 		status_msg;				// Assume transactions get handled one at a time, no threads running in parallel
	private Context		mainActivity;
	private	String		RokuIPAddress;
	private	String		RokuURL;
	public String		xmlString;				// For laziness, copy response string into here
	/**
	 * Static, so one error text is shared by every instance; only QueryApps writes it, on a
	 * non-200 reply or a caught exception.
	 */
	public static String sErrorString = null;		// Latest http error string
	/**
	 * One empty parameter set reused by every client this object creates; nothing is added to it
	 * in this class.
	 */
	private HttpParams	httpParameters;
	
	public RokuHTTP(String IPAddress, Context context)
    {
		RokuIPAddress = IPAddress;
    	mainActivity = context;
    	// The trailing slash lets the PROC_ paths be appended directly, e.g. RokuURL +
    	// PROC_QUERY_APPS ends in ":8060/query/apps".
    	RokuURL = "http://" + RokuIPAddress + ":" + String.valueOf(RokuPort) + "/";
    	DebugMsg(	"RokuHTTP Init: " + RokuURL);
		httpParameters = new BasicHttpParams();
    }

	public void QueryDevices()
	{
	}
	
	public void SetIPAddress(String IPAddress)
	{
		RokuIPAddress = IPAddress;
    	RokuURL = "http://" + RokuIPAddress + ":" + String.valueOf(RokuPort) + "/";				// http://<ip>:8060/
	}
	
	// Old code, single threaded
	public void QueryAppsOLD()
	{
		String sURL;
		String NL;
		
		sURL = RokuURL + PROC_QUERY_APPS;		// query all the apps on the device
		
		// Cleared first, so after a failed query xmlString is null rather than holding an older
		// reply.
		xmlString = null;
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		try
		{
			HttpGet httpget = new HttpGet(sURL);					// GET the reqeust
			HttpResponse localHttpResponse = httpclient.execute(httpget);						// Execute it
			int responseCode = localHttpResponse.getStatusLine().getStatusCode();
			
			if (responseCode == 200)
			{
				BufferedReader br = new BufferedReader(new InputStreamReader(localHttpResponse.getEntity().getContent()));
				
				StringBuffer sb = new StringBuffer("");
				NL = System.getProperty("line.separator");
			    
				String line = "";
				while ((line=br.readLine()) != null) 
				{
					// Every line gets the platform separator appended, so a body "a", newline, "b"
					// is stored as "a" NL "b" NL, even if the body had no final newline.
					sb.append(line + NL);
				}
				br.close();
			      
			    String result = sb.toString();
	            xmlString = result;
			}
			else
			{
				// Error
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				// A non-200 body is only logged; xmlString stays null.
				localHttpResponse.getEntity().writeTo(ostream);
				DebugMsg("QueryApps HTTP CLIENT error: " + ostream.toString());
			}
		}
		catch(Exception e)
		{
			// The finally block still runs after this return, so the client is shut down on
			// failure as well.
			DebugMsg("QueryApps: FAIL! " + e.getMessage());
			return;
		}
		finally
		{
			// On every path, failures included
			httpclient.getConnectionManager().shutdown();
		}
	}
	public boolean QueryApps(final Handler handler)
	{
		boolean bRV;
		
		status_msg = "";
		xmlString = null;
        // Created on the caller's thread and filled in by the worker; it is sent once, at the end
        // of run().
        final Message msg = new Message();
        bRV = false;
		
        try
        {
        	// The request runs on this thread so the caller does not block; the result is known
        	// only when the handler receives the message.
        	Thread t = new Thread()
        	{
        		public void run() 
        		{
        			String sURL = RokuURL + PROC_QUERY_APPS;				// query all the apps on the device
    				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        			try
        			{
        				HttpUriRequest request = new HttpGet(sURL);
    					HttpResponse httpResponse = httpclient.execute(request);
    					int responseCode = httpResponse.getStatusLine().getStatusCode();
		            
    					StatusLine stline = httpResponse.getStatusLine();
    					// A missing status line counts as 400, so it takes the error branch.
    					int status = stline == null ? 400 : stline.getStatusCode();

    					if (status == 200)
    					{
    						status_msg = "";
    						
    						BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
						
    						StringBuffer sb = new StringBuffer("");
    						String NL = System.getProperty("line.separator");
		        
    						String line = "";
    						while ((line=br.readLine()) != null) 
    						{
    							sb.append(line + NL);
    						}
    						br.close();
		        	      
    						String result = sb.toString();
    						// Set before the message is sent, so a handler should read xmlString
    						// only after it receives HTTP_STATUS_OK_QUERY_APPS.
    						xmlString = result;
    						msg.arg1 = HTTP_STATUS_OK_QUERY_APPS;
    					}
    					else
    					{
    						// Error
    						ByteArrayOutputStream ostream = new ByteArrayOutputStream();
    						httpResponse.getEntity().writeTo(ostream);
    						sErrorString = ostream.toString();					
    						status_msg = "Query Apps HTTP CLIENT error: " + sErrorString;
    						msg.arg1 = HTTP_STATUS_ERROR_QUERY_APPS;
    					}
    				}
    				catch (ClientProtocolException e) 
    				{
    					msg.arg1 = HTTP_STATUS_ERROR_QUERY_APPS;	
    					status_msg = e.getMessage();
    					// getMessage() may return null, so status_msg and sErrorString can be null
    					// on this path.
    					sErrorString = status_msg;
    				} 
    				catch (IOException e2) 
    				{
    					msg.arg1 = HTTP_STATUS_ERROR_QUERY_APPS;
    					status_msg = e2.getMessage();
    					sErrorString = status_msg;
    				}
    				// On every path, failures included
    				httpclient.getConnectionManager().shutdown();
        			// what copies arg1, so a handler can switch on msg.what.
        			msg.what = msg.arg1;
        			handler.sendMessage(msg);
		        }	// End of running
        	};
        	t.start();	// Start the query thread
        	// true means only that the thread started; whether the query succeeded comes later
        	// through the handler.
        	bRV = true;	// now we're waiting  
        }
       	catch (Exception e)
        {
       		e.printStackTrace();
       		status_msg = e.getMessage();
       		// Normalised so callers get a non-null status_msg when the thread could not be
       		// started.
       		if (status_msg == null)
           		status_msg = "";
       		bRV = false;
        }
        
        return(bRV);
	}
	public void launchApp(String sAppID)
	{
		// The app ID is appended as given, without the encoding applied to key names.
		String sURL = RokuURL + PROC_LAUNCH + sAppID;
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(sURL);
		
		try 
		{
		    // Add data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        // An empty list gives an empty form body for the POST.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
	        String responseBody = EntityUtils.toString(response.getEntity());
			Log.d("RokuRemote", "response " + responseBody);
		    
		} 
		catch (ClientProtocolException e) 
		{
		} 
		catch (IOException e) 
	    {
	    }		
		// Reached after success or after either caught exception, so the client is released in
		// those cases.
		httpclient.getConnectionManager().shutdown();
	}
	
	// KeyPress
	public boolean SendKeyPress(String sKey, final Handler handler)
	{
        status_msg = "";
        
        // Example: key "Home" gives RokuURL + "keypress/Home"; characters that are not URL-safe
        // are percent-encoded, and a space becomes "+".
        String sURL = RokuURL + PROC_KEY_PRESS + DoEncode(sKey);
       	Intent sendIntent = new Intent(mainActivity, HTTPIntentService.class);		// Explicit intent specifying its own class
		sendIntent.putExtra("URL", sURL);
		sendIntent.putExtra(RokuRemote.BROADCAST_ACTION, RokuRemote.PRIVATE_ACTION);
		sendIntent.putExtra(RokuRemote.BROADCAST_PACKAGE, "com.quamevio.rokuremote");
		// Returns true once the service is started; the send itself and any result happen in
		// HTTPIntentService.
		mainActivity.startService(sendIntent);

        return(true);
	}
	public boolean SendKeyDown(String sKey, final Handler handler)
	{
        status_msg = "";
        
        String sURL = RokuURL + PROC_KEY_DOWN + DoEncode(sKey);
        
       	Intent sendIntent = new Intent(mainActivity, HTTPIntentService.class);		// Explicit intent specifying its own class
		sendIntent.putExtra("URL", sURL);
		sendIntent.putExtra(RokuRemote.BROADCAST_ACTION, RokuRemote.PRIVATE_ACTION);
		sendIntent.putExtra(RokuRemote.BROADCAST_PACKAGE, "com.quamevio.rokuremote");
		mainActivity.startService(sendIntent);

		return(true);
	}

	public boolean SendKeyUp(String sKey, final Handler handler, final boolean retry)
	{
        status_msg = "";

        // Same hand-off as SendKeyPress, with the keyup/ path.
        String sURL = RokuURL + PROC_KEY_UP + DoEncode(sKey);					// URL encode the param
        
        Intent sendIntent = new Intent(mainActivity, HTTPIntentService.class);		// Explicit intent specifying its own class
		sendIntent.putExtra("URL", sURL);
		sendIntent.putExtra(RokuRemote.BROADCAST_ACTION, RokuRemote.PRIVATE_ACTION);
		sendIntent.putExtra(RokuRemote.BROADCAST_PACKAGE, "com.quamevio.rokuremote");
		mainActivity.startService(sendIntent);

         return(true);
	}
	
	// URL encode a key name for KeyDown, KeyUp or KeyPress
	private String	DoEncode(String value)
	{
		String encodedString = "";
		
		// UTF-8
		try 
		{
			// Every Java platform must support UTF-8, so the catch is not expected to run; if it
			// did, the key part would be empty and the URL would end at the command path, e.g.
			// "keyup/".
			encodedString = URLEncoder.encode(value, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			encodedString = "";
			e.printStackTrace();
		} 
		
		return(encodedString);
	}
	public void DebugMsg(String message)
	{
		// Logged at info level under the tag "RokuHTTP".
		Log.i("RokuHTTP", message);
	}
	
}
