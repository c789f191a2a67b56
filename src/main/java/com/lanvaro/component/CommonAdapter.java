/*
 * Extends SimpleAdapter so that rows built from maps are bound by the type of each value, not only
 * as text and image resources. getView inflates the row layout and stores the child views found by
 * the mTo ids as a View[] in the row's tag. bindView then fills those views by reading each item
 * with the matching mFrom keys. Image addresses go through the shared MyImageLoader under a
 * per-adapter tag, which release() frees. removeItem and clearCache change the same list given to
 * SimpleAdapter, so its row count follows them, and any failure while building or binding a row is
 * logged instead of crashing the list.
 */
package com.lanvaro.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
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

public class CommonAdapter extends SimpleAdapter {

	/**
	 * Same list reference handed to super, so SimpleAdapter's getCount and getItem see the
	 * removals and clearing done here.
	 */
	private List<? extends Map<String, ?>> mData;
	
	/**
	 * Key i is read for the view with id mTo[i]; a missing key throws inside bindView's per-slot
	 * catch and that slot is skipped.
	 */
	private String[] mFrom;
	public LayoutInflater mInflater;
	public Context mContext;
	protected int mLayoutId;// 布局文件ID
	protected int[] mTo;// 资源ID
	private ViewBinder mViewBinder;
	/**
	 * When true, each newly inflated row is forced to an mDevide by mDevide square, in pixels.
	 */
	private boolean isSquar = false;
	/**
	 * Built on first use from the context class name plus the current time, so release() frees
	 * only the images this adapter asked for.
	 */
	private String mActivityTag;
	private int mDevide;
	/**
	 * List view searched by clearCache; only the first constructor sets it.
	 */
	private View view;
	/**
	 * When true, text containing "@" gets LinkMovementMethod so its link spans respond to taps.
	 */
	private boolean toDealAt;
	public List<? extends Map<String, ?>> getmData() {
		return mData;
	}

	/**
	 * 
	 * @param context
	 *            : 当前上下文
	 * @param view
	 *            : listview相当于appapter线程的TAG
	 * @param data
	 *            : 数据集合
	 * @param from
	 *            : 数据集合中的Key
	 * @param to
	 *            ：绑定当前模板中的资源ID(具体元素对象)
	 * @param layoutId
	 *            : 模板中的布局ID
	 */
	public CommonAdapter(Context context,
			View view, List<? extends Map<String, ?>> data,
			String[] from, int[] to, int layoutId,
			boolean squar, int devide) {
		// layoutId serves as SimpleAdapter's resource here, so both inflate the same layout.
		super(context, data, layoutId, from, to);
		
		this.mLayoutId = layoutId;
		this.mContext = context;
		this.mData = data;
		this.mFrom = from;
		this.mTo = to;
		this.isSquar = squar;
		this.mDevide = devide;
		this.view = view;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int layoutId) {
		// resource goes only to SimpleAdapter, while getView inflates layoutId.
		super(context, data, resource, from, to);
		
		this.mLayoutId = layoutId;
		this.mContext = context;
		this.mData = data;
		this.mFrom = from;
		this.mTo = to;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int layoutId,
			boolean squar, int devide) {
		super(context, data, resource, from, to);
		
		this.mLayoutId = layoutId;
		this.mContext = context;
		this.mData = data;
		this.mFrom = from;
		this.mTo = to;
		this.isSquar = squar;
		this.mDevide = devide;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int layoutId,Integer[] newFlag) {
		super(context, data, resource, from, to);
		
		this.mLayoutId = layoutId;
		this.mContext = context;
		this.mData = data;
		this.mFrom = from;
		this.mTo = to;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public CommonAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, int layoutId,boolean toDealAt) {
		// Chains to the six-argument constructor, so isSquar stays false and view stays null.
		this(context, data, resource, from, to, layoutId);
		this.toDealAt = toDealAt;

	}
	@Override
	public void setViewImage(ImageView v, String value) {
		// Replaces SimpleAdapter's string handling: the value is an image address for
		// MyImageLoader, and one tag is created once and reused for all later loads.
		if (mActivityTag == null || mActivityTag.length() == 0) {
			mActivityTag = new StringBuilder(mContext.getClass().getName()).append(
					System.currentTimeMillis()).toString();
		}
		MyImageLoader.getInstance().DisplayImage(value, v, mActivityTag);
	}
	
	public void release() {
		// Frees the images loaded under this adapter's tag and drops the context reference.
		MyImageLoader.getInstance().releaseImageResource(mActivityTag);
		mContext = null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		try {
			// Only fresh rows are inflated and given a holder; recycled rows keep the View[] tag
			// set here, which bindView reads.
			if (convertView == null) {
				v = mInflater.inflate(mLayoutId, parent, false);
				if (isSquar) {
					// Inflating with the parent and attachToRoot false gives the row layout params
					// from that parent, so getLayoutParams is non-null here.
					v.measure(View.MeasureSpec.UNSPECIFIED,
							View.MeasureSpec.UNSPECIFIED);
					ViewGroup.LayoutParams param = v.getLayoutParams();
					param.height = mDevide;
					param.width = mDevide;
					v.setLayoutParams(param);
				}
				
				// Slot i holds the child with id mTo[i]; an id missing from the layout leaves
				// null, which bindView skips.
				final int count = mTo.length;
				final int[] to = mTo;
				final View[] holder = new View[count];
				for (int i = 0; i < count; i++) {
					holder[i] = v.findViewById(to[i]);
				}
				v.setTag(holder);
			} else {
				v = convertView;
			}

			bindView(position, v);
		} catch (OutOfMemoryError exception) {
			// Both catches return a plain TextView in place of the row so the list keeps drawing.
			LogUtil.d(this.getClass().getName(), "", exception);
			TextView text = new TextView(mContext);
			v = text;
			text.setText("数据有误");
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
			TextView text = new TextView(mContext);
			v = text;
			text.setText("数据错误");
		}
		return v;
	}

	public void bindView(int position, View view) {
		// Returns quietly for a null map; a position outside mData throws and ends in getView's
		// catch as the error row.
		final Map dataSet = mData.get(position);
		if (dataSet == null) {
			return;
		}

		final ViewBinder binder = mViewBinder;
		final View[] holder = (View[]) view.getTag();
		final String[] from = mFrom;
		final int[] to = mTo;
		final int count = to.length;

		// Returns early for a view whose tag is not a holder for this layout, such as a recycled
		// fallback TextView.
		if (holder == null || count > holder.length) {
			return;
		}

		for (int i = 0; i < count; i++) {
			final View v = holder[i];
			// Each slot has its own try, so a bad value in one slot is logged and the remaining
			// slots still bind.
			try {
				if (v != null) {
					final Object data = dataSet.get(from[i]);
					CharSequence cs = null;
					if (data instanceof CharSequence) {
						cs = (CharSequence) data;
					}
					// Null data becomes "", so a missing key binds an empty string to a TextView.
					String text = data == null ? "" : data.toString();
					if (text == null) {
						text = "";
					}
					// Plain visibility keywords act on any view type before the type-specific
					// binding below, which may change visibility again.
					if ("gone".equals(text)) {
						v.setVisibility(View.GONE);
					} else if ("visible".equals(text)) {
						v.setVisibility(View.VISIBLE);
					} else if ("invisible".equals(text)) {
						v.setVisibility(View.INVISIBLE);
					}
					boolean bound = false;

					// A ViewBinder returning true skips the type-based binding below.
					if (binder != null) {
						bound = binder.setViewValue(v, data, text);
					}

					// A click listener is attached whatever the binder returned and marks the slot
					// bound, so no type branch handles it.
					if (data instanceof View.OnClickListener) {
						v.setClickable(true);
						v.setOnClickListener(((View.OnClickListener) data));
						v.setVisibility(View.VISIBLE);
						bound = true;
					}
					
					if (!bound) {
						// ImageButton is tested before ImageView, and Button before TextView,
						// because each is a subclass of the later type.
						if (v instanceof ImageButton) {
							if (data instanceof Integer) {
								Integer rid = (Integer) data;
								((ImageButton) v).setImageResource(rid);
							} else if (data instanceof Drawable) {
								Drawable draw = (Drawable) data;
								v.setBackgroundDrawable(draw);
							} else if (data instanceof View.OnClickListener) {
								v.setClickable(true);
								v.setOnClickListener(((View.OnClickListener) data));
								v.setVisibility(View.VISIBLE);
							} else {
								// Other values are kept as the tag, which clearCache later matches
								// with findViewWithTag.
								v.setTag(data);
							}
						} else if (v instanceof Button) {
							try {
								if (data instanceof String) {
									((Button) v).setText((String) data);
								}
							} catch (Exception e) {
								LogUtil.d(this.getClass().getName(), "", e);
							}
							v.setTag(data);
						} else if (v instanceof Checkable) {
							if (data instanceof Boolean) {
								((Checkable) v).setChecked(((Boolean) data));
							} else {
								// Non-Boolean values throw here; the per-slot catch logs it and
								// leaves the view unchanged.
								throw new IllegalStateException(
										v.getClass().getName() + " should be bound to a Boolean, not a "
												+ data.getClass());

							}
						} else if (v instanceof TextView) {
							// Message values are stored as the tag, not shown as text.
							if (data instanceof Message) {
								v.setTag(data);
							} else if (data instanceof View.OnClickListener) {
								v.setClickable(true);
								v.setOnClickListener(((View.OnClickListener) data));
								v.setVisibility(View.VISIBLE);
							} else if (cs != null) {
								// Strings with the "[visibility:]" prefix change only visibility;
								// any other char sequence is shown as text and makes the view
								// visible.
								if ("[visibility:]gone".equals(cs)) {
									v.setVisibility(View.GONE);
								} else if ("[visibility:]visible".equals(cs)) {
									v.setVisibility(View.VISIBLE);
								} else if ("[visibility:]invisible".equals(cs)) {
									v.setVisibility(View.INVISIBLE);
								} else {
									setTextViewCharSequence((TextView) v, cs);
									v.setVisibility(View.VISIBLE);
									if (toDealAt) {
										String charSequence = cs.toString();
										if (charSequence.contains("@")) {
											((TextView) v).setMovementMethod(LinkMovementMethod.getInstance());
										}
									}
								}
							} else {
								// Data that is not a CharSequence falls back to its toString(),
								// e.g. an Integer 5 shows "5".
								if ("[visibility:]gone".equals(text)) {
									v.setVisibility(View.GONE);
								} else if ("[visibility:]visible".equals(text)) {
									v.setVisibility(View.VISIBLE);
								} else {
									setViewText((TextView) v, text);
									v.setVisibility(View.VISIBLE);
								}
							}
						} else if (v instanceof ImageView) {
							// Integer values are drawable resource ids handed to SimpleAdapter's
							// setViewImage(ImageView, int).
							if (data instanceof Integer) {
								setViewImage((ImageView) v, ((Integer) data).intValue());
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof View.OnClickListener) {
								v.setClickable(true);
								v.setOnClickListener(((View.OnClickListener) data));
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof View.OnLongClickListener) {
								v.setClickable(true);
								v.setOnLongClickListener(((View.OnLongClickListener) data));
								v.setVisibility(View.VISIBLE);
							} else if (data instanceof Bitmap) {
								setViewImage((ImageView) v, (Bitmap) data);
							} else if (data instanceof String) {
								// Numeric strings load nothing and only become the tag; other
								// strings containing a visibility word change visibility, and the
								// rest are image addresses for MyImageLoader.
								if (!StringUtils.isNumeric((String) data)) {
									if (((String) data).contains("gone")
											|| ((String) data).contains("visible")
											|| ((String) data).contains("invisible")) {
										if (((String) data).contains("gone")) {
											v.setVisibility(View.GONE);
										} else {
											v.setVisibility(View.VISIBLE);
										}
									} else {
										setViewImage((ImageView) v, (String) data);
										((ImageView) v).setVisibility(View.VISIBLE);
									}
								}
								v.setTag(data);
							} else if (data instanceof Drawable) {
								setViewImage((ImageView) v, (Drawable) data);
								v.setVisibility(View.VISIBLE);
							}
							// Every ImageView ends with the raw data as its tag, which clearCache
							// uses to find it again.
							v.setTag(data);
						} else if (v instanceof LinearLayout) {
							v.setTag(data);
						}else if(v instanceof RelativeLayout)
						{
							// Integer values are used as an ARGB background color.
							if(data instanceof Integer)
								v.setBackgroundColor((Integer) data);
							else
								v.setTag(data);
						}
						else if (v instanceof ProgressBar) {
							// Progress is set only from numeric strings, e.g. "40" gives progress
							// 40.
							if(StringUtils.isNumeric((String) data))
								((ProgressBar) v).setProgress(Integer.parseInt((String) data));
						}else {
							// Any other view type throws, and the per-slot catch logs it.
							throw new IllegalStateException(
									v.getClass().getName() + " is not a "
											+ " view that can be bounds by this SimpleAdapter");
						}
					}
				}
			} catch (Exception e) {
				LogUtil.d(this.getClass().getName(), "", e);
			}
		}

	}

	public void setViewImage(ImageView v, Bitmap bm) {
		v.setImageBitmap(bm);
	}

	public void setViewImage(ImageView v, Drawable drawable) {
		v.setImageDrawable(drawable);
	}

	public void setTextViewCharSequence(TextView v, CharSequence cs) {
		v.setText(cs);
	}

	public void removeItem(int position) {
		try {
			// An out-of-range index is logged and no refresh happens.
			mData.remove(position);
			this.notifyDataSetChanged();
		} catch (Exception e) {
			LogUtil.e(this.getClass().getName(), "", e);
		}
	}
	
	public void clearCache() {
		try {
			for (int i = 0; i < mData.size(); i++) {
				for (int j = 0; j < mFrom.length; j++) {
					// Finds each bound view by the data value left as its tag; this needs the list
					// view from the first constructor.
					View v = view.findViewWithTag(mData.get(i).get(mFrom[j]));
					if (v instanceof ImageView) {
						Drawable d = ((ImageView) v).getDrawable();
						if (d != null) {
							// Clearing the drawable callback stops the drawable from holding a
							// reference to the view.
							v.setBackgroundDrawable(null);
							d.setCallback(null);
						}
					}
				}
			}
			// Emptying the shared list makes SimpleAdapter report zero rows, but the list is not
			// told until notifyDataSetChanged is called.
			mData.clear();
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "", e);
		}
	}
}
