package com.lanvaro.model;

import java.io.Serializable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 装备（道具）
 */
public class Equipment implements Serializable {
	private static final long serialVersionUID = 1L;
	private short id;
	private String name;
	private String image;

	/** 存入本地缓存的格式，与服务器的 PropId、PropName、PropImg 相同 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("PropId", id);
		obj.put("PropName", name);
		obj.put("PropImg", image);
		return obj;
	}

	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
