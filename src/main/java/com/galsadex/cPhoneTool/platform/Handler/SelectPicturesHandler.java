/*
 * Serves the picture list in batches of up to BATCH_SIZE. Each doCmd call for the same request
 * continues at nextRow in the image store sorted by _id and skips entries whose file is missing.
 * It fills mBuilder with size, display name, path, date taken and a JPEG thumbnail, or the path
 * when no thumbnail can be made. A new request object restarts at row 0, once the previous batch
 * thread has ended, and sets ConnectSocket's action to "1". needContinue asks for another batch
 * only while the last one found rows and the action is still "1", so changing the action stops the
 * loop at the next batch.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;
import com.galsadex.cPhoneTool.manager.ConnectSocket;
import com.galsadex.cPhoneTool.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * list the pictures in batches: each call returns the next pictures with size, display name,
 * path, date and a small JPEG of the picture. The PC stops the transfer with
 * StopCurrentThreadHandler, which sets the action of ConnectSocket.
 * */

public class SelectPicturesHandler extends BaseHandler implements FactoryHandler {

	public static final String TAG = "SelectPicturesHandler";
	private static final int BATCH_SIZE = 10;
	private static final int THUMB_WIDTH = 96;
	private Builder mBuilder;
	/**
	 * The request whose batches are running; compared by identity, so only a new InputParam object
	 * restarts the list.
	 */
	private InputParam mRequest;
	/**
	 * The thread running the current request's batches; a newer request waits for it to end.
	 */
	private Thread mThread;
	/**
	 * Row of the next picture to read; kept across calls so each batch picks up where the last one
	 * stopped.
	 */
	private int nextRow;
	private boolean bFoundRows;

	public SelectPicturesHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d(TAG, "*******************    do list pic Cmd    ********************");
		ConnectSocket mConnectSocket = new ConnectSocket();
		// Later batches pass the same InputParam, so this block runs once per request.
		if (inputParam != mRequest) {
			synchronized (this) {
				// a new request starts from the first picture once the batch thread of the request
				// before has ended, as it may still be building a batch in mBuilder; the interrupt
				// ends its wait for the next batch
				if (mThread != null) {
					mThread.interrupt();
					try {
						mThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mThread = Thread.currentThread();
				mRequest = inputParam;
				nextRow = 0;
				// Marks the transfer as active; any other action value makes the calls below
				// return at once without reading pictures.
				mConnectSocket.setAction("1");
			}
		}
		getApiParams(mBuilder, cmd, inputParam);
		// Cleared before any early return, so needContinue ends the loop unless rows are found
		// below.
		bFoundRows = false;
		if (!"1".equals(mConnectSocket.getAction())) {
			return mBuilder;
		}
		byte[] type = mBuilder.getInputParam().getProjectionType();
		if (null == type) return null;

		Cursor cursor = null;
		try {
			// The query is repeated for every batch and sorted by _id, so row positions stay the
			// same between batches while the store is unchanged.
			cursor = mContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.ImageColumns.DISPLAY_NAME, /*0*/
							MediaStore.Images.ImageColumns.DATA, /*1*/
							MediaStore.Images.ImageColumns.DATE_TAKEN }, /*2*/
					null, null, MediaStore.Images.ImageColumns._ID);
			int count = 0;
			// nextRow advances even for skipped rows, so a missing file is not retried. For
			// example, with rows 0 to 24 and row 3 missing, the first batch reads rows 0 to 10 and
			// the next starts at 11.
			while (count < BATCH_SIZE && cursor.moveToPosition(nextRow)) {
				nextRow++;
				File f = new File(cursor.getString(1));
				if (!f.exists())
					continue;

				SingleElement mSingleElement = new SingleElement();
				mSingleElement.addAtomElement(0, mBuilder.buildAtomElement(
						type[0], projection[0], f.length()));
				mSingleElement.addAtomElement(1, mBuilder.buildAtomElement(
						type[1], projection[1], cursor.getString(0)));
				mSingleElement.addAtomElement(2, mBuilder.buildAtomElement(
						type[2], projection[2], cursor.getString(1)));
				mSingleElement.addAtomElement(3, mBuilder.buildAtomElement(
						type[3], projection[3], Tools.getDate(cursor.getLong(2))));
				byte[] thumb = getThumbnail(f.getPath());
				if (thumb != null) {
					mSingleElement.addAtomElement(4, mBuilder.buildAtomElement(
							type[4], projection[4], thumb));
				} else {
					mSingleElement.addAtomElement(4, mBuilder.buildAtomElement(
							type[4], projection[4], f.getPath()));
				}
				mSingleElement.reCalculateSize();
				// Elements go to indexes 0 to count-1 of this batch.
				mBuilder.addSingleElement(count++, mSingleElement);
			}
			// An empty batch ends the transfer, because needContinue then returns false.
			bFoundRows = count > 0;
			mBuilder.reCalculateSize();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mBuilder;
	}

	/** A small JPEG of the picture, or null when it can't be decoded. */
	private byte[] getThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the dimensions, without allocating pixels.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inJustDecodeBounds = false;
		// The sample size is width / 96, at least 1. For example, a 4000-pixel-wide image gives
		// 41, which the decoder may round down to 32, about 125 pixels wide.
		options.inSampleSize = Math.max(1, options.outWidth / THUMB_WIDTH);
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG at quality 50; the bitmap is recycled right after, since only the bytes are sent.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
		bitmap.recycle();
		return bos.toByteArray();
	}

	@Override
	public boolean needContinue() {
		return bFoundRows && "1".equals(new ConnectSocket().getAction());
	}

	@Override
	public int getCmdType() {
		return CMD_LIST_PIC;
	}
}
