/*
 * Activity that in onCreate inflates R.layout.help, fills its text view from the starting intent's
 * extra and points its WebView at a file URL under android_asset.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the phone's IP address, passed in the IPADDRESS extra, above the help page from the app's
 * assets.
 */
public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		TextView txtHelpAddress = (TextView) findViewById(R.id.txtHelpAddress);
		txtHelpAddress.setText("Your phone's IP address: " + getIntent().getStringExtra("IPADDRESS"));

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("file:///android_asset/help.html");
	}
}
