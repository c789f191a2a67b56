/*
 * Extends SimpleAdapter but inflates rows itself and binds each map value by its runtime type and
 * the kind of target view. getView inflates a row once, can force its size, and caches the child
 * views for the to ids in the row's tag. bindView then walks the from/to pairs against those
 * cached views. Strings such as "gone" or "[visibility:]gone" act as visibility commands instead
 * of content. Images loaded from non-numeric strings go through MyImageLoader under one tag, which
 * release frees while also setting mContext to null; setViewImage and getView's error path both
 * use mContext.
 */
package com.lanvaro.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanvaro.model.Message;
import com.lanvaro.picture.utils.MyImageLoader;
import com.lanvaro.util.LogUtil;
import com.lanvaro.util.StringUtils;

import java.util.List;
import java.util.Map;

public class ShareDialogAdapter extends SimpleAdapter {
    /**
     * This is the same list handed to super, so removeItem changes what both count and bind.
     */
    private List<? extends Map<String, ?>> mData;
    public  Context mContext;
	public LayoutInflater mInflater;
    private String[]  mFrom;
    private int mLayoutId;
    private int[]  mTo;
    private String mActivityTag;
    private SimpleAdapter.ViewBinder mViewBinder;
    /**
     * When true, getView overrides the inflated row's layout size with mWidth and mHeight.
     */
    private boolean isSquar = false;
    private int mWidth;
    private int mHeight;
    /**
     * Only values above 0 are used as a child view id. The default -1 means the whole row is sized
     * instead.
     */
    private int mSquaredLayout = -1;
   
    
    /**
     * The resource argument only goes to super. Rows are actually inflated from layout_id.
     */
    public ShareDialogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int layout_id) {
        super(context, data, resource, from, to);
        mLayoutId = layout_id;
        mContext = context;
    	mData = data;
    	mFrom= from;
    	mTo=to;
    	mInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        
    }

	
	public ShareDialogAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to, int layout_id , boolean squar, int width, int height) {
		super(context, data, resource, from, to);
		
		mLayoutId = layout_id;
        mContext = context;
    	mData = data;
    	mFrom= from;
    	mTo=to;
    	isSquar = squar;
    	mWidth = width;
		mHeight = height;
    	mInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The child with id squaredLayout becomes a mWidth-by-mWidth square, and the row becomes
	 * mWidth by mHeight.
	 */
	public ShareDialogAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to, int layout_id , boolean squar, int squaredLayout, int width, int height) {
		super(context, data, resource, from, to);
		
		mLayoutId = layout_id;
        mContext = context;
    	mData = data;
    	mFrom= from;
    	mTo=to;
    	isSquar = squar;
    	mSquaredLayout = squaredLayout;
		mWidth = width;
		mHeight = height;
    	mInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public ShareDialogAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to, int layout_id, Integer[] newFlag) {
		super(context, data, resource, from, to);
		
		mLayoutId = layout_id;
        mContext = context;
    	mData = data;
    	mFrom= from;
    	mTo=to;
    	mInflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it affect the rows shown.
	 */
	public List<? extends Map<String, ?>> getmData() {
		return mData;
	}
    

	/**
	 * The tag is built on first use from the context's class name plus the current milliseconds:
	 * class "A" at time 123 gives "A123". It is then reused, so every image this adapter loads is
	 * registered under one tag that release hands back to the loader.
	 */
	@Override	
	public void setViewImage(ImageView v, String uri) {
		if(mActivityTag==null||mActivityTag.length()==0){
			mActivityTag = new StringBuilder().append(mContext.getClass().getName()).append(System.currentTimeMillis()).toString();
		}
		MyImageLoader.getInstance().DisplayImage(uri, v,mActivityTag);
	}
	
	/**
	 * Frees the loader's images under this adapter's tag. After this, mContext is null, so the
	 * adapter should not bind rows again.
	 */
	public void release(){
		MyImageLoader.getInstance().releaseImageResource(mActivityTag);
		mContext = null;
	}
    /**
     * Out-of-range positions are clamped before binding: with 5 items, position -1 becomes 0 and
     * position 7 becomes 4.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        try{
        int pos = position;
        if(position<0)
        	pos = 0;
        if(position>getCount())
        	pos = getCount()-1;
        // A recycled row keeps the size and holder array from its first inflation, so only new
        // rows go through the sizing and lookups.
        if (convertView == null) {
            v = mInflater.inflate(mLayoutId, parent, false);
            if(isSquar){
            	// With width 200 and height 260, the named child becomes 200 by 200 and the whole
            	// row 200 by 260.
            	if(mSquaredLayout>0){
            		View sv = v.findViewById(mSquaredLayout);
            		ViewGroup.LayoutParams param = sv.getLayoutParams();
            		param.height = mWidth;
            		param.width = mWidth;
            		sv.setLayoutParams(param);
            		param=v.getLayoutParams();
            		param.height=mHeight;
            		param.width = mWidth;
            		v.setLayoutParams(param);
            	}else
            	{
            		// inflate with a parent and attach=false gives the root parent-made layout
            		// params, so getLayoutParams is non-null here.
            		v.measure(0, 0);
            		 ViewGroup.LayoutParams param = v.getLayoutParams();
     				param.height = mHeight;
     				param.width = mWidth;
     				v.setLayoutParams(param);
            	}
            }
            // holder[i] caches the view for to[i]. An id missing from the layout leaves a null
            // entry, and bindView skips it.
            final int[] to = mTo;
            final int count = to.length;
            final View[] holder = new View[count];

            for (int i = 0; i < count; i++) {
                holder[i] = v .findViewById(to[i]) ;
            }
            v.setTag(holder);
        } else {
            v = convertView;
        }
       
        // Binding runs for both new and recycled rows, so every field is rewritten from the
        // current map.
        bindView(pos, v);
        }catch(OutOfMemoryError e)
        {
        	// Any error while inflating or binding returns a plain TextView with a fixed error
        	// text. That view has no holder tag, so if it comes back as convertView, bindView
        	// returns early without binding.
        	TextView t = new TextView(mContext);       	
        	t.setText("数据错误");
        	return t;
        }catch(Exception e)
        {
        	TextView t = new TextView(mContext);       	
        	t.setText("数据错误");
        	return t;
        }
        return v;
    }
    
    
    /**
     * Binds each value dataSet.get(from[i]) into holder[i]. It returns silently if the row map is
     * null, the view has no holder, or there are fewer holders than to ids.
     */
    public void bindView(int position, View view) {
        final Map dataSet = mData.get(position);
        if (dataSet == null) {
            return;
        }
        
        final ViewBinder binder = mViewBinder;
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;
        if(holder ==null)
        	return;
        if(count>holder.length)
        	return;
       
            for (int i = 0; i < count; i++) {
            	View v = holder[i];   
            	if(v ==null)
            		continue;
                Object data = dataSet.get(from[i]);
                
                CharSequence charSequence = null;
                String text = null;
                // The original CharSequence is kept so styled text reaches setText intact. text is
                // its toString form, used for the command comparisons below.
                if(data instanceof CharSequence)
                {
                	charSequence = (CharSequence)data;
                	
                }
                if(data == null)
                {
                	text = "";
                }else
                {
                	text = data.toString();
                }
                if (text == null) {
                    text = "";
                }
                // Bare command words set visibility before the type-specific binding, which can
                // override it. A TextView given "gone" ends up showing the word and made visible,
                // while an ImageView given "gone" stays hidden.
                if("gone".equals(text))
                {
                	v.setVisibility(View.GONE);
                }else if("visible".equals(text))
                {
                	v.setVisibility(View.VISIBLE);
                }else if("invisible".equals(text))
                {
                	v.setVisibility(View.INVISIBLE);
                }
                // If a binder is set and returns true, the type-specific binding below is skipped
                // for that view.
                boolean bound = false;
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);
                }
				// A click listener is attached to any view type, made visible and marked bound, so
				// the type checks below are skipped for it.
				if (data instanceof View.OnClickListener) {
                    v.setClickable(true);
                    v.setOnClickListener((View.OnClickListener) data);
                    v.setVisibility(View.VISIBLE);
                    bound = true;
                } 

                // Branch order follows the class hierarchy. ImageButton is tested before
                // ImageView, CheckBox before Button, and both Button and Checkable before
                // TextView, because the later types are superclasses or match more views.
                if (!bound) {
                        if (v instanceof ImageButton) {
                        	if (data instanceof Integer) {
                                Integer rid = (Integer) data;
                                ((ImageButton)v).setImageResource(rid);
                        	}else if(data instanceof Drawable)
                        	{
                        		Drawable draw = (Drawable)data;
                        		v.setBackgroundDrawable(draw);
                        	}
                        	else if(data instanceof View.OnClickListener)
                        	{
                        		v.setClickable(true);
                                v.setOnClickListener((View.OnClickListener) data);
                                v.setVisibility(View.VISIBLE);
                        	}else
                        	{
                        		// Values the branches don't recognise are stored as the view's
                        		// tag, where click handlers can read them.
                        		v.setTag(data);
                        	}
                        }else if (v instanceof CheckBox) {
                            if (data instanceof CompoundButton.OnCheckedChangeListener) {
                            	CheckBox checkBox = (CheckBox)v;
                            	checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)data);
                            }else if(data instanceof Boolean)
                        	{
                            	CheckBox checkBox = (CheckBox)v;
                                Boolean bChecked = (Boolean) data;
                                checkBox.setChecked(bChecked);
                                v.invalidate();
                        	}
                        }
                        else if (v instanceof Button) {
                            v.setTag(data);
                        	
                        } else if (v instanceof Checkable) {
 
                            // Any non-Boolean value throws, including null, which fails on
                            // getClass. getView catches it and returns the error row instead.
                            if (data instanceof Boolean) 
                            {
                                ((Checkable) v).setChecked((Boolean) data);
                            }
                            else
                                throw new IllegalStateException(
                                        v.getClass().getName() +
                                                " should be bound to a Boolean, not a " +
                                                data.getClass());
                        } else if (v instanceof TextView) { 
                        	// A Message is stored as the tag, not shown as text.
                        	if(data instanceof Message)
                        	{
                        		
                        		v.setTag(data);
                        		
                        	}else if(data instanceof View.OnClickListener)
                        	{
                        		 v.setClickable(true);
                                 v.setOnClickListener((View.OnClickListener) data);
                                 v.setVisibility(View.VISIBLE);
                        	}else if(data instanceof BackgroundColor)
                        	{
                        		int c = ((BackgroundColor) data).getColor();
                                v.setBackgroundColor(c);
                                
                        	}else if(data instanceof TextColor)
                        	{
                        		int c = ((TextColor) data).getColor();
                                ((TextView) v).setTextColor(c);
                        	}else if(charSequence!=null)
                        	{
                        		// A value such as "[visibility:]gone" only hides the view and
                        		// leaves its previous text in place.
                        		if("[visibility:]gone".equals(charSequence))
                        		{
                        			v.setVisibility(View.GONE);
                        		}else if("[visibility:]visible".equals(charSequence))
                        		{
                        			v.setVisibility(View.VISIBLE);
                        		}else if("[visibility:]invisible".equals(charSequence))
                        		{
                        			v.setVisibility(View.INVISIBLE);
                        		}else
                        		{
                        			 setTextViewCharSequence((TextView) v, charSequence);
                                     v.setVisibility(View.VISIBLE);
                        		}
                        	}else if("[visibility:]gone".equals(text))
                        	{
                        		v.setVisibility(View.GONE);
                        	}else if("[visibility:]visible".equals(text))
                        	{
                        		v.setVisibility(View.VISIBLE);
                        	}else if("[visibility:]invisible".equals(text))
                        	{
                        		v.setVisibility(View.INVISIBLE);
                        	}
                        	else
                        	{                 
                        		setViewText((TextView) v, text );
                        		v.setVisibility(View.VISIBLE);
                        	}                     
                        } else if (v instanceof ImageView) { 
        					// An Integer is treated as a drawable resource id through
        					// SimpleAdapter's int overload.
        					if (data instanceof Integer) {
        						setViewImage((ImageView) v,(Integer) data);
        						v.setVisibility(View.VISIBLE);
                            }
        					else if(data instanceof View.OnClickListener)
                        	{
                        		v.setClickable(true);
                                v.setOnClickListener((View.OnClickListener) data);
                                v.setVisibility(View.VISIBLE);                       		
                        	}
        					else if (data instanceof Bitmap) {
        						setViewImage((ImageView) v, (Bitmap) data);
                            }else if (data instanceof String) {
                            	
                            	// A string that StringUtils.isNumeric accepts is parsed and used
                            	// as a resource id. Any other string is either a visibility word
                            	// or a URI, which is loaded through the overridden setViewImage
                            	// and the image loader.
                            	if(StringUtils.isNumeric((String)data))
                            	{
                            		setViewImage((ImageView) v, Integer.valueOf((String) data));
                            	}else
                            	{
                            		// "invisible" also contains "visible", so it is checked first
                            		if(((String) data).contains("gone"))
                            		v.setVisibility(View.GONE);
                            		else if(((String) data).contains("invisible"))
                            		v.setVisibility(View.INVISIBLE);
                            		else if(((String) data).contains("visible"))
                            		v.setVisibility(View.VISIBLE);
                            		else
                            		{
                            			v.setVisibility(View.VISIBLE);
                                		setViewImage((ImageView) v, (String) data);
                            		}
                            		
                            	}
                                
                            }
        					else if (data instanceof AnimationDrawable) {
        						setViewImage((ImageView) v, (AnimationDrawable) data);
        						v.setVisibility(View.VISIBLE);
        						
                            } 
        					else if (data instanceof Drawable) {
        						setViewImage((ImageView) v, (Drawable) data);
        						v.setVisibility(View.VISIBLE);
        						
                            } 
							
        					
        					// Whatever the value type, the ImageView ends with the raw value as
        					// its tag.
        					v.setTag(data);
                        }else if(v instanceof LinearLayout)
                        {
            				// For layouts, an Integer is a colour value, not a resource id as it
            				// is for images.
            				if (data instanceof Integer) {

            					v.setBackgroundColor((Integer) data);
                            }
                        	else if (data instanceof Drawable) {

                        		v.setBackgroundDrawable((Drawable) data);
                            }
                        	else if (data instanceof NinePatchDrawable) {

                            	v.setBackgroundDrawable((NinePatchDrawable) data);
                            }                       	
                            else
                            {
                            	v.setTag(data);
                            	
                            }
                        }
                        else if(v instanceof RelativeLayout)
                        {
            				if (data instanceof Integer) {

            					v.setBackgroundColor((Integer) data);
                            }                    	
                            else
                            {
                            	v.setTag(data);
                            	
                            }
                        }
                        else if(v instanceof ProgressBar)
                        {
                        	// A string containing "gone" hides the bar and any other string shows
                        	// it. Any non-string is cast to Integer as the progress value;
                        	// failures are caught by getView.
                        	if(data instanceof String)
                        	{
                        		data = (String)data;
                        		if(((String) data).contains("gone"))
                        			v.setVisibility(View.GONE);
                        		else
                        			v.setVisibility(View.VISIBLE);
                        	}
                        	else
                        	{
                        		((ProgressBar)v).setProgress((Integer)data);
                        	}
                        	
                        }
                        else {

                        	 // Any other view type throws, and getView turns that row into the
                        	 // error row.
                        	 throw new IllegalStateException(v.getClass().getName() +
                                     " is not a " +
                                     " view that can be bounds by this SimpleAdapter");
                        }
                }
            }

	}

    public void setViewImage(ImageView v, Bitmap value) {
        v.setImageBitmap(value);
    }
    
    /**
     * The drawable is set as the background, so any image set as source is drawn over it.
     */
    public void setViewImage(ImageView v, Drawable value){
    	v.setBackgroundDrawable(value);
    }
    
    /**
     * The animation is started as soon as it is set, so it runs while the row is shown.
     */
    public void setViewImage(ImageView v, AnimationDrawable value){
    	v.setBackgroundDrawable(value);
    	value.start();
    }
    
    public void setTextViewCharSequence(TextView v, CharSequence value) {
        v.setText(value);
    }

	public void setViewImage(ImageView v, Animation animation) {
		v.setAnimation(animation);
		v.startAnimation(animation);
	}
	/**
	 * Removes from the shared list and refreshes the list. A bad index or a list that rejects
	 * removal is logged, and the list is left unchanged.
	 */
	public void removeItem(int position){
		try{
			mData.remove(position);
			notifyDataSetChanged();
		}catch(Exception e){
			LogUtil.e(getClass().getName(), "", e);
		}
	}

}
