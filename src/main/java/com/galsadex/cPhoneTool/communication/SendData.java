/*
 * Writes replies onto the socket's output stream and notifies the registered listeners once per
 * send call. send writes head, optional file and tail under the object's lock, so replies from
 * different threads never interleave. When Dispatcher.continueSendPic is set, a helper thread
 * waits for the sending thread to block. It then posts notifyBatchThread to the main thread for
 * every Dispatcher listener.
 */
package com.galsadex.cPhoneTool.communication;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galsadex.cPhoneTool.service.Dispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Writes the replies to the PC and tells the listeners after each one. While a batch command is
 * running (Dispatcher.continueSendPic), each reply also wakes the batch thread for its next batch.
 */
public class SendData {
	public static final String TAG = "SendData";

	public interface SendCompleteListener {
		void onSendCompleted();
	}

	private OutputStream mOutput;
	private List<SendCompleteListener> mList = new CopyOnWriteArrayList<SendCompleteListener>();
	/**
	 * Bound to the main looper, so the batch wake-up runs on the main thread whichever thread sent
	 * the reply.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public SendData(Socket socket) {
		try {
			mOutput = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void registerSendCompletedListener(SendCompleteListener listener) {
		mList.add(listener);
	}

	public void removeSendCompletedListener(SendCompleteListener listener) {
		mList.remove(listener);
	}

	/**
	 * Writes one reply: head, the file's bytes when file is not null, then tail. A null head
	 * writes nothing, and the send still counts as completed.
	 */
	public void send(byte[] head, File file, byte[] tail) {
		// A write failure is only logged, and the listeners below still run, so a failed send is
		// reported as completed.
		if (head != null && mOutput != null) {
			synchronized (this) {
				try {
					mOutput.write(head);
					if (file != null) {
						InputStream in = new FileInputStream(file);
						try {
							// The file is copied in 8 KB blocks rather than loaded whole.
							byte[] buf = new byte[8192];
							int read;
							while ((read = in.read(buf)) != -1) {
								mOutput.write(buf, 0, read);
							}
						} finally {
							in.close();
						}
					}
					mOutput.write(tail);
					mOutput.flush();
				} catch (IOException e) {
					Log.d(TAG, "send error: " + e);
				}
			}
		}
		for (SendCompleteListener listener : mList) {
			listener.onSendCompleted();
		}
		if (Dispatcher.continueSendPic) {
			wakeBatchThread(Thread.currentThread());
		}
	}

	/**
	 * The batch thread waits right after its reply is sent, so the wake is given only once the
	 * sending thread waits or has ended (an earlier notify would be lost), or after a second when
	 * the sender is another thread that goes on running.
	 */
	private void wakeBatchThread(final Thread sender) {
		new Thread() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + 1000;
				// Polls until the sender has ended, has entered WAITING (as in Object.wait or
				// join), or one second has passed. For example, a sender that stays busy gets its
				// wake after at most 1000 ms.
				while (sender.isAlive() && sender.getState() != Thread.State.WAITING
						&& System.currentTimeMillis() < end) {
					Thread.yield();
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						for (SendCompleteListener listener : mList) {
							if (listener instanceof Dispatcher) {
								((Dispatcher) listener).notifyBatchThread();
							}
						}
					}
				});
			}
		}.start();
	}
}
