package com.quavorio.lib;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One-shot GET on its own thread. Start it, then poll getHttpResponse().
 */
public class HttpRequest extends Thread {

	private static final String TAG = "NetworkTask";

	private String m_requestURL;
	private String m_httpResponse;

	public HttpRequest(String URL) {
		m_requestURL = URL;
		m_httpResponse = "";
	}

	/*
	 * return the response after the request has finished, an empty string
	 * while the request is still running
	 */
	public synchronized String getHttpResponse() {
		// An empty string is returned both while running and after a failed request, so callers
		// cannot tell the two apart.
		if (isAlive())
			return "";
		else
			return m_httpResponse;
	}

	public void run() {
		// An empty URL ends the thread at once and leaves the response empty.
		if (m_requestURL.equals(""))
			return;

		java.net.URL url;
		HttpURLConnection urlConnection;
		InputStream inputStream;

		Log.v(TAG, "Starting HTTP request for URL: " + m_requestURL);

		// ----------------------------------------
		// Create URL
		url = null;
		try {
			url = new URL(m_requestURL);
		} catch (MalformedURLException e) {
			Log.i(TAG, "HTTP request: MalformedURLException while creating URL");
		} catch (Exception e) {
			Log.i(TAG, "HTTP request: Exception while creating URL");
		}

		// ----------------------------------------
		// Connect
		urlConnection = null;
		if (url != null) {
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				Log.i(TAG, "HTTP request: IOException while connecting");
			} catch (Exception e) {
				Log.i(TAG, "HTTP request: Exception while connecting");
			}
		}

		// ----------------------------------------
		// Get input stream
		inputStream = null;
		if (urlConnection != null) {
			try {
				inputStream = new BufferedInputStream(urlConnection.getInputStream());
			} catch (IOException e) {
				Log.i(TAG, "HTTP request: IOException while getting input stream");
			} catch (Exception e) {
				Log.i(TAG, "HTTP request: Exception while getting input stream");
			}
		}

		// ----------------------------------------
		// Read response
		if (inputStream != null) {

			int bytesRead = -1;
			// Only one read of up to 512 bytes is done, so longer responses are cut short. A
			// multi-byte UTF-8 character split at the cut decodes as a replacement character.
			byte[] buffer = new byte[512];

			try {
				bytesRead = inputStream.read(buffer, 0, buffer.length);
			} catch (IOException e) {
				Log.i(TAG, "HTTP request: IOException while reading");
			}

			if (bytesRead > 0) {
				try {
					m_httpResponse = new String(buffer, 0, bytesRead, "UTF-8");
					Log.v(TAG, "HTTP get returned " + bytesRead + " bytes: '" + m_httpResponse + "'");
				} catch (UnsupportedEncodingException e) {
					m_httpResponse = "";
					Log.i(TAG, "HTTP request: UnsupportedEncodingException while updating response string!");
				}
			}

		}

		// Disconnect only once the response has been read.
		if (urlConnection != null)
			urlConnection.disconnect();
	}
}
