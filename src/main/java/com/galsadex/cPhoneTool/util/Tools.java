/*
 * Provides timing helpers that read the current time in milliseconds and subtract two readings,
 * conversions between dates and "yyyy-MM-dd HH:mm" text, and a generic LogBuffer that writes an
 * array to the debug log.
 */
package com.galsadex.cPhoneTool.util;

import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tools {
	public static final String TAG = "Tools";
	public static long start_record(){
	return System.currentTimeMillis();
	}
	public static long stop_record(){
		return System.currentTimeMillis();
	}
	/**
	 * Elapsed milliseconds between two readings, e.g. a start of 1000 and a stop of 1250 give 250.
	 */
	public static long compute_record(long start,long stop){
		return stop-start;
	}
	public static String getDate(long time) {
		Date date=new Date(time);
		SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return formatter.format(date);
	} 
	/**
	 * Reads the same pattern getDate writes, so getDate output parses back to minute precision;
	 * parsing with a ParsePosition returns null instead of throwing on text it cannot read.
	 */
	public static Date strToDateLong(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ParsePosition pos = new ParsePosition(0);
		return formatter.parse(strDate, pos);
	}
	
	public static class LogBuffer<T> {
		private T[] buffer;
		private int len;
		private String nameString;
		
		public void setBuffer(T[] buff) { buffer = buff; }
		public void setBufferLength(int len) { this.len = len; }
		public void setBufferName(String name) { this.nameString = name; }
		
		/**
		 * Writes one debug line per array element, e.g. "name[0] is x", or a single "is null" line
		 * when no array is set.
		 */
		public void log() {
			if ( buffer == null ) {
				Log.d(TAG, nameString +  " is null");
			} else {
				for(int i=0; i<buffer.length; i++) {
					Log.d(TAG, nameString + "[" + i + "] is " + buffer[i]);
				}
			}
		}
		
	}
}
