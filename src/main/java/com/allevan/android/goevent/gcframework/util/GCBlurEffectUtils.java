/*
 * Captures the window's decor view into the shared ImageCache under the key "background_blurred",
 * then blurs that capture on a background thread and fades it in as a view's background.
 * copyCurrentScreen must run before executeBlurAsyncTask, because the task only reads the cached
 * bitmap; without a capture the view just gets black. The task consumes the capture by recycling
 * it after blurring, so a second run without a fresh capture also yields plain black.
 * copyCurrentScreen, executeBlurAsyncTask and blur do nothing at or below JELLY_BEAN, where blur
 * returns null.
 */
package com.allevan.android.goevent.gcframework.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.allevan.android.goevent.gcframework.ImageCache;

import java.lang.ref.WeakReference;

public class GCBlurEffectUtils {
	public static final int DEFAULT_BLUR_RADIUS = 25;
	
	public static void copyCurrentScreen(Activity activity) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			View currentScreen = activity.getWindow().getDecorView();
			currentScreen.setDrawingCacheEnabled(true);
			currentScreen.buildDrawingCache();
			Bitmap bg = currentScreen.getDrawingCache();
			if (bg != null) {
				// A mutable copy goes into the cache because the drawing-cache bitmap is recycled
				// just below and the view's cache is then disabled.
				Bitmap copy = bg.copy(bg.getConfig(), true);
				ImageCache.from(activity.getWindow().getContext().getApplicationContext()).put("background_blurred", copy);
				bg.recycle();
			}
			currentScreen.setDrawingCacheEnabled(false);
		}
	}
	
	private static Bitmap blurDefault(Context c, Bitmap sentBitmap) {
		return blur(c, sentBitmap, DEFAULT_BLUR_RADIUS);
	}
	
	@SuppressLint("NewApi")
	private static Bitmap blur(Context c, Bitmap sentBitmap, int radius) {
		Bitmap bitmap = null;
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			// The output is a copy of the input so it has the same size and config that copyTo
			// needs.
			bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
			
			RenderScript rs = RenderScript.create(c);

			Allocation input = Allocation.createFromBitmap(rs, sentBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());

			// The intrinsic works on 8-bit RGBA pixels (U8_4), and ScriptIntrinsicBlur accepts
			// radii up to 25, which is the default passed in.
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(radius);
			script.setInput(input);
			script.forEach(output);

			output.copyTo(bitmap);
			// Every native RenderScript object is destroyed after each call, so each blur creates
			// and tears down its own context.
			script.destroy();
			output.destroy();
			input.destroy();
			rs.destroy();
			return bitmap;
		}
	    return 	bitmap;
	}
	
	public static void executeBlurAsyncTask(View v) {
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
			new BlurredAsyncTask(v).execute();
		}
	}
	
	public static class BlurredAsyncTask extends AsyncTask<Void, Void, Drawable> {
		private WeakReference<View> viewRef;
		
		public BlurredAsyncTask(View v) {
			super();
			viewRef = new WeakReference<View>(v);
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			View v = viewRef.get();
			// The view may have been collected since the task started; null makes onPostExecute
			// skip it.
			if (v == null) return null;
			ColorDrawable currentDrawable = new ColorDrawable(Color.BLACK);
			Bitmap bg = ImageCache.from(v.getContext()).get("background_blurred");

			if (bg != null && !bg.isRecycled()) {
				Bitmap blurred = blurDefault(v.getContext(), bg);
				// The cached capture is recycled here, so it can be blurred only once.
				bg.recycle();
				
				if (blurred != null) {
					int statusBar = GCDecorViewHack.getStatusBarHeight(v.getContext());
					// Crops the status-bar strip off the top, e.g. a 1080x1920 capture with a
					// 72-pixel status bar becomes 1080x1848 starting at row 72.
					Bitmap statusBarRemoved = Bitmap.createBitmap(blurred, 0, statusBar, blurred.getWidth(), blurred.getHeight() - statusBar);
					blurred.recycle();

					Bitmap bm = Bitmap.createBitmap(statusBarRemoved.getWidth(), statusBarRemoved.getHeight(), statusBarRemoved.getConfig());
					BitmapDrawable bd = new BitmapDrawable(v.getContext().getResources(), statusBarRemoved);
					// Alpha 40 of 255 over an opaque black layer darkens the blur to about 16%
					// brightness; drawing it into bm flattens the result so statusBarRemoved can
					// be recycled next.
					bd.setAlpha(40);
					LayerDrawable ld = new LayerDrawable(new Drawable[]{new ColorDrawable(Color.BLACK), bd});
					ld.setBounds(0, 0, bm.getWidth(), bm.getHeight());
					ld.draw(new Canvas(bm));
					statusBarRemoved.recycle();

					// Fades from black to the darkened blur; the fade itself starts in
					// onPostExecute.
					return new TransitionDrawable(new Drawable[]{currentDrawable, new BitmapDrawable(v.getContext().getResources(), bm)});
				}
			}
			
			// No usable capture, or the blur returned null: plain black with no transition.
			return currentDrawable;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				View v = viewRef.get();
				if (v != null) {
					GCViewUtils.setBackground(v, result);
					// Only TransitionDrawable results are animated, over 1000 ms.
					if (result instanceof TransitionDrawable) ((TransitionDrawable)result).startTransition(1000);
				}
			}
		}
	}
}
