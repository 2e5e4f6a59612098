package com.quamevio.rokuremote;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Same controls as RokuWidget in the widget_4x2 layout. Key handling, preferences and sending are
 * inherited unchanged.
 */
public class RokuWidget4x2 extends RokuWidget
{
    /**
     * Unlike the parent, this does not create rokuHTTP. DoPressNew and DoPressDownUp create it on
     * first use.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
    {
        final int N = appWidgetIds.length;
        AppContext = context;

    	PrefsRead();
        
    	// Only logs. The views are still built and attached whatever bConnected holds.
    	if (bConnected == false)
        {
            DebugMsg("Could not connect to tNet. IP address = " + prefIPAddress + ", port= " + String.valueOf(prefIPPort));
        }

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) 
        {
            // DebugMsg is empty, so these numbered markers produce no output.
            DebugMsg("5");
        	int appWidgetId = appWidgetIds[i];
        	
        	// CLICK the ROKU ICON, which opens the main app
            Intent intent = new Intent(context, RokuRemote.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        	// Get the layout for the App Widget and attach an on-click listener to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);
            views.setOnClickPendingIntent(R.id.btRoku, pendingIntent);
            DebugMsg("6");
            
            
    	// CLICK the PLAY ROKU
			Intent playpauseIntent = new Intent(context, RokuWidget.class);
            playpauseIntent.setAction(S_PLAYPAUSE);
            PendingIntent playpausePendingIntent = PendingIntent.getBroadcast(context, 0, playpauseIntent, 0);
        	// Attach an on-click listener to the button
            views.setOnClickPendingIntent(R.id.btPlayPause, playpausePendingIntent);
            DebugMsg("7");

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

            DebugMsg("8");
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

}
