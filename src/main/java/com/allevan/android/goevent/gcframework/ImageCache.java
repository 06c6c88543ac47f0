/*
 * Keeps one process-wide Picasso LruCache of bitmaps by string key, built on the first from call
 * with that call's context; later from calls return the same instance and ignore their context.
 */
package com.allevan.android.goevent.gcframework;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.LruCache;

public class ImageCache {
	private static ImageCache instance;
	
	private LruCache cache;
	
	private ImageCache(Context c) {
		cache = new LruCache(c);
	}
	
	public static ImageCache from(Context context) {
		if (instance == null) instance = new ImageCache(context);
		return instance;
	}
	
	public void put(String key, Bitmap image) {
		cache.set(key, image);
	}
	
	public Bitmap get(String key) {
		return cache.get(key);
	}
	
	public void flush() {
		cache.clear();
	}
}
