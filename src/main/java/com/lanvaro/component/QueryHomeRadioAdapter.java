/*
 * A list adapter whose rows are sized to a fixed cell: the rl_image child is forced square at the
 * given width, and the row root to width by height. It builds on CommonAdapter's inflater, layout
 * id, target ids and bindView. It caches the views for each target id in a View[] tag so bindView
 * can fill recycled rows.
 */
package com.lanvaro.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvaro.R;
import com.lanvaro.util.LogUtil;

import java.util.List;
import java.util.Map;

public class QueryHomeRadioAdapter extends CommonAdapter {

    private int mWidth;
    private int mHeight;

    public QueryHomeRadioAdapter(Context context,
            List<? extends Map<String, ?>> data, int layout, String[] from,
            int[] to, int viewId, int width, int height) {
        super(context, data, layout, from, to, viewId);
        mWidth = width;
        mHeight = height;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView textView;
        try {
            // A row is reused only if it carries the View[] tag; the error TextViews returned
            // below have none, so they are replaced by a fresh inflation.
            if (v == null || !(v.getTag() instanceof View[])) {
                v = mInflater.inflate(mLayoutId, parent, false);

                View image = v.findViewById(R.id.rl_image);
                image.measure(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED);
                ViewGroup.LayoutParams imageParam = image.getLayoutParams();
                // Square image: both sides use mWidth.
                imageParam.height = mWidth;
                imageParam.width = mWidth;
                image.setLayoutParams(imageParam);

                v.measure(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED);
                ViewGroup.LayoutParams param = v.getLayoutParams();
                param.height = mHeight;
                param.width = mWidth;
                v.setLayoutParams(param);

                // holder[i] matches mTo[i]; an id that isn't found leaves a null slot.
                final int[] to = mTo;
                final int count = to.length;
                final View[] holder = new View[count];
                for (int i = 0; i < count; i++) {
                    holder[i] = v.findViewById(to[i]);
                }
                v.setTag(holder);
            }
            bindView(position, v);
        } catch (OutOfMemoryError e) {
            LogUtil.d(this.getClass().getName(), "", e);
            textView = new TextView(mContext);
            v = textView;
            textView.setText("数据有误");
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
            textView = new TextView(mContext);
            v = textView;
            textView.setText("数据错误");
        }
        return v;
    }

}
