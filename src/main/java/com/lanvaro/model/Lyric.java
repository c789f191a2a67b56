package com.lanvaro.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LRC 歌词：按时间排好的歌词行
 */
public class Lyric implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Pattern TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	private long[] times;
	private String[] sentences;

	/** 解析 LRC 文本；一行可带多个时间标签，[ti:..] 等无时间的标签行跳过 */
	public Lyric(String lrcText) {
		ArrayList<Object[]> lines = new ArrayList<Object[]>();
		if (lrcText != null) {
			for (String line : lrcText.split("\r\n|\r|\n")) {
				Matcher m = TAG.matcher(line);
				ArrayList<Long> lineTimes = new ArrayList<Long>();
				int end = 0;
				while (m.find(end) && m.start() == end) {
					long t = Long.parseLong(m.group(1)) * 60000 + Long.parseLong(m.group(2)) * 1000;
					String f = m.group(3);
					if (f != null) {
						// 小数部分：.x 十分之一秒，.xx 百分之一秒，.xxx 毫秒
						t += (long) (Double.parseDouble("0." + f) * 1000);
					}
					lineTimes.add(t);
					end = m.end();
				}
				String text = line.substring(end).trim();
				for (Long t : lineTimes)
					lines.add(new Object[] { t, text });
			}
		}
		Collections.sort(lines, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return ((Long) a[0]).compareTo((Long) b[0]);
			}
		});
		times = new long[lines.size()];
		sentences = new String[lines.size()];
		for (int i = 0; i < times.length; i++) {
			times[i] = (Long) lines.get(i)[0];
			sentences[i] = (String) lines.get(i)[1];
		}
	}

	public int size() {
		return times.length;
	}

	public String getSentence(int index) {
		return sentences[index];
	}

	/** timeMs 时显示的行，第一行之前为 -1 */
	public int getIndex(long timeMs) {
		int lo = 0, hi = times.length - 1, found = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (times[mid] <= timeMs) {
				found = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return found;
	}
}
