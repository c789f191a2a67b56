package com.lanvaro.util;

import com.lanvaro.LhbConstant;

/**
 * 评论内容检查
 */
public class ParseMsgUtil {

	/** 一条评论最多 5 个表情 */
	public static final int MAX_EMOTION = 5;

	/** 内容中的表情数超过 MAX_EMOTION 时返回 true */
	public static boolean isEmotionOverFlow(String content) {
		if (content == null)
			return false;
		int count = 0;
		for (String emotion : LhbConstant.EMOTION_TEXT) {
			int i = content.indexOf(emotion);
			while (i >= 0) {
				count++;
				i = content.indexOf(emotion, i + emotion.length());
			}
		}
		return count > MAX_EMOTION;
	}
}
