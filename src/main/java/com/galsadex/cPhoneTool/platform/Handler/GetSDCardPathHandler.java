/*
 * Replies with the external storage directory path as a single atom. The atom is typed by the
 * request's first projection type and named by its first projection column. getSDPath returns null
 * when storage is not mounted, and that null is placed in the atom as is.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.Context;
import android.os.Environment;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Builder.SingleElement;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public class GetSDCardPathHandler extends BaseHandler implements FactoryHandler{

	private Builder mBuilder ;

	public GetSDCardPathHandler(Context context) {
		mContext = context;
		mBuilder = new Builder();
	}

	@Override
	public int getCmdType() {
		return CMD_GET_SDCARD_PATH;
	}

	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		try {

			getApiParams(mBuilder, cmd, inputParam);

			String path = getSDPath();
			SingleElement element = new SingleElement();
			// A request without projection types gets null instead of a builder, so the caller
			// must handle a null response.
			byte[] valType = mBuilder.getInputParam().getProjectionType();
			if (valType == null)
				return null;
			// At least one projection name and one type are needed. Otherwise this throws, and the
			// builder is returned without the element and without an error code.
			element.addAtomElement(0, mBuilder.buildAtomElement(valType[0], projection[0],path));

			mBuilder.addSingleElement(0, element);
			mBuilder.reCalculateSize();
		}catch (Exception e) {
			e.printStackTrace();
		}

		return mBuilder;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	/**
	 * 获取sdcard路径
	 * 
	 * @return sdcard路径，未挂载时为null
	 */
	public String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if(sdCardExist)
			return Environment.getExternalStorageDirectory().toString();
		else
			return null;

	}

}
