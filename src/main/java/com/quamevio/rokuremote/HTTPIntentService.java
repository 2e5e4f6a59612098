/*
 * Handles each intent by sending an empty HTTP POST to the URL the intent carries, then reporting
 * failures back to the requester. onHandleIntent builds and runs the request and sorts the outcome
 * by status code or exception. On failure it calls send with the URL as payload. send delivers by
 * broadcast when the intent names an action, and otherwise through a PendingIntent taken from the
 * intent. Shared HTTP parameters give every request 10-second connect and read timeouts.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPIntentService extends MyIntentService {

    public String xmlString;
    /**
     * Text of the most recent failure, reset to empty at the start of each intent.
     */
    public String status_msg;
    private static final String TAG = "-RokuIS-";

    // connection and socket timeout, in milliseconds
    private static final int SOCKET_OPERATION_TIMEOUT = 10000;
    /**
     * Built once per service instance in the initializer below and shared by every client this
     * service creates.
     */
    private HttpParams	httpParameters;
    {

        httpParameters = new BasicHttpParams();  
        // Stale-connection checks are off and the socket buffer is 512 bytes; both timeouts use
        // the 10-second value.
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        HttpConnectionParams.setConnectionTimeout(httpParameters, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 512);
    }

    public HTTPIntentService() {
        super("HTTPIntentService");
    }

	/**
	 * URL-encodes as UTF-8 and returns an empty string if the charset is refused.
	 */
	private String DoEncode(String value) {
		String encodedValue = "";

		try {
			encodedValue = URLEncoder.encode(value, "UTF-8");

		} catch (UnsupportedEncodingException uee) {	
			uee.printStackTrace();
		} 

		return encodedValue;
	} 	

    public void DebugMsg(String msg) {
        Log.i(TAG, msg);
        
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays "unknown" only when the intent has no extras; extras without URL make it null.
        String sURL="unknown";
    	status_msg = "";
    	Message msg = new Message();
    	
        Bundle extras = intent.getExtras();
        if (extras != null) 
        {
        	sURL = extras.getString("URL");
        }
    	// Every line feed is removed from the URL before the request is built. With no URL extra
    	// there is no request, and the failure is reported below.
    	if (sURL != null) sURL = sURL.replaceAll("\\n","");

        try {
        	
				HttpPost httpPost = sURL == null ? null : new HttpPost(sURL);
				if ( httpPost != null ) {
					if ( sURL != null ) {
						// setting timeout to 10 second
					    DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters); 
						HttpResponse resp = httpClient.execute(httpPost);
						StatusLine stline = resp.getStatusLine();
						
						// A missing status line counts as 400, so it takes the error path.
						int status = 400;
						if ( stline != null )
							status = stline.getStatusCode();
						
						// Only 200 counts as success; every other code is reported as a key-press
						// error.
						if (status == HttpStatus.SC_OK) {
							status_msg = "";
							msg.arg1 = RokuHTTP.HTTP_STATUS_OK_SEND_KEY;

						} else {

							msg.arg1 = RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS;

							ByteArrayOutputStream ostream = new ByteArrayOutputStream();
							// The whole response body is read into memory and appended to
							// status_msg, so the message shows what the server answered.
							resp.getEntity().writeTo(ostream);
							this.status_msg = "SendRequest HTTP CLIENT error: " + ostream.toString();
							DebugMsg(" - SendRequest - Bad Status -" + status_msg + ", URL=" + sURL);			    	
							failure(intent, sURL);
						}				
						// Shut down once the body of a failed request has been read
						httpClient.getConnectionManager().shutdown();		   
					} else {
						this.status_msg = "OnHandleEvent Error, Invalid URL: " + sURL;
						DebugMsg("OnHandleEvent Error, Invalid URL: " + sURL);			    	
						msg.arg1 = RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS;
						failure(intent, sURL);
					}
				} else {
					this.status_msg = "OnHandleEvent Error, Invalid URL: " + sURL;
					DebugMsg("OnHandleEvent Error, Invalid URL: " + sURL);			    	
					msg.arg1 = RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS;
					failure(intent, sURL);
				}
			} catch (ClientProtocolException e) {
				// ClientProtocolException extends IOException, so its clause must come before the
				// IOException clause.
				msg.arg1 = RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS;
				this.status_msg = e.getMessage();
				DebugMsg(" - SendRequest - Client Protocol Exception - " + status_msg + ", URL=" + sURL);			    	
				failure(intent, sURL);

			} catch (IOException e) {
				msg.arg1 = RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS;
				this.status_msg = e.getMessage();
				DebugMsg(" - SendRequest - IO Exception - " + status_msg + ", URL=" + sURL);			    	
				failure(intent, sURL);
			} catch (IllegalArgumentException | IllegalStateException e) {
				// A URL that is not a valid URI, or one with no host
				msg.arg1 = RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS;
				this.status_msg = "OnHandleEvent Error, Invalid URL: " + sURL;
				DebugMsg(status_msg);
				failure(intent, sURL);
			}

        
    }
    
    /**
     * Returns null for a malformed URL after logging it.
     */
    private URL getURL(String _url) {
        
        URL url = null;

        try {
            url = new URL(_url);  
        } catch (MalformedURLException e) {
            Log.e(TAG, "Episode URL badly formed.", e);
        }
        
        return url;
    }

    /**
     * Success is reported with RokuRemote.SUCCESS and failure with -1. On failure the payload is
     * the request URL.
     */
    private void success(Intent i, String result) {
        send(i, result, RokuRemote.SUCCESS);
    }
    private void failure(Intent i, String result) {
        send(i, result, -1);
    }    
    
    private void send(Intent i, String result, int code) {
    	// Without BROADCAST_ACTION, the result goes to the PendingIntent under PENDING_RESULT.
    	// When neither is present, the result is dropped.
    	String 	broadcastAction = i.getStringExtra(RokuRemote.BROADCAST_ACTION);
    	Intent 	data 			= new Intent();

    	// Deliver the result by broadcast when an action was given, otherwise via the pending result
    	data.putExtra(RokuRemote.PAYLOAD, result);

    	data.putExtra(RokuRemote.RESULT_CODE, code);
    	// A resent request says so in its result, so that it is not resent again
    	data.putExtra(RokuRemote.RETRY, i.getBooleanExtra(RokuRemote.RETRY, false));

    	if (broadcastAction == null) {
    		PendingIntent pr = (PendingIntent) i.getParcelableExtra(RokuRemote.PENDING_RESULT);

    		if (pr != null) {
    			try {
    				// Always sent with RESULT_OK; the real outcome travels in RESULT_CODE.
    				pr.send(this, Activity.RESULT_OK, data);
    			} catch (PendingIntent.CanceledException e) {
    				// A running request has been canceled
    				// ignore and move on
    			}
    		}
    	} else {
    		// Limits the broadcast to the package named in BROADCAST_PACKAGE. When that extra is
    		// missing, setPackage(null) leaves the broadcast unrestricted.
    		data.setPackage(i.getStringExtra(RokuRemote.BROADCAST_PACKAGE));

    		data.setAction(broadcastAction);

        	this.sendBroadcast(data);
    	}
    }
    

}
