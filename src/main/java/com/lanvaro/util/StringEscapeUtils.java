package com.lanvaro.util;

/**
 * 还原 HTML 实体：&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;nbsp; 与数字实体(&amp;#N; &amp;#xN;)
 */
public class StringEscapeUtils {

	public static String unescapeHtml3(String str) {
		if (str == null || str.indexOf('&') < 0)
			return str;
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			char c = str.charAt(i);
			int end = c == '&' ? str.indexOf(';', i) : -1;
			if (end > i + 1) {
				String ent = str.substring(i + 1, end);
				int cp = -1;
				try {
					if (ent.startsWith("#x") || ent.startsWith("#X"))
						cp = Integer.parseInt(ent.substring(2), 16);
					else if (ent.startsWith("#"))
						cp = Integer.parseInt(ent.substring(1));
				} catch (NumberFormatException e) {
					cp = -1;
				}
				if (ent.equals("amp"))
					cp = '&';
				else if (ent.equals("lt"))
					cp = '<';
				else if (ent.equals("gt"))
					cp = '>';
				else if (ent.equals("quot"))
					cp = '"';
				else if (ent.equals("nbsp"))
					cp = 0xA0;
				if (cp >= 0 && Character.isValidCodePoint(cp)) {
					sb.appendCodePoint(cp);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
