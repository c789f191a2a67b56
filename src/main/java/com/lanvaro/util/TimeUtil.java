/*
 * Static helpers that turn timestamps into display strings and count the seconds since a last
 * action to gate commenting. Each method catches its own failures and returns an empty string or a
 * default value instead of throwing.
 */
package com.lanvaro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	private static final String TAG = "TimeUtil";
	
	public static String getDiffTime(String time) {
		// Returns empty for null, empty or unparseable input; otherwise the largest fitting unit
		// wins, from years through 30-day months, days and hours down to minutes.
		String diff = "";
		if(time==null||time.equals("")){
			return diff;
		}
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date t1 = null;
		try {
			t1 = sf.parse(time);
			
			Date d = new Date();
			String now = sf.format(d);
			// Formatting and reparsing now drops its milliseconds, so both sides have whole-second
			// precision.
			d = sf.parse(now);
			
			long diffss = d.getTime() - t1.getTime();
			long diffminute = diffss/(60*1000);
			long diffhour = diffss/(60*60*1000);
			// Integer division truncates: 45 days gives diffMonth 1 and diffYear 0, so the label
			// is one month.
			long diffday = diffss/(24*60*60*1000);
			long diffMonth = diffday/30;
			long diffYear = diffday/365;
			
			if(diffYear>=1){
				diff = diffYear+"年前";
			}else if(diffMonth>=1){
				diff = diffMonth+"个月前";
			}else if(diffday>=1){
				diff = diffday+"天前";
			}
			else if(diffhour>=1){
				diff = diffhour+"小时前";
			}
			else if(diffminute>=10 && diffminute<60){
				diff = diffminute+"分钟前";
			}else{
				diff = "刚刚";
			}
		} catch (ParseException e) {
			LogUtil.d(TAG,"",e);
		}
		return diff;
	}
	
	public static String parseTime(String time) {
		String ret="";
		if(time==null||time.equals("")){
			return ret;
		}
		try {
			SimpleDateFormat sf=new SimpleDateFormat("MM-dd HH:mm");
			// time is epoch milliseconds as a decimal string; a non-numeric value is caught and
			// yields empty.
			Date d=new Date(Long.parseLong(time));
			ret=sf.format(d);
		} catch (Exception e) {
			LogUtil.d(TAG,"",e);
		}
		return ret;
	}
	
	public static String getTimeForint(int trackLength) {
		String s="00:00";
		try {
	        // Milliseconds round up to whole seconds: 61500 gives 62, printed as 01:02; minutes
	        // have no cap, so 100 minutes prints 100:00.
	        double seccount = Math.ceil(trackLength/1000.0);
	        String m=((int)Math.floor(seccount/60))+"";
	        String s1=((int)(seccount%60))+"";
	        if(m.length()<2)
	        	m="0"+m;
	        if(s1.length()<2)
	        	s1="0"+s1;
			return m+":"+s1;
		} catch (Exception e) {
			
		}
		return s;
	}
	
	public static String parseLiveTime(long time) {
		String ret="";
		if(time>0){
			try {
				SimpleDateFormat sf=new SimpleDateFormat("HH:mm");
				Date d=new Date(time);
				ret=sf.format(d);
			} catch (Exception e) {
				LogUtil.d(TAG,"",e);
			}
		}
		return ret;
	}
	
	/**
	 * A lastTime of zero or less means no previous action and allows it; otherwise true once
	 * howLong seconds have passed, e.g. 30 seconds elapsed with howLong 60 gives false.
	 */
	public static boolean canComment(long lastTime,int howLong) {
		boolean ret=true;
		try {
			if(lastTime>0){
				long s=(System.currentTimeMillis()-lastTime)/1000;
				if(s<howLong)
					ret=false;	
				else
					ret=true;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return ret;
	}
	
	/**
	 * Seconds left until diff have passed, zero or negative once they have; 1 when there is no
	 * lastTime.
	 */
	public static long getNextCommentTime(long lastTime,int diff) {
		if(lastTime>0){
			try {
				int s=(int) ((System.currentTimeMillis()-lastTime)/1000);
				return diff-s;
			} catch (Exception e) {
				LogUtil.d(TAG, "", e);
			}
		}
		return 1;
	}
	
	public static boolean canStartComment(long lastTime, int diff) {
		boolean ret=true;
		try {
			if(lastTime>0){
				long s=(System.currentTimeMillis()-lastTime)/1000;
				if(s<diff)
					ret=false;	
				else
					ret=true;
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return ret;
	}
	
	/**
	 * Same count as getNextCommentTime, returned as int.
	 */
	public static int getStartCommentTime(long lastTime,int diff) {
		if(lastTime>0){
			try {
				int s=(int) ((System.currentTimeMillis()-lastTime)/1000);
				return diff-s;
			} catch (Exception e) {
				LogUtil.d(TAG, "", e);
			}
		}
		return 1;
	}
}
