/*
 * Turns chat message text into styled text in which every [e]key[/e] tag is shown as an inline
 * drawable, and keeps the decoded emoji bitmaps in a shared LRU memory cache. parseHtmlMessage
 * restores escaped angle brackets, removes paragraph tags that carry a direction, and passes the
 * text through EmojiParser. It then rewrites each tag as an img element whose src is a drawable
 * resource id, and renders the result with Html.fromHtml. The ImageGetter looks each id up with
 * get(), decodes the resource on a miss, caches it and sizes it to the screen. parseEmotion
 * separately swaps bracketed tokens for values from the application's emotion map.
 */
package com.lanvaro.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.text.Html;

import com.lanvaro.LhbApplication;
import com.lanvaro.image.util.RecyclingBitmapDrawable;
import com.lanvaro.image.util.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageParser {

	private static final String TAG = "MessageParser";

	/**
	 * Process-wide instance, created lazily by getInstance.
	 */
	private static MessageParser mParser;

	private LruCache<String, BitmapDrawable> mMemoryCache;

	/**
	 * Cache capacity in kilobytes, set to 2% of the maximum heap; for a 64 MB heap, 67108864 *
	 * 0.02 / 1024 rounds to 1311.
	 */
	private int limit = Math.round(0.02f * Runtime.getRuntime().maxMemory() / 1024);

	private Context context;

	public MessageParser(Context context) {
		// Keeps the application context so the singleton does not hold an Activity; resources for
		// decoding come from it.
		this.context = context.getApplicationContext();
		mMemoryCache = new LruCache<String, BitmapDrawable>(limit) {
			/**
			 * Notify the removed entry that is no longer being cached
			 */
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				// Runs on eviction, removal and replacement, including evictAll from clear(), so a
				// recycling drawable always learns that the cache no longer holds it.
				if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
					// The removed entry is a recycling drawable, so notify it
					// that it has been removed from the memory cache
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}

			/**
			 * Measure item size in kilobytes rather than units which is more
			 * practical for a bitmap cache
			 */
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Counts whole kilobytes, with a minimum of 1, so a 500-byte bitmap (0 KB) still
				// uses one unit of the limit and tiny entries cannot pile up without bound.
				final int bitmapSize = getBitmapSize(value) / 1024;
				return bitmapSize == 0 ? 1 : bitmapSize;
			}
		};
	}
	
	public static MessageParser getInstance(Context context){
		// The context passed on the first call is the one kept; contexts passed on later calls are
		// ignored.
		if(mParser == null){
			mParser = new MessageParser(context);
		}
		return mParser;
	}

	public CharSequence parseHtmlMessage(String text) {
		CharSequence html = "";
		if (text != null && text.length() != 0) {
			try {
				// Turns escaped tags back into real markup so that Html.fromHtml parses them
				// instead of showing them as text.
				text = text.replace("&lt;", "<");
				text = text.replace("&gt;", ">");
				text = text.replace("<p dir=\"ltr\">", "");
				text = text.replace("<p dir=\"rtl\">", "");
				final Html.ImageGetter imgget = new Html.ImageGetter() {
					public Drawable getDrawable(String source) {
						Drawable d = null;
						try {
							// The img src is both the cache key and the numeric resource id; a
							// non-numeric src makes parseInt throw, which the catch below turns
							// into a null drawable.
							d = get(source);
							if (d == null) {
								int id = Integer.parseInt(source);
								Bitmap bmp = ImageUtil.decodeSampledBitmapFromResource(
										MessageParser.this.context.getResources(), id,
										1);
								if(bmp != null){
									d = new RecyclingBitmapDrawable(
											MessageParser.this.context.getResources(), bmp);
									// Cached under the src string, so later messages using the
									// same emoji reuse this bitmap without decoding it again.
									mMemoryCache.put(source, (RecyclingBitmapDrawable) d);
								}
							}
						} catch (OutOfMemoryError ee) {
							LogUtil.d(this.getClass().getName(), "", ee);
							if (d != null)
								d.setCallback(null);
							return null;
						} catch (Exception e) {
							LogUtil.d(this.getClass().getName(), "", e);
							return null;
						}
						// Multiplied as a long so that very large width and height values cannot
						// overflow int.
						long size = (long) LhbApplication.getInstance().getDisplayWidth()
								* LhbApplication.getInstance().getDisplayHeight();
						// Screens larger than 854x480 get bigger emoji
						long mDisplay = 854 * 480;
						// 854 * 480 is 409920 pixels; a 1280x720 screen (921600) gets 35x35
						// bounds, and an 800x480 screen (384000) gets 25x25.
						if (size > mDisplay) {
							if (d != null)
								d.setBounds(0, 0, 35, 35);
						} else {
							if (d != null)
								d.setBounds(0, 0, 25, 25);
						}
						return d;
					};
				};

				// Non-greedy, so two tags on one line, such as [e]a[/e][e]b[/e], match separately
				// instead of as one span.
				String rootString = "\\[e\\](.*?)\\[/e\\]";
				Pattern pattern = Pattern.compile(rootString);
				int count = 0;
				Resources res = context.getResources();
				String emojiText = EmojiParser.getInstance(context).parseEmoji(text);
				Matcher m = pattern.matcher(emojiText);
				while (m.find()) {
					String faceKey = m.group();
					try {
						// The text between the tags becomes the name "emoji_<key>" in the com.lanvaro
						// package. An unknown name yields id 0.
						int emotionId = res.getIdentifier("emoji_"
								+ faceKey.substring(faceKey.indexOf("]") + 1, faceKey.lastIndexOf("[")), "drawable", "com.lanvaro");
						// String.replace rewrites every copy of this exact tag at once, so
						// repeated emoji need only one lookup.
						emojiText = emojiText.replace(faceKey, "<img src=\"" + emotionId + "\"/>");
						count++;
					} catch (Exception e) {
						// An exception stops the rewriting, but the replacements already made are
						// kept and still rendered, because count is above zero.
						break;
					}
				}

				// With no tags found, the cleaned input text is rendered rather than the
				// EmojiParser output.
				if (count > 0) {
					html = Html.fromHtml(emojiText, imgget, null);
				} else {
					html = Html.fromHtml(text, imgget, null);
				}

			} catch (Exception e) {
				LogUtil.d(getClass().getName(), "", e);
				// Falls back to the cleaned, unstyled text, so callers always get something they
				// can display.
				html = text;
			}
		}
		return html;
	}

	@SuppressLint("NewApi")
	public static int getBitmapSize(BitmapDrawable value) {
		Bitmap bitmap = value.getBitmap();

		if (Utils.hasHoneycombMR1()) {
			return bitmap.getByteCount();
		}
		// Pre HC-MR1
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Returns null both on a cache miss and when no cache exists.
	 */
	public BitmapDrawable get(String url) {
		BitmapDrawable bmp = null;
		try {
			if (mMemoryCache != null) {
				bmp = mMemoryCache.get(url);
			} else {
				bmp = null;
			}
		} catch (NullPointerException ee) {
			bmp = null;
		}
		return bmp;
	}

	public void put(String key, BitmapDrawable bitmap) {
		try {
			if (mMemoryCache != null) {
				// Marks a recycling drawable as cached before it is stored; entryRemoved clears
				// the mark again when the entry leaves the cache.
				if (RecyclingBitmapDrawable.class.isInstance(bitmap)) {
					// The added entry is a recycling drawable, so notify it
					// that it has been added into the memory cache
					((RecyclingBitmapDrawable) bitmap).setIsCached(true);
				}
				mMemoryCache.put(key, bitmap);

			}
		} catch (Throwable e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}

	public void clear() {
		// evictAll calls entryRemoved for each entry, so every cached recycling drawable is told
		// it is no longer cached.
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
		}
	}

	public String parseEmotion(String string) {
		String msg = string;
		try {
			// Matches the shortest bracketed token, which may span line breaks, such as [smile] in
			// "hi [smile]".
			String rootString = "\\[([\\s\\S]+?)\\]";

			Pattern pattern = Pattern.compile(rootString);

			String findStr = "";

			// The matcher scans the original string while msg is rewritten, so the contains check
			// skips a token whose earlier copies have already been replaced.
			Matcher m = pattern.matcher(msg);

			while (m.find()) {

				findStr = m.group();
				if (LhbApplication.getInstance().getEmotionMap() != null && msg.contains(findStr)
						&& LhbApplication.getInstance().getEmotionMap().containsKey(findStr)) {
					msg = msg.replace(findStr, (CharSequence) LhbApplication.getInstance().getEmotionMap().get(findStr));
				}

			}
			return msg;
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		// Reached only after an exception, in which case the caller gets back the unchanged input.
		return string;
	}
}
