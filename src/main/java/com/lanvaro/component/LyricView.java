package com.lanvaro.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lanvaro.model.Lyric;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.LogUtil;

import java.io.FileInputStream;

/**
 * 歌词视图：逐行画出歌词，当前一句高亮并居中。
 * initLyric载入歌曲的歌词，updateIndex(播放毫秒数)移到当前句，之后invalidate重画。
 */
public class LyricView extends TextView {

	private Lyric mLyric;
	private volatile int mIndex = -1;
	private Paint mPaint, mCurPaint;
	private float lineHeight;

	public LyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float size = getTextSize();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(size);
		mPaint.setColor(Color.GRAY);
		mCurPaint = new Paint(mPaint);
		mCurPaint.setColor(Color.WHITE);
		mCurPaint.setFakeBoldText(true);
		lineHeight = size * 1.8f;
	}

	/** 依次取已解析的歌词、本地歌词文件、歌词文本 */
	public void initLyric(PlayListItem item) {
		mIndex = -1;
		mLyric = null;
		if (item == null) {
			invalidate();
			return;
		}
		Lyric lyric = item.getLyricBody();
		if (lyric == null || lyric.size() == 0) {
			String text = readFile(item.getLocalLyricUrl());
			if (text == null || text.length() == 0) {
				text = item.getLrc();
			}
			if (text == null || text.length() == 0) {
				text = item.getLyricContent();
			}
			lyric = new Lyric(text == null ? "" : text);
			if (lyric.size() > 0) {
				item.setLyricBody(lyric);
			}
		}
		mLyric = lyric;
		invalidate();
	}

	private String readFile(String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] data = new byte[in.available()];
			int n = in.read(data);
			return n > 0 ? new String(data, 0, n) : null;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	/** 按播放位置（毫秒）定位当前句，可在非UI线程调用 */
	public void updateIndex(long timeMs) {
		Lyric lyric = mLyric;
		mIndex = lyric == null ? -1 : lyric.getIndex(timeMs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Lyric lyric = mLyric;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		if (lyric == null || lyric.size() == 0) {
			canvas.drawText("暂无歌词", cx, cy, mCurPaint);
			return;
		}
		int index = mIndex;
		// 当前句在中间，之前的在上，之后的在下；开唱之前第一句放在中线下方
		for (int i = 0; i < lyric.size(); i++) {
			float y = cy + (i - index) * lineHeight;
			if (y < -lineHeight || y > getHeight() + lineHeight) {
				continue;
			}
			String s = lyric.getSentence(i);
			canvas.drawText(s == null ? "" : s, cx, y, i == index ? mCurPaint : mPaint);
		}
	}
}
