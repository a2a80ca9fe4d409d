/*
 * Updates one content-provider row chosen by its _id. The inherited selection array names the
 * columns and args holds their values: index 0 is the row id and the rest are new values. The
 * count of changed rows is added to the Builder as a single element under projection.
 */
package com.galsadex.cPhoneTool.platform.Handler;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;
import android.util.Log;

import com.galsadex.cPhoneTool.data.Builder.Builder;
import com.galsadex.cPhoneTool.data.Constants;
import com.galsadex.cPhoneTool.data.Parser.InputParam;

public class UpdateDataBaseHandler extends BaseHandler implements FactoryHandler{
	public UpdateDataBaseHandler(Context context){
		mContext = context;
		cmdtype=0;
		mBuilder = new Builder();
	}
	@Override
	public Builder doCmd(int cmd, InputParam inputParam) {
		Log.d("FactoryHandler", "*******************    do UPDATE cmd    ********************");
		this.getApiParams(mBuilder, cmd,inputParam);

		try{
			// For example, selection {"_id","name"} with args {"7","Ann"} gives the clause "_id=?"
			// with {"7"} and sets name to "Ann". Unequal lengths, or two empty arrays, throw and
			// set GENERAL_FAILED.
			if(selection.length!=args.length){
				throw new ArithmeticException("Column size not equal to Value size");
			}
			// If the first column is anything other than _id, the method returns null instead of
			// the Builder.
			if(!selection[0].equals(BaseColumns._ID)){
				return null;
			}
			String whereClause=selection[0]+"=?";
			String[] value=new String[]{args[0]};

			ContentValues updateValue =new ContentValues();
			for(int i=1;i<selection.length;i++){
				updateValue.put(selection[i], args[i]);
			}
			mResolver =mContext.getContentResolver();
			int data_row =mResolver.update(uri, updateValue,whereClause,value);
			mSingleElement=mBuilder.buildSingleElement(projection, new int[]{data_row});
			mBuilder.addSingleElement(mSingleElement);
			mBuilder.reCalculateSize();
		}catch (Exception e) {
			e.printStackTrace();
			mBuilder.getInputParam().setErrorCode(Constants.GENERAL_FAILED);
		}
		return mBuilder;
	}
	@Override
	public int getCmdType() {
		return CMD_UPDATE_DATABASE;
	}

	@Override
	public boolean needContinue() {
		return false;
	}

	private Builder mBuilder;
}
