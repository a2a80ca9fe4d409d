/*
 * idleUntilDone builds on idleUntil: blocking socket work runs on a pooled thread while the test
 * thread keeps idling the paused main looper, so service replies posted there can proceed.
 * connectPc retries until the listener has bound. The remaining helpers act directly on
 * Robolectric's application and return at once.
 */
package com.galsadex.cPhoneTool;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * Test helper: runs the main looper, which Robolectric keeps paused, while the app's threads work;
 * fills the phone's providers and storage; picks list items.
 */
public final class Phone {
	/**
	 * A cached pool makes threads as needed and reuses idle ones across tests. It is never shut
	 * down.
	 */
	private static final ExecutorService worker = Executors.newCachedThreadPool();

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs work on another thread, idling the main looper until it ends; returns its result. */
	public static <T> T idleUntilDone(Callable<T> work) throws Exception {
		final Future<T> result = worker.submit(work);
		idleUntil(new Condition() {
			public boolean holds() {
				return result.isDone();
			}
		});
		// Completion was reached while idling, so this returns at once. A failure in the work is
		// rethrown, wrapped in an ExecutionException.
		return result.get();
	}

	/** Connects a PC client to the phone's port, waiting while the listener is still starting. */
	public static host.PcClient connectPc(int port) throws Exception {
		// Only ConnectException is retried, 50 ms apart. After 202 failed attempts, about 10 s,
		// the last exception is thrown.
		for (int i = 0; ; i++) {
			try {
				return new host.PcClient("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 200) throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	public static void idleUntil(Condition condition) throws Exception {
		// The deadline is checked only between polls. An exception from the condition ends the
		// wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new TimeoutException();
			}
			// Each poll runs the pending main-looper tasks, then sleeps 5 ms so other threads can
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Runs tasks posted just as the condition came true, so the caller sees their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records the broadcasts of these actions as the main looper delivers them, so that no test
	 * reads Robolectric's broadcast list while an app thread adds to it.
	 */
	public static List<Intent> hear(String... actions) {
		// Filled by the receiver on the main looper, which only the test thread idles, so reads
		// from the test thread see a stable list.
		final List<Intent> heard = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		return heard;
	}

	/** Inserts a row of column, value pairs, each value as text; returns its uri. */
	public static Uri insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		// Arguments alternate column, value. An odd count throws ArrayIndexOutOfBoundsException on
		// the last value.
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
	}

	public static int count(Uri uri, String where, String... args) {
		// A null projection asks for every column. Only the row count is used.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** Writes bytes, or a string as UTF-8, creating the folders; returns the file. */
	public static File write(File file, Object content) throws Exception {
		// Creates missing parent folders. An existing file is overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Anything that is not a byte array is cast to String, so any other type throws
		// ClassCastException.
		out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8"));
		out.close();
		return file;
	}

	public static void choose(ListView lv, int i) {
		// The row view comes from the adapter, and the id passed equals the position.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}
}
