package com.lanvaro.api;

import com.lanvaro.LhbException;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.UploadListMode;
import com.lanvaro.model.UploadRecord;

import java.io.IOException;

/**
 * uploadAduio and uploadAudio are separate methods with different parameters and results.
 * uploadAduio returns an UploadRecord. uploadAudio returns the musicId as a String. The second
 * uploadPicture overload also takes an ImageItem of custom parameters.
 */
public interface IFileUpdateApi {

	/**
	 * 上传图片到服务端
	 * 
	 * @param userId
	 * @param pic
	 * @param type
	 * @return
	 */
	public ImageItem uploadPicture(int userId, String pic, int type)
			throws IOException, LhbException;

	/**
	 * 上传图片到服务端 
	 * 自定义参数
	 * 
	 * @param userId
	 * @param pic
	 * @param type
	 * @param mapParam
	 * @return
	 */
	public ImageItem uploadPicture(int userId, String pic, int type,ImageItem mapParam)
			throws IOException, LhbException;

	/**
	 * 上传音频到服务端
	 * 
	 * @param md5
	 * @param filePosfix
	 * @param userId
	 * @param rightsType
	 * @param playListItem
	 * @param size
	 * @param djSec
	 * @return
	 */
	public UploadRecord uploadAduio(String md5, String filePosfix,
			int userId, int rightsType, PlayListItem playListItem, int size, String djSec)
			throws IOException, LhbException;

	/**
	 * 上传音频到服务端
	 * 
	 * @param userId
	 * @param path
	 * @param fileType
	 * @param radioId
	 * @param voiceLen
	 * @return musicId
	 */
	public String uploadAudio(int userId, String path, int fileType,
			int radioId, int voiceLen) throws IOException, LhbException;

	/**
	 * 已上传音频列表
	 * 
	 * @param userId
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public UploadListMode queryUploadList(int userId, int page, int pageSize) throws IOException, LhbException;

	/**
	 * 删除已上传音频
	 * 
	 * @param userId
	 * @param musicId
	 * @return
	 */
	public int delUploadedMusic(int userId,int musicId) throws IOException, LhbException;

	/**
	 * 设置已上传音频权限
	 * 
	 * @param userId
	 * @param musicId
	 * @param permission
	 * @return
	 */
	public int setUploadedMusicPermission(int userId, int musicId, int permission)
			throws IOException, LhbException;
}
