package com.lanvaro.component;

/**
 * 列表数据中的文字颜色，由适配器设给对应的TextView
 */
public class TextColor {

	private int color;

	public TextColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
