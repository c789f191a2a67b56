/*
 * Shows honour entries as list items in fixed sizes: each image is set to the given width and
 * height, and the whole item is 1.5 times that height. Each entry map supplies a name, a time and
 * an image. The image may be a Bitmap, a URL String loaded by the shared image loader, or a
 * drawable resource id.
 */
package com.lanvaro.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvaro.R;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class HonourAdapter extends BaseAdapter {
	
	private ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	private LayoutInflater mInflater;
	private ViewHolder holder;
	private Activity mContext;
	private int height,width;
	/**
	 * The height and width apply to the image and, with the height raised by half, to the item.
	 * For example, a height of 100 gives a 150-pixel item.
	 */
	public HonourAdapter(Activity context,ArrayList<HashMap<String, Object>> appList,int height,int width,int defPicRes) {  
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		this.mContext = context;
		this.mData = appList; 
		this.height=height;
		this.width=width;
    }
	public void setViewImage(ImageView v, String value) {
		MyImageLoader.getInstance().DisplayImage(value, v, mContext.getClass().getName());
    }
	public void release(){
		MyImageLoader.getInstance().releaseImageResource(mContext.getClass().getName());
		mContext=null;
	}
	@Override
	public int getCount() {
		return mData.size(); 	
	}
	@Override
	public Object getItem(int position) {  
		return mData.get(position);
	}  
	@Override
	public long getItemId(int position) {  
		return position;  
	}  
	 @Override  
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			HashMap<String, Object> appInfo = mData.get(position);
			holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.honour_listitem, parent, false);
				holder.img = (ImageView) convertView.findViewById(R.id.iv_honour);//图片
				
				// The sizes are set once, at inflation; recycled views keep them.
				holder.img.getLayoutParams().height=height;
				holder.img.getLayoutParams().width=width;
				
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);//名称
				holder.time = (TextView) convertView.findViewById(R.id.tv_time);//时间
				holder.view = (RelativeLayout) convertView.findViewById(R.id.ll_desc);//描述
				convertView.measure(0, 0);
				convertView.getLayoutParams().height=height+height/2;
				convertView.getLayoutParams().width=width;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (appInfo != null) {  
				try{
					holder.name.setText(""+appInfo.get("name"));
					holder.time.setText(""+appInfo.get("time"));
					// A Bitmap is shown directly and a String is fetched through the loader. Any
					// other value is cast to Integer, so a missing image throws on unboxing and is
					// only logged.
					if(appInfo.get("image")!=null && appInfo.get("image") instanceof Bitmap){
						holder.img.setImageBitmap((Bitmap)appInfo.get("image"));
					}else if(appInfo.get("image")!=null && appInfo.get("image") instanceof String){
						setViewImage(holder.img, (String)appInfo.get("image"));
					}else{
						holder.img.setImageResource((Integer)appInfo.get("image"));
					}
				}catch(Exception e){
					LogUtil.d(getClass().getName(), "", e);
				}catch(java.lang.OutOfMemoryError e){
					LogUtil.d(getClass().getName(), "", e);
				}
			}
		} catch (Exception e) {
			LogUtil.d(getClass().getName(), "", e);
		}
		return convertView;
	}
	public final class ViewHolder {
		public ImageView img;
		public TextView name;
		public TextView time;
		public RelativeLayout view;
	}
}
