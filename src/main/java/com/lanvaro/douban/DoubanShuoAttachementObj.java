package com.lanvaro.douban;

import java.util.List;

/**
 * 广播的附件
 */
public class DoubanShuoAttachementObj {

	private List<DoubanShuoMediaObj> medias;

	public List<DoubanShuoMediaObj> getMedias() {
		return medias;
	}

	public void setMedias(List<DoubanShuoMediaObj> medias) {
		this.medias = medias;
	}
}
