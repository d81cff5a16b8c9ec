/*
 * Keeps an in-memory bitmap cache keyed by image address, fills it by downloading over HTTP, and
 * stores it through ArraySerializer under one fixed name. preDownloadImages first loads the stored
 * list into the cache on a background thread. It then downloads the addresses still missing and
 * saves the whole cache again if any were missing. downloadImage with a view answers from the
 * cache at once, or starts an ImageDownloader that fetches, caches and sets the view on the UI
 * thread. Images wider than MAX_IMAGE_SIZE are scaled down before they enter the cache, both on
 * load and on download.
 */
package se.dalnetro.mymmxtc.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.dalnetro.mymmx.mobile.caag4.R;

public class ImageList {
	/**
	 * Keyed by image address; every entry is at most MAX_IMAGE_SIZE wide. Downloads fill it in the
	 * background while the UI thread reads it.
	 */
	private static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Width limit in pixels checked by load and downloadImage; rescale also uses it as the height
	 * bound.
	 */
	private static int MAX_IMAGE_SIZE = 128;

	public static void save() {
		new AsyncTask<Void, Void,  Boolean>() {
			protected Boolean doInBackground(Void... params) {
				List<ImageItem> listToSave = new ArrayList<ImageItem>();
				ArraySerializer<ImageItem> storage = new ArraySerializer<ImageItem>();
				// Iterating a synchronized map's entry set requires holding the map's own lock,
				// otherwise a download thread's put could change the map mid-iteration.
				synchronized (cache) {
					Iterator<Map.Entry<String,Bitmap>> it = cache.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<String, Bitmap> entry = it.next();
						ImageItem imageItem = new ImageItem();
						imageItem.setName(entry.getKey());
						imageItem.setImage(entry.getValue());
						listToSave.add(imageItem);
					}
				}
				// Serializing happens after the lock is released, so downloads can keep adding to
				// the cache meanwhile.
				storage.save("myMMXtcImageList", listToSave);
				return true;
			}}.execute();
	}
	
	/**
	 * Called from the background thread of preDownloadImages; entries with a null image are
	 * skipped, and stored images wider than the limit are rescaled here so every cache entry keeps
	 * the width bound.
	 */
	private static void load() {
		ArraySerializer<ImageItem> loader = new ArraySerializer<ImageItem>();
		List<ImageItem> imageList = loader.load("myMMXtcImageList");
		for (ImageItem item : imageList) {
			Bitmap image = item.getImage();
			if (image != null) {
				if (image.getWidth() > MAX_IMAGE_SIZE) {
					image = rescale(image);
				}

				cache.put(item.getName(), image);
			}
		}
	}

	public static void preDownloadImages(final List<String> addressList) {
		Log.d("myMMXtc", "Start pre downloading " + addressList.size() + " images");
		new AsyncTask<Void, Void,  Boolean>() {
			protected Boolean doInBackground(Void... params) {
				load();
				// Started only after load returns, so the batch's containsKey checks already see
				// the stored images and skip them.
				new BatchImageDownloader(addressList).execute();
				return true;
			}}.execute();
	}
	
	static class BatchImageDownloader extends AsyncTask<String, String, Boolean> {
		private List<String> addressList;
		
		public BatchImageDownloader(List<String> addressList) {
			this.addressList = addressList;
		}

		/**
		 * The varargs argument is unused; addresses come from the constructor's list, and a failed
		 * download is only logged before the loop moves on.
		 */
		protected Boolean doInBackground(String... imageData) {
			boolean saveAfterDownload = false;
			
			for (String address : addressList) {
				if (cache.containsKey(address) == false) {
					saveAfterDownload = true;
					try {
						downloadImage(address);
					} catch (Exception e) {
						Log.w("myMMXtc", "Failed to download image with address'" + address + "'");
					}
				}
			}
			
			// The flag is set for any missing address even if its download then failed, so one
			// missing image is enough to rewrite the stored list.
			if (saveAfterDownload) {
				save();
			}
			
			return true;
		}
	}
	
	/**
	 * Returns null both for a null address and for an address not yet cached; it never starts a
	 * download.
	 */
	public static Bitmap getImage(String address) {
		return address == null ? null : cache.get(address);
	}
	
	public static void downloadImage(String address, ImageView view) {
		if (cache.containsKey(address)) {
			if (view != null) {
				view.setImageBitmap(cache.get(address));
			}
		} else {
			// On a miss the view keeps its current image until the task finishes; with a null view
			// the download still fills the cache.
			new ImageDownloader(address, view).execute();
		}
	}

	private static Bitmap rescale(Bitmap bitmap) {
		Matrix m = new Matrix();
		// Fits the bitmap inside a MAX_IMAGE_SIZE square keeping its aspect ratio: a 512 x 256
		// image gets scale 128/512 = 0.25 and becomes 128 x 64, and a 256 x 512 image becomes 64 x
		// 128.
		m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE), Matrix.ScaleToFit.CENTER);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
	
	/**
	 * Throws on a bad URL or connection error, leaving reporting to the caller; if the stream does
	 * not decode, result is null and getWidth throws, which callers also see as a failed download.
	 */
	public static Bitmap downloadImage(String address) throws Exception {
		URL url = new URL(address);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.connect();
		Bitmap result;
		try (InputStream stream = connection.getInputStream()) {
			result = BitmapFactory.decodeStream(stream);
			if (result.getWidth() > MAX_IMAGE_SIZE) {
				result = rescale(result);
			}
		} finally {
			// Runs even when reading or decoding throws.
			connection.disconnect();
		}
		
		// If another thread cached this address during the download, its bitmap stays in the cache
		// and this one is only returned.
		if (cache.containsKey(address) == false)
			cache.put(address, result);
		return result;
	}

	/**
	 * Downloads one address for one view; doInBackground ignores its arguments and uses the
	 * address given to the constructor.
	 */
	public static class ImageDownloader extends AsyncTask<String, String, Bitmap> {
		private String address;
		private ImageView view;

		public ImageDownloader(String address, ImageView view) {
			this.address = address;
			this.view = view;
		}

		protected Bitmap doInBackground(String... imageData) {
			Bitmap bitmap = null;
			try {
				bitmap = downloadImage(address);
			} catch (Exception e) {
				Log.d("myMMXtc", "Error downloading image: " + address);
			}
			return bitmap;
		}

		/**
		 * Runs on the UI thread; a null result means downloadImage threw, so the view falls back
		 * to the default contact picture.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				if (view != null) {
					view.setImageBitmap(result);
				}
			} else {
				if (view != null) {
					view.setImageResource(R.drawable.contact_default);
				}
			}
		}
	}
}
