package com.lanvaro.api;

import com.lanvaro.LhbException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * mode, type and pageSize are Strings. type uses the same codes as IRadioApi.GetHomeModules.
 */
public interface ITaskApi {

	/**
	 * 首页通用任务节点(reg/FK 注册反馈 loc/ 地址信息反馈)
	 *返回系统随机任务组
	 * @param userId
	 * @param mode
	 *            JsonObject 节点名称（top 100等）
	 * @param type
	 *            0 or null电台 1 歌曲 2视频 3广告
	 * @param pageSize
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> GetHomeTasks(int userId,
			String mode, String type, String pageSize)throws IOException, LhbException;
}
