/*
 * Fills ImageViews with bitmaps fetched by URL: DisplayImage answers from a URL-keyed HashMap when
 * it can, else shows the stub and starts a thread that calls Load, stores the result and posts it
 * to the UI thread. The map is the only shared state; reads happen on the caller's thread and
 * writes on worker threads, so every access synchronizes on it.
 */
package com.quamevio.rokuremote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Shows images from URLs in ImageViews. Each is loaded once on a background thread and kept in
 * memory by URL; the stub image shows until it arrives, and stays when it can't be loaded.
 */
public class ImageLoader {

	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final int stubId;

	public ImageLoader(Context context, int stubId) {
		this.stubId = stubId;
	}

	/**
	 * The loaded image is set only while the view's tag still equals the URL, because a recycled
	 * view may have been bound to another URL in the meantime.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		Bitmap bitmap;
		synchronized (cache) {
			bitmap = cache.get(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stubId);
		new Thread() {
			public void run() {
				final Bitmap loaded = Load(url);
				if (loaded == null) {
					return;
				}
				synchronized (cache) {
					cache.put(url, loaded);
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Callers must set the view's tag to the URL before calling, or the loaded
						// bitmap is never shown; it is still cached, so the next call for that URL
						// shows it at once.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		}.start();
	}

	private Bitmap Load(String url) {
		try {
			InputStream is = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}
}
