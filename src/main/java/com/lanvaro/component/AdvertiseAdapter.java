/*
 * Turns a list of key-value maps into list rows and builds one of two row kinds from each map's
 * "ResourId" entry. A Bitmap or Integer there gives a bare ImageView in a LinearLayout; a View
 * there inflates a fuller layout whose texts, image and click listeners come from the map's
 * "name", "title", "distance", "bm", "infoListener", "shakeListener" and "playListener" entries.
 * Recycled rows get their views back from the ViewHolder stored as their tag. Errors while binding
 * are logged, and a failure while building a row returns an empty LinearLayout instead.
 */
package com.lanvaro.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvaro.LhbApplication;
import com.lanvaro.R;
import com.lanvaro.util.ImageUtil;
import com.lanvaro.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AdvertiseAdapter extends BaseAdapter {

    private Context                       mContext;
    /**
     * The constructor replaces this initial list with the one passed in, so a null argument would
     * make getCount throw.
     */
    private ArrayList<HashMap<String, Object>> mData       = new ArrayList<HashMap<String,Object>>();
    private LayoutInflater mInflater;
    /**
     * Shared by every getView call; it holds the views of whichever row was built or bound most
     * recently.
     */
    private ViewHolder holder;
    
    private int height;
    private int width;



    /**
     * A height or width that is not positive makes image rows take their size from the display
     * width instead.
     */
    public AdvertiseAdapter(Context context, ArrayList<HashMap<String, Object>> appList, 
            int height, int width, int defaultPicRes) {
        this.mContext = context;
        this.mData = appList;
       this.height = height;
       this.width = width;
    }
    
    /**
     * Drops the context reference; getView needs the context again to build any new row.
     */
    public void release() {
       this.mContext = null;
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
            HashMap<String,Object> appInfo = mData.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                if (appInfo.get("ResourId") != null
                        && (appInfo.get("ResourId") instanceof android.graphics.Bitmap
                                || appInfo.get("ResourId") instanceof java.lang.Integer)) {
                    
                    convertView = new LinearLayout(mContext);
                    holder.adv_img = new ImageView(mContext);
                    ((LinearLayout) convertView).addView(holder.adv_img);
                    holder.adv_img.setPadding(0, 0, 0, 0);
                    // addView has already given the child default layout params, so this is not
                    // null.
                    ViewGroup.LayoutParams advParam = holder.adv_img.getLayoutParams();
                    if (this.height > 0 && this.width > 0) {
                        advParam.height = height;
                        advParam.width = width;
                        holder.adv_img.setLayoutParams(advParam);
                    }
                    else {
                        // The height is the display width divided by 2.5: a 1080-pixel-wide
                        // display gives 1080 x 432.
                        advParam.height = (int)(Math.round((LhbApplication.getInstance().getDisplayWidth()) / 2.5));      
                        advParam.width = LhbApplication.getInstance().getDisplayWidth();
                        holder.adv_img.setLayoutParams(advParam);
                    }
                    holder.adv_img.setScaleType(ImageView.ScaleType.FIT_XY);
                }
                else if(appInfo.get("ResourId") != null && appInfo.get("ResourId") instanceof android.view.View) {
                    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
                    convertView = inflater.inflate(R.layout.advertise_youlin, null);
                    holder.name = (TextView)(convertView).findViewById(R.id.tvPeople1Name);
                    holder.title = (TextView)(convertView).findViewById(R.id.tvPeople1TrackName);
                    holder.distance = (TextView)(convertView).findViewById(R.id.tvPeople1Distance);
                    holder.adv_img = (ImageView)(convertView).findViewById(R.id.ivPeople1Image);
                    holder.shakeBtn = (TextView)(convertView).findViewById(R.id.ivPeople1MessageImage);
                    holder.playBtn = (TextView)(convertView).findViewById(R.id.ivPeople1Play);
                }

                // If "ResourId" is none of Bitmap, Integer or View, convertView is still null
                // here, so setTag throws and the outer catch returns an empty LinearLayout.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (appInfo != null) {
                try {
                    if(appInfo.get("ResourId") != null &&
                        appInfo.get("ResourId") instanceof android.graphics.Bitmap) {
                        holder.adv_img.setImageBitmap((Bitmap) appInfo.get("ResourId"));
                    }
                    else if(appInfo.get("ResourId") != null &&
                            appInfo.get("ResourId") instanceof android.view.View){
                        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                        // With density 2.0: padding 40 and space 8; on a 1080-pixel display the
                        // image becomes 432 - 40 = 392 pixels square and the bitmap is resized to
                        // 384 x 384.
                        int paddingHtight = (int)Math.ceil(20 * dm.density);
                        int space = (int) Math.ceil(4 * dm.density);
                        ViewGroup.LayoutParams imgParams = holder.adv_img.getLayoutParams();  
                        imgParams.height = (int)(Math.round(LhbApplication.getInstance().getDisplayWidth() / 2.5) - paddingHtight);
                        imgParams.width = (int)(Math.round(LhbApplication.getInstance().getDisplayWidth() / 2.5) - paddingHtight);
                        holder.adv_img.setLayoutParams(imgParams);
                        Bitmap bm = (Bitmap)appInfo.get("bm");
                        if(bm != null){
                            // Both sizes come from the height, so the bitmap is always scaled to a
                            // square.
                            bm = ImageUtil.resizeImage(bm,imgParams.height - space, imgParams.height - space);
                            holder.adv_img.setImageBitmap(bm);
                        }
                        
                        holder.adv_img.setOnClickListener((View.OnClickListener)appInfo.get("infoListener"));
                        holder.name.setText((String)appInfo.get("name"));
                        holder.title.setText((String)appInfo.get("title"));
                        holder.distance.setText((String)appInfo.get("distance"));
                        holder.shakeBtn.setOnClickListener((View.OnClickListener)appInfo.get("shakeListener"));   
                        holder.playBtn.setOnClickListener((View.OnClickListener)appInfo.get("playListener"));
                    }
                    else {
                        // Reached for Integer values, which are taken as drawable resource ids.
                        holder.adv_img.setImageResource((Integer)appInfo.get("ResourId"));
                    }
                } catch (Exception e) {
                    LogUtil.d(getClass().getName(), "", e);
                } catch (OutOfMemoryError e) {
                    LogUtil.d(getClass().getName(), "", e);
                }
            }
        } catch (Exception e) {
            LogUtil.d(getClass().getName(), "", e);
            // Fallback row, so the list still gets a view for this position.
            convertView = new LinearLayout(mContext);
        }

        return convertView;
    }

    /**
     * Image rows fill only adv_img; rows built from a View fill all six fields.
     */
    public final class ViewHolder {
        ImageView adv_img;
        TextView name;
        TextView title;
        TextView distance; 
        TextView playBtn;
        TextView shakeBtn;
    }
}
