package com.lanvaro.util;

import android.content.Context;

import java.util.HashMap;

/**
 * 把有对应图片(drawable emoji_十六进制码点)的 emoji 字符换成 [e]码点[/e] 标记，
 * 由 MessageParser 换成图片；没有图片的字符原样保留。
 */
public class EmojiParser {

	private static EmojiParser instance;

	private final Context context;
	private final HashMap<Integer, Boolean> known = new HashMap<Integer, Boolean>();

	private EmojiParser(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized EmojiParser getInstance(Context context) {
		if (instance == null)
			instance = new EmojiParser(context);
		return instance;
	}

	public synchronized String parseEmoji(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length();) {
			int cp = text.codePointAt(i);
			i += Character.charCount(cp);
			if (Character.getType(cp) == Character.OTHER_SYMBOL && hasImage(cp)) {
				sb.append("[e]").append(Integer.toHexString(cp)).append("[/e]");
			} else {
				sb.appendCodePoint(cp);
			}
		}
		return sb.toString();
	}

	private boolean hasImage(int cp) {
		Boolean has = known.get(cp);
		if (has == null) {
			has = context.getResources().getIdentifier(
					"emoji_" + Integer.toHexString(cp), "drawable",
					context.getPackageName()) != 0;
			known.put(cp, has);
		}
		return has;
	}
}
