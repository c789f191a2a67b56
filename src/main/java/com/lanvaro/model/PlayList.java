/*
 * Holds an ordered list of playlist items with a cursor, selected, which the navigation methods
 * move forward and backward with wrap-around. Insertions, removals, sorts and shuffles act
 * directly on the same items list that getItems returns. Inserting at an index also shifts the
 * cursor so it keeps pointing at the same item. getNextTrack and getPrevTrack peek at the
 * neighbours without moving the cursor, and getPlayListByCurrentIndex builds a window around it.
 * clone yields a copy with its own cloned items, and updateInfo refreshes one item's metadata from
 * the radio API through copyContentTo.
 */
package com.lanvaro.model;

import com.lanvaro.LhbApplication;
import com.lanvaro.util.LogUtil;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PlayList implements Cloneable, Serializable {

	private boolean local = false;
	private boolean repeat = false;
	private int sourceType;
	private int totalPlayListSize;

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	private int totalNum;

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/**
	 * Cursor into items; getSelectedIndex resets it to -1 when the list is empty and to 0 when it
	 * is -1 on a non-empty list.
	 */
	private int selected = 0;
	private ArrayList<PlayListItem> items = new ArrayList<PlayListItem>();

	public ArrayList<PlayListItem> getItems() {
		return items;
	}

	/**
	 * Removes the first element equal to item and leaves selected unchanged, so the cursor may now
	 * point at a different item.
	 */
	public void remove(PlayListItem item) {
		if (item != null) {
			try {
				items.remove(item);
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
			}
		}
	}

	/**
	 * Out-of-range indexes are ignored rather than thrown.
	 */
	public void remove(int index) {

		try {
			if (index >= 0 && index < items.size()) {
				items.remove(index);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	public int getSize() {
		if (!isEmpty()) {
			return items.size();
		} else {
			return 0;
		}
	}

	public boolean isEmpty() {
		return items.size() == 0;
	}

	public int indexOf(PlayListItem item) {
		if (!isEmpty())
			return items.indexOf(item);
		else
			return -1;

	}

	/**
	 * Wraps past the end: with 3 items, selected 2 becomes 3 % 3 = 0.
	 */
	public void selectNext() {
		if (!isEmpty()) {
			selected++;
			selected %= items.size();
		}
	}

	/**
	 * Skips items that are neither downloaded nor have a non-empty playable location. When no other
	 * item qualifies, the search stops after one round, back at the item selected before.
	 */
	public void selectNextDetail() {
		if (!isEmpty()) {
			selected++;
			selected %= items.size();
			// looked counts positions visited, so at most items.size() - 1 further steps are taken
			// and the loop cannot spin forever when nothing is playable.
			int looked = 1;
			while (looked < items.size() && !items.get(selected).isDownloaded()
					&& items.get(selected).getPlayableLocation().length() == 0) {
				selected++;
				selected %= items.size();
				looked++;
			}
		}
	}

	/**
	 * A negative index is ignored; the cursor is not moved.
	 */
	public void replace(PlayListItem item, int index) {
		if (items == null) {
			items = new ArrayList<PlayListItem>();
		}
		if (index >= 0) {
			items.set(index, item);
		}
	}

	public void addItem(PlayListItem item, int index) {
		if (items == null) {
			items = new ArrayList<PlayListItem>();
		}

		if (index >= 0) {
			items.add(index, item);
			// Keeps the cursor on the same item: with selected 2, inserting at 1 pushes that item
			// to 3, so selected becomes 3.
			if (index <= selected) {
				selected++;
			}
		}

	}

	/**
	 * Overwrites metadata on the existing object at index so references to it stay valid;
	 * setTrackId is not called, so the track id is kept.
	 */
	public void copyContentTo(PlayListItem item, int index) {
		if (items == null) {
			items = new ArrayList<PlayListItem>();
		}
		if (index >= 0) {

			items.get(index).setAlbum(item.getAlbum());
			items.get(index).setAnnotation(item.getAnnotation());
			items.get(index).setCreator(item.getCreator());
			items.get(index).setDuration(item.getDuration());
			items.get(index).setSmallImageUrl(item.getSmallImageUrl());
			items.get(index).setBigImageUrl(item.getBigImageUrl());
			items.get(index).setAllImageUrl(item.getAllImageUrl());
			items.get(index).setInfo(item.getInfo());
			items.get(index).setFullLocation(item.getFullLocation());
			items.get(index).setLrc(item.getLrc());
			items.get(index).setTitle(item.getTitle());
			items.get(index).setContentId(item.getContentId());
			items.get(index).setStyle(item.getStyle());
			items.get(index).setInsertTime(item.getInsertTime());
			items.get(index).setLocalImageUrl(item.getLocalImageUrl());
			items.get(index).setLocalLyricUrl(item.getLocalLyricUrl());
			items.get(index).setLocalUrl(item.getLocalUrl());
		}

	}

	/**
	 * Wraps before the start: selected 0 moves to the last index.
	 */
	public void selectPrev() {
		if (!isEmpty()) {
			selected--;
			if (selected < 0)
				selected = items.size() - 1;
		}

	}

	public PlayListItem getSelectedTrack() {
		// The size check matters because removals do not adjust selected, which can be left past
		// the end.
		if (!isEmpty() && selected < items.size()) {
			return items.get(selected);
		}

		return null;
	}

	/**
	 * Looks up the track by the current user id and the item's track id, then merges the result in
	 * place; any exception is logged and the item stays unchanged.
	 */
	private void updateInfo(int index, boolean findCover, boolean findLyric) {
		if (index > items.size()) {
			return;
		}

		try {
			PlayListItem item = items.get(index);
			PlayListItem testItem = LhbApplication.getInstance().getRadioApi().queryTrackInfo(
					LhbApplication.getInstance().getUserId(), item.getTrackId());
			if (testItem != null) {
				copyContentTo(testItem, index);
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
	}

	/**
	 * On an empty list the current selected value is returned unchanged.
	 */
	public int getNextIndex() {
		int tmp = selected;
		if (!isEmpty()) {
			tmp++;
			tmp %= items.size();
		}
		return tmp;
	}

	public PlayListItem getNextTrack() // not change selection
	{
		int tmp = selected;
		if (!isEmpty()) {
			tmp++;
			tmp %= items.size();
		}

		if (!isEmpty()) {
			return items.get(tmp);
		}

		return null;
	}

	/**
	 * Example: size 7, selected 5, prevNum 2, nextNum 3 gives prevStart 3 and nextEnd clamped from
	 * 8 to 6, so items 3 to 6 are returned. On an empty list both loops run zero times and an
	 * empty list comes back.
	 */
	public ArrayList<PlayListItem> getPlayListByCurrentIndex(int prevNum, int nextNum) {
		ArrayList<PlayListItem> playlistItem = getItems();
		ArrayList<PlayListItem> currentPlayList = new ArrayList<PlayListItem>();

		// Read through getSelectedIndex so an empty list yields -1 and a reset cursor yields 0.
		int currentPlayListItemIndex = getSelectedIndex();

		int prevStart = 0;
		if (currentPlayListItemIndex - prevNum >= 0) {
			prevStart = currentPlayListItemIndex - prevNum;
		} else {
			prevStart = 0;
		}
		// Null entries are skipped, so the result can be shorter than the window.
		for (int i = prevStart; i <= currentPlayListItemIndex; i++) {
			PlayListItem pi = playlistItem.get(i);
			if (pi != null) {
				currentPlayList.add(pi);
			}
		}

		int nextEnd = 0;
		if (currentPlayListItemIndex + nextNum >= playlistItem.size() - 1) {
			nextEnd = playlistItem.size() - 1;
		} else {
			nextEnd = currentPlayListItemIndex + nextNum;
		}
		for (int i = currentPlayListItemIndex + 1; i <= nextEnd; i++) {
			PlayListItem pi = playlistItem.get(i);
			if (pi != null) {
				currentPlayList.add(pi);
			}
		}
		return currentPlayList;
	}

	public int getPrevIndex() {
		int tmp = selected;

		if (!isEmpty()) {
			tmp--;
			if (tmp < 0)
				tmp = items.size() - 1;
		}

		return tmp;
	}

	public PlayListItem getPrevTrack() {
		int tmp = selected;

		if (!isEmpty()) {
			tmp--;
			if (tmp < 0)
				tmp = items.size() - 1;
		}

		if (!isEmpty()) {
			return items.get(tmp);
		} else {
			return null;
		}
	}

	/**
	 * An index at or past the end falls back to the first item; null is returned for an empty list
	 * or a null entry.
	 */
	public PlayListItem getTrack(int index) {
		PlayListItem item = null;
		if (!isEmpty()) {
			if (index >= items.size()) {
				item = items.get(0);
			} else {
				item = items.get(index);
			}
		}

		if (item == null) {
			LogUtil.d(getClass().getName(), "item not found: " + index + " size: " + items.size());
		} else {
			return item;
		}

		return null;
	}

	/**
	 * Out-of-range values leave the current selection as it was.
	 */
	public void select(int ind) {
		if (!isEmpty() && ind >= 0 && ind < items.size()) {
			selected = ind;
		}

	}

	public int getSelectedIndex() {
		if (isEmpty()) {
			selected = -1;
		}

		if (selected == -1 && !isEmpty()) {
			selected = 0;
		}

		return selected;
	}

	public void addItem(PlayListItem item) {
		if (items == null) {
			items = new ArrayList<PlayListItem>();
		}
		items.add(item);
	}

	/**
	 * Trimmed titles are ordered with a Chinese-locale collator, so ordering follows that locale's
	 * collation rules rather than raw character codes.
	 */
	public void sortItemsAsTitle() {
		Collections.sort(items, new Comparator<PlayListItem>() {
			@Override
			public int compare(PlayListItem item1, PlayListItem item2) {
				String title1 = item1.getTitle().trim();
				String title2 = item2.getTitle().trim();
				return Collator.getInstance(Locale.CHINESE).compare(title1, title2);
			}

		});
	}

	/**
	 * Ascending by insert time, oldest first; Collections.sort is stable, so items with equal
	 * times keep their relative order.
	 */
	public void sortItemsAsInsertTime() {
		Collections.sort(items, new Comparator<PlayListItem>() {
			@Override
			public int compare(PlayListItem item1, PlayListItem item2) {
				int l = 0;
				long insertTime1 = item1.getInsertTime();
				long insertTime2 = item2.getInsertTime();
				if (insertTime1 < insertTime2) {
					l = -1;
				} else if (insertTime1 > insertTime2) {
					l = 1;
				} else {
					l = 0;
				}
				return l;
			}

		});
	}

	/**
	 * A failing item gets -1 so positions in the array stay aligned with items.
	 */
	public int[] getTrackIds() {
		int[] trackId = new int[items.size()];
		for (int index = 0; index < items.size(); index++) {
			try {
				trackId[index] = items.get(index).getTrackId();
			} catch (Exception e) {
				LogUtil.d("<getTrackIds exception> ", "items: " + items.toString() + "index: "
						+ index);
				LogUtil.e(getClass().getName(), "", e);
				trackId[index] = -1;
			}
		}
		return trackId;
	}

	/**
	 * Unlike getTrackIds, a failing item is left out, so indexes may not match items.
	 */
	public ArrayList<Integer> getTrackIdList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int index = 0; index < items.size(); index++) {
			try {
				list.add(items.get(index).getTrackId());
			} catch (Exception e) {
				LogUtil.d("<getTrackIds exception> ", "items: " + items.toString() + "index: "
						+ index);
				LogUtil.e(getClass().getName(), "", e);
			}
		}
		return list;
	}

	/**
	 * Each item is cloned into a new list, so changes to the copy's items do not reach this
	 * playlist; null is returned if cloning fails.
	 */
	@Override
	public Object clone() {

		PlayList result = null;
		try {
			result = (PlayList) super.clone();
			ArrayList<PlayListItem> newItems = new ArrayList<PlayListItem>();
			result = (PlayList) super.clone();

			for (int i = 0; i < items.size(); i++) {
				newItems.add((PlayListItem) items.get(i).clone());
			}
			result.items = newItems;

			result.local = local;
			result.selected = selected;
			result.totalNum = totalNum;
			result.repeat = repeat;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}

		return result;
	}

	public void random() {
		Collections.shuffle(items);
	}

	/**
	 * Returns the first item with a matching track id, or null.
	 */
	public PlayListItem getPlayListeItemByTrackId(int trackId) {
		PlayListItem retPlayListItem = null;
		for (PlayListItem playListItem : items) {
			if (playListItem.getTrackId() == trackId) {
				retPlayListItem = playListItem;
				break;
			}
		}
		return retPlayListItem;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getTotalPlayListSize() {
		return totalPlayListSize;
	}

	public void setTotalPlayListSize(int totalPlayListSize) {
		this.totalPlayListSize = totalPlayListSize;
	}

	/**
	 * Keeps the same list object, so callers holding getItems see it empty.
	 */
	public void clear() {
		if (items != null && items.size() > 0) {
			items.clear();
		}
	}

	/**
	 * 向自己加入列表
	 */
	public void addAll(Collection<? extends PlayListItem> collection) {
		// Appends in the collection's iteration order without moving the cursor.
		if (items != null) {
			items.addAll(collection);
		}
	}

}
