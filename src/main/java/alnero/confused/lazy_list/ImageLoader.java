package alnero.confused.lazy_list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import alnero.confused.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows pictures from the web in ImageViews: from memory when already fetched, otherwise
 * downloaded in the background. A placeholder shows meanwhile and when there is no picture.
 */
public class ImageLoader {

	static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	// Daemon threads, so idle downloaders never keep the process alive
	static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});
	// The url each view shows last; a late download for an older url is dropped
	static final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		wanted.put(imageView, url == null ? "" : url);
		Bitmap bitmap = url == null ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.no_picture);
		if (url == null || url.length() == 0 || url.equals("none"))
			return;

		executor.execute(new Runnable() {
			public void run() {
				final Bitmap downloaded = download(url);
				if (downloaded == null)
					return;
				memoryCache.put(url, downloaded);
				handler.post(new Runnable() {
					public void run() {
						if (url.equals(wanted.get(imageView)))
							imageView.setImageBitmap(downloaded);
					}
				});
			}
		});
	}

	static Bitmap download(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			InputStream in = con.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			if (con != null)
				con.disconnect();
		}
	}
}
