/*
 * Gathers app-wide settings: service URLs for the API, uploads, reports, portraits and web pages,
 * a signature, two refresh intervals, an IM server, welcome images, VIP animations, extra radio
 * lists and per-key new-item flags. It is a passive holder with paired accessors and no checks.
 * Lists and the map are kept by reference, so edits made through a getter's result are seen by
 * every holder of this object.
 */
package com.lanvaro.model;

import java.util.ArrayList;
import java.util.HashMap;

public class SystemProperties {

	private String webUrl;        //个人电台主页鏈接
	
	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getRechargeScoreUrl() {
		return RechargeScoreUrl;
	}

	public void setRechargeScoreUrl(String rechargeScoreUrl) {
		RechargeScoreUrl = rechargeScoreUrl;
	}

	private String RechargeScoreUrl;
	
	private String Signature;

	public String getSignature() {
		return Signature;
	}

	public void setSignature(String signature) {
		Signature = signature;
	}

	/**
	 * This value is in milliseconds while firstpageRegreshtime is in seconds, so convert before
	 * comparing them or using one in place of the other.
	 */
	private int youlinadvRefreshtime;	   // 有灵后台广告刷新时间 毫秒
	
	public int getYoulinadvRefreshtime() {
		return youlinadvRefreshtime;
	}

	public void setYoulinadvRefreshtime(int youlinadvRefreshtime) {
		this.youlinadvRefreshtime = youlinadvRefreshtime;
	}

	public int getFirstpageRegreshtime() {
		return firstpageRegreshtime;
	}

	public void setFirstpageRegreshtime(int firstpageRegreshtime) {
		this.firstpageRegreshtime = firstpageRegreshtime;
	}

	private int firstpageRegreshtime;	 //首页刷新时间 单位为秒

	private String upAudioUrl;
	private String mReportUrl;
	/**
	 * domobId and mApiUrl start as empty strings rather than null; the other String fields start
	 * null until their setters run.
	 */
	private String domobId = "";
	private String strRadios;
	private String mImServer;
	private ArrayList<ExtRadios> extRadios;
	/**
	 * Maps a string key to an int flag; get() on a missing key returns null, and unboxing that
	 * into an int throws.
	 */
	private HashMap<String, Integer> mNewFlag;
	private ClientVersion mCurrentVersion;
	private String mApiUrl = "";
	private String mPortaitUpUrl;
	private WelcomeImage welcomeImageA;
	private WelcomeImage welcomeImageB;
	
	private ArrayList<VipAnim> animList;

	public ArrayList<VipAnim> getAnimList() {
		return animList;
	}

	public void setAnimList(ArrayList<VipAnim> animList) {
		this.animList = animList;
	}

	private ArrayList<String> uploadUrls;

	public String getUpAudioUrl() {
		return upAudioUrl;
	}

	/**
	 * The parameter is named urlFormat, but the value is stored unchanged and no formatting
	 * happens here.
	 */
	public void setUpAudioUrl(String urlFormat) {
		this.upAudioUrl = urlFormat;
	}

	public String getReportUrl() {
		return mReportUrl;
	}

	public void setReportUrl(String reportUrl) {
		this.mReportUrl = reportUrl;
	}

	public String getDomobId() {
		return domobId;
	}

	public void setDomobId(String strDomobId) {
		this.domobId = strDomobId;
	}

	public String getStrRadios() {
		return strRadios;
	}

	public void setStrRadios(String strRadios) {
		this.strRadios = strRadios;
	}

	public String getImServer() {
		return mImServer;
	}

	public void setImServer(String imServer) {
		this.mImServer = imServer;
	}

	public ArrayList<ExtRadios> getExtRadios() {
		return extRadios;
	}

	public void setExtRadios(ArrayList<ExtRadios> extRadios) {
		this.extRadios = extRadios;
	}

	public HashMap<String, Integer> getNewFlag() {
		return mNewFlag;
	}

	public void setNewFlag(HashMap<String, Integer> nNewFlag) {
		this.mNewFlag = nNewFlag;
	}

	public ClientVersion getCurrentVersion() {
		return mCurrentVersion;
	}

	public void setCurrentVersion(ClientVersion mCurrentVersion) {
		this.mCurrentVersion = mCurrentVersion;
	}

	public String getApiUrl() {
		return mApiUrl;
	}

	public void setApiUrl(String strApiUrl) {
		this.mApiUrl = strApiUrl;
	}

	public String getPortaitUpUrl() {
		return mPortaitUpUrl;
	}

	public void setPortaitUpUrl(String portaitUpUrl) {
		this.mPortaitUpUrl = portaitUpUrl;
	}

	public WelcomeImage getWelcomeImageA() {
		return welcomeImageA;
	}

	public void setWelcomeImageA(WelcomeImage welcomeImageA) {
		this.welcomeImageA = welcomeImageA;
	}

	public WelcomeImage getWelcomeImageB() {
		return welcomeImageB;
	}

	public void setWelcomeImageB(WelcomeImage welcomeImageB) {
		this.welcomeImageB = welcomeImageB;
	}

	public ArrayList<String> getUploadUrls() {
		return uploadUrls;
	}

	public void setUploadUrls(ArrayList<String> uploadUrls) {
		this.uploadUrls = uploadUrls;
	}
	
	
}
