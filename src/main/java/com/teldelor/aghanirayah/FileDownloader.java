/*
 * Streams one HTTP(S) response body into a file for each queued intent on the IntentService worker
 * thread. onStartCommand runs on the main thread before an intent is queued, so a CANCEL can set
 * the volatile cancelled flag while the worker is still inside copy(). The copy loop checks that
 * flag between reads. onHandleIntent checks the status code and the content type before copying,
 * and a failure or a cancel deletes the target file before the final broadcast. Every broadcast
 * carries FROM_URI, so receivers know which download it concerns.
 */
package com.teldelor.aghanirayah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one intent at a time, broadcasting DOWNLOADING,
 * then DOWNLOADED, ERROR or CANCELLED. A CANCEL intent is acted on in onStartCommand, on the main
 * thread, so it reaches the download that is running.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.teldelor.aghanirayah.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.teldelor.aghanirayah.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.teldelor.aghanirayah.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.teldelor.aghanirayah.extra.TO_PATH";

	/**
	 * The URI being downloaded on the worker thread, and whether a CANCEL has come for it.
	 */
	private volatile String downloadingUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			// Only a cancel for the URI being downloaded right now counts. A cancel for a URI
			// still waiting in the queue, or sent while nothing runs, changes nothing.
			if (uri != null && uri.equals(downloadingUri)) {
				cancelled = true;
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent passes over it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any action, CANCEL among them, were already handled in onStartCommand, so
		// only intents without an action get past this check.
		if (intent == null || intent.getAction() != null) {
			return;
		}
		final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
		final String to_path = intent.getStringExtra(EXTRA_TO_PATH);
		// The flag is reset before the URI is published, so a cancel left over from the previous
		// download cannot stop this one.
		cancelled = false;
		downloadingUri = from_uri;

		final Intent downloading_intent = broadcastIntent("DOWNLOADING", from_uri);
		downloading_intent.putExtra(EXTRA_TO_PATH, to_path);
		sendBroadcast(downloading_intent);

		String error_message = null;
		HttpURLConnection connection = null;
		try {
			// A URL whose connection is not an HttpURLConnection throws ClassCastException, which
			// is caught below and ends as ERROR.
			connection = (HttpURLConnection) new URL(from_uri).openConnection();
			final String accept = intent.getStringExtra("com.teldelor.aghanirayah.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			final String content_type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.teldelor.aghanirayah.extra.UNACCEPTABLE_MIME_TYPES");
			// Any status outside 200 to 299 fails. A 404, for example, gives an ERROR_MESSAGE that
			// starts with "HTTP 404".
			if (code < 200 || code > 299) {
				error_message = "HTTP " + code + " " + connection.getResponseMessage();
			} else if (content_type != null && unacceptable != null
					&& unacceptable.contains(content_type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				// Only the media type is compared, lower-cased and stripped of parameters:
				// "text/html; charset=utf-8" is looked up as "text/html".
				error_message = "Unacceptable content type " + content_type;
			} else {
				copy(connection.getInputStream(), to_path);
			}
		} catch (IOException | ClassCastException e) {
			error_message = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared in finally, so a CANCEL that arrives after the transfer has ended, even
			// after a failure, no longer matches.
			downloadingUri = null;
		}

		final Intent result_intent;
		// A cancel takes precedence over an error, so a download cut short by a cancel reports
		// CANCELLED and not ERROR. Either way the partial file is deleted.
		if (cancelled) {
			new File(to_path).delete();
			result_intent = broadcastIntent("CANCELLED", from_uri);
		} else if (error_message != null) {
			new File(to_path).delete();
			result_intent = broadcastIntent("ERROR", from_uri);
			result_intent.putExtra("com.teldelor.aghanirayah.extra.ERROR_MESSAGE", error_message);
		} else {
			result_intent = broadcastIntent("DOWNLOADED", from_uri);
			result_intent.putExtra(EXTRA_TO_PATH, to_path);
			result_intent.putExtra("com.teldelor.aghanirayah.extra.AUTOPLAY",
					intent.getBooleanExtra("com.teldelor.aghanirayah.extra.AUTOPLAY", false));
		}
		sendBroadcast(result_intent);
	}

	/**
	 * Writes the body to path, stopping early when the download is cancelled.
	 */
	private void copy(InputStream in, String path) throws IOException {
		try (InputStream body = in; OutputStream out = new FileOutputStream(path)) {
			final byte[] buffer = new byte[8192];
			int n;
			// The flag is checked before each read, so a cancel ends the loop after the read in
			// progress returns and its chunk is written.
			while (!cancelled && (n = body.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	private Intent broadcastIntent(String name, String from_uri) {
		final Intent broadcast_intent = new Intent(BROADCAST_PREFIX + name);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_FROM_URI, from_uri);
		return broadcast_intent;
	}
}
