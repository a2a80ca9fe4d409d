package com.galsadex.cPhoneTool.util;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class StringUtils {
    final static String HEXES = "0123456789ABCDEF";
    
	/**
	 * Convert a string to byte[] sequence in Unicode 2 byte format.
	 * For example, STR "123abc" will be formatted to 0x31 0x00 0x32 0x00 0x33 0x00 0x61 0x00 0x62 0x00 0x63 0x00
	 * @param str
	 *		a string to be converted.
	 * @return byte[]
	 * 		byte sequence of string in Unicode
	 */
	public static byte[] toUnicode2LE(String str){		
		byte[] ret = null;
		
		//return null if input is null string
		if ( str == null ) {			
			//do nothing
		} 
		
		//return a one-byte array if input is empty string
		else if ( str.length() <= 0 ) {
			// Empty input gives a single zero byte, not an empty array.
			ret = new byte[1];			
		} 		
		//main processing
		else {
	        try {
				byte[] tmp = str.getBytes("UNICODE");
				
				//remove BOM in UNICODE format
				int beginIndex = 0;
				// The "UNICODE" charset writes a two-byte byte order mark first. -1,-2 is FF FE
				// (little-endian) and -2,-1 is FE FF (big-endian). Skipping it leaves only
				// character bytes.
				if ( (tmp[0] == -1 && tmp[1] == -2) || (tmp[0] == -2 && tmp[1] == -1) ) {
					beginIndex += 2;
				}
								
				//copy the bytes after the BOM from tmp to ret
				ret = new byte[tmp.length - beginIndex];
				for(int i=0; i<ret.length; i++) {
					ret[i] = tmp[i + beginIndex];
				}
				
				//convert BIG ENDIAN to LITTLE ENDIAN the byte sequence if tmp has a big endian BOM
				if ( tmp[0] == -2 && tmp[1] == -1 ) {
					// This swaps each two-byte pair so big-endian output becomes little-endian.
					// For example, "1" as 00 31 becomes 31 00.
					for(int i=0; i<ret.length/2; i++) {
						byte b = ret[(i*2)+0];
						ret[(i*2)+0] = ret[(i*2)+1];
						ret[(i*2)+1] = b;
					}
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
	        
		}
		return ret;
	}
	
	/**
	 * Convert a byte[] to string value in UNICODE format. 
	 * Return null if error occurs.
	 * @param bytes
	 * 		bytes to be converted.
	 * @return String
	 */
	public static String toUCSString(byte[] bytes) {
		String ret = null;
		if (bytes != null) {
			int len = bytes.length;
			// FF FE is prepended so the decoder reads the input as little-endian, the layout
			// toUnicode2LE returns. Without a mark, UTF-16 decoding assumes big-endian.
			byte[] b = new byte[len + 2];
			b[0] = -1;
			b[1] = -2;
			
			System.arraycopy(bytes, 0, b, 2, len);
			
			try {
				ret = new String(b, "UNICODE");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
    
    /**
     * to get the dump of given bytres in a hexadecimal format
     * @param raw
     * 		data to be converted to hex.
     * @return String
     */
    public static String getHex(byte[] raw) {
    	String result = null;
    	
        if (raw != null) {
	        int len = raw.length;
	        /*0000 - 0015: 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F    ................*/
	        int initialCapacity = len*4 + ((len+15)/16)*17 + (16-len%16)*3; // *4 is for hex value of character and utf-8
	        StringBuilder hex = new StringBuilder(initialCapacity);
	        
	        int n=0;
	        
	        DecimalFormat nf = new DecimalFormat("0000");
	        byte[] ascii = new byte[16];
	        int asciiPoint = 0;
	        
	        for(byte b : raw) {
	        	// Each row starts with its offset range, e.g. "0016 - 0031: ". The range always
	        	// spans 16 even on a short last row.
	        	if ( n % 16 == 0) {
	        		hex.append(nf.format(n)).append(" - ").append(nf.format(n+15)).append(": ");
	        		asciiPoint = 0;
	        	}
	        	hex.append(HEXES.charAt((b & 0xF0) >> 4));
	        	hex.append(HEXES.charAt((b & 0x0F)));
	        	hex.append(' ');
	        	
	        	ascii[asciiPoint++] = b;
	        	n++;
	        	
	        	if ( n % 16 == 0) {
	        		hex.append("   ");
	        		for(int i=0; i<16; i++) {
	        			// Only printable ASCII 0x20..0x7E is shown. Negative bytes (0x80 and up)
	        			// fail the signed check and print as '.'.
	        			if ( (ascii[i] >= 0x20) && ((ascii[i] & 0xFF) <= 0x7E) ) hex.append((char)(ascii[i] & 0xFF));
	        			else hex.append('.');
	        		}
	        		hex.append('\n');
	        	}	        		        	
	        }
	        
	        //pad and print the last, partial line; a full line was already printed
	        if ( asciiPoint < 16 ) {
		        // This runs 17-asciiPoint times: three spaces for each missing column plus the
		        // three-space gap a full row gets. For example, 5 bytes pad 12 times. Empty input
		        // yields only 17 pads.
		        for(int i=0; i<=(16-asciiPoint); i++) {
		        	hex.append("   ");
		        }
		        for(int i=0; i<asciiPoint; i++) {
	    			if ( (ascii[i] >= 0x20) && ((ascii[i] & 0xFF) <= 0x7E) ) hex.append((char)(ascii[i] & 0xFF));
	    			else hex.append('.');
		        }
	        }
	        
	        result = hex.toString();
        }
        return result;
    }

}
