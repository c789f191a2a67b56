/*
 * Backs a checkbox list of tracks, where each row is a HashMap read through the keys
 * "songMessage", "singer", "trackId" and "playListItem". Check state is kept twice. isSelected,
 * keyed by trackId, decides how each checkbox is drawn. itemMap, keyed by row position, holds the
 * PlayListItem of each checked row and is what getCbCheckedId hands out. Checkbox clicks update
 * both maps and then rebind through notifyDataSetChanged, and removeItem keeps itemMap's positions
 * in line with the list.
 */
package com.lanvaro.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvaro.R;
import com.lanvaro.model.PlayListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TagListAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, Object>> mAppList;
	private LayoutInflater mInflater;
	ViewHolder holder = null;
	public Map<Integer, Boolean> isSelected;

	private  HashMap<Integer, PlayListItem> itemMap = new HashMap<Integer, PlayListItem>();

	public TagListAdapter(Context context, ArrayList<HashMap<String, Object>> appList) {
		this.mInflater = LayoutInflater.from(context);
		this.mAppList = appList;

		// Every track starts unchecked. Rows that share a trackId share one entry, so they check
		// and uncheck together.
		isSelected = new HashMap<Integer, Boolean>();
		for (HashMap<String, Object> hm : appList) {
			Integer trackId = (Integer) hm.get("trackId");
			isSelected.put(trackId, false);
		}
	}

	@Override
	public int getCount() {
		return mAppList.size();
	}

	/**
	 * Removes the row, drops its itemMap entry and shifts later itemMap keys down by one.
	 * isSelected keeps its entries.
	 */
	public void removeItem(int index) {
		mAppList.remove(index);
		// For example, if rows 1, 3 and 5 are checked and row 3 is removed, itemMap becomes {1,
		// 4}.
		HashMap<Integer, PlayListItem> shifted = new HashMap<Integer, PlayListItem>();
		for (Map.Entry<Integer, PlayListItem> e : itemMap.entrySet()) {
			int key = e.getKey();
			if (key < index) {
				shifted.put(key, e.getValue());
			} else if (key > index) {
				shifted.put(key - 1, e.getValue());
			}
		}
		itemMap.clear();
		itemMap.putAll(shifted);
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after removeItem.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Child views are looked up once per inflated row and cached in the tag, so recycled rows
		// skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.private_playlistdetail_tablist_item_popwindow, null);
			holder.cbox = (CheckBox) convertView.findViewById(R.id.id_cbox);
			holder.title = (TextView) convertView.findViewById(R.id.tv_songMessage);
			holder.favoriteId = (TextView)convertView.findViewById(R.id.tv_favaiteId);
			holder.trackId = (TextView)convertView.findViewById(R.id.tv_trackId);
			holder.singer = (TextView)convertView.findViewById(R.id.singer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		HashMap<String, Object> appInfo = mAppList.get(position);
		if (appInfo != null) {
			String itemDesc = (String) appInfo.get("songMessage");
			holder.title.setText(itemDesc);
			holder.singer.setText((String) appInfo.get("singer"));
			// A new listener is attached on every bind, so it always carries the row's current
			// position.
			holder.cbox.setOnClickListener(new checkBoxOnClickListener(position));
			
			// This unboxes the stored Boolean, so a trackId missing from isSelected would throw
			// here.
			holder.cbox.setChecked(isSelected.get((Integer) appInfo.get("trackId")));

		}
		return convertView;
	}

	class checkBoxOnClickListener implements android.view.View.OnClickListener {

		private int position;

		checkBoxOnClickListener(int position) {
			this.position = position;

		}

		public void onClick(View v) {
			HashMap<String, Object> map = (HashMap<String, Object>)getItem(position);
			if (v.getId() == holder.cbox.getId()){
				// The new state is the inverse of the stored isSelected value. The same state is
				// then written to isSelected so the next getView draws it.
				holder.cbox.setChecked(!isSelected.get((Integer) map.get("trackId")));
				if(holder.cbox.isChecked()){
					// Entries are keyed by position, so they stay valid only as long as removeItem
					// performs the shifting.
					itemMap.put(position, (PlayListItem)map.get("playListItem"));
				}else{
					Integer key = position;
					itemMap.remove(key);
				}
				isSelected.put((Integer) map.get("trackId"), holder.cbox.isChecked());
				notifyDataSetChanged();
			}
		}
	}
	
	public final class ViewHolder {
		public CheckBox cbox;
		public TextView title;
		public TextView favoriteId;
		public TextView singer;
		public TextView trackId;

	}
	
	/**
	 * The returned map is itemMap itself, whose keys are the current positions of the checked
	 * rows.
	 */
	public HashMap<Integer, PlayListItem> getCbCheckedId(){
		return  itemMap;
	}
}
