package com.lanvaro.model;

import android.graphics.Bitmap;
import java.io.Serializable;

/**
 * 图片（相册、频道图片）
 */
public class ImageItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String bigImageUrl;
	private String smallImageUrl;
	private String imageState;
	/** 本地图片，不随对象序列化 */
	private transient Bitmap imageObject;
	private boolean uploaded;
	private boolean canDelete;
	private boolean canLeft;
	private String imageDesc;
	private int albumId;
	private int familyId;
	private int creatorId;
	private String creatorNick;
	private String createTime;
	private String updateTime;
	/** 相册图片数 */
	private int total;
	/** 相册上限 */
	private int limit;

	public String getBigImageUrl() {
		return bigImageUrl;
	}

	public void setBigImageUrl(String bigImageUrl) {
		this.bigImageUrl = bigImageUrl;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getImageState() {
		return imageState;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}

	public Bitmap getImageObject() {
		return imageObject;
	}

	public void setImageObject(Bitmap imageObject) {
		this.imageObject = imageObject;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isCanLeft() {
		return canLeft;
	}

	public void setCanLeft(boolean canLeft) {
		this.canLeft = canLeft;
	}

	public String getImageDesc() {
		return imageDesc;
	}

	public void setImageDesc(String imageDesc) {
		this.imageDesc = imageDesc;
	}

	public int getAlbumId() {
		return albumId;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	public void setFamilyId(int familyId) {
		this.familyId = familyId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorNick() {
		return creatorNick;
	}

	public void setCreatorNick(String creatorNick) {
		this.creatorNick = creatorNick;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
