/*
 * Lists e-book files by walking a fixed set of reader folders on external storage and adding one
 * element per qualifying file to a single Builder. doCmd finds the storage root, loads the request
 * into mBuilder, resets the running Ebooks index and then calls ReadFile once per folder. ReadFile
 * recurses into subfolders and appends each file at the next index. Every element holds five
 * values in this order: base name, extension, parent folder, size in bytes and modification time.
 * The same Builder instance is returned from every call.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

import java.io.File;
import java.text.SimpleDateFormat;

public class SelectEbooksHandler extends BaseHandler implements FactoryHandler {
	/**
	 * Running index for the next element; the whole recursive walk shares it, and each doCmd
	 * resets it to 0.
	 */
	private int Ebooks = 0;
	private Builder mBuilder ;

	public SelectEbooksHandler(Context context) {
		super();
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public Builder doCmd(int cmd, InputParam Req) {

		Log.d("FactoryHandler",
				"*******************    do QUERY APK cmd    ********************");
		/**
		 * cPhone should be added by following the rule like:
		 * /sdcard/cPhoneDownload/type/filename
		 * for ebooks,it will be /sdcard/cPhoneDownload/ebooks/YourEbookName
		 */
		try {
			String path = getSDPath();
			if (path != null) {
				// Runs before the scan because ReadFile reads the projection types through
				// mBuilder.getInputParam().
				getApiParams(mBuilder, cmd, Req);
				Ebooks = 0;
				File file_QQReader = new File(path + "/QQReader/books");
				ReadFile(file_QQReader);
				File file_byread = new File(path + "/byread");
				ReadFile(file_byread);
				File file_iReader = new File(path + "/iReader/books");
				ReadFile(file_iReader);
				File panda_reader = new File(path + "/91PandaReader/temp");
				ReadFile(panda_reader);
				File mreader = new File(path + "/mbook");
				ReadFile(mreader);
				File cPhone_reader = new File(path + "/cPhoneDownload/ebooks");
				ReadFile(cPhone_reader);
			}
			// Runs even when no storage is mounted, so an empty result still has its size
			// recalculated.
			mBuilder.reCalculateSize();
		} catch (Exception e) {
			// A failure during the walk is only logged; the Builder is returned with whatever
			// elements were added before it.
			e.printStackTrace();
		}
		return mBuilder;

	}

	/**
	 * Returns the external storage root when its state is MEDIA_MOUNTED, otherwise null, which
	 * makes doCmd skip the whole scan.
	 */
	public String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// 判断sd卡是否存在
		if (sdCardExist)
		// 获取根目录
		{
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * Depth-first walk: each subdirectory is read fully before its later siblings, and a folder
	 * that does not exist is passed over silently.
	 */
	public void ReadFile(File file) {
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						ReadFile(files[i]);
					} else {
						// Hidden names with a leading dot are skipped, and so are names that
						// contain no dot at all.
						if (!files[i].getName().startsWith(".")) {
							if (files[i].getName().contains(".")) {
								// Splits at the last dot, so "my.book.txt" gives name "my.book"
								// and format "txt"; a name ending in a dot gives an empty format,
								// which the check below rejects.
								String name = files[i].getName().substring(0,
										files[i].getName().lastIndexOf("."));
								String format = files[i].getName().substring(
										files[i].getName().lastIndexOf(".") + 1,
										files[i].getName().length());
								String length = Long.toString(files[i].length());
								long date = files[i].lastModified();
								String path = files[i].getParent();
								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy/MM/dd HH:mm");
								String modifiedTime = df.format(date);
								// Empty files (length "0") and any entry with an empty part are
								// left out.
								if (!name.equals("") && !format.equals("")
										&& !path.equals("")
										&& !length.equals("0")
										&& !modifiedTime.equals("")) {
									SingleElement mSingleElement = new SingleElement();
									byte[] type = mBuilder.getInputParam()
											.getProjectionType();
									// Returns from this level of the recursion only; the caller
									// goes on walking its remaining entries.
									if (type == null)
										return;

									// type[i] and projection[i] describe slot i, so the five slots
									// must keep this order.
									mSingleElement.addAtomElement(0, mBuilder
											.buildAtomElement(type[0],
													projection[0], name));
									mSingleElement.addAtomElement(1, mBuilder
											.buildAtomElement(type[1],
													projection[1], format));
									mSingleElement.addAtomElement(2, mBuilder
											.buildAtomElement(type[2],
													projection[2], path));
									mSingleElement.addAtomElement(3, mBuilder
											.buildAtomElement(type[3],
													projection[3], length));
									mSingleElement.addAtomElement(4, mBuilder
											.buildAtomElement(type[4],
													projection[4], modifiedTime));
									mSingleElement.reCalculateSize();
									// Post-increment stores at the current index and moves it on
									// for the next file, including files found in deeper folders.
									mBuilder.addSingleElement(Ebooks++, mSingleElement);
								}
							}
						}

					}
				}
			}

		}
	}

	
	
	
	@Override
	public int getCmdType() {
		return CMD_SELECT_EBOOKS;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

}
