package com.google.jplurk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Listens on the user's comet channel (from Realtime/getUserChannel) and hands each new event
 * to the listeners on the main thread.
 */
public class PlurkNotifier {

	public interface NotificationListener {
		void onNotification(JSONObject message) throws Exception;
	}

	private static final long RETRY_MS = 5000;

	private final String cometServer;
	private final List<NotificationListener> listeners = new CopyOnWriteArrayList<NotificationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean stopped;
	private volatile HttpURLConnection connection;

	PlurkNotifier(String cometServer) {
		this.cometServer = cometServer;
	}

	public void addNotificationListener(NotificationListener listener) {
		listeners.add(listener);
	}

	/** Starts listening on a thread of its own and returns at once. */
	public void run() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				listen();
			}
		}, "PlurkNotifier");
		t.setDaemon(true);
		t.start();
	}

	/** Ends the listening: the waiting poll or retry wait is cut off and no further event reaches the listeners. */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * Polls the channel from offset 0; each answer is a script callback around a JSON object. A
	 * failed or unreadable poll is tried again from the same offset after RETRY_MS, until stop().
	 */
	private void listen() {
		int offset = 0;
		while (!stopped) {
			try {
				URL url = new URL(cometServer + (cometServer.contains("?") ? "&" : "?") + "offset=" + offset);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				connection = conn;
				String text = PlurkClient.read(conn.getInputStream());
				JSONObject jo = new JSONObject(new JSONTokener(text.substring(Math.max(0, text.indexOf('{')))));
				offset = jo.optInt("new_offset", offset);
				JSONArray data = jo.optJSONArray("data");
				for (int i = 0; data != null && i < data.length(); i++) {
					notifyListeners(data.getJSONObject(i));
				}
			} catch (IOException e) {
				if (!stopped) {
					e.printStackTrace();
					waitBeforeRetry();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				waitBeforeRetry();
			}
		}
	}

	/** Waits RETRY_MS after a failed poll, so a lasting failure does not poll without pause. */
	private synchronized void waitBeforeRetry() {
		try {
			if (!stopped) {
				wait(RETRY_MS);
			}
		} catch (InterruptedException e) {
			// the loop goes on while not stopped
		}
	}

	private void notifyListeners(final JSONObject message) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (stopped) {
					return;
				}
				for (NotificationListener l : listeners) {
					try {
						l.onNotification(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
