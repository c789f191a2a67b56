/*
 * Image view that draws a five-pixel border around its content, in a color read from the layout.
 * The color is the "BorderColor" attribute in the view's own XML namespace, parsed by
 * Color.parseColor when the view is built, so it must be present and a valid color string. In
 * onDraw the image is drawn first; then the clip rectangle is pulled in by one pixel on every side
 * five times, and a rectangle is stroked after each step, so the five rings sit side by side going
 * inward.
 */
package com.lanvaro.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlbumImageView extends ImageView {

    private String namespace = "http://shadow.com";
    private int color;

    public AlbumImageView(Context context, AttributeSet attributes) {
        super(context, attributes);

        color = Color.parseColor(attributes.getAttributeValue(namespace, "BorderColor"));
    }

    @Override
    protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            // getClipBounds returns a new Rect, so shrinking it does not change the canvas clip.
            Rect rec = canvas.getClipBounds();

            // Outer border
            rec.top++;
            rec.left++;
            rec.bottom--;
            rec.right--;
            // A new Paint has stroke width 0, which draws a one-pixel hairline; for a 100 x 100
            // view the rings run from (1,1)-(99,99) in to (5,5)-(95,95).
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawRect(rec, paint);

            // Second border
            rec.top++;
            rec.left++;
            rec.bottom--;
            rec.right--;
            Paint paint2 = new Paint();
            paint2.setColor(color);
            paint2.setStyle(Paint.Style.STROKE);

            canvas.drawRect(rec, paint2);

            // Third border
            rec.top++;
            rec.left++;
            rec.bottom--;
            rec.right--;
            Paint paint3 = new Paint();
            paint3.setColor(color);
            paint3.setStyle(Paint.Style.STROKE);

            canvas.drawRect(rec, paint3);
            
            // Fourth border
            rec.top++;
            rec.left++;
            rec.bottom--;
            rec.right--;
            Paint paint4 = new Paint();
            paint4.setColor(color);
            paint4.setStyle(Paint.Style.STROKE);

            canvas.drawRect(rec, paint4);

            // Inner border
            rec.top++;
            rec.left++;
            rec.bottom--;
            rec.right--;
            Paint paint5 = new Paint();
            paint5.setColor(color);
            paint5.setStyle(Paint.Style.STROKE);

            canvas.drawRect(rec, paint5);
            

    }
}
