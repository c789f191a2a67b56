/*
 * Pairs one PlayListItem with an optional album Bitmap; both are plain mutable references with no
 * checks.
 */
package com.lanvaro.model;

import android.graphics.Bitmap;

public class ChildInfo {

	private PlayListItem playListItem;
	private Bitmap albumImg;
	
	public ChildInfo(PlayListItem playListItem) {
		super();
		this.playListItem = playListItem;
	}

	/**
	 * Leaves both fields null until the setters are called.
	 */
	public ChildInfo() {
		super();
	}
	
	public Bitmap getAlbumImg() {
		return albumImg;
	}
	public void setAlbumImg(Bitmap albumImg) {
		this.albumImg = albumImg;
	}
	public PlayListItem getPlayListItem() {
		return playListItem;
	}
	public void setPlayListItem(PlayListItem playListItem) {
		this.playListItem = playListItem;
	}
	
	
}
