/*
 * Stand-in for the outside image library com.axhive.cache.atlas: downloads an image on a worker
 * thread, decodes it scaled to the asked width and hands the drawable to the callback on the
 * given handler. A failed load hands on null.
 */
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

public class AtlasCache {

	public interface LoadDrawableCallback {
		void loaded(Drawable drawable, Object context);
	}

	private final Context context;

	public AtlasCache(Context context) {
		this.context = context.getApplicationContext();
	}

	public void loadOrGetDrawable(final String url, String key, String md5, final int width, Object options,
			boolean useCache, final Object callbackContext, final LoadDrawableCallback callback, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = decode(url == null ? null : ImageLoader.download(url), width);
				Runnable deliver = new Runnable() {
					@Override
					public void run() {
						callback.loaded(drawable, callbackContext);
					}
				};
				if (handler != null) handler.post(deliver);
				else deliver.run();
			}
		}, "AtlasCache").start();
	}

	private Drawable decode(byte[] bytes, int width) {
		if (bytes == null) return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) return null;
		if (width > 0 && bitmap.getWidth() != width) {
			int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public Drawable getEmptyDrawable() {
		return new ColorDrawable(Color.TRANSPARENT);
	}
}
