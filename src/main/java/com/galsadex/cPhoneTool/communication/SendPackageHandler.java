/*
 * Encodes each command's outcome as one reply and passes it to every registered SendData. The head
 * is built in memory. A file is not copied into the head but handed to SendData, which streams it
 * between the head and the end flag.
 */
package com.galsadex.cPhoneTool.communication;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.FileBuilder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.service.Dispatcher;
import com.galsadex.cPhoneTool.util.DataTypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns each finished Builder into a reply: '?', command id, error code, then either a file's
 * length and bytes or the element count, byte length and elements, then the end flag.
 */
public class SendPackageHandler implements Dispatcher.BuilderListener {

	private List<SendData> mList = new CopyOnWriteArrayList<SendData>();

	public void registeSenderListener(SendData sender) {
		mList.add(sender);
	}

	public void removeSenderListener(SendData sender) {
		mList.remove(sender);
	}

	@Override
	public void onBuilderCompleted(Builder builder) {
		byte[] head = null;
		File file = null;
		if (builder != null) {
			// A builder without an input parameter is reported as SUCCESS.
			byte errorCode = builder.getInputParam() == null ? Constants.SUCCESS
					: builder.getInputParam().getErrorCode();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(Constants.SEND_HEAD_FLAG);
			write(out, DataTypeConverter.int2byte(builder.getCmdId()));
			out.write(errorCode);
			// The file layout is used only when a FileBuilder has a file and succeeded. Otherwise
			// the element layout is used, so an error always goes out with its count and length.
			if (builder instanceof FileBuilder && ((FileBuilder) builder).getFile() != null
					&& errorCode == Constants.SUCCESS) {
				FileBuilder fileBuilder = (FileBuilder) builder;
				file = fileBuilder.getFile();
				write(out, DataTypeConverter.int2byte(fileBuilder.getTotolReturnLength()));
			} else {
				write(out, DataTypeConverter.int2byte(builder.getSize()));
				write(out, DataTypeConverter.int2byte(builder.getLength()));
				// Elements are written in index order; a null element is skipped, so fewer bytes
				// than getLength may follow.
				for (int i = 0; i < builder.getSize(); i++) {
					byte[] element = builder.getSingleElement(i).toBytes();
					if (element != null) {
						write(out, element);
					}
				}
			}
			head = out.toByteArray();
		}
		// A null builder gives a null head, which SendData does not write but still reports as
		// sent.
		for (SendData sender : mList) {
			sender.send(head, file, new byte[] { Constants.SEND_END_FLAG });
		}
	}

	private static void write(ByteArrayOutputStream out, byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}
}
