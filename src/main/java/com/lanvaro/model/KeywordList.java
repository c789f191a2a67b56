/*
 * Loads suggestion keywords from a GB2312 text stream, one keyword|displayName|rate entry per
 * line, and answers prefix and top-N queries over the loaded list.
 */
package com.lanvaro.model;

import android.content.Context;

import com.lanvaro.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class KeywordList {
	/**
	 * sortType starts at 0, equal to SORTTYPE_KEYWORD, so the list counts as being in file order
	 * until sortByRate runs.
	 */
	final static short SORTTYPE_KEYWORD = 0;
	final static short SORTTYPE_PINYIN = 1;
	final static short SORTTYPE_RATE = 3;

	ArrayList<Keyword> keywords;
	Context mContext;

	short sortType;

	/**
	 * Leaves keywords null: queryKeyword then returns an empty list, while queryTopKeyword throws
	 * NullPointerException for any positive number.
	 */
	public KeywordList(PlayList pl) {

	}

	public KeywordList(Context context, InputStream file) {
		keywords = new ArrayList<Keyword>();
		mContext = context;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(file,
					"GB2312"));
			String temp;
			int counter = 0;
			while ((temp = br.readLine()) != null) {
				Keyword kw = new Keyword();
				// split drops trailing empty parts, so "a|b|" gives two parts and is skipped, as
				// is "a|b|5|x". counter still advances on skipped lines, so keywordIndex is the
				// line number.
				String[] k = temp.split("\\|");

				if (k != null && k.length == 3) {
					kw.setKeyword(k[0]);
					kw.setDisplayName(k[1]);
					// A non-numeric rate throws out of the loop; entries read so far stay and the
					// error is only logged.
					kw.setRate(Integer.valueOf(k[2]));
					kw.setKeywordIndex(counter);
					keywords.add(kw);
				}
				counter++;
			}
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}

	private void sortByKeyword() {
		if (sortType != SORTTYPE_KEYWORD) {
			Collections.sort(keywords, new Comparator<Keyword>() {
				public int compare(Keyword item1, Keyword item2) {
					int rate1 = item1.getKeywordIndex();
					int rate2 = item2.getKeywordIndex();
					return rate1 < rate2 ? -1 : rate1 > rate2 ? 1 : 0;
				}
			});
			sortType = SORTTYPE_KEYWORD;
		}
	}

	/**
	 * Ascending by rate, so the lowest-rate entries come first.
	 */
	private void sortByRate() {
		if (sortType != SORTTYPE_RATE) {
			Collections.sort(keywords, new Comparator<Keyword>() {
				public int compare(Keyword item1, Keyword item2) {
					int rate1 = item1.getRate();
					int rate2 = item2.getRate();
					return rate1 < rate2 ? -1 : rate1 > rate2 ? 1 : 0;
				}
			});
			sortType = SORTTYPE_RATE;
		}
	}

	
	public ArrayList<Keyword> queryKeyword(String searchContent) {
		ArrayList<Keyword> retList = new ArrayList<Keyword>();
		if (keywords != null && keywords.size() > 0) {

			for (int i = 0; i < keywords.size(); i++) {
				keywords.get(i).getKeyword();
				if (keywords.get(i).getKeyword().startsWith(searchContent)) {
					retList.add(keywords.get(i));
				}
				// Checked after adding, so up to 11 matches are returned.
				if (retList.size() > 10) {
					break;
				}
			}

		}
		return retList;
	}

	public ArrayList<Keyword> queryTopKeyword(int number) {
		ArrayList<Keyword> retList = new ArrayList<Keyword>();
		for (int i = 0; i < number; i++) {
			if (i < keywords.size()) {
				retList.add(keywords.get(i));
			}
		}
		return retList;
	}

}
