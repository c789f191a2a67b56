package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.AdvItem;
import com.lanvaro.model.ClientVersion;
import com.lanvaro.model.SystemProperties;

import java.io.IOException;
import java.util.ArrayList;

/**
 * report and reportUserAction declare no checked exceptions. reportBug declares only IOException.
 * For querySystemProperties, sourceMode 1 returns player advert titles and 2 returns video advert
 * section titles.
 */
public interface ISystemApi {
		
	public ArrayList<AdvItem> queryAdvs(int userId)  throws IOException,LhbException;
	
	/**
	 * 查询系列常量属性
	 * @param sourceMode 为1时获取播放器广告页标题信息，2，获取视频广告专区标题信息
	 * @return
	 * @throws IOException
	 */
	public SystemProperties querySystemProperties(int sourceMode) throws IOException,LhbException;
	
	public ClientVersion queryClientVersion()  throws IOException,LhbException;
	
	/**
	 * 检测版本更新
	 * 
	 * @return
	 * @throws IOException
	 * @throws LhbException
	 */
	public String buildTag() throws IOException, LhbException;
	
	/**
	 * 反馈bug
	 * @param message
	 * @throws IOException
	 */
	public void reportBug(String message) throws IOException;
	
	/**
	 * 报告系统配置相关
	 * @param cmd
	 * @param message
	 */
	public void report(String cmd,String message);
	
	/**
	 * 报告用户行为
	 * @param cmd
	 * @param param
	 * @param stat
	 */
	public void reportUserAction(String cmd,String param,String stat);
}
