package com.quamevio.rokuremote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Android creates a new receiver instance for each broadcast, so everything that must outlive one
 * broadcast is kept in static fields: context, preferences and the shared RokuHTTP.
 */
public class RokuWidget extends AppWidgetProvider 
{
	public static final String REFRESH		 = "com.quamevio.rokuremote.appwidget.REFRESH";
	public static final String S_HOME		= "com.quamevio.rokuwidget.HOME";
	public static final String S_PLAYPAUSE	= "com.quamevio.rokuwidget.PLAYPAUSE";
	public static final String S_REWIND		= "com.quamevio.rokuwidget.REWIND";
	public static final String S_FASTFORWARD= "com.quamevio.rokuwidget.FASTFORWARD";
	public static final String S_LEFT		= "com.quamevio.rokuwidget.LEFT";
	public static final String S_RIGHT		= "com.quamevio.rokuwidget.RIGHT";
	public static final String S_UP			= "com.quamevio.rokuwidget.UP";
	public static final String S_DOWN		= "com.quamevio.rokuwidget.DOWN";
	public static final String S_SELECT		= "com.quamevio.rokuwidget.SELECT";


    public static Context AppContext = null;

	public static boolean 	prefVibrate  = false;
	public static String 	prefIPAddress = "";
	public static int	 	prefIPPort = 8080;
	public static boolean 	bConnected = false;
	
    private static RokuHTTP rokuHTTP; 

    /**
     * Intentionally empty, so every DebugMsg call in this class and its subclass does nothing.
     */
    public void DebugMsg(String message)
    {
	}
    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	DebugMsg("onReceive - Start");
        AppContext = context;
        
        super.onReceive(context, intent);
        // While no IP address is held, every broadcast re-reads the preferences first. A key action
        // on that broadcast is then handled below with the address just read.
        if (REFRESH.equals(intent.getAction()) || (prefIPAddress == null) || (prefIPAddress.length() < 1))
        {
            DebugMsg("Refresh!");
            PrefsRead();
            // rokuHTTP is null until the first onUpdate or key press creates it.
            if (rokuHTTP != null)
            	rokuHTTP.SetIPAddress(prefIPAddress);
        }
        if (intent.getAction().equals(S_HOME))
        {
            // Home, Play, Rev, Fwd and Select are sent as a single keypress. The arrow keys go
            // through DoPressDownUp as keydown followed by keyup.
            DoPressNew("Home");
        }
        else
        if (intent.getAction().equals(S_PLAYPAUSE))
        {
            DoPressNew("Play");
        }
        else 
        if (intent.getAction().equals(S_REWIND))
        {
            DoPressNew("Rev");
        }
        else
        if (intent.getAction().equals(S_FASTFORWARD))
        {
            DoPressNew("Fwd");
        }
        else
        if (intent.getAction().equals(S_LEFT))
        {
            DoPressDownUp("Left");
        }
        else
        if (intent.getAction().equals(S_RIGHT))
        {
            DoPressDownUp("Right");
        }
        else
        if (intent.getAction().equals(S_UP))
        {
            DoPressDownUp("Up");
        }
        else
        if (intent.getAction().equals(S_DOWN))
        {
            DoPressDownUp("Down");
        }
        else
        if (intent.getAction().equals(S_SELECT))
        {
            DoPressNew("Select");
        }
        

        DebugMsg("onReceive - End");
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
        final int N = appWidgetIds.length;
        AppContext = context;

        DebugMsg("onUpdate - Start");
        PrefsRead();
	    // Rebuilt on each update so it picks up the address just read from preferences.
	    rokuHTTP = new RokuHTTP(prefIPAddress, AppContext);

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) 
        {
        	int appWidgetId = appWidgetIds[i];
        	
        	// CLICK the ROKU ICON, which opens the main app
            Intent intent = new Intent(context, RokuRemote.class);
            // All PendingIntents here use request code 0. They stay distinct because each wraps an
            // intent with a different target or action. With flags 0, an existing matching
            // PendingIntent is reused.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        	// Get the layout for the App Widget and attach an on-click listener to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
            views.setOnClickPendingIntent(R.id.btRoku, pendingIntent);
            
            
    	// CLICK the PLAY ROKU
			Intent playpauseIntent = new Intent(context, RokuWidget.class);
            playpauseIntent.setAction(S_PLAYPAUSE);
            PendingIntent playpausePendingIntent = PendingIntent.getBroadcast(context, 0, playpauseIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btPlayPause, playpausePendingIntent);

    	// CLICK the HOME ROKU
			Intent homeIntent = new Intent(context, RokuWidget.class);
            homeIntent.setAction(S_HOME);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, homeIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btHome, playpausePendingIntent);

    	// CLICK the REWIND ROKU
			Intent rewindIntent = new Intent(context, RokuWidget.class);
            rewindIntent.setAction(S_REWIND);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, rewindIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btRew, playpausePendingIntent);

    	// CLICK the FAST FORWARD ROKU
			Intent fastforwardIntent = new Intent(context, RokuWidget.class);
			fastforwardIntent.setAction(S_FASTFORWARD);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, fastforwardIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btFF, playpausePendingIntent);

    	// CLICK the LEFT ROKU
			Intent leftIntent = new Intent(context, RokuWidget.class);
			leftIntent.setAction(S_LEFT);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, leftIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btLeft, playpausePendingIntent);
            
    	// CLICK the RIGHT ROKU
			Intent rightIntent = new Intent(context, RokuWidget.class);
			rightIntent.setAction(S_RIGHT);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, rightIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btRight, playpausePendingIntent);

    	// CLICK the UP ROKU
			Intent upIntent = new Intent(context, RokuWidget.class);
			upIntent.setAction(S_UP);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, upIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btUp, playpausePendingIntent);
            
    	// CLICK the DOWN ROKU
			Intent downIntent = new Intent(context, RokuWidget.class);
			downIntent.setAction(S_DOWN);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, downIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btDown, playpausePendingIntent);
    	// CLICK the SELECT ROKU
			Intent selectIntent = new Intent(context, RokuWidget.class);
			selectIntent.setAction(S_SELECT);
            playpausePendingIntent = PendingIntent.getBroadcast(context, 0, selectIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btSelect, playpausePendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        DebugMsg("onUpdate - End");
        
    }

    /**
     * Does nothing when AppContext is null, which leaves the previous static values in place.
     * Missing keys give vibrate false and an empty IP address.
     */
    public void PrefsRead()
    {
        if (AppContext == null)
        {
            DebugMsg("No App Context!");
        }
        else
        {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext);
        	prefIPPort = 8080;	// not needed
        	if (prefs != null)
        	{
        		prefVibrate = prefs.getBoolean("Vibrate", false);
        		prefIPAddress = prefs.getString("IP_Address", "");
        		DebugMsg("prefs - found, IP address =" + prefIPAddress);
        	}
        	else
        	{
        		DebugMsg("prefs - not found");
        	}
        }
    }

    /**
     * Only vibrates. It sends no request.
     */
    public void DoPressOld(String key)
    {
        DebugMsg("DoPress: " + key + ", " + prefIPAddress);
        if (prefVibrate == true)
        {
            if (AppContext != null)
            {
                Vibrator myVib = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);
                myVib.vibrate(20);
            }
        }
    }

    /**
     * Only the key-error cases do anything, and that is a DebugMsg, which is empty here. The
     * Handler binds to the looper of the thread that constructs the widget instance.
     */
    private Handler httpHandler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
        	switch (msg.what)
        	{
        	case RokuHTTP.HTTP_STATUS_OK_SEND_KEY:
        		break;
        		
        	case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
        	case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_UP:
        	case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
                DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
        		break;
        		
        	case RokuHTTP.HTTP_STATUS_OK_QUERY_APPS:
        	case RokuHTTP.HTTP_STATUS_ERROR_QUERY_APPS:
        	default:
        		break;
        	}
        }
    };

    private BroadcastReceiver onBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) { 
            handleResult(intent);
          }
    };

    private void handleResult(final Intent intent) {
    	String result;
    	int resultCode;
    	
    	// PAYLOAD is treated as the request URL to resend.
    	result = intent.getStringExtra(RokuRemote.PAYLOAD);
		resultCode = intent.getIntExtra(RokuRemote.RESULT_CODE, -1);
		// Any code other than RokuRemote.SUCCESS, including the -1 default when the extra is
		// absent, triggers one more send. No count of resends is kept here.
		if (resultCode != RokuRemote.SUCCESS)
		{
			// Retry
        	// Explicit intent specifying its own class
			Intent sendIntent = new Intent(AppContext, HTTPIntentService.class);		
			sendIntent.putExtra("URL", result);					// result is actually a URL containing the request to send
			sendIntent.putExtra(RokuRemote.BROADCAST_ACTION, RokuRemote.PRIVATE_ACTION);
			sendIntent.putExtra(RokuRemote.BROADCAST_PACKAGE, "com.quamevio.rokuremote");
			AppContext.startService(sendIntent);	// tell do something back in the service

			Log.i("-RokuIS-", "SendRequest-RETRY");
		}
    }

    public void DoPressNew(String key)
    {
        if (rokuHTTP == null)										// If it wasn't previously created due to no IP address being present
            rokuHTTP = new RokuHTTP(prefIPAddress, AppContext); 
        if (rokuHTTP == null)
            Toast.makeText(AppContext, "Internal error", Toast.LENGTH_SHORT).show();
        else
        {
            // With no address configured, a toast is shown instead of a request. The vibration
            // below still happens.
            if ((prefIPAddress == null) || (prefIPAddress.length() < 1))
            {
            	final Toast toast = Toast.makeText(AppContext, "Open the Remote for Roku app to configure your Roku device", Toast.LENGTH_LONG);
            	toast.show();            	
            }
            else
            {
                rokuHTTP.SendKeyPress(key, httpHandler);
            }
            DebugMsg("Key " + key + "/" + prefIPAddress);
        }
        // Vibrates for 20 ms on every press when enabled, even when nothing was sent.
        if (prefVibrate == true)
        {
            if (AppContext != null)
            {
                Vibrator myVib = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);
                myVib.vibrate(20);
            }
        }
    }
    
    public void DoPressDownUp(String key)
    {
        if (rokuHTTP == null)										// If it wasn't previously created due to no IP address being present
            rokuHTTP = new RokuHTTP(prefIPAddress, AppContext); 
        if (rokuHTTP == null)
            Toast.makeText(AppContext, "Internal error", Toast.LENGTH_SHORT).show();
        else
        {
            // Keydown and keyup share the same address condition, so either both are queued back
            // to back, with keydown first and no delay between them, or neither is.
            if ((prefIPAddress == null) || (prefIPAddress.length() < 1))
            	Toast.makeText(AppContext, "Open the Remote for Roku app to configure your Roku device", Toast.LENGTH_LONG).show();
            else
                rokuHTTP.SendKeyDown(key, httpHandler);
            if ((prefIPAddress != null) && (prefIPAddress.length() > 0))
                rokuHTTP.SendKeyUp(key, httpHandler, false);
            DebugMsg("Key " + key + "/" + prefIPAddress);
        }
        if (prefVibrate == true)
        {
            if (AppContext != null)
            {
                Vibrator myVib = (Vibrator) AppContext.getSystemService(Context.VIBRATOR_SERVICE);
                myVib.vibrate(20);
            }
        }
    }

}
