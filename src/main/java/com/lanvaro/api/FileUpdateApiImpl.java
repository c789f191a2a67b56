/*
 * Uploads pictures and audio as multipart or upload requests to hosts taken from the
 * LhbApplication singleton's SystemProperties, which are read again on each call. It also calls
 * "auth.do" commands to list a user's uploads and to manage uploaded tracks. Server-reported
 * errors become LhbException, and IOException and LhbException generally reach the caller. Other
 * failures become null, -1 or a generic LhbException, depending on the method. When the main audio
 * upload fails with an IOException, uploadAduio tries the alternative hosts in the properties'
 * upload list. It stores the first host that replies with setUpAudioUrl, so later calls build
 * their URL from that host.
 */
package com.lanvaro.api;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbException;
import com.lanvaro.model.ImageItem;
import com.lanvaro.model.PlayList;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.UploadListMode;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.JsonPaser;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FileUpdateApiImpl implements IFileUpdateApi {	
	/**
	 * 上传图片, 返回图片的下载地址
	 */
	@Override
	public ImageItem uploadPicture(int userId, String picPathName, int fileType) throws IOException, LhbException {
		ImageItem item = null;
		String url = null;
		
		// Without loaded properties there is no host, and the method returns null before touching
		// the file or network.
		if (LhbApplication.getInstance().getProperties() != null) {
			url = LhbApplication.getInstance().getProperties().getPortaitUpUrl() + "UpFile3?";
		}
		
		if (url == null) {
			return item;
		}
		
		String param = "UserId=" + userId + "&FileType=" + fileType;
		try{
			Map<String, File> fileParams = new HashMap<String, File>();
			fileParams.put("thefile", new File(picPathName));
			
			String retStr = FileUtil.HttpUpload(url + param, null, fileParams, "image/jpeg");
			JSONObject retObj = new JSONObject(retStr);
			
			// The item is created before the status check, so only the generic catch below turns
			// it back into null.
			item = new ImageItem();
			// Only a negative status is an error, and zero or positive values go on to read the
			// URLs. The description's characters are turned back into ISO-8859-1 bytes and decoded
			// as UTF-8 again, so text that was decoded with the wrong charset reads correctly.
			if (!retObj.isNull("status")) {
				int exid = Integer.valueOf(retObj.getString("status"));
				if (exid < 0) {
					String desc = retObj.getString("desc");
					desc = new String(desc.getBytes("iso-8859-1"), "utf-8");
					throw new LhbException(exid, desc);
				}
			}
						
			item.setBigImageUrl(retObj.getString("big"));
			item.setSmallImageUrl(retObj.getString("small"));
		}catch (LhbException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		} catch (Exception e) {
			item = null;
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return item;
	}
	
	@Override
	public ImageItem uploadPicture(int userId, String picPathName, int fileType, ImageItem image) throws IOException, LhbException {
		String url = null;
		if (LhbApplication.getInstance().getProperties() != null) {
			url = LhbApplication.getInstance().getProperties().getPortaitUpUrl() + "UpFile3?";
		}
		
		if (url == null) {
			return null;
		}
		
		String param = "UserId=" + userId + "&FileType=" + fileType;

		Map<String, File> fileParams = new HashMap<String, File>();
		fileParams.put("thefile", new File(picPathName));
		
		try {
			String retStr = FileUtil.HttpUpload(url + param, null, fileParams, "image/jpeg");
			JSONObject retObj = new JSONObject(retStr);
			
			if (!retObj.isNull("exId")){
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				throw new LhbException(exid, desc);
			}
			
			image.setBigImageUrl(retObj.getString("big"));
			image.setSmallImageUrl(retObj.getString("small"));
		}catch (LhbException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Every other failure, including a null image, is reported as an LhbException with
			// code 0 instead of returning null.
			throw new LhbException(0, "上传图片失败，请重新上传");
		}
		
		return image;
	}

	/**
	 * 查询用户的上传列表
	 */
	@Override
	public UploadListMode queryUploadList(int userId, int page, int pageSize) throws IOException, LhbException {
		String url = "auth.do?cmd=queryUploadList&";
		String param = "UserId=" + userId + "&Page=" + page + "&Pagesize=" + pageSize;
		
		// Each optional field is set only when present, so missing fields keep UploadListMode's
		// defaults. The empty PlayList is replaced by whatever parseUploadItem returns.
		UploadListMode uploadListMode = new UploadListMode();
		PlayList info = new PlayList();
		
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("TotalNum")) {
				uploadListMode.setTotalNum(retObj.getInt("TotalNum"));
			}
			
			info = JsonPaser.parseUploadItem(retObj);
			
			if (!retObj.isNull("SizeLimit")) {
				uploadListMode.setSizeLimit(retObj.getInt("SizeLimit"));
			}
			
			if (!retObj.isNull("Limit")) {
				uploadListMode.setLimit(retObj.getInt("Limit"));
			}
			
			if (!retObj.isNull("DJSec")) {
				uploadListMode.setdJSec(retObj.getString("DJSec"));
			}
			if (!retObj.isNull("DuraLimit")) {
				uploadListMode.setDuraLimit(retObj.getInt("DuraLimit"));
			}
			
			uploadListMode.setPlaylist(info);
			
		} catch (Exception e) {
			// Any failure discards the partly filled result. The log records only the url and
			// param, not the exception.
			uploadListMode = null;
			LogUtil.d(this.getClass().getName(), "queryUploadList Error: url=" + url + " param=" + param);
		}
		return uploadListMode;
	}
	
	/**
	 * 上传音乐; 主上传地址失败时依次尝试备用上传地址
	 */
	@Override
	public UploadRecord uploadAduio(String md5, String filePosfix, int userId, int rightsType,  
			PlayListItem playListItem, int size, String djSec) throws IOException, LhbException {
		SystemProperties props = LhbApplication.getInstance().getProperties();
		String url = (props == null) ? null : props.getUpAudioUrl() + "UpAudio?";

		// A null djSec becomes an empty string because URLEncoder.encode cannot take null. The
		// finished param string is reused unchanged for every fallback host.
		String s = djSec;
		if (s == null) {
			s = "";
		}

		String param = "UserId=" + userId + "&md5=" + md5 + "&filePostfix=" + filePosfix + "&title=" + URLEncoder.encode(playListItem.getTitle()) + "&size=" + size + "&singer="
		+ URLEncoder.encode(playListItem.getCreator()) + "&rightsType=" + rightsType + "&phase=1" + "&caller=android&ver=" + LhbApplication.getInstance().getVersion() + "&SrcSysID=MyDJ"
		 + "&DJSec=" + URLEncoder.encode(s);
		UploadRecord ur = new UploadRecord();
		JSONObject retObj = null;
		try {
			if (url == null) {
				throw new IOException("UpAudio url unavailable");
			}
			retObj = HttpRequest.HttpRequest4Upload(url, param, 10000, 10000, false, false);
			// Result and TrackId arrive as strings and are parsed with Integer.valueOf.
			// Non-numeric text lands in the final catch, and the method returns null.
			if (!retObj.isNull("Result")) {
				ur.setResult(Integer.valueOf(retObj.getString("Result")));
			}
			
			PlayListItem item = new PlayListItem();
			if (!retObj.isNull("TrackId")) {
				item.setTrackId(Integer.valueOf(retObj.getString("TrackId")));
			}
			if (!retObj.isNull("Title")) {
				item.setTitle(retObj.getString("Title"));
			}
			if (!retObj.isNull("Singer")) {
				item.setCreator(retObj.getString("Singer"));
			}
			ur.setPlayListItem(item);
			
			if (!retObj.isNull("UploadId")) {
				ur.setUploadId(retObj.getString("UploadId"));
			}
			if (!retObj.isNull("PreBlkSize")) {
				ur.setPreBlkSize(retObj.getInt("PreBlkSize"));
			}
			if (!retObj.isNull("StartPos")) {
				ur.setStartPoint(retObj.getInt("StartPos"));
			}
		} catch (LhbException e) {
			throw e;
		}catch (IOException e) {
			LogUtil.d(this.getClass().getName(), "", e);
			SystemProperties property = LhbApplication.getInstance().getProperties();
			
			// If no properties are loaded, they are queried with argument 0, then with 1 if that
			// throws. An exception from the second query is not caught by the later catch clause
			// and leaves the method.
			if (null == property) {
				try {
					property = LhbApplication.getInstance().getSystemApi().querySystemProperties(0);
				}
				catch (Exception eio) {
					property = LhbApplication.getInstance().getSystemApi().querySystemProperties(1);
				}
			}
			if (property != null) {
				ArrayList<String> urls = property.getUploadUrls();
				if (null != urls && urls.size() > 0) {
					for(int i=0; i< urls.size(); i++) {
						try {
							retObj = HttpRequest.HttpRequest4Upload(urls.get(i) + "UpAudio?", param, 10000, 10000, false, false);
						} catch (IOException eio) {
							LogUtil.d(this.getClass().getName(), "", eio);
							retObj = null;
						}
						// A reply without Result is treated like a failed request, and the next
						// host is tried.
						if (null != retObj && !retObj.isNull("Result")) {
							try {
								property.setUpAudioUrl(urls.get(i));
								if (!retObj.isNull("Result")) {
									ur.setResult(Integer.valueOf(retObj.getString("Result")));
								}
								
								PlayListItem item = new PlayListItem();
								if (!retObj.isNull("TrackId")) {
									item.setTrackId(Integer.valueOf(retObj.getString("TrackId")));
								}
								if (!retObj.isNull("Title")) {
									item.setTitle(retObj.getString("Title"));
								}
								if (!retObj.isNull("Singer")) {
									item.setCreator(retObj.getString("Singer"));
								}
								ur.setPlayListItem(item);
								
								if (!retObj.isNull("UploadId")) {
									ur.setUploadId(retObj.getString("UploadId"));
								}
								if (!retObj.isNull("PreBlkSize")) {
									ur.setPreBlkSize(retObj.getInt("PreBlkSize"));
								}
								if (!retObj.isNull("StartPos")) {
									ur.setStartPoint(retObj.getInt("StartPos"));
								}
								break;
							} catch (Exception ex) {
								LogUtil.d(this.getClass().getName(), "", ex);
								// A reply that cannot be parsed ends the search and returns null
								// without trying the remaining hosts.
								ur = null;
								break;
							}
						}
						
					}
				}
			}
		} catch (Exception e) {
			ur = null;
			LogUtil.d(this.getClass().getName(), "UpAudio Error: url=" + url + " param=" + param);
		}
		
		// If the fallback list is empty or every host fails, the method returns the fresh
		// UploadRecord with no fields set, not null.
		return ur;
	}

	/**
	 * 语音热线上传语音, 返回语音的下载地址
	 */
	@Override
	public String uploadAudio(int userId, String path, int fileType, int radioId, int voiceLen) throws IOException, LhbException {
		String url = null;
		// Despite its name, imgUrl holds the returned voice URL, and it becomes null on unexpected
		// failures.
		String imgUrl = "";
		
		if (LhbApplication.getInstance().getProperties() != null) {
			url = LhbApplication.getInstance().getProperties().getPortaitUpUrl() + "UpFile3?";
		}
		
		String param = "UserId=" + userId + "&FileType=" + fileType + "&RadioId=" + radioId + "&VoiceLen=" + voiceLen + "&caller=Android&ver=" + LhbApplication.getInstance().getVersion();
		
		try{
			Map<String, File> fileParams = new HashMap<String, File>();
			fileParams.put("thefile", new File(path));
			
			String retStr = FileUtil.HttpUpload(url + param, null, fileParams, "audio");
			JSONObject retObj = new JSONObject(retStr);
			// Unlike uploadPicture, any non-zero status counts as an error here. An exId field is
			// checked as well, and both error texts are re-decoded from ISO-8859-1 to UTF-8.
			if (!retObj.isNull("status")) {
				int status = retObj.getInt("status");
				if(0 != status){
					int exid = Integer.valueOf(retObj.getString("status"));
					String desc = retObj.getString("desc");
					desc = new String(desc.getBytes("iso-8859-1"), "utf-8");
					throw new LhbException(exid, desc);
				}
			}
						
			if (!retObj.isNull("exId")){
				int exid = Integer.valueOf(retObj.getString("exId"));
				String desc = retObj.getString("exDesc");
				desc = new String(desc.getBytes("iso-8859-1"), "utf-8");
				throw new LhbException(exid, desc);
			}
			
			imgUrl = retObj.getString("url");
		}catch (LhbException e) {
			throw e;
		}catch (IOException e) {
			throw e;
		} catch (Exception e) {
			imgUrl = null;
			LogUtil.d(this.getClass().getName(), "", e);
		}
		
		return imgUrl;
	}

	@Override
	public int delUploadedMusic(int userId, int trackId) throws IOException, LhbException {
		String url = "auth.do?cmd=UploadMusicDel&";
		String param = "UserId=" + userId + "&TrackId=" + trackId;
		// The method returns -1 when Result is absent or cannot be parsed.
		int result = -1;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("Result")) {
				result = Integer.valueOf(retObj.getString("Result"));
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "delUploadedMusic Error: url=" + url + " param=" + param);
		}
		return result;
	}

	@Override
	public int setUploadedMusicPermission(int userId, int trackId, int permission)	throws IOException, LhbException {
		String url = "auth.do?cmd=UploadMusicPermissionSet&";
		// The permission value is sent as DownPermission exactly as given, and the Result field is
		// handled the same way as in delUploadedMusic.
		String param = "UserId=" + userId + "&TrackId=" + trackId + "&DownPermission=" + permission;
		int result = -1;
		JSONObject retObj = HttpRequest.HttpRequest4JsonObj(url, param, false);
		try {
			if (!retObj.isNull("Result")) {
				result = Integer.valueOf(retObj.getString("Result"));
			}
		} catch (Exception e) {
			LogUtil.d(this.getClass().getName(), "setUploadedMusic Error: url=" + url + " param=" + param);
		}
		return result;
	}
}
