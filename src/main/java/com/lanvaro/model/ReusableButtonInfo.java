/*
 * Carries the data for one configurable button: a title, an int background image value and a
 * method-name string. It is Parcelable so it can be passed between Android components.
 */
package com.lanvaro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReusableButtonInfo implements Parcelable {

	// 按钮显示的名字/名称
	private String buttonTitle;
	/**
	 * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the Parcel
	 * constructor, so it relies on the write order in writeToParcel.
	 */
	public static final Parcelable.Creator<ReusableButtonInfo> CREATOR = new Parcelable.Creator<ReusableButtonInfo>() {
		@Override
		public ReusableButtonInfo createFromParcel(Parcel source) {
			return new ReusableButtonInfo(source);
		}

		@Override
		public ReusableButtonInfo[] newArray(int size) {
			return new ReusableButtonInfo[size];
		}
	};

	public int getButtonBackgroundImage() {
		return buttonBackgroundImage;
	}

	public void setButtonBackgroundImage(int buttonBackgroundImage) {
		this.buttonBackgroundImage = buttonBackgroundImage;
	}
	private int buttonBackgroundImage;
	private String onClickInvokeMethod;

	public String getButtonTitle() {
		return buttonTitle;
	}

	public void setButtonTitle(String buttonTitle) {
		this.buttonTitle = buttonTitle;
	}

	public String getOnClickInvokeMethod() {
		return onClickInvokeMethod;
	}

	public void setOnClickInvokeMethod(String onClickInvokeMethod) {
		this.onClickInvokeMethod = onClickInvokeMethod;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here (int, then title, then method name) must match the reads in
		// ReusableButtonInfo(Parcel); if either side is reordered, the two strings end up in the
		// wrong fields.
		dest.writeInt(buttonBackgroundImage);
		dest.writeString(buttonTitle);
		dest.writeString(onClickInvokeMethod);
	}

	public ReusableButtonInfo() {

	}

	public ReusableButtonInfo(Parcel source) {
		this.buttonBackgroundImage = source.readInt();
		this.buttonTitle = source.readString();
		this.onClickInvokeMethod = source.readString();
	}
}
