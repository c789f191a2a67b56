package com.lanvaro.component;

/**
 * 列表数据中的背景颜色，由适配器设给对应的View
 */
public class BackgroundColor {

	private int color;

	public BackgroundColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
