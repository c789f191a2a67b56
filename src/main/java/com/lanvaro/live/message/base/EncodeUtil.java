/*
 * Static helpers that read and write the protocol's primitive formats on a ByteBuffer. These cover
 * optional timestamps behind a presence flag, strings and byte arrays behind a one-byte or
 * two-byte length, and raw strings whose length the caller supplies. Charset failures are
 * swallowed, so the string helpers can yield null.
 */
package com.lanvaro.live.message.base;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class EncodeUtil {
	private static final int MAX_BYTE_LEN = 255;
	/**
	 * This is read on every call, so changing it affects all string helpers at once; utf8 is an
	 * alias Java accepts for UTF-8.
	 */
	public static String CHARSET = "utf8";

	private EncodeUtil() {
		
	}

	/**
	 * Writes flag byte 0 for null, otherwise flag 1 followed by the 8-byte epoch millis, 9 bytes
	 * in all.
	 */
	public static void encodeTimestampByLong(ByteBuffer buf, Timestamp ts) {
		if(null == ts) {
			buf.put((byte)0);
		} else {
			buf.put((byte)1);
			buf.putLong(ts.getTime());
		}
		
	}
	
	public static Timestamp decodeTimestampByLong(ByteBuffer buf) {
		byte f = buf.get();
		Timestamp t = null;
		// Any positive flag means present; zero or negative returns null without reading further.
		if(f > 0) {
			long l = buf.getLong();	
			t = new Timestamp(l);	
			
		}
		return t;
	}
	
	public static void encodeByteLen_Str(ByteBuffer buf, String s) {	
		if(null == s) {
			buf.put((byte)0);				
		} else {	
			try {		
				byte[] b = s.getBytes(CHARSET);							
				final int len = b.length;				
				// A string longer than 255 encoded bytes is sent as an empty string rather than
				// truncated. For example, "héllo" is 6 UTF-8 bytes and is written as length 6
				// followed by those bytes.
				if(len > MAX_BYTE_LEN) {
					buf.put((byte)0);
				} else {
					buf.put((byte)len).put(b);				
				}						
			} catch (UnsupportedEncodingException e) {
			}	
		}		
	}
	
	public static String decodeByteLen_Str(ByteBuffer buf) {		
		// Masking reads the length as 0..255, matching the encoder's limit; a zero length yields
		// an empty string, not null.
		int len = buf.get() & 0x00FF;		
		if(len <= 0) {
			return "";
		} else {			
			byte[] bs = new byte[len];
			buf.get(bs);			
			String s = null;			
			try {
				s = new String(bs, CHARSET);
			} catch (UnsupportedEncodingException e) {				
				// do nothing				
			}				
			return s;	
		}		
	}
	
	
	public static String decodeShortLen_Str(ByteBuffer buf) {		
		// The length is a signed short, so a non-positive value returns an empty string and
		// consumes no payload; this matches the 32767 cap in encodeShortLen_Str.
		int len = buf.getShort();		
		if(len <= 0) {
			return "";
		} else {			
			byte[] bs = new byte[len];
			buf.get(bs);			
			String s = null;			
			try {
				s = new String(bs, CHARSET);
			} catch (UnsupportedEncodingException e) {				
				// do nothing				
			}				
			return s;	
		}		
	}
	
	private static final int MAX_SHORT_BYTE_LEN = 32767;
	
	public static void encodeShortLen_Str(ByteBuffer buf, String s) {	
		if(null == s) {
			buf.putShort((short)0);				
		} else {	
			try {		
				byte[] b = s.getBytes(CHARSET);							
				final int len = b.length;				
				if(len > MAX_SHORT_BYTE_LEN) {
					buf.putShort((short)0);
				} else {
					buf.putShort((short)len).put(b);				
				}						
			} catch (UnsupportedEncodingException e) {
			}	
		}		
	}
	
	public static void encodeByteLen_Bytes(ByteBuffer buf, byte[] bs) {	
		if(null == bs) {
			buf.put((byte)0);				
		} else {						
			// The length is written as a single byte, and decodeByteLen_Bytes reads it back as
			// 0..255.
			buf.put((byte)bs.length);
			buf.put(bs);					
		}		
	}
	
	public static byte[] decodeByteLen_Bytes(ByteBuffer buf) {
		int length = buf.get() & 0x00FF;
		// Always returns an array, which is empty when the length byte is zero.
		byte[] bytes = new byte[length];
		buf.get(bytes);
		return bytes;
	}
	
	/**
	 * Writes bare bytes with no length prefix, so the reader must know the byte count and pass it
	 * to decodeString; s must not be null.
	 */
	public static void encodeString(ByteBuffer buf, String s) {
		try {
			buf.put(s.getBytes(CHARSET));
		} catch(UnsupportedEncodingException e) {
			
		}
	}
	
	public static String decodeString(ByteBuffer buf, int length) {
		byte[] bytes = new byte[length];
		buf.get(bytes);
		String s = null;
		try {
			s = new String(bytes, CHARSET);
		} catch(UnsupportedEncodingException e) {
			
		}
		return s;
	}
	
	public static byte[] str2Bytes(String s){
		byte[] b = null;
		if(s != null) {
			try {
				b = s.getBytes(CHARSET);
			} catch (UnsupportedEncodingException e) {
			}
		}		
		return b;		
	}
	
	/**
	 * Returns null for a null string or an unsupported charset name.
	 */
	public static byte[] str2Bytes(String s, String charset){
		byte[] b = null;
		if(s != null) {
			try {
				b = s.getBytes(charset);
			} catch (UnsupportedEncodingException e) {
			}
		}		
		return b;		
	}

	/**
	 * Catches any exception, so a decoding failure also yields null.
	 */
	public static String bytes2Str(byte[] b){		
		String s = null;
		if(b != null) {		
			try {
				s = new String(b, CHARSET);
			} catch (Exception e) {
			}
		}		
		return s;		
	}	
	
}
