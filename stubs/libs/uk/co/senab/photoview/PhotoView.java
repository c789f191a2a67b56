// Replacement for the PhotoView library, written from this app's callers: an ImageView that shows
// its image as set and zooms it (pinch, or a double tap between 1x and 2x, up to 4x) and pans it
// while zoomed.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	private final Matrix zoom = new Matrix();
	private final ScaleGestureDetector pinch;
	private final GestureDetector taps;
	private ScaleType fit = ScaleType.FIT_CENTER;
	private float scale = 1f;

	public PhotoView(Context context) {
		super(context);
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
		taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomBy(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) {
					zoom.postTranslate(-dx, -dy);
					apply();
				}
				return true;
			}
		});
	}

	@Override
	public void setScaleType(ScaleType type) {
		if (type != ScaleType.MATRIX) {
			fit = type;
			scale = 1f;
			zoom.reset();
		}
		super.setScaleType(type);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		pinch.onTouchEvent(ev);
		taps.onTouchEvent(ev);
		// 放大时自己处理拖动，不让外层（如ViewPager）翻页
		getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		return true;
	}

	private void zoomBy(float f, float x, float y) {
		if (getDrawable() == null || getWidth() == 0) {
			return;
		}
		float s = Math.max(1f, Math.min(4f, scale * f));
		zoom.postScale(s / scale, s / scale, x, y);
		scale = s;
		if (scale == 1f) {
			setScaleType(fit);
		} else {
			apply();
		}
	}

	private void apply() {
		Drawable d = getDrawable();
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		m.postConcat(zoom);
		super.setScaleType(ScaleType.MATRIX);
		setImageMatrix(m);
	}
}
