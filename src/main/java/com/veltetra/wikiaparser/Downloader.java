package com.veltetra.wikiaparser;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	public static final String TAG = "Downloader";

	/**
	 * Returns the HTTP status that the URL itself answers; redirects are not followed, and a URL
	 * that can't be reached gives -1.
	 */
	public int getHttpCode(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Without this a 301 or 302 would be hidden behind the target's status.
			connection.setInstanceFollowRedirects(false);
			// Both timeouts are in milliseconds: 20000 is 20 seconds to connect and 20 more to
			// read.
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			return connection.getResponseCode();
		} catch (Exception ex) {
			Log.e(TAG, "Error: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			return -1;
		} finally {
			// Still null when new URL or openConnection throws.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
