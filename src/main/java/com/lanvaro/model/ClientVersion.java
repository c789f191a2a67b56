package com.lanvaro.model;

/**
 * 客户端版本
 */
public class ClientVersion {
	private String version;
	private String downloadUrl;
	private String desc;
	private String size;
	private String updateDate;
	/** 不提示升级的版本 */
	private String[] ignoreVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public String[] getIgnoreVersion() {
		return ignoreVersion;
	}

	public void setIgnoreVersion(String[] ignoreVersion) {
		this.ignoreVersion = ignoreVersion;
	}
}
