/*
 * Splits the socket's incoming data between a producer and a consumer. A reader thread calls
 * read_data in a loop, and each call queues one freshly allocated buffer. deal_data drains the
 * queue on another thread and passes every listener the buffer, the socket and the filled length.
 * stop_deal_data queues a marker that ends the consumer after the buffers queued before it.
 * Listeners may be added or removed while data flows, because the list is copy-on-write.
 */
package com.galsadex.cPhoneTool.communication;

import android.util.Log;

import com.galsadex.cPhoneTool.data.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the PC's requests from the socket. read_data queues what one read returns; deal_data,
 * on a second thread, hands the queued buffers in order to the listeners.
 */
public class RecevData {
	public static final String TAG = "RecevData";

	public interface SocketDataListener {
		void onSocketDataReceived(byte[] buff, Socket socket, int len);
	}

	/** One read: the new array and how many bytes of it were filled. */
	private static class Chunk {
		final byte[] buffer;
		final int len;

		Chunk(byte[] buffer, int len) {
			this.buffer = buffer;
			this.len = len;
		}
	}

	/**
	 * Marker compared by identity, so no real chunk can be mistaken for it.
	 */
	private static final Chunk END = new Chunk(null, 0);

	private Socket mSocket;
	private InputStream mInput;
	private List<SocketDataListener> mList = new CopyOnWriteArrayList<SocketDataListener>();
	private LinkedBlockingQueue<Chunk> mQueue = new LinkedBlockingQueue<Chunk>();

	public RecevData(Socket socket) {
		mSocket = socket;
		try {
			mInput = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void registerSocketDatalistener(SocketDataListener listener) {
		mList.add(listener);
	}

	public void removeSocketDatalistener(SocketDataListener listener) {
		mList.remove(listener);
	}

	/** One blocking read; false at the end of the stream or on an error. */
	public boolean read_data() {
		if (mInput == null) {
			return false;
		}
		try {
			// A new array for each read, because the consumer may still hold the previous one.
			byte[] buffer = new byte[Constants.MAX_READ_BUFFER];
			// Returns whatever one read gives, so one request may arrive split over several
			// chunks, or several requests in one chunk.
			int len = mInput.read(buffer);
			if (len < 0) {
				return false;
			}
			mQueue.put(new Chunk(buffer, len));
			return true;
		} catch (Exception e) {
			Log.d(TAG, "read error: " + e);
			return false;
		}
	}

	/** Hands the queued buffers to the listeners until stop_deal_data. */
	public void deal_data() {
		try {
			while (true) {
				Chunk chunk = mQueue.take();
				if (chunk == END) {
					break;
				}
				for (SocketDataListener listener : mList) {
					listener.onSocketDataReceived(chunk.buffer, mSocket, chunk.len);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void stop_deal_data() {
		mQueue.offer(END);
	}
}
