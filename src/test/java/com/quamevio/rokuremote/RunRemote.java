/*
 * Launches the main activity for a person to inspect rather than to check: nothing is asserted,
 * and the output is printed state plus a PNG. Host.loopbackWifi runs before the activity is built
 * and Host.runServices after it, so the printout reflects what setup and the services it started
 * have done.
 */
package com.quamevio.rokuremote;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would, under Robolectric: mvn -B test -Dtest=RunRemote, with the
 * stand-in player running (see README). Prints what the main screen shows and writes
 * target/RokuRemote.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunRemote {

	@Test
	public void run() throws Exception {
		Host.loopbackWifi();
		// setup() takes the activity through create, start and resume, so it is laid out as on
		// screen.
		RokuRemote a = Robolectric.buildActivity(RokuRemote.class).setup().get();
		Host.runServices();
		System.out.println("Title: " + a.getTitle());
		System.out.println("Main text: " + ((TextView) a.findViewById(R.id.tvMain)).getText());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also returns dialogs since dismissed, hence the isShowing check.
			if (d.isShowing()) {
				System.out.println("Dialog: " + org.robolectric.Shadows.shadowOf(d).getTitle());
			}
		}
		View root = a.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what lets draw
		// produce real pixels.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, which is the project root under Maven.
		try (FileOutputStream out = new FileOutputStream("target/RokuRemote.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/RokuRemote.png");
	}
}
