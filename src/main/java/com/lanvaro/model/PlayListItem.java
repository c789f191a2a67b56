/*
 * Holds one playable track: its metadata, local file, lyric and image paths, stream addresses
 * split by quality, and download and playback flags. An item is built empty or from a database
 * Cursor row, written back with toContentValues, or refreshed through fillContentFromServer, which
 * copies a queried item's fields into this one. Stream addresses are kept as one '|'-separated
 * string that setFullLocation splits into locations, and getPlayableLocation and
 * getDownloadableLocation pick from that array. Two network helpers fill in a larger cover URL and
 * lyric text by scanning remote responses. Equality and hashing use trackId alone.
 */
package com.lanvaro.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanvaro.LhbApplication;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayListItem implements Cloneable, Serializable
{
    private String title = ""; // mp3名字
    private String pyTitle = "";
    private String localUrl = ""; // mp3地址
    private String localImageUrl; //小图片地址
    private String localLyricUrl; //歌词地址
    private String bigImageUrl;//大图片地址
    private String allImageUrl; //非缩略图地址
    /**
     * Only setFullLocation rebuilds this array; the address getters split fullLocation on demand
     * when it is null or empty.
     */
    private String[] locations;  //按品质拆分的地址
    private String fullLocation; //带质量地址
    private String lrc = "";
    private String creator;
    private String pyCreator;
    private String annotation;	// 该节目说明
    private String info;
    private String album;	//专辑名称
    private int trackId; //track_id
    private String contentId;//内容id
    private String style;//歌曲专辑风格
    private long insertTime;
    private String smallImageUrl;
    /**
     * Defaults to 1000 until a Cursor row, setDuration or copyContentTo replaces it; getLength
     * returns the same value.
     */
    private long duration = 1000; // 时长
    private String lyricContent;
    private boolean hasLrc = false;
    private int completeTimes;
    protected boolean isFile=true;

    private int offset = 0;
    private boolean isRead;
    /**
     * Set true by the Cursor constructor whenever the row is marked downloaded.
     */
    private boolean prepared = false;
    private boolean downloaded = false;
    private boolean downloadFailed = false;
    private boolean paused = false;
    private int downloadSize = 0;
    private int totalSize = 0;
    private boolean highQuality;
    private Lyric mLyric;
    private boolean isPlaySingle = false;
    private boolean set2Fav = false;
    private boolean fromFav = false;
    private int currentPosition = 0;
    private int fileSize;
    private int rightType;
    private int sourceType;
    private String storeFilePath;
    private int downPermission;
    
    public PlayListItem()
    {
    	super();
    }
    /**
     * Reads the row the cursor is positioned on, with columns named like the fields. Columns are
     * looked up by name, so their order in the query does not matter.
     */
    public PlayListItem(Cursor cursor)
    {
        super();
        int idColumn = cursor.getColumnIndex("trackId");
        int titleColumn = cursor.getColumnIndex("title");
        int uriColumn = cursor.getColumnIndex("localUrl");
        int localUrlColumn=cursor.getColumnIndex("localLyricUrl");
        int creatorColumn=cursor.getColumnIndex("creator");
        int annotationColumn=cursor.getColumnIndex("annotation");
        int infoColumn=cursor.getColumnIndex("info");
        int localImgUrlColumn=cursor.getColumnIndex("localImageUrl");
        int albumColumn=cursor.getColumnIndex("album");
        int durationColumn=cursor.getColumnIndex("duration");
        int downloadedColumn=cursor.getColumnIndex("downloaded");
        int contentIdColumn=cursor.getColumnIndex("contentId");
        int styleColumn=cursor.getColumnIndex("style");
        int insertTimeColumn=cursor.getColumnIndex("insertTime");
        int pyTitleColumn=cursor.getColumnIndex("pyTitle");
        int pyCreatorColumn=cursor.getColumnIndex("pyCreator");
        trackId=cursor.getInt(idColumn);
        title=cursor.getString(titleColumn);
        localUrl=cursor.getString(uriColumn);
        localLyricUrl=cursor.getString(localUrlColumn);
        creator=cursor.getString(creatorColumn);
        annotation=cursor.getString(annotationColumn);
        info=cursor.getString(infoColumn);
        localImageUrl=cursor.getString(localImgUrlColumn);
        album=cursor.getString(albumColumn);
        duration=cursor.getLong(durationColumn);
        contentId=cursor.getString(contentIdColumn);
        style=cursor.getString(styleColumn);
        insertTime=cursor.getLong(insertTimeColumn);
        pyTitle=cursor.getString(pyTitleColumn);
        pyCreator=cursor.getString(pyCreatorColumn);
        // The downloaded column holds an integer; only 1 counts as downloaded, so 0 or any other
        // value leaves the flag false.
        if(cursor.getInt(downloadedColumn)==1)
            downloaded=true;
        else
            downloaded=false;
        // A downloaded track needs no further preparation, so it is marked prepared right away.
        if(downloaded)
            prepared=true;
    }
    public int getFileSize()
    {
        return fileSize;
    }
    public void setFileSize(int fileSize)
    {
        this.fileSize=fileSize;
    }


    public int getCurrentPosition()
    {
        return currentPosition;
    }
    public void setCurrentPosition(int position)
    {
        this.currentPosition=position;
    }
    public int getCompleteTimes()
    {
        return completeTimes;
    }
    public void setCompleteTimes(int times)
    {
        this.completeTimes=times;
    }
    public boolean isHighQuality()
    {
        return highQuality;
    }
    public void setHighQuality(boolean isHighQuality)
    {
        this.highQuality=isHighQuality;
    }


    public int getRightType()
    {
        return rightType;
    }
    public void setRightType(int type)
    {
        this.rightType=type;
    }

    /**
     * Starts from Object.clone, which copies every field, then assigns the listed ones again;
     * arrays such as locations and the Lyric object are shared with the copy, not duplicated. If
     * cloning throws, the error is logged and null is returned.
     */
    @Override
    public Object clone()
    {
        PlayListItem o = null;
        try
        {
            o = (PlayListItem) super.clone();
            o.trackId = trackId;
            o.title=title;
            o.localUrl=localUrl;
            o.lrc=lrc;
            o.creator=creator;
            o.annotation=annotation;
            o.info=info;
            o.smallImageUrl=smallImageUrl;
            o.bigImageUrl=bigImageUrl;
            o.allImageUrl=allImageUrl;
            o.localImageUrl=localImageUrl;
            o.album=album;
            o.duration=duration;
            o.lyricContent=lyricContent;
            o.isFile=isFile;
            o.isRead=isRead;
            o.offset=offset;
            o.prepared=prepared;
            o.downloaded=downloaded;
            o.downloadFailed=downloadFailed;
            o.set2Fav=set2Fav;
            o.contentId=contentId;
            o.style=style;
            o.insertTime=insertTime;
            o.completeTimes=completeTimes;
            o.hasLrc=hasLrc;
            o.sourceType=sourceType;
        }
        catch (Exception e)
        {
            LogUtil.e(getClass().getName(), "", e);
        }
        return o;
    }
    public boolean isPrepared()
    {
        return prepared;
    }
    public void setPrepared(boolean isPrepared)
    {
        prepared = isPrepared;
    }
    /**
     * Reports the same flag as isRead.
     */
    public boolean isInited()
    {
        return isRead;
    }
    /**
     * Builds a row keyed by the same column names the Cursor constructor reads; contentId, style,
     * insertTime and the py fields are not written here, and downloaded is stored as a boolean
     * value.
     */
    public ContentValues toContentValues()
    {
        ContentValues values=new ContentValues();
        values.put("trackId", trackId);
        values.put("title", title);
        values.put("localUrl", localUrl);
        values.put("localLyricUrl",localLyricUrl);
        values.put("creator",creator);
        values.put("annotation",annotation);
        values.put("info",info);
        values.put("localImageUrl",localImageUrl);
        values.put("album",album);
        values.put("duration",duration);
        values.put("downloaded",downloaded);
        return values;
    }

    /**
     * Searches a remote site for the album name and stores the matched cover image URL in
     * bigImageUrl. Does nothing when album is null or empty; on any exception it logs and returns
     * without changing bigImageUrl.
     */
    public void findCoverFromDouban()
    {
        if(album==null||album.length()==0)
        {
            return;
        }
        // Spaces are removed before encoding, so an album named 'Blue Sky' is searched as
        // 'BlueSky'.
        String tmp=album.replace(" ", "");
        String data = "search_text=" + URLEncoder.encode(tmp) + "&cat=1003";
        String url = "http://www.douban.com/subject_search?";
        String sId=null;
        String regex=null;
        String tmpInfo="";
        String cmpInfo="\" alt=\"(.*)\"/>";
        try
        {
            String retStr = HttpRequest.HttpRequest4StringNoSession(url,data);
            // Matches the first small-picture URL in the page; the pattern has one capture group,
            // so groupCount is 1 and the loop below runs once with group(0), the whole URL.
            regex="http://img.*.douban.com/spic/s(\\d+).jpg";
            Pattern p=Pattern.compile(regex);
            Matcher m=p.matcher(retStr);
            if(m.find()==true)
            {
                MatchResult mr=m.toMatchResult();
                for(int i=0;i<mr.groupCount();i++)
                {
                    sId=mr.group(i);
                    // A default placeholder image means no real cover, so bigImageUrl is left
                    // unchanged.
                    if(sId.indexOf("music-default-small.gif")!=-1)
                        return;
                    // Looks for the image tag's alt text right after the found URL, so it can be
                    // compared with the performer.
                    tmpInfo=sId+cmpInfo;
                    Pattern pI=Pattern.compile(tmpInfo);
                    Matcher mI=pI.matcher(retStr);
                    if(mI.find()==true)
                    {
                        tmpInfo=mI.toMatchResult().group(0);
                        // If creator appears in the alt text, the URL is switched from the small
                        // 'spic' path to the large 'lpic' path; otherwise the small URL is kept.
                        int j=tmpInfo.indexOf(creator);
                        if(j!=-1)
                        {
                            // 匹配到演唱者时改用大图
                            sId=sId.replace("spic", "lpic");
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogUtil.e(getClass().getName(), "", e);
            return;
        }
        // Reached after a search without exceptions: holds the small or large URL, or null when no
        // image URL matched at all.
        bigImageUrl = sId;
    }
    /**
     * Checks the file at localUrl; a null path makes the File constructor throw, which is caught
     * and reported as false.
     */
    public boolean isFileExists()
    {
        try
        {
            File f = new File(getLocalUrl());
            if(f.exists())
                return true;
        }
        catch(Exception ex)
        {
            return false;
        }
        return false;
    }
    /**
     * Fetches lyric text in two requests, first a lyric id for the title and creator, then the
     * lyric body, and stores it in lyricContent. Skipped when network status is 0; any failure is
     * logged and leaves lyricContent as it was.
     */
    public void findLrcFromQQMusic()
    {
        int iStart = -1, iEnd = -1;
        try
        {
            if(LhbApplication.getInstance().getNetworkStatus() != 0){
                String url = "http://qqmusic.qq.com/fcgi-bin/qm_getLyricId.fcg?";
                String data;
                String retStr;

                // Both names are percent-encoded from their gb2312 bytes rather than UTF-8.
                data = "name=" + URLEncoder.encode(title, "gb2312") + "&singer=" + URLEncoder.encode(creator, "gb2312");
                retStr = HttpRequest.HttpRequest4StringNoSession(url, data);
                // The id is the text between the 14-character prefix '<songinfo id="' and the next
                // quote; for '<songinfo id="123"' it is '123'.
                iStart = retStr.indexOf("<songinfo id=\"");
                iEnd = retStr.indexOf("\"", iStart + 14);
                String id = retStr.substring(iStart + 14, iEnd);
                url = "http://portalcgi.music.qq.com/fcgi-bin/music_download/fcg_get_lyric.fcg?";
                data = "id=" + id;
                retStr = HttpRequest.HttpRequest4StringNoSession(url, data);
                // The lyric is the text between '<![CDATA[' (9 characters) and the following
                // ']]>'; a missing marker makes substring throw, which the catch below handles.
                iStart = retStr.indexOf("<![CDATA[");
                iEnd = retStr.indexOf("]]>", iStart + 9);
                lyricContent = retStr.substring(iStart + 9, iEnd);
            }
        }
        catch (Exception e)
        {
            LogUtil.e(getClass().getName(), "", e);
        }
    }

    /**
     * Same value as getDuration.
     */
    public long getLength()
    {
        return duration;
    }
    public String getTitle()
    {
        return title;
    }
    public int getOffset()
    {
        return offset;
    }
    public void setOffset(int offset)
    {
        this.offset = offset;
    }
    public int getTrackId()
    {
        return trackId;
    }
    public void setTrackId(int trackId)
    {
        this.trackId = trackId;
    }
    /**
     * Chooses a stream address by network status: status 2 takes the last entry, the highest
     * quality, and any other status takes the second entry, or the first when there is only one.
     * Records the choice in highQuality. Returns an empty string when no address is known or when
     * anything throws. With fullLocation 'a|b|c' it returns 'c' under status 2 and 'b' otherwise;
     * with 'a' it returns 'a'.
     */
    public String getPlayableLocation()
    {
    	String url="";
    	try
    	{
			if (locations == null || locations.length == 0)
			{
				if (fullLocation == null || fullLocation.length() == 0)
				{
					return url;
				}
				// Passing the stored value back in just re-runs the split, filling locations from
				// fullLocation.
				setFullLocation(fullLocation);
			}
			// The quality picked here is readable afterwards through isHighQuality.
			if (LhbApplication.getInstance().getNetworkStatus() == 2)
			{
				setHighQuality(true);
				url = locations[locations.length - 1];//最高品质
			} else
			{
				setHighQuality(false);
				if (locations.length > 1)
				{
					url = locations[1];
				} else
				{
					url = locations[0];
				}
			}
			return url;
    	}catch(Exception e)
    	{
    		LogUtil.e("", "", e);
    		return "";
    	}
    }
    /**
     * Returns the last, highest-quality address, splitting fullLocation first if needed; gives an
     * empty string when none is known or on any exception.
     */
    public String getDownloadableLocation()
    {
		String url = "";
		try
		{
			if (locations == null || locations.length == 0) {
				if (fullLocation == null || fullLocation.length() == 0) {
					return url;
				}
				setFullLocation(fullLocation);
			}
			url = locations[locations.length - 1];
		} catch (Exception e) {
			LogUtil.e("", "", e);
			return "";
		}
		return url;
    }
    public String getLrc()
    {
        return lrc;
    }
    public void setLrc(String lrc)
    {
        this.lrc = lrc;
    }
    public String getCreator()
    {
        return creator;
    }
    public void setCreator(String creator)
    {
        this.creator = creator;
    }
    public String getAnnotation()
    {
        return annotation;
    }
    public void setAnnotation(String annotation)
    {
        this.annotation = annotation;
    }
    public String getInfo()
    {
        return info;
    }
    public void setInfo(String info)
    {
        this.info = info;
    }
    public String getAlbum()
    {
        return album;
    }
    public void setAlbum(String album)
    {
        this.album = album;
    }
    public long getDuration()
    {
        return duration;
    }
    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public Lyric getLyricBody()
    {
        return mLyric;
    }
    public void setLyricBody(Lyric lyricBody)
    {
        this.mLyric = lyricBody;
    }
    public boolean isFile()
    {
        return isFile;
    }
    public void setFile(boolean b)
    {
        isFile = b;
    }
    public boolean isRead()
    {
        return isRead;
    }
    public void setRead(boolean isRead)
    {
        this.isRead = isRead;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
    public boolean isDownloaded()
    {
        return downloaded;
    }
    public void setDownloaded(boolean downloaded)
    {
        this.downloaded=downloaded;
    }
    public String getLocalUrl()
    {
        return this.localUrl;
    }
    public void setLocalUrl(String path)
    {
        this.localUrl=path;
    }
    public String getLocalImageUrl()
    {
        return localImageUrl;
    }
    public void setLocalImageUrl(String url)
    {
        localImageUrl=url;
    }
    public String getLocalLyricUrl()
    {
        return localLyricUrl;
    }
    public void setLocalLyricUrl(String path)
    {
        localLyricUrl=path;
    }
    public String getLyricContent()
    {
        return lyricContent;
    }
    public void setLyricContent(String content)
    {
        lyricContent=content;
    }
    public boolean isDownloadFailed()
    {
        return downloadFailed;
    }
    public void setDownloadFailed(boolean downloadFailed)
    {
        this.downloadFailed = downloadFailed;
    }
    public boolean isSet2Fav()
    {
        return set2Fav;
    }
    public void setSet2Fav(boolean set2Fav)
    {
        this.set2Fav = set2Fav;
    }
    public boolean isFromFav()
    {
        return fromFav;
    }
    public void setFromFav(boolean fromFav)
    {
        this.fromFav = fromFav;
    }
    public String getContentId()
    {
        return contentId;
    }
    public void setContentId(String contentId)
    {
        this.contentId = contentId;
    }
    public String getStyle()
    {
        return style;
    }
    public void setStyle(String style)
    {
        this.style = style;
    }
    public String getFullLocation() {
		return fullLocation;
	}
    /**
     * Stores the '|'-separated address string and splits it into locations, so 'a|b|c' gives three
     * entries. A null or empty value gives three empty strings instead, which makes both address
     * getters return an empty string.
     */
    public void setFullLocation(String fullLocation) 
    {
		this.fullLocation = fullLocation;
    	try
    	{
	        if(fullLocation!=null && fullLocation.length()>0)
	        {
	        	// split takes a regex, so the pipe is escaped; trailing empty parts are dropped,
	        	// so 'a|b|' yields two entries.
	        	locations = fullLocation.split("\\|");
	        }
	        else
	        {
	        	locations = new String[3];
	        	locations[0] = "";
	        	locations[1] = "";
	        	locations[2] = "";
	        }
    	}catch(Exception e)
    	{
    		LogUtil.e("", "", e);
    	}
	}
    public long getInsertTime()
    {
        return insertTime;
    }
    public void setInsertTime(long insertTime)
    {
        this.insertTime = insertTime;
    }
    public String getPyTitle() {
		return pyTitle;
	}
	public void setPyTitle(String pyTitle) {
		this.pyTitle = pyTitle;
	}
	public String getPyCreator() {
		return pyCreator;
	}
	public void setPyCreator(String pyCreator) {
		this.pyCreator = pyCreator;
	}
    public String getSmallImageUrl()
    {
        return smallImageUrl;
    }
    public void setSmallImageUrl(String url)
    {
        smallImageUrl=url;
    }

    public String getBigImageUrl()
    {
        return bigImageUrl;
    }
    public void setBigImageUrl(String url)
    {
        bigImageUrl=url;
    }
    public String getAllImageUrl()
    {
        return allImageUrl;
    }
    public void setAllImageUrl(String url)
    {
        allImageUrl=url;
    }
    public boolean isPlaySingle()
    {
        return isPlaySingle;
    }
    public void setPlaySingle(boolean isPlaySingle)
    {
        this.isPlaySingle = isPlaySingle;
    }

    /**
     * Asks the radio API for this track's details for the current user and copies them into this
     * item; a null result leaves it unchanged and errors are only logged.
     */
    public void fillContentFromServer()
    {
        try
        {
            PlayListItem testItem=LhbApplication.getInstance().getRadioApi().queryTrackInfo(LhbApplication.getInstance().getUserId(), getTrackId());
            if(testItem!=null)
            {
                copyContentTo(testItem);
            }
        }
        catch(Exception e)
        {
            LogUtil.e(getClass().getName(), "",e);
        }
    }
    /**
     * Overwrites this item's metadata, paths and addresses with those of item; trackId, the py
     * fields and the download and playback flags are left as they are.
     */
    public void copyContentTo(PlayListItem item)
    {
        setAlbum(item.getAlbum());
        setAnnotation(item.getAnnotation());
        setCreator(item.getCreator());
        setDuration(item.getDuration());
        setSmallImageUrl(item.getSmallImageUrl());
        setBigImageUrl(item.getBigImageUrl());
        setAllImageUrl(item.getAllImageUrl());
        setInfo(item.getInfo());
        setLrc(item.getLrc());
        setTitle(item.getTitle());
        setContentId(item.getContentId());
        setStyle(item.getStyle());
        setInsertTime(item.getInsertTime());
        setLocalImageUrl(item.getLocalImageUrl());
        setLocalLyricUrl(item.getLocalLyricUrl());
        setLocalUrl(item.getLocalUrl());
        setHasLrc(item.isHasLrc());
        setSourceType(item.getSourceType());
        // Called last so locations is re-split from the copied address string.
        setFullLocation(item.getFullLocation());
    }
    public boolean isPaused()
    {
    	return paused;
    }
    public void setPaused(boolean paused)
    {
    	this.paused = paused;
    }

	public int getDownloadSize() {
		return downloadSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	/**
	 * Two items are equal when their trackId values match, whatever their other fields hold;
	 * hashCode returns trackId to stay consistent with this.
	 */
	@Override
	public boolean equals(Object o){
		if(!(o instanceof PlayListItem))
			return false;
		PlayListItem oItem=(PlayListItem) o;
		if(trackId==oItem.getTrackId()){
			return true;
		}else{
			return false;
		}
	}
	@Override
	public int hashCode(){
		return trackId;
	}
	public boolean isHasLrc() {
		return hasLrc;
	}
	public void setHasLrc(boolean hasLrc) {
		this.hasLrc = hasLrc;
	}
	public int getSourceType() {
		return sourceType;
	}
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}
	public String getStoreFilePath() {
		return storeFilePath;
	}
	public void setStoreFilePath(String storeFilePath) {
		this.storeFilePath = storeFilePath;
	}
	public int getDownPermission() {
		return downPermission;
	}
	public void setDownPermission(int downPermission) {
		this.downPermission = downPermission;
	}
	
}
