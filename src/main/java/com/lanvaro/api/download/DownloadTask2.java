/*
 * Runs one DownloadJob2 on an AsyncTask background thread, saving a track's audio from HTTP to a
 * local file and recording progress on the job and its PlayListItem. doInBackground picks one of
 * two paths. downloadFile(job) deletes old files, fetches the cover image, writes the lyrics, then
 * streams the audio through downloadFile(path, ...). resume(job) appends to the existing local
 * file using an HTTP Range request that starts at the stored downloaded size. Both transfer loops
 * check the volatile toStop flag set by cancel() after each block they write, and a mid-stream
 * read failure is retried through resume(url, job, f), capped by the resumeTimes counter that
 * every call on this task shares. Once the downloaded bytes pass a prepare threshold, the item is
 * marked prepared and the application is told that the selected track is ready.
 */
package com.lanvaro.api.download;

import android.os.AsyncTask;
import android.os.Build;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.model.DownloadJob2;
import com.lanvaro.model.PlayListItem;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each instance handles the single job held in mJob, and the Boolean returned by doInBackground
 * reaches the job through onPreExecute and onPostExecute notifications.
 */
public class DownloadTask2 extends AsyncTask<Void, Integer, Boolean> {
	private DownloadJob2 mJob;
	/**
	 * Written by cancel() from another thread and read between blocks in both transfer loops;
	 * volatile so the background thread sees the write without locking.
	 */
	private volatile boolean toStop = false;
	/**
	 * True whenever no transfer is running: it starts true, is false while doInBackground works,
	 * and the finally block sets it back on every exit path, which is what isStopped() reports.
	 */
	private volatile boolean stop = true;
	/**
	 * Counts calls to resume(String, ...) made on this task, including recursive retries; nothing
	 * in this class resets it, so the limit of 50 applies to the task's lifetime.
	 */
	private int resumeTimes = 0;
	public DownloadTask2(DownloadJob2 job) {
		mJob = job;
	}
    
	/**
	 * Clears toStop before the run, so a cancel() issued before execution started does not abort
	 * it.
	 */
	@Override
    public void onPreExecute() {
		toStop = false;
		mJob.notifyDownloadStarted();
		super.onPreExecute();
    }
    
    /**
     * Actions 0, 1 and 3 start a fresh download and action 2 appends to the existing file; any
     * other action value leaves the result false without touching the network.
     */
    @Override
    public Boolean doInBackground(Void... params) {
		try {
			boolean result = false;
			toStop = false;
	        stop = false;
			if(mJob.getAction() == 0 || mJob.getAction() == 1 || mJob.getAction() == 3) {
				result = downloadFile(mJob);
			} else if(mJob.getAction() == 2) {
				result = resume(mJob);
			}
			
			// These resets are repeated in the catch and in finally, so the flags end the same way
			// whether the call returns normally or throws.
			toStop = false;
			stop = true;
			LogUtil.d(getClass().getName(), "finish download music: " +  mJob.getPlayListItem().getTitle() + " result:" + result);
			return result;
		} catch (IOException e) {
			toStop = false;
			stop = true;
			LogUtil.d(getClass().getName(), "finish download music: " +  mJob.getPlayListItem().getTitle() + " result:" + 0);
			mJob.notifyDownloadEnded(false);
			return false;
		} finally {
			toStop = false;
			stop = true;
		}
    }
	
    @Override
    public void onPostExecute(Boolean result) {
    	mJob.notifyDownloadEnded(result);
        super.onPostExecute(result);  
    }
    
    public void pause(){
    }
    
    /**
     * Only raises a flag, and AsyncTask's own cancellation is untouched; the running loop sees it
     * after its next write and returns false, so up to 1024 more bytes reach the file first.
     */
    public void cancel(){
    	toStop = true;
    }
    
    /**
     * Seeds the job's sizes from the counts stored on the item, then streams the remainder through
     * resume(location, job, f). For example, an item stored at 500000 of 3000000 bytes gets the
     * header bytes=500000-. A mismatch between the file length and the stored count is only
     * logged. On success, actions 0 and 2 mark the item downloaded, and every success adds it to
     * the database buffer.
     */
    public boolean resume(DownloadJob2 job) {
		try {
			File file = new File(job.getPlayListItem().getLocalUrl());
			FileOutputStream f = new FileOutputStream(file, true);
			job.setDownloadedSize(job.getPlayListItem().getDownloadSize());
			job.setTotalSize(job.getPlayListItem().getTotalSize());
			if (file.exists() && file.length() != job.getPlayListItem().getDownloadSize()) {
				LogUtil.d(getClass().getName(), "Resume File Error：" + file.exists() + " " + file.length() + " " + job.getPlayListItem().getDownloadSize());
			}
			
			String location = "";
			// Download-type jobs use the downloadable location and all other types use the
			// playable one; the same choice is repeated in downloadFile(job).
			if(job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
				location = job.getPlayListItem().getDownloadableLocation();
			} else {
				location = job.getPlayListItem().getPlayableLocation();
			}
			
			boolean result = resume(location, job, f);
			if(result) {
				if(job.getAction() == 0 || job.getAction() == 2) {
					job.getPlayListItem().setPaused(false);
					job.getPlayListItem().setDownloaded(true);
				}
				LhbApplication.getInstance().getDatabaseInterface().addToBuffer(job.getPlayListItem());
			} else {
				job.getPlayListItem().setPaused(false);
			}
			
			return result;
		} catch (Exception e) {
			LogUtil.e(getClass().getName(), "", e);
		} 
		return false;
    }
    
    public boolean isStopped() {
	    return stop;  
	}
    
    private void downloadLyricFromQQ(final String path, final String lrcName, final PlayListItem mPlayListItem, final DownloadJob2 job) {
    }
    
    /**
     * Replaces both slash characters and the platform separator with underscores, so the name
     * cannot add directory levels, and turns a bare "." or ".." into underscores; for example
     * "A/B" becomes "A_B" and ".." becomes "__".
     */
    private static String toFileNamePart(String name) {
    	String result = name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    	if (result.equals(".") || result.equals("..")) {
    		result = result.replace('.', '_');
    	}
    	return result;
    }
    
    /**
     * An item already marked downloaded is only flagged prepared, and if it is the selected track
     * and not yet announced the application is told it is ready, with no network use. Otherwise
     * the location is resolved and refreshed from the server when empty. Old files are cleared,
     * the image and lyrics are handled, and the audio is fetched. False is returned if folder
     * setup, cleanup or the audio transfer fails.
     */
    public Boolean downloadFile(DownloadJob2 job) throws IOException{
    	Boolean result = false;
		PlayListItem mPlayListItem = job.getPlayListItem();
		if (mPlayListItem.isDownloaded()) {
			mPlayListItem.setPrepared(true);
			if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() == job.getPlayListItem() && job.isInformed2Play() == false) {
				LogUtil.d(getClass().getName(), "onCurrentTrackPrepared !");
				LhbApplication.getInstance().onCurrentTrackPrepared();
				job.setInformed2Play(true);
			}
			
			result = true;
		} else {
			String location = "";
			if(job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
				location = job.getPlayListItem().getDownloadableLocation();
			} else {
				location = job.getPlayListItem().getPlayableLocation();
			}
			
			if (location == null || location.length() == 0) {
				mPlayListItem.fillContentFromServer();
				if(job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
					location = job.getPlayListItem().getDownloadableLocation();
				} else {
					location = job.getPlayListItem().getPlayableLocation();
				}
			}
			
			LogUtil.d(getClass().getName(), "Start Download：" + System.currentTimeMillis() + " " + mPlayListItem.getTitle() + " " + location);
			// Download-type jobs save to Download/ as .mp3 and play or buffer types save to Buff/
			// as .cache; any other type goes to Buff/ with .mp3. For example, title "Song" and
			// creator "Band" give Buff/Song-Band.cache for a play job.
			String path = LhbConstant.BASE_PATH + "Buff/";
			if(job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
				path = LhbConstant.BASE_PATH + "Download/";
			}
			String baseName = toFileNamePart(mPlayListItem.getTitle() + "-" + mPlayListItem.getCreator());
			String fileName = baseName + ".mp3";
			if(job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_PLAY || job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_BUFFER) {
				fileName = baseName + ".cache";
			}
			String imageName = baseName;
			String lrcName = baseName + ".lrc";
			
			try {
				File f = new File(path);
				if(!f.exists()) {
					// A false return from mkdirs is not treated as an error here; a missing folder
					// surfaces later when the output stream cannot be opened.
					boolean success = new File(path).mkdirs();
					if (success) {
					    LogUtil.i(getClass().getName(), "Directory: " + path + " created");
					} 
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "Error creating folder", e);
				return false;
			} 
			
			try{
				// Clearing the item's local URLs along with the files keeps them from pointing at
				// content that is about to be replaced.
				File f = new File(path, fileName);
				if(f.exists()) {
					f.delete();
					mPlayListItem.setLocalUrl("");
				}
				
				f = new File(path, imageName);
				if(f.exists()) {
					f.delete();
					mPlayListItem.setLocalImageUrl("");
				}
				
				f = new File(path, lrcName);
				if(f.exists()) {
					f.delete();
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "Error creating folder", e);
				return false;
			}
			
			try {
				// The image is fetched only when a selected track exists and is a different item;
				// when this item is the selected track, or there is no playlist, the image step is
				// skipped.
				if(LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != mPlayListItem) {
					LogUtil.d(getClass().getName(), "Downloading Image：" + System.currentTimeMillis() + " " + mPlayListItem.getTitle());
					if(mPlayListItem.getBigImageUrl() != null && mPlayListItem.getBigImageUrl().length() > 0) {
						boolean rs = downloadFile(path, imageName, mPlayListItem.getBigImageUrl(), job, false);
						LogUtil.d(getClass().getName(), "Download Image done：" + System.currentTimeMillis() + " " + mPlayListItem.getTitle());
						if(rs) {
							mPlayListItem.setLocalImageUrl(path + imageName);
						}
					} else {
						// When the item has no image and the radio info type is 1, the radio's
						// image is downloaded once per radio title and id name; on success the
						// radio's big image URL is replaced by that bare file name, not a full
						// path.
						if(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getType() == 1) {
							String yztImageName = toFileNamePart(LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getTitle() + LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getRadioId());
							File file = new File(path, yztImageName);
							if(!file.exists()) {
								boolean rs = downloadFile(path, yztImageName, LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().getBigImageUrl(), job, false);
								if(rs) {
									LhbApplication.getInstance().getPlayerEngineInterface().getRadioInfo().setBigImageUrl(yztImageName);
								}
								LogUtil.d(getClass().getName(), "Download Radio Image done：" + System.currentTimeMillis() + " " + mPlayListItem.getTitle());
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				job.getPlayListItem().setLocalImageUrl("");
			}
			
			// The local lyric path is set before the write, so it stays set even when the write
			// fails; a write failure is only logged.
			try {
				if(mPlayListItem.getLrc() != null && mPlayListItem.getLrc().length() > 0) {
					mPlayListItem.setLocalLyricUrl(path + lrcName);
				}
				
				if(mPlayListItem.getLrc() != null && mPlayListItem.getLrc().length() > 0) {
					try {
						FileOutputStream f = new FileOutputStream(new File(path, lrcName)); 
						try {
							mPlayListItem.getLrc();
							mPlayListItem.getLrc().getBytes();
							f.write(mPlayListItem.getLrc().getBytes(), 0, mPlayListItem.getLrc().getBytes().length);
						} finally {
							f.close();
						}
						
				    } catch (IOException e) {
						LogUtil.e( "", "downloadFile Error1", e);
				    } 
				}
			} catch (Exception e) {
				LogUtil.e(getClass().getName(), "", e);
				downloadLyricFromQQ(path, lrcName, mPlayListItem, job);
			}
			
			// Recorded before the transfer starts, so the path is already set while data streams
			// in and stays set if the transfer fails.
			mPlayListItem.setLocalUrl(path + fileName);
			result = downloadFile(path, fileName, location, job, true);
			if(result == false) {
				return false;
			}
			
			// Action 1 is not marked downloaded here because its transfer can stop early at the
			// prepare threshold.
			if(job.getAction() == 0 || job.getAction() == 2
					|| job.getAction() == 3) {
				job.getPlayListItem().setPaused(false);
				job.getPlayListItem().setDownloaded(true);
			} 
			
			// For actions 0, 2 and 3, more than 20000000 counted bytes undo the downloaded flag
			// and skip the database buffer. For example, 25000000 bytes leaves the item
			// unbuffered, while 4000000 bytes, or any action 1 job, is added to the buffer.
			if((job.getAction() == 2 || job.getAction() == 0 || job.getAction() == 3) && job.getDownloadedSize() > 20000000) {
				job.getPlayListItem().setDownloaded(false);
			}else{
				LhbApplication.getInstance().getDatabaseInterface().addToBuffer(mPlayListItem);
			}
		}
		
		return result;
	}
    
	/**
	 * Streams url into path/fileName in 1024-byte blocks. Download-type jobs write to a .tmp name
	 * and rename it on completion. For music files it also tracks size and speed and marks the
	 * item prepared once prepare_size is passed. Returns true on a complete transfer, on the early
	 * stop for action 1, or when a resume after a read failure succeeds.
	 */
	public Boolean downloadFile(String path, String fileName, String url, DownloadJob2 job, boolean isMusicFile) {
		Boolean result = false;
		// The threshold in bytes is 30000, or 80000 for high quality or source type 3, and an ID3
		// tag found in the first block raises it by the tag's length.
		int prepare_size = 30000;
		
		boolean fistBlock = true;
		if(job.getPlayListItem().isHighQuality() || job.getPlayListItem().getSourceType() == 3) {
			prepare_size = 80000;
		}
		FileOutputStream f = null;
		HttpURLConnection c = null;
		try {
			byte[] buffer = new byte[1024];
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestProperty("accept", "*/*");
			c.setRequestProperty("connection", "Keep-Alive");
			// bytes=0- asks for the whole body while letting the server reply 206 with
			// Content-Range; without that reply an action 1 job is switched to 0, so it runs to
			// the end instead of stopping at the threshold.
			c.setRequestProperty("Range", "bytes=0-");
			c.setRequestMethod("GET");
			// The connect timeout is one minute and the read timeout is 10 seconds, raised to 60
			// seconds when the device model string matches.
			c.setConnectTimeout(1*60*1000);
			c.setReadTimeout(10*1000);
			if (Build.MODEL.equalsIgnoreCase("3GC101")) {
				c.setReadTimeout(60*1000);
			}
			
			c.connect();
			
			if (c.getHeaderField("Content-Range") == null || c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				LogUtil.d(getClass().getName(), "Maybe Resume Error：" + c.getHeaderFields().toString());
				if(job.getAction() == 1) {
					job.setAction((short) 0);
				}
			}
			
			if(isMusicFile) {
				// Taken from Content-Length, which is -1 when the server sends none.
				job.setTotalSize(c.getContentLength());
				job.getPlayListItem().setTotalSize(job.getTotalSize());
			}
			
			String tmpName = fileName;
			if(job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
				tmpName = fileName + ".tmp";
			}
			
			File file = new File(path, tmpName);
			// Opened without append, so any earlier file with this name is truncated.
			f = new FileOutputStream(file);
			int lenght;  
			InputStream in = c.getInputStream();
			long begintime = System.currentTimeMillis();

			try {
				while ((lenght = in.read(buffer)) > 0) {
					if(lenght > 5 && fistBlock) {
						// skip leading zero bytes, then add the size of an ID3v2.3 tag to the buffering threshold
						byte first = 0;
						int id3Start = 0;
						for (id3Start = 0; id3Start<lenght; id3Start ++) {
							if (buffer[id3Start] != 0) {
								first = buffer[id3Start];
								break;
							}
						}
						
						if ('I' == first && 'D' == buffer[id3Start+1] && '3' == buffer[id3Start+2] && 0x3 == buffer[id3Start+3]) {
							// the tag size is stored as four 7-bit (syncsafe) bytes
							int powers[] = {0x200000, 0x4000, 0x80, 1};
							int powerIndex = 0;
							int id3len = 0;
							// Example: bytes 0x00 0x00 0x02 0x01 at offsets 6 to 9 give 2*0x80 + 1
							// = 257, raising a 30000 threshold to 30257.
							for (int idx=id3Start+6; idx<id3Start+10; idx++) {
								id3len += (buffer[idx] & 0x7F)*powers[powerIndex++];
							}
							prepare_size += id3len;
						}
					}
					
					// A failed write stops the transfer. Failures are counted per job, and the
					// 50th also raises the storage error.
					try {
						// The flag is cleared even when the first read returned 5 bytes or fewer,
						// so only the very first block is ever checked for a tag.
						fistBlock = false;
						f.write(buffer, 0, lenght);
						f.flush();
					} catch (IOException e) {
						LogUtil.e("", "downloadFile Error3", e);
						job.setSdErrorTimes(job.getSdErrorTimes() + 1);
						if(job.getSdErrorTimes() == 50) {
							LhbApplication.getInstance().onSDReadWriteError();
						}
						return false;
					}
					
					if (toStop) {
						LogUtil.d(getClass().getName(), "cancel download music: " + job.getPlayListItem().getTitle());
						return false;
					}
					
					if(isMusicFile) {
						job.setDownloadedSize(job.getDownloadedSize() + lenght);
						
						job.getPlayListItem().setDownloadSize(job.getDownloadedSize());
						
						// Bytes per millisecond are truncated before scaling; for example, 45000
						// bytes in 2000 ms gives 22 * 1000 = 22000 bytes per second.
						long dlTime = System.currentTimeMillis() - begintime;
						if (dlTime != 0)
							job.setMDownloadSpeed(job.getDownloadedSize()/dlTime*1000); 
						
						// The threshold test repeats on every later block, but the ready notice
						// fires once per job through the informed flag. Action 1 ends here with
						// true and the item marked paused, and the stored download size lets
						// resume(job) continue later.
						if (job.getDownloadedSize() > prepare_size) {
							LhbApplication.getInstance().setBufferErrTimes(0);
							job.getPlayListItem().setPrepared(true);
							if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() == job.getPlayListItem() && job.isInformed2Play() == false && job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_PLAY) {
								LhbApplication.getInstance().onCurrentTrackPrepared();
								job.setInformed2Play(true);
							}
							
							if(job.getAction() == 1) {
								job.getPlayListItem().setDownloadSize(job.getDownloadedSize());
								job.getPlayListItem().setPaused(true);
								return true;
							} else {
								job.getPlayListItem().setPaused(false);
							}
						}
						
						// While the selected play-type track is within 5000 of its duration by the
						// player engine's position, the engine is flushed after every block.
						if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() == job.getPlayListItem() && LhbApplication.getInstance().getPlayerEngineInterface().getDuration() - LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() <= 5000 && job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_PLAY) {
							LhbApplication.getInstance().getPlayerEngineInterface().flush(false);
						} 
					}
				}
				
				// The .tmp file is renamed only after the loop ends without an exception; a cancel
				// or write failure returns earlier and leaves the .tmp name in place.
				if(job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
					file.renameTo(new File(path, fileName));
				} 
			} catch (IOException e1) {
				LogUtil.e(getClass().getName(), "", e1);
				c.disconnect();
				try {
					LhbApplication.getInstance().report("ContentCachedFailed", url);
				} catch (Exception e2) {
				}
				// Taken before resume runs, so the check below can tell whether resume rewrote the
				// final file.
				File target = new File(path, fileName);
				long targetStamp = target.lastModified();
				long targetLength = target.length();
				boolean r = resume(url, job, f);
				if(r && job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_DOWNLOAD) {
					// A resume that got the whole body rewrote the final file itself, so the
					// partial temp file is dropped instead of renamed over it.
					if (target.lastModified() != targetStamp || target.length() != targetLength) {
						file.delete();
					} else {
						file.renameTo(target);
					}
				}
				return r;
			}
			
			// After a complete music transfer for the selected track, the player engine is flushed
			// regardless of download type.
			if(isMusicFile && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() == job.getPlayListItem()) {
				LogUtil.d(getClass().getName(), "invoke flush2: " + job.getPlayListItem().getTitle());
				LhbApplication.getInstance().getPlayerEngineInterface().flush(false);
			}
			
			result = true;
		} catch (FileNotFoundException e) {
			LogUtil.e(getClass().getName(), "", e);
			try {
				LhbApplication.getInstance().report("FileNotFoundException", url + " " + job.getPlayListItem().getTrackId());
			} catch (Exception e2) {
			}
			return false;
        } catch (Exception e) {
			result = false;
			LogUtil.e(getClass().getName(), "", e);
        } finally {
    		// Runs on every return path, including early returns from the loop and after resume
    		// has used the same stream.
    		try {
    			if (f != null) {
    				f.close();
    			}
    			
				if (c != null) {
					c.disconnect();
				}
    		} catch(Exception e) {
    			LogUtil.d(getClass().getName(), "", e);
    		}
		}
		
		return result;
	}
	
	/**
	 * Requests bytes from the job's downloaded size onward and appends them to f. A read failure
	 * disconnects and calls this method again with the same stream, so the recursion depth is
	 * bounded by resumeTimes. Returns true when the body is fully read or when action 1 reaches
	 * the threshold.
	 */
	public Boolean resume(String url, DownloadJob2 job, FileOutputStream f) {
		Boolean result = false;
		// The check precedes the increment, so calls that see counts 0 through 50 proceed; at most
		// 51 attempts run per task and the next returns false.
		if(resumeTimes > 50) {
			return false;
		}
		
		resumeTimes++;
		byte[] buffer = new byte[1024];
		HttpURLConnection c = null;
		try {
			int prepare_size = 30000;
			if(job.getPlayListItem().isHighQuality() || job.getPlayListItem().getSourceType() == 3) {
				prepare_size = 80000;
			}
			
			URL u = new URL(url);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestProperty("accept", "*/*");
			c.setRequestProperty("Range", "bytes=" + job.getDownloadedSize() + "-");
			c.setRequestMethod("GET");
			c.setIfModifiedSince(0);
			c.setRequestProperty("Content-type", "audio/mpeg");
			c.setConnectTimeout(1*60*1000);
			c.setReadTimeout(10*1000);
			if (Build.MODEL.equalsIgnoreCase("3GC101")) {
				c.setReadTimeout(60*1000);
			}
			c.connect();
			String headerRange = c.getHeaderField("Content-Range");
			LogUtil.d(getClass().getName(), "Resume Download："  + System.currentTimeMillis() + " " + job.getPlayListItem().getTitle() + " " + job.getDownloadedSize() + "-" + job.getTotalSize() + " Header:" + headerRange + " 状态码:" + c.getResponseCode());
			// Without a 206 reply the server is sending the whole body, so the item's local file
			// is truncated, f is reopened on it and counting restarts from zero.
			if (headerRange == null || c.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
				LogUtil.d(getClass().getName(), "Resume Error：" + c.getHeaderFields().toString());
				File file = new File(job.getPlayListItem().getLocalUrl());
				f.close();
				f = new FileOutputStream(file, false);
				job.setDownloadedSize(0);
			}
			
			// For a 206 reply the content length covers only the requested remainder, so the
			// bytes already downloaded are added to it.
			if (c.getContentLength() < 0) {
				job.setTotalSize(c.getContentLength());
			} else {
				// Example: 500000 bytes already held plus a reply length of 2500000 gives a total
				// of 3000000.
				job.setTotalSize(job.getDownloadedSize() + c.getContentLength());
			}
			job.getPlayListItem().setTotalSize(job.getTotalSize());
			
			int lenght;  
		    InputStream in = c.getInputStream();
		    
		    try {
			    while ((lenght = in.read(buffer)) > 0) {
					try {
						f.write(buffer, 0, lenght);
						f.flush();
					} catch (IOException e) {
						LogUtil.e("", "resume Error2", e);
						job.setSdErrorTimes(job.getSdErrorTimes() + 1);
						if(job.getSdErrorTimes() == 50) {
							LhbApplication.getInstance().onSDReadWriteError();
						}
						return false;
					}
					  
					if (toStop) {
						LogUtil.d(getClass().getName(), "cancel download music: " + job.getPlayListItem().getTitle());
						return false;
					}
					  
					job.setDownloadedSize(job.getDownloadedSize() + lenght);
					job.getPlayListItem().setDownloadSize(job.getDownloadedSize());
					  
					// The downloaded count here includes earlier bytes and the threshold has no
					// ID3 adjustment, so a resume that starts past it marks the item prepared on
					// its first block.
					if (job.getDownloadedSize() > prepare_size) {
						LhbApplication.getInstance().setBufferErrTimes(0);
						job.getPlayListItem().setPrepared(true);
						  
						if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() == job.getPlayListItem() && job.isInformed2Play() == false && job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_PLAY) {
							LhbApplication.getInstance().onCurrentTrackPrepared();
							job.setInformed2Play(true);
						}
						
						// Unlike the fresh download loop, the paused flag is not cleared when
						// other actions pass the threshold.
						if(job.getAction() == 1) {
							job.getPlayListItem().setDownloadSize(job.getDownloadedSize());
							job.getPlayListItem().setPaused(true);
							return true;
						}
					}
					
					// The player check has its own try, so an engine error is logged and does not
					// end the transfer.
					try {
						if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() == job.getPlayListItem() && LhbApplication.getInstance().getPlayerEngineInterface().getDuration() - LhbApplication.getInstance().getPlayerEngineInterface().getCurrentPosition() <= 5000 && job.getDownloadType() == DownloadJob2.DOWNLOADTYPE_PLAY) {
							LhbApplication.getInstance().getPlayerEngineInterface().flush(false);
						} 
					} catch(Exception e) {
						LogUtil.d(getClass().getName(), "", e);
					}
				}
		    } catch(IOException e1) {
		    	LogUtil.e(getClass().getName(), "", e1);
		    	c.disconnect();
		    	try {
					LhbApplication.getInstance().report("ContentCachedFailed", url);
				} catch (Exception e2) {
				}
		    	// Retries from the updated downloaded size using the same stream.
		    	return resume(url, job, f);
		    }
		    
			// The stream is closed here after a complete transfer.
			f.close();
			if (LhbApplication.getInstance().getPlayerEngineInterface().getPlayList() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() != null && LhbApplication.getInstance().getPlayerEngineInterface().getPlayList().getSelectedTrack() == job.getPlayListItem()) {
				LogUtil.d(getClass().getName(), "inboke flush4: " + job.getPlayListItem().getTitle());
				LhbApplication.getInstance().getPlayerEngineInterface().flush(false);
			}
			c.disconnect();
			result = true;
		} catch (IOException e) {
			try {
				LhbApplication.getInstance().report("ContentCachedFailed", url);
			} catch (Exception e1) {
			}
			LogUtil.e(getClass().getName(), "", e);
			return false;
        } catch (Exception e) {
        	LogUtil.e(getClass().getName(), "", e);
			return false;
		} finally {
			try {
				if (f != null) {
					f.close();
				}
			} catch (IOException e3) {
				LogUtil.d(getClass().getName(), "", e3);
			}
			if (c != null) {
				c.disconnect();
			}
		}
		
		return result;
	}
}
