package com.lanvaro.model;

/**
 * 歌单标签
 */
public class Label {
	private int labelId;
	private String labelName;
	/** S:服务器、C:本地 */
	private String labelFrom;

	public Label() {
	}

	public Label(int labelId, String labelName) {
		this.labelId = labelId;
		this.labelName = labelName;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Label))
			return false;
		Label l = (Label) o;
		return labelId == l.labelId
				&& (labelName == null ? l.labelName == null : labelName.equals(l.labelName));
	}

	@Override
	public int hashCode() {
		return labelId * 31 + (labelName == null ? 0 : labelName.hashCode());
	}

	public int getLabelId() {
		return labelId;
	}

	public void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	public void setLabelFrom(String labelFrom) {
		this.labelFrom = labelFrom;
	}
}
