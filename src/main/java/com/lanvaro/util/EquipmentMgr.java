package com.lanvaro.util;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.Equipment;

import java.util.HashMap;

/**
 * 道具(座驾)管理：按道具id取道具，先查内存，再经 UserApi 查本地缓存和服务器。
 */
public class EquipmentMgr {

	private static EquipmentMgr instance;

	private final HashMap<Short, Equipment> equipments = new HashMap<Short, Equipment>();

	private EquipmentMgr() {
	}

	public static synchronized EquipmentMgr getInstance() {
		if (instance == null) {
			instance = new EquipmentMgr();
		}
		return instance;
	}

	/**
	 * 取不到时返回 null。
	 */
	public Equipment getEquipment(short propId) {
		synchronized (equipments) {
			Equipment eq = equipments.get(propId);
			if (eq != null) {
				return eq;
			}
		}
		try {
			Equipment eq = LhbApplication.getInstance().getUserApi()
					.queryEquipmentById(String.valueOf(propId), LhbApplication.getInstance().getUserId());
			if (eq != null && eq.getName() != null) {
				synchronized (equipments) {
					equipments.put(propId, eq);
				}
				return eq;
			}
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		}
		return null;
	}

	/**
	 * 道具图片地址，取不到时返回 null。
	 */
	public String getProbUrl(short propId) {
		Equipment eq = getEquipment(propId);
		return eq == null ? null : eq.getImage();
	}
}
