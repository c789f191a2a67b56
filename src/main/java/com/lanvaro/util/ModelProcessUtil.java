/*
 * Gathers the track id of each playlist item into a new list, in the same order; a null input list
 * gives an empty list.
 */
package com.lanvaro.util;

import com.lanvaro.model.PlayListItem;

import java.util.ArrayList;

public class ModelProcessUtil {

	public static ArrayList<Integer> getTrackIdsFromPlayListItemList(
			ArrayList<PlayListItem> inList) {
		ArrayList<Integer> outList = new ArrayList<Integer>();
		if (inList != null) {
			for (PlayListItem pi : inList) {
				outList.add(pi.getTrackId());
			}
		}
		return outList;
	}
	
}
