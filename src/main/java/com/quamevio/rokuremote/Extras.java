/*
 * Sends fixed sequences of key commands to a device over a Telnet connection from a screen of five
 * buttons. A click fills sCommands from slot 1 up to numCommands and posts MESSAGE_SEND after 100
 * ms. The handler then sends one slot per message, reposting itself every 750 ms, and closes the
 * activity after the last slot. The connection is opened in onResume to prefIPAddress on
 * prefIPPort and closed in onDestroy, and a rightward scroll also closes the screen.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Extras extends Activity implements GestureDetector.OnGestureListener {

	TextView tvSearchString;
	Button btBitrate;
	Button btSecret;
	Button btDeveloper;
	Button btChannelInfo;
	Button btReboot;
	TextView tvSearchStatus;
	String prefIPAddress;
	/**
	 * Port for the Telnet connection opened in onResume; nothing in this class changes it.
	 */
	int prefIPPort = 8080;
	Telnet tNet;
	public final int MESSAGE_SEND = 1;
	String searchString;
	String prefSkin;
	GestureDetector gestureDetector;
	/**
	 * Queue of commands, each ending in a line feed, used from slot 1 to numCommands. Slot 0 is
	 * never filled, so one sequence fits at most 19 commands.
	 */
	String[] sCommands = new String[20];
	int numCommands = 0;			//count of commands to send
	/**
	 * Slot of the next command to send; handler stops once this passes numCommands.
	 */
	int curCommand = 0;
	/**
	 * Time of the last scroll that was acted on, so onScroll reacts at most once per 500 ms.
	 */
	long lastGesture = System.currentTimeMillis();	
	boolean prefVibrate = false;
	
	private final int MAP_WIDTH = 6;
	private final int MAP_HEIGHT = 6;
	
	char[][] map = new char[MAP_HEIGHT+1][MAP_WIDTH+1];
	Position charPos;
	Position currPos;

	private RokuHTTP mRokuHTTP;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Telnet object and the gesture detector are created first because onResume and the
		// touch callbacks use them.
		tNet = new Telnet();
		gestureDetector = new GestureDetector(this);
		currPos= new Position(1,1);
		
		super.onCreate(savedInstanceState);

		// With no extras the address is empty and the skin is Sky. With extras that lack SKIN, the
		// skin becomes Grey.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			prefIPAddress = extras.getString("IPADDRESS");
			prefSkin = extras.getString("SKIN");
		} else {
			prefIPAddress = "";
			prefSkin = "Sky";
		}

		if (prefSkin == null) {
			prefSkin = "Grey";
		}

		setContentView(R.layout.extras);

		// DoOneClick sends its key presses through this HTTP helper to the same address.
		mRokuHTTP = new RokuHTTP(prefIPAddress, this);    
		
		btBitrate = (Button) findViewById(R.id.btBitrate);
		btBitrate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click overwrites the queue and restarts at slot 1. The first send comes 100 ms
				// later, and with 750 ms between sends the tenth goes out about 100 + 9 × 750 =
				// 6850 ms after the click.
				numCommands = 10;
				curCommand = 1;
				sCommands[1] = "press home\n"; 
				sCommands[2] = "press home\n"; 
				sCommands[3] = "press home\n"; 
				sCommands[4] = "press home\n"; 
				sCommands[5] = "press home\n";
				
				sCommands[6] = "press back\n";
				sCommands[7] = "press back\n"; 
				sCommands[8] = "press back\n"; 

				sCommands[9] = "press fwd\n"; 
				sCommands[10] = "press fwd\n"; 

				handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SEND), 100);	
			}
		});

		btSecret = (Button) findViewById(R.id.btSecret);
		btSecret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same layout as the bitrate button, with the fwd and back groups swapped.
				numCommands = 10;
				curCommand = 1;
				sCommands[1] = "press home\n"; 
				sCommands[2] = "press home\n"; 
				sCommands[3] = "press home\n"; 
				sCommands[4] = "press home\n"; 
				sCommands[5] = "press home\n";
				
				sCommands[6] = "press fwd\n";
				sCommands[7] = "press fwd\n"; 
				sCommands[8] = "press fwd\n"; 

				sCommands[9] = "press back\n"; 
				sCommands[10] = "press back\n"; 

				handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SEND), 100);	
			}
		});

		btChannelInfo = (Button) findViewById(R.id.btChannelInfo);
		btChannelInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three home and two up presses, then five presses alternating left and right,
				// starting with left.
				numCommands = 10;
				curCommand = 1;
				sCommands[1] = "press home\n"; 
				sCommands[2] = "press home\n"; 
				sCommands[3] = "press home\n"; 
				sCommands[4] = "press up\n"; 
				sCommands[5] = "press up\n";
				
				sCommands[6] = "press left\n";
				sCommands[7] = "press right\n"; 
				sCommands[8] = "press left\n"; 
				sCommands[9] = "press right\n"; 
				sCommands[10] = "press left\n"; 

				handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SEND), 100);	
			}
		});

		btDeveloper = (Button) findViewById(R.id.btDeveloper);
		btDeveloper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the channel-info sequence: the alternating presses begin with right.
				numCommands = 10;
				curCommand = 1;
				sCommands[1] = "press home\n";
				sCommands[2] = "press home\n"; 
				sCommands[3] = "press home\n"; 
				sCommands[4] = "press up\n";
				sCommands[5] = "press up\n";
				
				sCommands[6] = "press right\n";
				sCommands[7] = "press left\n"; 
				sCommands[8] = "press right\n"; 
				sCommands[9] = "press left\n"; 
				sCommands[10] = "press right\n"; 

				handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SEND), 100);					
			}
		});

		btReboot = (Button) findViewById(R.id.btReboot);
		btReboot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only eight commands, so slots 9 and 10 keep whatever an earlier sequence left
				// there, but they are never sent because sending stops at numCommands. The last
				// press goes out about 100 + 7 × 750 = 5350 ms after the click.
				numCommands = 8;
				curCommand = 1;
				sCommands[1] = "press home\n";
				sCommands[2] = "press home\n"; 
				sCommands[3] = "press home\n"; 
				sCommands[4] = "press up\n"; 
				
				sCommands[5] = "press rwd\n";
				sCommands[6] = "press rwd\n"; 
				sCommands[7] = "press fwd\n"; 
				sCommands[8] = "press fwd\n"; 

				handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SEND), 100);					
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// Any earlier connection is closed before reconnecting, so each return to the screen
		// starts a new connection.
		if ( tNet != null ) {
			tNet.Close();			
		}
		tNet.Connect(prefIPAddress, prefIPPort);

	}

	@Override
	public void onDestroy() {
		if ( tNet != null ) {
			tNet.Close();			
		}
		super.onDestroy();
	}

	/**
	 * Sends one key by HTTP instead of Telnet; the outcome arrives later on httpHandler.
	 */
	public void DoOneClick(String cmd) {
		DoOneClickNew(cmd);
	}

	
	public void DoOneClickNew(String cmd) {
	    mRokuHTTP.SendKeyPress(cmd, httpHandler);
	}

	/**
	 * HTTP_STATUS_OK_SEND_KEY means the key was accepted. The key send errors show RokuHTTP's
	 * status_msg.
	 */
	private Handler httpHandler = new Handler() {
		public void handleMessage(Message msg) {
            DebugMsg("httpHandler start");
			switch (msg.what) {
			case RokuHTTP.HTTP_STATUS_OK_SEND_KEY:
				tvSearchStatus.setText("OK!");
	            DebugMsg("httpHandler HTTP_STATUS_OK_SEND_KEY");
				break;
			case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
				tvSearchStatus.setText(mRokuHTTP.status_msg);
				DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
				break;	
			case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_UP:
				tvSearchStatus.setText(mRokuHTTP.status_msg);
				DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
				break;	
			case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
				tvSearchStatus.setText(mRokuHTTP.status_msg);
				DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
				break;	
			}
		}
	};
	
	/**
	 * Each MESSAGE_SEND sends one queued command and schedules the next, so commands go out one at
	 * a time rather than in a burst.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SEND:
				// A message that arrives after the queue has run out sends nothing. Example with
				// numCommands 8: the message for slot 8 sends it, curCommand becomes 9, and the
				// activity finishes instead of reposting.
				if ( curCommand <= numCommands ) {
					DoPress(sCommands[curCommand]);
					curCommand++;
					if ( curCommand > numCommands ) {
						finish();
					} else {
						handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_SEND), 750);						
					}
				}
				break;
			}
		}
	};

	/**
	 * Blocks the calling thread for 250 ms after each batch sent by the Move helpers.
	 */
	public void KeyPause() {
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
			DebugMsg("ERROR: Pause exception");
		}
	}

	private void PressSelect(){
		DoPress("press s");
		DebugMsg("Select");
		KeyPause();
	}

	/**
	 * Joins the presses into one string so they go out in a single SendReceive call. For example,
	 * home 3 writes three "press home" lines at once; a count of 0 or below sends nothing and only
	 * logs.
	 */
	private void MoveHome(int home){
		String s = "";

		for ( int i = 0; i < home; i++) {
			s += "press home\n";	
		}
		if ( home > 0 ) {
			DoPress(s);
			KeyPause();
		}
		DebugMsg("home " + String.valueOf(home));
	}
	private void MoveBack(int back){

		String s = "";

		for ( int i = 0; i < back; i++) {
			s += "press back\n";	
		}
		if ( back > 0 ) {
			DoPress(s);
			KeyPause();
		}
		DebugMsg("Back " + String.valueOf(back));
	}

	private void MoveForward(int fwd){

		String s = "";

		for ( int i = 0; i < fwd; i++) {
			s += "press fwd\n";	
		}
		if ( fwd > 0 ) {
			DoPress(s);
			KeyPause();
		}
		DebugMsg("Forward " + String.valueOf(fwd));
	}

	private void MoveUp(int up) {
		String s = "";

		for ( int i = 0; i < up; i++) {
			s += "press up\n";	
		}
		if ( up > 0 ) {
			DoPress(s);
			KeyPause();
		}
		DebugMsg("Up " + String.valueOf(up));
	}
	/**
	 * Same pattern as MoveHome; the down, left and right helpers use the short key words d, l and
	 * r.
	 */
	private void MoveDown(int down){
		String s = "";

		for ( int i = 0; i < down; i++) {
			s += "press d\n";	
		}
		if ( down > 0 ) {
			DoPress(s);
			KeyPause();
		}
		DebugMsg("Down " + String.valueOf(down));

	}

	private void MoveLeft(int left){
		String s = "";

		for ( int i = 0; i < left; i++) {
			s += "press l\n";	
		}
		if ( left > 0 ) {
			DoPress(s);
			KeyPause();
		}
		DebugMsg("Left " + String.valueOf(left));

	}
	private void MoveRight(int right){
		String s = "";

		for ( int i = 0; i < right; i++) {
			s += "press r\n";	
		}
		if ( right > 0 ) {
			DoPress(s);
			KeyPause();
		}
		DebugMsg("Right " + String.valueOf(right));

	}

	private void DoCloseConnection() {
		tNet.Close();
	}
	
	/**
	 * Has no body, so every DebugMsg call in this class does nothing.
	 */
	public void DebugMsg(String msg) {
	}	
	/**
	 * Every Telnet key press in this class goes through here.
	 */
	private void DoPress(String press) {
		tNet.SendReceive(press); 
	}
	
	class Position {
		int row;
		int col;
		Position(int rr, int cc) {
			row = rr;
			col = cc;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
	  return gestureDetector.onTouchEvent(me);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Scrolls are acted on at most once every 500 ms. distanceX is the X distance since the
		// previous scroll event, measured as previous minus current. A value below -17 means the
		// finger moved right, which closes the activity.
		if ( lastGesture+500 < System.currentTimeMillis() ) {
			lastGesture = System.currentTimeMillis();
			if (distanceX < -17.0 ) { 
				finish();
			}
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	  @Override
	  public boolean dispatchTouchEvent(MotionEvent me) {
	     // Every touch is fed to the detector before the views see it, so a swipe that starts on a
	     // button still reaches onScroll. The event then goes on to normal dispatch unchanged.
	     this.gestureDetector.onTouchEvent(me);
	     return super.dispatchTouchEvent(me);
	  }
}
