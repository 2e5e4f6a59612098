/*
 * An Android screen with an on-screen keyboard that sends each button's key name to a Roku device
 * through rokuHTTP, and shows the reply in a status line. onCreate reads the address, keyboard
 * layout and skin from the intent extras (or defaults), then picks the layout and background,
 * builds a 6x6 character map and wires every button to DoOneClickNew. SendKeyPress later posts a
 * result code to httpHandler, which updates tvSearchStatus. A second path (DoOneClickOld, MoveTo,
 * MoveHome and the Move methods) works out arrow moves over the character map while tracking a
 * cursor in currPos; its DoPress only vibrates, and only when prefVibrate is true. Touches are
 * also fed to a GestureDetector, so a quick rightward scroll closes the screen.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Search extends Activity implements GestureDetector.OnGestureListener {
	String prefIPAddress;
    int prefIPPort = 8080;
	String prefKeyboard;
	String prefSkin;
	GestureDetector gestureDetector;
	/**
	 * Starts at construction time, so a scroll within 500 ms of the activity being created is
	 * ignored by the debounce in onScroll.
	 */
	long lastGesture = System.currentTimeMillis();
	/**
	 * Gates the vibration in DoPress; starts false.
	 */
	boolean prefVibrate = false;


	Button bta, btb, btc, btd, bte, btf, btg, bth, bti, btj, btk, btl, btm;
	Button btn, bto, btp, btq, btr, bts, btt, btu, btv, btw, btx, bty, btz;
	Button bt0, bt1, bt2, bt3, bt4, bt5, bt6, bt7, bt8, bt9;
    Button btClear, btSpace, btDelete, btSearch, btSuggestions, btReset, btBack;

	TextView tvSearchString, tvSearchStatus;
	String searchString;

	private final int MAP_WIDTH = 6, MAP_HEIGHT = 6;
	/**
	 * One extra row and column so the grid can use 1-based indexes 1..6; row 0 and column 0 stay
	 * '\0' and are never scanned by FindInMap.
	 */
	char[][] map = new char[MAP_HEIGHT + 1][MAP_WIDTH + 1];

	/**
	 * Cursor on the character grid; a row or column of -1 means the cursor has left the grid, and
	 * MoveTo then calls MoveHome before counting moves.
	 */
	Position currPos;
	Position charPos;

    private RokuHTTP rokuHTTP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Enable gestures
		gestureDetector = new GestureDetector(this);

		// The cursor starts on the home cell (1,1), the one MoveHome also assumes.
		currPos = new Position(1, 1);

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			prefIPAddress = extras.getString("IPADDRESS");
			prefKeyboard = extras.getString("KEYBOARD");
			prefSkin = extras.getString("SKIN");
		} else {
			prefIPAddress = "";
			prefKeyboard = "Alpha";
			prefSkin = "Sky";
		}
		// Extras that lack "SKIN" fall back to "Grey", not to the "Sky" used when there are no
		// extras. Extras that lack "KEYBOARD" take the "Alpha" one.
		if (prefSkin == null) { prefSkin = "Grey";}
		if (prefKeyboard == null) { prefKeyboard = "Alpha";}

		// Set the default Keyboard Layout
		if (prefKeyboard.equalsIgnoreCase("Alpha")) {
			// Any keyboard value other than Alpha, case ignored, gets the qwerty layout;
			// setContentView must run before the findViewById calls below, or those calls return
			// null.
			setContentView(R.layout.search_alpha);
		} else {
			setContentView(R.layout.search_qwerty);
		}

        // Find my View
        LinearLayout myLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
        // Set Skin Image
        if (prefSkin.equalsIgnoreCase("Lava")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_lava);
        } else if (prefSkin.equalsIgnoreCase("Desert")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_desert);
        } else if (prefSkin.equalsIgnoreCase("Green")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_green);
        } else if (prefSkin.equalsIgnoreCase("Grey")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_grey);
        } else if (prefSkin.equalsIgnoreCase("Gray")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_grey);
        } else if (prefSkin.equalsIgnoreCase("Hillside")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_hillside);
        } else if (prefSkin.equalsIgnoreCase("Red")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_red);
        } else if (prefSkin.equalsIgnoreCase("Sky")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_sky);
        } else if (prefSkin.equalsIgnoreCase("Snow")) {
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_snow);
        } else {
            // Unknown skin names get the grey image, the same one used for Grey and Gray.
            myLayout.setBackgroundResource(R.drawable.pico_blank_320_480_grey);
        }

        // Must be built before any click can happen, because every key button goes through
        // DoOneClickNew and so through rokuHTTP.
        rokuHTTP =new RokuHTTP(prefIPAddress, this);

		// Create our map of where to get to
		InitializeMap();

		tvSearchString = (TextView) findViewById(R.id.txtSearchString);
		// Only DoOneClickOld changes searchString and this text; the button handlers below leave
		// both as set here.
		searchString = "";
		tvSearchString.setText(searchString);

        tvSearchStatus = (TextView) findViewById(R.id.txtSearchStatus);
        tvSearchStatus.setText(searchString);


		bta = (Button) findViewById(R.id.btna);
		bta.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each letter and digit button sends "LIT_" followed by its own character.
				DoOneClickNew("LIT_a");
			}
		});

		btb = (Button) findViewById(R.id.btnb);
		btb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoOneClickNew("LIT_b");
			}
		});

		btc = (Button) findViewById(R.id.btnc);
		btc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DoOneClickNew("LIT_c");
			}
		});

		btd = (Button) findViewById(R.id.btnd);
		btd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_d");
			}
		});

		bte = (Button) findViewById(R.id.btne);
		bte.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_e");
			}
		});

		btf = (Button) findViewById(R.id.btnf);
		btf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_f");
			}
		});

		btg = (Button) findViewById(R.id.btng);
		btg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_g");
			}
		});

		bth = (Button) findViewById(R.id.btnh);
		bth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_h");
			}
		});

		bti = (Button) findViewById(R.id.btni);
		bti.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_i");
			}
		});

		btj = (Button) findViewById(R.id.btnj);
		btj.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_j");
			}
		});

		btk = (Button) findViewById(R.id.btnk);
		btk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_k");
			}
		});

		btl = (Button) findViewById(R.id.btnl);
		btl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_l");
			}
		});

		btm = (Button) findViewById(R.id.btnm);
		btm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_m");
			}
		});

		btn = (Button) findViewById(R.id.btnn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_n");
			}
		});

		bto = (Button) findViewById(R.id.btno);
		bto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_o");
			}
		});

		btp = (Button) findViewById(R.id.btnp);
		btp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_p");
			}
		});

		btq = (Button) findViewById(R.id.btnq);
		btq.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_q");
			}
		});

		btr = (Button) findViewById(R.id.btnr);
		btr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_r");
			}
		});

		bts = (Button) findViewById(R.id.btns);
		bts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_s");
			}
		});

		btt = (Button) findViewById(R.id.btnt);
		btt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_t");
			}
		});

		btu = (Button) findViewById(R.id.btnu);
		btu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_u");
			}
		});

		btv = (Button) findViewById(R.id.btnv);
		btv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_v");
			}
		});

		btw = (Button) findViewById(R.id.btnw);
		btw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_w");
			}
		});

		btx = (Button) findViewById(R.id.btnx);
		btx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_x");
			}
		});

		bty = (Button) findViewById(R.id.btny);
		bty.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_y");
			}
		});

		btz = (Button) findViewById(R.id.btnz);
		btz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_z");
			}
		});

		bt0 = (Button) findViewById(R.id.btn0);
		bt0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_0");
			}
		});

		bt1 = (Button) findViewById(R.id.btn1);
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_1");
			}
		});

		bt2 = (Button) findViewById(R.id.btn2);
		bt2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_2");
			}
		});

		bt3 = (Button) findViewById(R.id.btn3);
		bt3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_3");
			}
		});

		bt4 = (Button) findViewById(R.id.btn4);
		bt4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_4");
			}
		});

		bt5 = (Button) findViewById(R.id.btn5);
		bt5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_5");
			}
		});

		bt6 = (Button) findViewById(R.id.btn6);
		bt6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_6");
			}
		});

		bt7 = (Button) findViewById(R.id.btn7);
		bt7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_7");
			}
		});

		bt8 = (Button) findViewById(R.id.btn8);
		bt8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_8");
			}
		});

		bt9 = (Button) findViewById(R.id.btn9);
		bt9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("LIT_9");
			}
		});

		btClear = (Button) findViewById(R.id.btnClear);
		btClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("Clear");
			}
		});

		btSpace = (Button) findViewById(R.id.btnSpace);
		btSpace.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // The space button uses the same prefix followed by a single space character.
                DoOneClickNew("LIT_ ");
			}
		});

		btDelete = (Button) findViewById(R.id.btnDelete);
		btDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                // Some key names differ from the button names: Delete sends Backspace, and below,
                // Search sends Enter, Suggestions sends Search and Reset sends Info.
                DoOneClickNew("Backspace");
			}
		});

		btSearch = (Button) findViewById(R.id.btnSearch);
		btSearch.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
                DoOneClickNew("Enter");
			}
		});

		btSuggestions = (Button) findViewById(R.id.btnSuggestions);
		btSuggestions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("Search");
			}
		});

		btReset = (Button) findViewById(R.id.btnReset);
		btReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                DoOneClickNew("Info");
			}
		});

		btBack = (Button) findViewById(R.id.btnBack);
		btBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back only closes this activity; it sends no key to the device.
				finish();
			}
		});
	}

	public void onResume() {
		super.onResume();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Forwards to DoOneClickNew, so callers of this name use the HTTP path, not the
	 * grid-navigation one.
	 */
	public void DoOneClick(String key) {
        DoOneClickNew(key);
    }

	/**
	 * A single-character key is typed by moving the cursor to it on the grid and pressing select;
	 * the command keys Reset, Clear, Space, Delete, Search and Suggestions each run a fixed
	 * sequence of moves.
	 */
	public void DoOneClickOld(String key) {
		if (key.length() == 1) {
			char c = key.charAt(0);
			DoCloseConnection();
			MoveTo(c);
			PressSelect();
			DoCloseConnection();
			// The character is appended even if MoveTo found it missing from the map and moved
			// nowhere.
			searchString += Character.toString(c);
			tvSearchString.setText(searchString);
		} else if (key.equals("Reset")) {
			MoveHome();
			searchString = "";
			tvSearchString.setText(searchString);
		} else if (key.equals("Clear")) {
			MoveHome();
			// From home this steps up one row off the grid, selects, and steps back down, so
			// currPos keeps the (1,1) that MoveHome set.
			MoveUp(1);
			PressSelect();
			MoveDown(1);
			searchString = "";
			tvSearchString.setText(searchString);

		} else if (key.equals("Space")) {
			// Leaves the grid and comes back without updating currPos, so later MoveTo calls count
			// their moves from the (1,1) that MoveHome set.
			MoveHome();
			MoveUp(1);
			MoveRight(2);
			PressSelect();
			MoveLeft(4);
			MoveDown(1);

			searchString += " ";
			tvSearchString.setText(searchString);
		} else if (key.equals("Delete")) {
			MoveHome();
			MoveUp(1);
			MoveRight(1);
			PressSelect();
			MoveLeft(3);
			MoveDown(1);

			// The length check keeps substring from being called on an empty string, where
			// length() - 1 would be -1.
			if (searchString.length() > 0) {
				searchString = searchString.substring(0,
						searchString.length() - 1);
				tvSearchString.setText(searchString);
			}
		} else if (key.equals("Search")) {
			MoveLeft(1);
			MoveDown(6);
			PressSelect();
		} else if (key.equals("Suggestions")) {
			DoCloseConnection();
			MoveHome();
			MoveRight(6);
			DoCloseConnection();
			// Marks the cursor as off the grid, so the next MoveTo calls MoveHome first.
			currPos.row = -1;
			currPos.col = -1;
        }
	}



    /**
     * Passes the key name and httpHandler to rokuHTTP; the result arrives as a message on the
     * handler, whose no-argument Handler was bound to the thread that created the activity.
     */
    public void DoOneClickNew(String key) {
        rokuHTTP.SendKeyPress(key, httpHandler);
    }


	// Moves to the "Home" spot, the first letter of the map
	public void MoveHome() {
		// Uses fixed move counts instead of counts from currPos, so it still works when currPos is
		// -1; it then records (1,1) without waiting for any reply from the device.
		MoveLeft(6);
		MoveDown(7);
		MoveUp(6);
		currPos.col = 1;
		currPos.row = 1;
	}

	public void KeyPause() {
		// pause for a bit before sending the next key
		try {
			// Blocks the calling thread for 200 ms after each batch of moves or each select.
			Thread.sleep(200); // 1000 milliseconds is one second
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			DebugMsg("ERROR: Pause exception");
		}
	}

	private void InitializeMap() {
		map[1][1] = 'a';
		map[1][2] = 'b';
		map[1][3] = 'c';
		map[1][4] = 'd';
		map[1][5] = 'e';
		map[1][6] = 'f';
		map[2][1] = 'g';
		map[2][2] = 'h';
		map[2][3] = 'i';
		map[2][4] = 'j';
		map[2][5] = 'k';
		map[2][6] = 'l';
		map[3][1] = 'm';
		map[3][2] = 'n';
		map[3][3] = 'o';
		map[3][4] = 'p';
		map[3][5] = 'q';
		map[3][6] = 'r';
		map[4][1] = 's';
		map[4][2] = 't';
		map[4][3] = 'u';
		map[4][4] = 'v';
		map[4][5] = 'w';
		map[4][6] = 'x';
		map[5][1] = 'y';
		map[5][2] = 'z';
		map[5][3] = '1';
		map[5][4] = '2';
		map[5][5] = '3';
		map[5][6] = '4';
		map[6][1] = '5';
		map[6][2] = '6';
		map[6][3] = '7';
		map[6][4] = '8';
		map[6][5] = '9';
		map[6][6] = '0';
	}

	/**
	 * Scans rows top to bottom and columns left to right, returning a new Position for the first
	 * match; for example 'p' gives row 3, column 4.
	 */
	Position FindInMap(char c) {
		// returns null if the character is not in the map
		for (int row = 1; row <= MAP_HEIGHT; row++) {
			for (int col = 1; col <= MAP_WIDTH; col++) {
				if (c == map[row][col]) {
					return new Position(row, col);
				}
			}
		}
		return null;
	}

	public void MoveTo(char c) {
		// Find the character in the map
		if (currPos.row == -1 || currPos.col == -1) {
			// coming from the suggestions page
			MoveHome();
		}

		charPos = FindInMap(c);

		// A character outside the map, such as an uppercase letter or a space, returns here and
		// leaves currPos unchanged.
		if (charPos == null) {
			return;
		}
		int moveright = 0;
		int moveleft = 0;
		int movedown = 0;
		int moveup = 0;

		// At most one of left or right and one of up or down ends up non-zero; for example, from
		// 'a' at (1,1) to 'p' at (3,4) this gives right 3 and down 2, and the zero counts send
		// nothing.
		if (currPos.col > charPos.col) {
			// Move left
			moveleft = currPos.col - charPos.col;
		} else if (currPos.col < charPos.col) {
			// Move right
			moveright = charPos.col - currPos.col;
		}

		if (currPos.row > charPos.row) {
			// Move up
			moveup = currPos.row - charPos.row;
		} else if (currPos.row < charPos.row) {
			// Move down
			movedown = charPos.row - currPos.row;
		}

		// Horizontal moves are issued before vertical ones.
		MoveLeft(moveleft);
		MoveRight(moveright);
		MoveUp(moveup);
		MoveDown(movedown);

		// currPos and charPos now refer to the same Position object, so a later write such as
		// currPos.row = -1 also changes charPos.
		currPos = charPos;
	}

	private void PressSelect() {
		DoPress("press s");
		DebugMsg("Select");
		KeyPause();
	}

	/**
	 * Builds one string with a "press u" line per step and sends it in a single DoPress call
	 * followed by a single pause; a count of zero or less sends nothing but is still logged.
	 */
	private void MoveUp(int up) {
		String key = "";
		for (int i = 0; i < up; i++) {
			key += "press u\n";
		}
		if (up > 0) {
			DoPress(key);
			KeyPause();
		}
		DebugMsg("Up " + String.valueOf(up));
	}

	/**
	 * Same batching as MoveUp, with "press d" lines.
	 */
	private void MoveDown(int down) {
		String key = "";
		for (int i = 0; i < down; i++) {
			key += "press d\n";
		}
		if (down > 0) {
			DoPress(key);
			KeyPause();
		}
		DebugMsg("Down " + String.valueOf(down));
	}

	private void MoveLeft(int left) {

		String key = "";
		for (int i = 0; i < left; i++) {
			key += "press l\n";
		}
		if (left > 0) {
			DoPress(key);
			KeyPause();
		}
		DebugMsg("Left " + String.valueOf(left));
	}

	private void MoveRight(int right) {
		String key = "";
		for (int i = 0; i < right; i++) {
			key += "press r\n";
		}
		if (right > 0) {
			DoPress(key);
			KeyPause();
		}
		DebugMsg("Right " + String.valueOf(right));
	}

	private void DoCloseConnection() {
	}

	private void DoPress(String key) {
		// Only vibrates; the key itself is not sent from here
		if (prefVibrate) {
			// Vibrates for 20 ms once per DoPress call, so once per batch of moves, not once per
			// step.
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(20);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Returns the detector's result, which is false for the callbacks below that report
		// handling.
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
		// Debounce short series of gestures
		if ((lastGesture + 500) < System.currentTimeMillis()) {
			lastGesture = System.currentTimeMillis();
			// GestureDetector reports distanceX as the previous x minus the current x, so a value
			// below -17 means the finger moved more than 17 pixels to the right since the last
			// scroll event.
			if (distanceX < -17) {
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

	// To receive gesture updates even when touch is made in the child
	// views
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Feeds the detector before the views see the event, so swipes that start on a button are
		// still detected, and then passes the event on so the buttons still get their clicks.
		gestureDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	public void DebugMsg(String msg) {
	}

	/**
	 * A mutable row and column pair on the 1-based grid, or -1 when the cursor is off the grid.
	 */
	class Position {
		int row;
		int col;
		Position(int r, int c) {
			row = r;
			col = c;

		}
	}

    // Set up handler to set status when HTTP returns
    private Handler httpHandler = new Handler() {
        // Runs on the thread the handler was bound to, so it can set the TextView directly.
        public void handleMessage(Message http) {
            DebugMsg("httpHandler start");
            // The key send errors show the error text held by rokuHTTP; any other code is
            // ignored.
            switch (http.what) {
            case RokuHTTP.HTTP_STATUS_OK_SEND_KEY:
                // Each successful send replaces the status with OK!, overwriting any earlier error
                // text.
                tvSearchStatus.setText("OK!");
                DebugMsg("httpHandler HTTP_STATUS_OK_SEND_KEY");
                break;
            case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_PRESS:
            case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_UP:
            case RokuHTTP.HTTP_STATUS_ERROR_SEND_KEY_DOWN:
                // Shows the error text that rokuHTTP stored in status_msg.
                tvSearchStatus.setText(rokuHTTP.status_msg);
                DebugMsg("httpHandler HTTP_STATUS_ERROR_SEND_KEY_??");
                break;
            }
        }
    };
}
