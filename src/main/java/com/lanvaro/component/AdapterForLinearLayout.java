/*
 * Turns a list of row maps into list rows, each a titled board whose "Content" list of RadioItem
 * tiles selects one of three layouts holding two, four or six tiles. getItemViewType and
 * getRowHeight derive the layout and the row height from that item count. getView inflates or
 * recycles a view, caches its child views in a ViewHolder, fills the tiles and the board title,
 * and gives each tile and the board a ClickListener that turns a numeric target and a JSON
 * parameter string into a tab switch, an activity start or a result dialog. mData, size and
 * mContext are shared by all of these, and release clears mContext, so release belongs after the
 * list stops drawing and taking clicks.
 */
package com.lanvaro.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.R;
import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.LhbTabActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.PlayRadioEditActivity;
import com.lanvaro.activity.QueryHomePKRadioListActivity;
import com.lanvaro.activity.QueryHomeRadioActivity;
import com.lanvaro.activity.TopRadioActivity;
import com.lanvaro.dialog.ShakePKResultDialog;
import com.lanvaro.live.message.EndRockPKReq;
import com.lanvaro.model.PKRadios;
import com.lanvaro.model.RadioItem;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LiveUtil;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.MessageParser;
import com.lanvaro.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each row map is read by key: "Icon" as Integer, "FontColor" and "Text" as String, "Content" as
 * an ArrayList of RadioItem, "Target" as a numeric String and "TargetParam" as String, plus an
 * optional Integer "Type"; a value of another type throws ClassCastException where it is read.
 */
public class AdapterForLinearLayout extends BaseAdapter {
	
	/**
	 * Shared MessageParser from getInstance; getView passes each tile title through its
	 * parseHtmlMessage except on the device models singled out below.
	 */
	private MessageParser mPareser;
	
	private LayoutInflater _inflater;
	
	private Activity mContext;
	
	/**
	 * Rows shown by the adapter; setList can replace them, but getCount reads size rather than
	 * mData.size().
	 */
	public ArrayList<HashMap<String, Object>> mData;
	
	/**
	 * Row count reported by getCount; the constructor sets it from the copied list, and afterwards
	 * only setSize changes it, so it can differ from mData.size() after setList.
	 */
	public int size=0;
	
	/**
	 * View type ids must run from 0 to getViewTypeCount()-1, as BaseAdapter requires, because the
	 * list keeps one recycle pool per id.
	 */
	private static final int TYPE_LINE_1 = 0;
	
	private static final int TYPE_LINE_2 = 1;
	
	private static final int TYPE_LINE_3 = 2;
	
	/**
	 * Equals 3, the number of layouts; it is derived from the last id, so a type added after
	 * TYPE_LINE_3 needs this line changed too.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_LINE_3 + 1;
	
	/**
	 * Display density in pixels per dp, read once in the constructor; getRowHeight multiplies its
	 * dp margins by it.
	 */
	float scale;
	
	public AdapterForLinearLayout(){
		
	}
	
	/**
	 * Copies the given rows into a new list, so later adds or removes on the caller's list do not
	 * show here, though the row maps themselves are shared. With null data mData stays null and
	 * size stays 0, so getCount returns 0 and getView returns null.
	 */
	public AdapterForLinearLayout(Activity context,ArrayList<HashMap<String,Object>> data){
		
		mContext=null;
		if (data!=null){
			mData=new ArrayList<HashMap<String, Object>>(data.size());
			mData.addAll(data);
			size=mData.size();
		}
		mContext = context;
		
		_inflater = LayoutInflater.from(context); 
		
		LhbApplication.getInstance().getDisplayWidth();
		
		mPareser = MessageParser.getInstance(context);
		
		scale = context.getResources().getDisplayMetrics().density;
		
		Log.i("", "here, in constractor scale="+scale);
	}
	
	/**
	 * Loads a remote image into the view through the shared MyImageLoader, grouping the request
	 * under the host activity's class name so release can free it by the same key.
	 */
	public void setViewImage(ImageView v, String value) {
		MyImageLoader.getInstance().DisplayImage(value, v, mContext.getClass().getName());
	}
	
	/**
	 * Frees the images loaded under this activity's class name, then drops the activity reference;
	 * getView, setViewImage and the click handlers all dereference mContext, so this is called
	 * once rows are no longer drawn or clicked.
	 */
	public void release(){
		MyImageLoader.getInstance().releaseImageResource(mContext.getClass().getName());
		mContext=null;
	}
	
	/**
	 * Replaces the row list without touching size; getCount keeps returning the old value until
	 * setSize is called, so the two are set together.
	 */
	public void setList(ArrayList<HashMap<String,Object>> data){
		this.mData=data;
	}
	
	public void setSize(int size) {
		this.size = size;
	}

	@Override
	public int getCount() {
		return size;
	}

	/**
	 * Returns the row map, or null for a position at or past size.
	 */
	@Override
	public Object getItem(int position) {
		if (position>=size)
			return null;
		return mData.get(position);
	}

	/**
	 * The row position doubles as its id, with -1 for a position at or past size.
	 */
	@Override
	public long getItemId(int position) {
		if (position>=size)
			return -1;
		return Long.valueOf(position);
	}
	
	/**
	 * Pixel height for the layout of the given position: a share of the display width for the
	 * tiles plus a dp margin rounded to pixels by adding 0.5 before truncation. On a
	 * 720-pixel-wide display with scale 2.0, TYPE_LINE_1 gives 360 + (int)100.5 = 460, TYPE_LINE_2
	 * gives 720 + (int)110.5 = 830 and TYPE_LINE_3 gives 1080 + (int)120.5 = 1200.
	 */
	public int getRowHeight(int position){
		final int theType=getItemViewType(position);
		if (TYPE_LINE_1==theType){
			return LhbApplication.getInstance().getDisplayWidth()/2+(int)(50*scale+0.5f);
		}
		else if (TYPE_LINE_2==theType){
			return LhbApplication.getInstance().getDisplayWidth()+(int)(55*scale+0.5f);
		}
		else{
			// Width/2 is integer division done before the multiply, so an odd width of 721 still
			// gives 360*3 = 1080 before the margin.
			return LhbApplication.getInstance().getDisplayWidth()/2*3+(int)(60*scale+0.5f);
		}
	}
	
	/**
	 * Picks the layout from the tile count of the row's "Content" list: up to 2 items gives
	 * TYPE_LINE_1, 3 or 4 gives TYPE_LINE_2, 5 or more gives TYPE_LINE_3. A list of 4 fails 2>=4,
	 * passes 4>=4 and returns TYPE_LINE_2, whose layout getView fills with four tiles.
	 */
	@Override
	public int getItemViewType(int position) {
		
		// With no rows there is no map to read, so the first type is returned.
		if (size == 0) {
			return TYPE_LINE_1;
		}
		
		final int theSize=((ArrayList<RadioItem>) mData.get(position).get("Content")).size();
		
		if (2>=theSize){
			return TYPE_LINE_1;
		}
		else{
			if (4>=theSize){
				return TYPE_LINE_2;
			}
			else{
				return TYPE_LINE_3;
			}
		}
	}

	/**
	 * Three layouts mean three recycle pools, so getView is only handed a convertView that was
	 * inflated for the same type.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	/**
	 * Builds or reuses the row view, then fills it. A new view gets its type's layout, a fixed
	 * size from getRowHeight and a ViewHolder with only the tile views that layout has; a recycled
	 * view brings its holder back through the tag. Filling sets the board icon and title, then
	 * two, four or six tiles in order with their listeners, then the board listener. An exception
	 * while filling is logged and the view is returned as filled so far, so a tile list shorter
	 * than its layout skips every step after the failing read.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Returning null here relies on the list not asking for rows while getCount is 0.
		if (size == 0) {
			return null;
		}
		
		// Clamps the position into 0..getCount()-1; with size 3, position 5 reads row 2 and
		// position -1 reads row 0.
		int pos = position;
		if(position < 0)
		{
			pos = 0;
		}else if(position >= getCount())
		{
			pos = getCount() - 1;
		}
		
		final HashMap<String, Object> map = mData.get(pos);
		final int type =getItemViewType(pos);
		Drawable personImg = null;
		try{
			// Rows whose "Type" is 24 get a default avatar drawable from the friends context; a
			// missing key skips it, and a non-Integer value or a failed lookup is swallowed,
			// leaving personImg null.
			if (map.containsKey("Type") && ((Integer) map.get("Type"))==24 ) {
				personImg=LhbApplication.getInstance().getFriendsContext().getResources().getDrawable(R.drawable.default_avatar_sml);
			}
		}
		catch (Exception e) {
	
		}
		
		
		ViewHolder holder = null;
		
		// Views are inflated with a null parent, so the layout params set below are what sizes the
		// row inside the list.
		if (convertView == null) {
			holder = new ViewHolder();
		
			switch(type){
				case TYPE_LINE_1:
					convertView = _inflater.inflate(R.layout.test1, null);
					break;
				case TYPE_LINE_2:
					convertView = _inflater.inflate(R.layout.test2, null);
					break;
				case TYPE_LINE_3:
					convertView = _inflater.inflate(R.layout.test3, null);
					break;
			}
			
			// Width is the full display width and height follows the type, so a row's size is
			// fixed when it is inflated; a recycled view keeps it, which fits because it comes
			// from the same type's pool.
			AbsListView.LayoutParams lp =new AbsListView.LayoutParams(LhbApplication.getInstance().getDisplayWidth(), getRowHeight(position));
			convertView.setLayoutParams(lp);
			
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_recomm_title = (TextView) convertView.findViewById(R.id.tv_recomm_title);
			holder.rl_recomm_container = (RelativeLayout) convertView.findViewById(R.id.rl_recomm_container);
			holder.profile0_avatar = (ImageView) convertView.findViewById(R.id.profile0_avatar);
			holder.profile1_avatar = (ImageView) convertView.findViewById(R.id.profile1_avatar);
			// The default avatar goes on the first two tiles only when the view is first built; a
			// tile whose image string is a URL or a resource id later replaces it.
			if (personImg!=null){
				holder.profile0_avatar.setImageDrawable(personImg);
				holder.profile1_avatar.setImageDrawable(personImg);
			}
			holder.tv_distance0 = (TextView) convertView.findViewById(R.id.tv_distance0);
			holder.tv_distance1 = (TextView) convertView.findViewById(R.id.tv_distance1);
			holder.tv_radio_name0 = (TextView) convertView.findViewById(R.id.tv_radio_name0);
			holder.tv_radio_name1 = (TextView) convertView.findViewById(R.id.tv_radio_name1);
			holder.tv_visitCount0 = (TextView) convertView.findViewById(R.id.tv_visitCount0);
			holder.tv_visitCount1 = (TextView) convertView.findViewById(R.id.tv_visitCount1);
			holder.iv_vip0 = (ImageView) convertView.findViewById(R.id.iv_vip0);
			holder.iv_vip1 = (ImageView) convertView.findViewById(R.id.iv_vip1);
			holder.iv_live0 = (ImageView) convertView.findViewById(R.id.iv_live0);
			holder.iv_live1 = (ImageView) convertView.findViewById(R.id.iv_live1);
			holder.iv_visitCount_icon1 = (ImageView) convertView.findViewById(R.id.iv_visitCount_icon1);
			holder.iv_visitCount_icon0 = (ImageView) convertView.findViewById(R.id.iv_visitCount_icon0);
			holder.iv_distance_icon1 = (ImageView) convertView.findViewById(R.id.iv_distance_icon1);
			holder.iv_distance_icon0 = (ImageView) convertView.findViewById(R.id.iv_distance_icon0);
			holder.rl_simple0 = (RelativeLayout) convertView.findViewById(R.id.rl_simple0);
			holder.rl_simple1 = (RelativeLayout) convertView.findViewById(R.id.rl_simple1);
			
			// Tiles 2 and 3 exist only in the TYPE_LINE_2 and TYPE_LINE_3 layouts, and tiles 4 and
			// 5 only in TYPE_LINE_3, so a TYPE_LINE_1 holder keeps those fields null and the
			// filling code repeats the same type checks before touching them.
			if (TYPE_LINE_1<type){
				holder.profile2_avatar = (ImageView) convertView.findViewById(R.id.profile2_avatar);
				holder.profile3_avatar = (ImageView) convertView.findViewById(R.id.profile3_avatar);
				holder.tv_distance2 = (TextView) convertView.findViewById(R.id.tv_distance2);
				holder.tv_distance3 = (TextView) convertView.findViewById(R.id.tv_distance3);
				holder.tv_radio_name2 = (TextView) convertView.findViewById(R.id.tv_radio_name2);
				holder.tv_radio_name3 = (TextView) convertView.findViewById(R.id.tv_radio_name3);
				holder.tv_visitCount2 = (TextView) convertView.findViewById(R.id.tv_visitCount2);
				holder.tv_visitCount3 = (TextView) convertView.findViewById(R.id.tv_visitCount3);
				holder.iv_vip2 = (ImageView) convertView.findViewById(R.id.iv_vip2);
				holder.iv_vip3 = (ImageView) convertView.findViewById(R.id.iv_vip3);
				holder.iv_live2 = (ImageView) convertView.findViewById(R.id.iv_live2);
				holder.iv_live3 = (ImageView) convertView.findViewById(R.id.iv_live3);
				holder.iv_visitCount_icon2 = (ImageView) convertView.findViewById(R.id.iv_visitCount_icon2);
				holder.iv_visitCount_icon3 = (ImageView) convertView.findViewById(R.id.iv_visitCount_icon3);
				holder.iv_distance_icon2 = (ImageView) convertView.findViewById(R.id.iv_distance_icon2);
				holder.iv_distance_icon3 = (ImageView) convertView.findViewById(R.id.iv_distance_icon3);
				holder.rl_simple2 = (RelativeLayout) convertView.findViewById(R.id.rl_simple2);
				holder.rl_simple3 = (RelativeLayout) convertView.findViewById(R.id.rl_simple3);
				
				if (TYPE_LINE_2<type){
					holder.profile4_avatar = (ImageView) convertView.findViewById(R.id.profile4_avatar);
					holder.profile5_avatar = (ImageView) convertView.findViewById(R.id.profile5_avatar);
					holder.tv_distance4 = (TextView) convertView.findViewById(R.id.tv_distance4);
					holder.tv_distance5 = (TextView) convertView.findViewById(R.id.tv_distance5);
					holder.tv_radio_name4 = (TextView) convertView.findViewById(R.id.tv_radio_name4);
					holder.tv_radio_name5 = (TextView) convertView.findViewById(R.id.tv_radio_name5);
					holder.tv_visitCount4 = (TextView) convertView.findViewById(R.id.tv_visitCount4);
					holder.tv_visitCount5 = (TextView) convertView.findViewById(R.id.tv_visitCount5);
					holder.iv_vip4 = (ImageView) convertView.findViewById(R.id.iv_vip4);
					holder.iv_vip5 = (ImageView) convertView.findViewById(R.id.iv_vip5);
					holder.iv_live4 = (ImageView) convertView.findViewById(R.id.iv_live4);
					holder.iv_live5 = (ImageView) convertView.findViewById(R.id.iv_live5);
					holder.iv_visitCount_icon4 = (ImageView) convertView.findViewById(R.id.iv_visitCount_icon4);
					holder.iv_visitCount_icon5 = (ImageView) convertView.findViewById(R.id.iv_visitCount_icon5);
					holder.iv_distance_icon4 = (ImageView) convertView.findViewById(R.id.iv_distance_icon4);
					holder.iv_distance_icon5 = (ImageView) convertView.findViewById(R.id.iv_distance_icon5);
					holder.rl_simple4 = (RelativeLayout) convertView.findViewById(R.id.rl_simple4);
					holder.rl_simple5 = (RelativeLayout) convertView.findViewById(R.id.rl_simple5);
				}
			}
			
			// The holder rides on the view's tag so a recycled view skips every findViewById call.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		try {
			//process viewHolder by holder
			//0. process icon
			final int icon = (Integer) map.get("Icon");
			// Icon is 1-based into INDEX_ICONS: icon 1 shows INDEX_ICONS[0]. Zero, a negative or
			// an out-of-range value leaves the view's current image, which on a recycled view is
			// the previous row's icon, and a missing key throws on unboxing and is caught below.
			if (icon>0 && icon <= LhbConstant.INDEX_ICONS.length) {
				holder.iv_icon.setImageResource(LhbConstant.INDEX_ICONS[icon-1]);
			}
			
			//1. process title
			final String color = (String) map.get("FontColor");
			final String title = (String) map.get("Text");
			// A non-empty FontColor goes through Color.parseColor, so it must be "#RRGGBB",
			// "#AARRGGBB" or a colour name; anything else throws and is caught below. The span
			// covers the whole title, from 0 to title.length().
			if (null != color && !"".equals(color)) {
				ForegroundColorSpan fontColor = new ForegroundColorSpan(Color.parseColor(color));
				SpannableStringBuilder ssb = new SpannableStringBuilder(title);
				ssb.setSpan(fontColor, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				holder.tv_recomm_title.setText(ssb);
			} else {
				holder.tv_recomm_title.setText(title);
			}
			
			//2. process the 1st item
			final ArrayList<RadioItem> contentList = (ArrayList<RadioItem>) map.get("Content");
			// Tiles are read by fixed index 0 to 5, matching the numbered views in the holder.
			RadioItem ri = contentList.get(0);
			String url = ri.getImageUrl();
			// The image string is either a URL, recognised by containing "http" and loaded through
			// setViewImage, or a numeric string used directly as a drawable resource id; any other
			// value leaves the current image.
			if(!"".equals(url) && url.contains("http")){
				this.setViewImage(holder.profile0_avatar, url);
			}else if(StringUtils.isNumeric(url)){
				holder.profile0_avatar.setImageResource(Integer.valueOf(url));
			}
			
			// On device models whose name contains either of these strings the raw title is shown;
			// every other model shows the result of parseHtmlMessage.
			if(android.os.Build.MODEL.contains("ADR6400") || android.os.Build.MODEL.contains("Wildfire"))
			{
				holder.tv_radio_name0.setText(ri.getTitle());
			}else
			{
				holder.tv_radio_name0.setText(mPareser.parseHtmlMessage(ri.getTitle()));
			}
			
			// A simple tile hides its distance and visit-count block; otherwise the block is shown
			// and filled, each icon being a 1-based index into COLOR_ICONS range-checked the same
			// way as the board icon.
			if(ri.isSimple()){
				holder.rl_simple0.setVisibility(View.GONE);
			}else{
				holder.rl_simple0.setVisibility(View.VISIBLE);
				int iconIndex = ri.getLocationIcon();
				if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
				holder.iv_distance_icon0.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
				
				iconIndex = ri.getHotIcon();
				if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
				holder.iv_visitCount_icon0.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
				
				holder.tv_distance0.setText(ri.getDistance());
				holder.tv_visitCount0.setText(ri.getHotCount());
			}
			
			// VIP levels 1 to 5 pick a drawable by offset from vip1, which needs vip1 to vip5 to
			// have consecutive resource ids: level 3 shows vip1 + 2. Other levels hide the badge.
			// After it, isLive values 1, 2 and 3 each show their own badge and any other value
			// hides it, so both badges are set or hidden on every pass that gets this far.
			int vipNum = ri.getVip();
			if (vipNum > 0 && vipNum < 6) {
				holder.iv_vip0.setImageResource(R.drawable.vip1 + vipNum - 1);
				holder.iv_vip0.setVisibility(View.VISIBLE);
			} else {
				holder.iv_vip0.setVisibility(View.GONE);
			}
			
			//Live information
			if (ri.isLive() == 1) {
				holder.iv_live0.setVisibility(View.VISIBLE);
				holder.iv_live0.setImageResource(R.drawable.ic_living);
			} else if (ri.isLive() == 2) {
				holder.iv_live0.setVisibility(View.VISIBLE);
				holder.iv_live0.setImageResource(R.drawable.live_lock);
			} else if (ri.isLive() == 3) {
				holder.iv_live0.setVisibility(View.VISIBLE);
				holder.iv_live0.setImageResource(R.drawable.ic_winner);
			} else {
				holder.iv_live0.setVisibility(View.GONE);
			}
			
			holder.profile0_avatar.setClickable(true);
			// Each tile's listener carries its own destination, params and PKRadios but no title;
			// Integer.valueOf throws on a non-numeric destination, which ends filling through the
			// catch below.
			holder.profile0_avatar.setOnClickListener(new ClickListener(Integer.valueOf(ri.getDestination()), ri.getParams(),null,ri.getPKRadios()));
			
			//3. process the 2nd item
			ri = contentList.get(1);
			url = ri.getImageUrl();
			if(!"".equals(url) && url.contains("http")){
				this.setViewImage(holder.profile1_avatar, url);
			}else if(StringUtils.isNumeric(url)){
				holder.profile1_avatar.setImageResource(Integer.valueOf(url));
			}
			if(android.os.Build.MODEL.contains("ADR6400") || android.os.Build.MODEL.contains("Wildfire"))
			{
				holder.tv_radio_name1.setText(ri.getTitle());
			}else
			{
				holder.tv_radio_name1.setText(mPareser.parseHtmlMessage(ri.getTitle()));
			}
			
			if(ri.isSimple()){
				holder.rl_simple1.setVisibility(View.GONE);
			}else{
				holder.rl_simple1.setVisibility(View.VISIBLE);
				int iconIndex = ri.getLocationIcon();
				if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
				holder.iv_distance_icon1.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
				
				iconIndex = ri.getHotIcon();
				if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
				holder.iv_visitCount_icon1.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
				
				holder.tv_distance1.setText(ri.getDistance());
				holder.tv_visitCount1.setText(ri.getHotCount());
			}
			
			vipNum = ri.getVip();
			if (vipNum > 0 && vipNum < 6) {
				holder.iv_vip1.setImageResource(R.drawable.vip1 + vipNum - 1);
				holder.iv_vip1.setVisibility(View.VISIBLE);
			} else {
				holder.iv_vip1.setVisibility(View.GONE);
			}
			
			//Live information
			if (ri.isLive() == 1) {
				holder.iv_live1.setVisibility(View.VISIBLE);
				holder.iv_live1.setImageResource(R.drawable.ic_living);
			} else if (ri.isLive() == 2) {
				holder.iv_live1.setVisibility(View.VISIBLE);
				holder.iv_live1.setImageResource(R.drawable.live_lock);
			} else if (ri.isLive() == 3) {
				holder.iv_live1.setVisibility(View.VISIBLE);
				holder.iv_live1.setImageResource(R.drawable.ic_winner);
			} else {
				holder.iv_live1.setVisibility(View.GONE);
			}
			
			holder.profile1_avatar.setClickable(true);
			holder.profile1_avatar.setOnClickListener(new ClickListener(Integer.valueOf(ri.getDestination()), ri.getParams(), null,ri.getPKRadios()));
			
			//4. process the 3rd item
			if(TYPE_LINE_1 < type){
				// Third and fourth tiles, filled only for TYPE_LINE_2 and TYPE_LINE_3 by the same
				// steps as the first two.
				ri = contentList.get(2);
				url = ri.getImageUrl();
				if(!"".equals(url) && url.contains("http")){
					this.setViewImage(holder.profile2_avatar, url);
				}else if(StringUtils.isNumeric(url)){
					holder.profile2_avatar.setImageResource(Integer.valueOf(url));
				}
				if(android.os.Build.MODEL.contains("ADR6400") || android.os.Build.MODEL.contains("Wildfire"))
				{
					holder.tv_radio_name2.setText(ri.getTitle());
				}else
				{
					holder.tv_radio_name2.setText(mPareser.parseHtmlMessage(ri.getTitle()));
				}
				
				if(ri.isSimple()){
					holder.rl_simple2.setVisibility(View.GONE);
				}else{
					holder.rl_simple2.setVisibility(View.VISIBLE);
					int iconIndex = ri.getLocationIcon();
					if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
					holder.iv_distance_icon2.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
					
					iconIndex = ri.getHotIcon();
					if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
					holder.iv_visitCount_icon2.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
					
					holder.tv_distance2.setText(ri.getDistance());
					holder.tv_visitCount2.setText(ri.getHotCount());
				}
				
				vipNum = ri.getVip();
				if (vipNum > 0 && vipNum < 6) {
					holder.iv_vip2.setImageResource(R.drawable.vip1 + vipNum - 1);
					holder.iv_vip2.setVisibility(View.VISIBLE);
				} else {
					holder.iv_vip2.setVisibility(View.GONE);
				}
				//Live information
				if (ri.isLive() == 1) {
					holder.iv_live2.setVisibility(View.VISIBLE);
					holder.iv_live2.setImageResource(R.drawable.ic_living);
				} else if (ri.isLive() == 2) {
					holder.iv_live2.setVisibility(View.VISIBLE);
					holder.iv_live2.setImageResource(R.drawable.live_lock);
				} else if (ri.isLive() == 3) {
					holder.iv_live2.setVisibility(View.VISIBLE);
					holder.iv_live2.setImageResource(R.drawable.ic_winner);
				} else {
					holder.iv_live2.setVisibility(View.GONE);
				}
				
				holder.profile2_avatar.setClickable(true);
				holder.profile2_avatar.setOnClickListener(new ClickListener(Integer.valueOf(ri.getDestination()), ri.getParams(), null,ri.getPKRadios()));
				//5. process the 4th item
				ri = contentList.get(3);
				url = ri.getImageUrl();
				if(!"".equals(url) && url.contains("http")){
					this.setViewImage(holder.profile3_avatar, url);
				}else if(StringUtils.isNumeric(url)){
					holder.profile3_avatar.setImageResource(Integer.valueOf(url));
				}
				if(android.os.Build.MODEL.contains("ADR6400") || android.os.Build.MODEL.contains("Wildfire"))
				{
					holder.tv_radio_name3.setText(ri.getTitle());
				}else
				{
					holder.tv_radio_name3.setText(mPareser.parseHtmlMessage(ri.getTitle()));
				}
				
				if(ri.isSimple()){
					holder.rl_simple3.setVisibility(View.GONE);
				}else{
					holder.rl_simple3.setVisibility(View.VISIBLE);
					int iconIndex = ri.getLocationIcon();
					if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
					holder.iv_distance_icon3.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
					
					iconIndex = ri.getHotIcon();
					if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
					holder.iv_visitCount_icon3.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
					
					holder.tv_distance3.setText(ri.getDistance());
					holder.tv_visitCount3.setText(ri.getHotCount());
				}

				vipNum = ri.getVip();
				if (vipNum > 0 && vipNum < 6) {
					holder.iv_vip3.setImageResource(R.drawable.vip1 + vipNum - 1);
					holder.iv_vip3.setVisibility(View.VISIBLE);
				} else {
					holder.iv_vip3.setVisibility(View.GONE);
				}
				//Live information
				if (ri.isLive() == 1) {
					holder.iv_live3.setVisibility(View.VISIBLE);
					holder.iv_live3.setImageResource(R.drawable.ic_living);
				} else if (ri.isLive() == 2) {
					holder.iv_live3.setVisibility(View.VISIBLE);
					holder.iv_live3.setImageResource(R.drawable.live_lock);
				} else if (ri.isLive() == 3) {
					holder.iv_live3.setVisibility(View.VISIBLE);
					holder.iv_live3.setImageResource(R.drawable.ic_winner);
				} else {
					holder.iv_live3.setVisibility(View.GONE);
				}
				
				holder.profile3_avatar.setClickable(true);
				holder.profile3_avatar.setOnClickListener(new ClickListener(Integer.valueOf(ri.getDestination()), ri.getParams(), null,ri.getPKRadios()));
				
				// Fifth and sixth tiles, filled only for TYPE_LINE_3.
				if (TYPE_LINE_2 < type) {
					//6. process the 5th item
					ri = contentList.get(4);
					url = ri.getImageUrl();
					if(!"".equals(url) && url.contains("http")){
						this.setViewImage(holder.profile4_avatar, url);
					}else if(StringUtils.isNumeric(url)){
						holder.profile4_avatar.setImageResource(Integer.valueOf(url));
					}
					if(android.os.Build.MODEL.contains("ADR6400") || android.os.Build.MODEL.contains("Wildfire"))
					{
						holder.tv_radio_name4.setText(ri.getTitle());
					}else
					{
						holder.tv_radio_name4.setText(mPareser.parseHtmlMessage(ri.getTitle()));
					}
					
					if(ri.isSimple()){
						holder.rl_simple4.setVisibility(View.GONE);
					}else{
						holder.rl_simple4.setVisibility(View.VISIBLE);
						int iconIndex = ri.getLocationIcon();
						if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
						holder.iv_distance_icon4.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
						
						iconIndex = ri.getHotIcon();
						if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
						holder.iv_visitCount_icon4.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
						
						holder.tv_distance4.setText(ri.getDistance());
						holder.tv_visitCount4.setText(ri.getHotCount());
					}
					
					vipNum = ri.getVip();
					if (vipNum > 0 && vipNum < 6) {
						holder.iv_vip4.setImageResource(R.drawable.vip1 + vipNum - 1);
						holder.iv_vip4.setVisibility(View.VISIBLE);
					} else {
						holder.iv_vip4.setVisibility(View.GONE);
					}
					//Live information
					if (ri.isLive() == 1) {
						holder.iv_live4.setVisibility(View.VISIBLE);
						holder.iv_live4.setImageResource(R.drawable.ic_living);
					} else if (ri.isLive() == 2) {
						holder.iv_live4.setVisibility(View.VISIBLE);
						holder.iv_live4.setImageResource(R.drawable.live_lock);
					} else if (ri.isLive() == 3) {
						holder.iv_live4.setVisibility(View.VISIBLE);
						holder.iv_live4.setImageResource(R.drawable.ic_winner);
					} else {
						holder.iv_live4.setVisibility(View.GONE);
					}
					
					holder.profile4_avatar.setClickable(true);
					holder.profile4_avatar.setOnClickListener(new ClickListener(Integer.valueOf(ri.getDestination()), ri.getParams(), null,ri.getPKRadios()));
					//7. process the 6th item
					ri = contentList.get(5);
					url = ri.getImageUrl();
					if(!"".equals(url) && url.contains("http")){
						this.setViewImage(holder.profile5_avatar, url);
					}else if(StringUtils.isNumeric(url)){
						holder.profile5_avatar.setImageResource(Integer.valueOf(url));
					}
					if(android.os.Build.MODEL.contains("ADR6400") || android.os.Build.MODEL.contains("Wildfire"))
					{
						holder.tv_radio_name5.setText(ri.getTitle());
					}else
					{
						holder.tv_radio_name5.setText(mPareser.parseHtmlMessage(ri.getTitle()));
					}
					
					if(ri.isSimple()){
						holder.rl_simple5.setVisibility(View.GONE);
					}else{
						holder.rl_simple5.setVisibility(View.VISIBLE);
						int iconIndex = ri.getLocationIcon();
						if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
						holder.iv_distance_icon5.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
						
						iconIndex = ri.getHotIcon();
						if (iconIndex>0 && iconIndex <= LhbConstant.COLOR_ICONS.length)
						holder.iv_visitCount_icon5.setImageResource(LhbConstant.COLOR_ICONS[iconIndex-1]);
						
						holder.tv_distance5.setText(ri.getDistance());
						holder.tv_visitCount5.setText(ri.getHotCount());
					}
					
					vipNum = ri.getVip();
					if (vipNum > 0 && vipNum < 6) {
						holder.iv_vip5.setImageResource(R.drawable.vip1 + vipNum - 1);
						holder.iv_vip5.setVisibility(View.VISIBLE);
					} else {
						holder.iv_vip5.setVisibility(View.GONE);
					}
					
					//Live information
					if (ri.isLive() == 1) {
						holder.iv_live5.setVisibility(View.VISIBLE);
						holder.iv_live5.setImageResource(R.drawable.ic_living);
					} else if (ri.isLive() == 2) {
						holder.iv_live5.setVisibility(View.VISIBLE);
						holder.iv_live5.setImageResource(R.drawable.live_lock);
					} else if (ri.isLive() == 3) {
						holder.iv_live5.setVisibility(View.VISIBLE);
						holder.iv_live5.setImageResource(R.drawable.ic_winner);
					} else {
						holder.iv_live5.setVisibility(View.GONE);
					}
					
					holder.profile5_avatar.setClickable(true);
					holder.profile5_avatar.setOnClickListener(new ClickListener(Integer.valueOf(ri.getDestination()), ri.getParams(), null,ri.getPKRadios()));
				}
			}
		
			//8. process the <RecomBoard>
			holder.rl_recomm_container.setClickable(true);
			// The board listener is the only one given the row's title, which targets 9, 10 and 11
			// pass on, and it gets no PKRadios, so a board whose target reaches the target 12
			// branch does nothing. "Target" must be a numeric String.
			holder.rl_recomm_container.setOnClickListener(new ClickListener(Integer.valueOf((String)map.get("Target")),(String)map.get("TargetParam"),title,null));
			
		} catch (Exception e) {
			// OutOfMemoryError is an Error rather than an Exception, so it needs its own catch;
			// both are logged and the partly filled row is still returned.
			LogUtil.d(getClass().getName(), "", e);
		}
		catch (OutOfMemoryError e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		
		
		return convertView;
	}
	
	
	public void clearCache() {
		
	}

	/**
	 * Caches a row's child views; the suffix 0 to 5 is the tile's index in "Content", and only the
	 * fields present in the row's layout are set.
	 */
	public class ViewHolder {
		private ImageView iv_icon;
		private TextView tv_recomm_title;
		
		private RelativeLayout rl_recomm_container;
		private ImageView profile0_avatar;
		private ImageView profile1_avatar;
		private ImageView profile2_avatar;
		private ImageView profile3_avatar;
		private ImageView profile4_avatar;
		private ImageView profile5_avatar;
		
		private TextView tv_distance0;
		private TextView tv_distance1;
		private TextView tv_distance2;
		private TextView tv_distance3;
		private TextView tv_distance4;
		private TextView tv_distance5;
		
		private TextView tv_visitCount0;
		private TextView tv_visitCount1;
		private TextView tv_visitCount2;
		private TextView tv_visitCount3;
		private TextView tv_visitCount4;
		private TextView tv_visitCount5;
		
		private TextView tv_radio_name0;
		private TextView tv_radio_name1;
		private TextView tv_radio_name2;
		private TextView tv_radio_name3;
		private TextView tv_radio_name4;
		private TextView tv_radio_name5;
		
		private ImageView iv_vip0;
		private ImageView iv_vip1;
		private ImageView iv_vip2;
		private ImageView iv_vip3;
		private ImageView iv_vip4;
		private ImageView iv_vip5;
		
		private ImageView iv_live0;
		private ImageView iv_live1;
		private ImageView iv_live2;
		private ImageView iv_live3;
		private ImageView iv_live4;
		private ImageView iv_live5;
		
		private ImageView iv_visitCount_icon0;
		private ImageView iv_visitCount_icon1;
		private ImageView iv_visitCount_icon2;
		private ImageView iv_visitCount_icon3;
		private ImageView iv_visitCount_icon4;
		private ImageView iv_visitCount_icon5;
		
		private ImageView iv_distance_icon0;
		private ImageView iv_distance_icon1;
		private ImageView iv_distance_icon2;
		private ImageView iv_distance_icon3;
		private ImageView iv_distance_icon4;
		private ImageView iv_distance_icon5;
		
		private RelativeLayout rl_simple0;
		private RelativeLayout rl_simple1;
		private RelativeLayout rl_simple2;
		private RelativeLayout rl_simple3;
		private RelativeLayout rl_simple4;
		private RelativeLayout rl_simple5;
	}
	
	/**
	 * Click handler shared by tiles and boards: target picks the action, params is the JSON string
	 * the JSON-reading branches parse, title is set only for boards and pkRadio only for tiles.
	 */
	public class ClickListener implements View.OnClickListener{

		private int target;
		private String params;
		private String title;
		private PKRadios pkRadio;
		
		public ClickListener(int target, String params,String title,PKRadios pkRadio) {
			super();
			this.target = target;
			this.params = params;
			this.title = title;
			this.pkRadio = pkRadio;
		}

		@Override
		public void onClick(View v) {
			try{
				// Targets inside the ACTIVITY array index an activity class, compared by name; the
				// numbered branches further down run only for targets outside that range, so those
				// numbers have to stay at or above ACTIVITY.length to be reached.
				if (target >= 0 && target < LhbConstant.ACTIVITY.length){
					// The ranking screen is a tab of the parent LhbTabActivity: params are stored
					// on the application and the tab with that tag is selected. The host activity
					// must sit inside that tab activity, or the cast throws and the exception is
					// logged.
					if (LhbConstant.ACTIVITY[target].getName().equalsIgnoreCase(TopRadioActivity.class.getName())){
						LhbApplication.getInstance().setRankParams(params);
						((LhbTabActivity)mContext.getParent()).getTabHost().setCurrentTabByTag("排名");
					} else if (LhbConstant.ACTIVITY[target].getName().equalsIgnoreCase(PersonInfoActivity_new.class.getName())) {
						// Opening the current user's own profile switches to the parent's tab
						// instead of starting an activity; any other UserId starts the profile
						// activity with params. params must be JSON with an integer UserId, or the
						// click ends in a log line.
						if(new JSONObject(params).getInt("UserId") == LhbApplication.getInstance().getUserId()) {
							((LhbTabActivity)mContext.getParent()).getTabHost().setCurrentTabByTag("我的");
						} else {
							Intent i = new Intent();
							i.setClass(mContext, LhbConstant.ACTIVITY[target]);
							i.putExtra("params",params);
							i.putExtra("isLiveFromIndex", true);
							mContext.startActivity(i);
						}
					} else {
						// Before the player opens for a given RadioId, a true result from
						// LiveUtil.checkDJLiving ends the click without starting it.
						if (LhbConstant.ACTIVITY[target].getName().equalsIgnoreCase(LhbPlayerActivity.class.getName())) {
							JSONObject json = new JSONObject(params);
							if (!(json.isNull("RadioId"))) {
								if (LiveUtil.checkDJLiving(mContext, Integer.valueOf(json.getString("RadioId"))))
									return;
							}
						}
						
						Intent i = new Intent();
						i.setClass(mContext, LhbConstant.ACTIVITY[target]);
						i.putExtra("params",params);
						i.putExtra("isLiveFromIndex", true);
						
						JSONObject json;
						json = new JSONObject(params);
						// An "IsLive" string equal to 1 adds the isLive extra; a missing or null
						// value adds nothing, and a non-numeric one throws before the start and is
						// logged.
						if (!(json.isNull("IsLive"))) {
							if (Integer.parseInt(json.getString("IsLive")) == 1) {
								i.putExtra("isLive", true);
							}
						}
						
						mContext.startActivity(i);
					}
				} else if (target == 8) {
					// Target 8 opens the editor with the RadioId from params converted to an int
					// extra.
					Intent i = new Intent();
					i.setClass(mContext, PlayRadioEditActivity.class);
					i.putExtra("radioId", Integer.valueOf(new JSONObject(params).getString("RadioId")));
					mContext.startActivity(i);
				} else if (target == 9 || target == 10){
					// Targets 9 and 10 share one activity, which receives the target itself to
					// tell them apart, along with params and the board title.
					Intent i = new Intent();
					i.setClass(mContext, QueryHomeRadioActivity.class);
					i.putExtra("target", target);
					i.putExtra("params", params);
					i.putExtra("title", title);
					mContext.startActivity(i);
				}
				else if (target == 11){
					// Target 11 passes the same three extras to the PK list activity.
					Intent i = new Intent();
					i.setClass(mContext, QueryHomePKRadioListActivity.class);
					i.putExtra("target", target);
					i.putExtra("params", params);
					i.putExtra("title", title);
					mContext.startActivity(i);
				}else if (target == 12){
					// Target 12 builds the result dialog from the tile's PKRadios, with radio 1 as
					// winner and radio 2 as loser; without PKRadios the click does nothing.
					if(pkRadio!= null){
						EndRockPKReq endRockPKReq = new EndRockPKReq();
						endRockPKReq.setWinnerRadioId(pkRadio.getRadio1().getRadioId());
						endRockPKReq.setWinnerRadioImage(pkRadio.getRadio1().getImage());
						endRockPKReq.setWinnerRadioName(pkRadio.getRadio1().getTitle());
						endRockPKReq.setWinnerScore(pkRadio.getRadio1().getScore());
						endRockPKReq.setLoserRadioId(pkRadio.getRadio2().getRadioId());
						endRockPKReq.setLoserRadioImage(pkRadio.getRadio2().getImage());
						endRockPKReq.setLoserRadioName(pkRadio.getRadio2().getTitle());
						endRockPKReq.setLoserScore(pkRadio.getRadio2().getScore());
						endRockPKReq.setDesc(pkRadio.getDesc());
						
						endRockPKReq.setUserLiveId((short) -1);
						ShakePKResultDialog resultDialog = new ShakePKResultDialog(mContext,endRockPKReq);
						resultDialog.show();
					}
				}
			}
			catch (Exception e) {
				// Any failure, from JSON parsing to a failed cast or activity start, is logged and
				// the click is otherwise ignored.
				LogUtil.d(getClass().getName(), "", e);
			}
		}
	
	}
}
