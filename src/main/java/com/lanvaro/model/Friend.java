package com.lanvaro.model;

/**
 * 好友（邻居）
 */
public class Friend {
	private User user;
	private boolean online;
	private double score;
	/** 心数 */
	private int star;
	private String title;
	private int distance;
	/** 装备图片 */
	private String propImg;
	/** 共同分享数 */
	private int shareNum;
	private int shareStar;
	/** 共同收藏数 */
	private int favNum;
	private int favStar;
	/** 共同收听数 */
	private int listenNum;
	private int listenStar;
	/** 共同删除数 */
	private int trashNum;
	private int trashStar;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public String getPropImg() {
		return propImg;
	}

	public void setPropImg(String propImg) {
		this.propImg = propImg;
	}

	public int getShareNum() {
		return shareNum;
	}

	public void setShareNum(int shareNum) {
		this.shareNum = shareNum;
	}

	public int getShareStar() {
		return shareStar;
	}

	public void setShareStar(int shareStar) {
		this.shareStar = shareStar;
	}

	public int getFavNum() {
		return favNum;
	}

	public void setFavNum(int favNum) {
		this.favNum = favNum;
	}

	public int getFavStar() {
		return favStar;
	}

	public void setFavStar(int favStar) {
		this.favStar = favStar;
	}

	public int getListenNum() {
		return listenNum;
	}

	public void setListenNum(int listenNum) {
		this.listenNum = listenNum;
	}

	public int getListenStar() {
		return listenStar;
	}

	public void setListenStar(int listenStar) {
		this.listenStar = listenStar;
	}

	public int getTrashNum() {
		return trashNum;
	}

	public void setTrashNum(int trashNum) {
		this.trashNum = trashNum;
	}

	public int getTrashStar() {
		return trashStar;
	}

	public void setTrashStar(int trashStar) {
		this.trashStar = trashStar;
	}
}
