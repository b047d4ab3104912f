/*
 * Runs one HTTP request on its own thread and keeps the decoded body for polling. run takes each
 * stage (URL, connection, input stream, read) only if the stage before it produced its object. It
 * then decodes the collected bytes as UTF-8 and disconnects. Any failure is only logged and leaves
 * the response empty. A caller starts the thread and polls getHttpResponse until it returns a
 * non-empty string or the thread has ended.
 */
package com.quavorio.lib;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequest extends Thread {

	private static final String TAG = "NetworkTask";

	private String m_requestURL;
	private String m_httpResponse;

	public HttpRequest(String url) {
		m_requestURL = url;
		m_httpResponse = "";
	}

	/*
	 * return the response after the request has finished, an empty string
	 * while the request is still running
	 */
	public synchronized String getHttpResponse() {
		// isAlive is also false before start, so an unstarted request returns the initial empty
		// string.
		if (isAlive())
			return "";
		else
			return m_httpResponse;
	}

	public void run() {
		// An empty URL ends the thread at once, so the response stays empty.
		if (m_requestURL.equals(""))
			return;

		URL url;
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
				// openConnection does not yet send anything; the request goes out when
				// getInputStream is called below.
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
			// Reads in pieces of up to 512 bytes until the end of the response; a failed read
			// leaves the response empty.
			byte[] buffer = new byte[512];
			ByteArrayOutputStream response = new ByteArrayOutputStream();

			try {
				while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1)
					response.write(buffer, 0, bytesRead);
			} catch (IOException e) {
				Log.i(TAG, "HTTP request: IOException while reading");
				response.reset();
			}

			// An empty body keeps the response empty, the same as a failure, so callers cannot
			// tell the two apart.
			if (response.size() > 0) {
				try {
					m_httpResponse = response.toString("UTF-8");
					Log.v(TAG, "HTTP get returned " + response.size() + " bytes: '" + m_httpResponse + "'");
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
