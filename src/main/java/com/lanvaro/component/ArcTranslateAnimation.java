package com.lanvaro.component;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 沿弧线平移的动画：起点到终点走一条二次贝塞尔曲线。
 * arcType为0时弧线先横后竖（控制点在终点x、起点y），其它值先竖后横；起终点相同时原地不动。
 */
public class ArcTranslateAnimation extends Animation {

	private int fromXType, toXType, fromYType, toYType;
	private float fromXValue, toXValue, fromYValue, toYValue;
	private int arcType;
	private float fromX, toX, fromY, toY, ctrlX, ctrlY;

	public ArcTranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue,
			int fromYType, float fromYValue, int toYType, float toYValue, int arcType) {
		this.fromXType = fromXType;
		this.fromXValue = fromXValue;
		this.toXType = toXType;
		this.toXValue = toXValue;
		this.fromYType = fromYType;
		this.fromYValue = fromYValue;
		this.toYType = toYType;
		this.toYValue = toYValue;
		this.arcType = arcType;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		fromX = resolveSize(fromXType, fromXValue, width, parentWidth);
		toX = resolveSize(toXType, toXValue, width, parentWidth);
		fromY = resolveSize(fromYType, fromYValue, height, parentHeight);
		toY = resolveSize(toYType, toYValue, height, parentHeight);
		if (arcType == 0) {
			ctrlX = toX;
			ctrlY = fromY;
		} else {
			ctrlX = fromX;
			ctrlY = toY;
		}
	}

	@Override
	protected void applyTransformation(float t, Transformation tr) {
		float u = 1 - t;
		float x = u * u * fromX + 2 * t * u * ctrlX + t * t * toX;
		float y = u * u * fromY + 2 * t * u * ctrlY + t * t * toY;
		tr.getMatrix().setTranslate(x, y);
	}
}
