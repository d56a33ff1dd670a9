/*
 * Shows a remote image in an ImageView. setImageURL starts an AsyncTask that opens the URL and
 * decodes the stream into a Bitmap on a background thread, and onPostExecute hands the Bitmap to
 * setImageBitmap on the UI thread. A failed download or decode leaves the current image in place.
 */
package com.veltetra.wikiaparser.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * ImageView that shows the image at a URL, downloaded off the UI thread.
 */
public class UrlImageView extends ImageView {
	public static final String TAG = "UrlImageView";

	public UrlImageView(Context context) {
		super(context);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * An empty URL leaves what the view shows.
	 */
	public void setImageURL(String url) {
		if (url == null || url.length() == 0) {
			return;
		}
		new ImageTask().execute(url);
	}

	private class ImageTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				InputStream in = new URL(params[0]).openStream();
				try {
					// decodeStream gives null when the bytes are not an image, and onPostExecute
					// then skips it just as it does after an exception.
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getLocalizedMessage());
				ex.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				setImageBitmap(result);
			}
		}
	}
}
