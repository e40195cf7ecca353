// Small working replacement for the image loader library (served by no registry here): only the
// three calls the app makes. It fetches each image off the main thread, keeps it in memory and
// sets it on the view that is still bound to its URL.
package com.google.android.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final Map<String, Bitmap> CACHE = new ConcurrentHashMap<String, Bitmap>();
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

	/** Told when an image bound with bind(ImageView, String, Callback) is set. */
	public interface Callback {
		void onImageLoaded(ImageView view, String url);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, String> bound = new WeakHashMap<ImageView, String>();

	/** Binds an adapter row's view; when the image arrives for a row that moved on, the adapter redraws. */
	public void bind(BaseAdapter adapter, ImageView view, String url) {
		load(adapter, view, url, null);
	}

	public void bind(ImageView view, String url, Callback callback) {
		load(null, view, url, callback);
	}

	public void unbind(ImageView view) {
		bound.remove(view);
	}

	private void load(final BaseAdapter adapter, final ImageView view, final String url, final Callback callback) {
		if (url == null) {
			return;
		}
		bound.put(view, url);
		Bitmap cached = CACHE.get(url);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = fetch(url);
				} catch (Exception e) {
					Log.e(TAG, "Could not load " + url, e);
				}
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded == null) {
							return;
						}
						if (url.equals(bound.get(view))) {
							view.setImageBitmap(loaded);
							if (callback != null) {
								callback.onImageLoaded(view, url);
							}
						} else if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap != null) {
				CACHE.put(url, bitmap);
			}
			return bitmap;
		} finally {
			connection.disconnect();
		}
	}
}
