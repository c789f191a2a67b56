/*
 * Collects static file, network and cache helpers for the music app: copying, deleting and
 * unzipping files, decoding bitmaps from disk or HTTP, saving and loading playlist JSON, multipart
 * uploads, and cleaning temporary folders. The JSON writers and readers are pairs that share a
 * file format (a flat array of items, or an array of key/items objects), and writeFavoriteCache
 * drives the writers for four application caches. Most methods log failures and return null or
 * false rather than throwing; HttpUpload and UploadAudio instead turn every failure into a bare
 * IOException. closeQuietly is the common cleanup step used by the stream-handling methods.
 */
package com.lanvaro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import com.lanvaro.LhbApplication;
import com.lanvaro.LhbConstant;
import com.lanvaro.model.PlayListItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * Log tag for the debug-level failure logging below; fileCopy and the network image loaders
	 * log with empty tags instead.
	 */
	private static final String TAG = "FileUtil";

	/**
	 * 文件拷贝
	 * 
	 * @param src
	 *            源文件
	 * @param tar
	 *            目标文件
	 * @return 是否拷贝成功
	 */
	public static boolean fileCopy(File src, File tar) {
		// Streams are declared outside the try so the finally block can close them even when
		// opening the target or a read fails part way. Any exception is logged and turned into
		// false; an existing target is overwritten from its start.
		InputStream input = null;
		OutputStream output = null;
		try {
			input = new FileInputStream(src);
			output = new FileOutputStream(tar);
			BufferedInputStream bis = new BufferedInputStream(input);
			BufferedOutputStream bos = new BufferedOutputStream(output);

			// Copies in 8 KB chunks; the loop ends when read returns -1 at end of file.
			byte buffer[] = new byte[8 * 1024];
			int len = bis.read(buffer);
			while (len != -1) {
				bos.write(buffer, 0, len);
				len = bis.read(buffer);
			}
			// Closing bos here flushes its buffered tail into the file; the finally block only
			// closes the raw streams, which would drop bytes still held in the buffer.
			bis.close();
			bos.close();
		} catch (Exception ex) {
			LogUtil.e("", "", ex);
			return false;
		} finally {
			closeQuietly(input);
			closeQuietly(output);
		}
		return true;
	}

	/**
	 * 删除文件夹和里面的所有文件
	 * 
	 * @param folderPath
	 *            文件夹的完整路径
	 */
	public static void deleteDirectory(String folderPath) throws Exception {
		// Deletion is two-phase because File.delete removes a directory only when it is empty, so
		// its contents must go first. Exceptions are rethrown unchanged.
		try {
			//删除文件夹下的所有文件
			deleteAllFile(folderPath);
			File myFctyPath = new File(folderPath);
			if (myFctyPath.exists()) {// 如果文件夹存在
				//删除空文件夹
				myFctyPath.delete();
			}
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * 删除文件夹下所有的文件和文件夹
	 * @param path  文件夹的完整路径
	 */
	private static void deleteAllFile(String path) throws Exception {
		// Removes everything below path but not path itself when it is a directory; a plain file
		// at path is deleted directly, and a missing path is a no-op.
		File file = new File(path);
		if (!file.exists()) { //判断是否存在文件夹
			return;
		}
		if (file.isFile()) { //如果是文件
			file.delete();
		} else if (file.isDirectory()) { //如果是文件夹
			// Only child names are returned, so each must be joined back onto the parent path.
			String[] tempList = file.list(); //读取子文件和子文件夹
			File temp = null;
			for (int i = 0; i < tempList.length; i++) {
				// Avoids a doubled separator: "/a/b/" plus "c" gives "/a/b/c", and "/a/b" gives
				// the same through the else branch.
				if (path.endsWith(File.separator)) {//判断路径是否以分隔符结尾
					temp = new File(path + tempList[i]); //直接拼接名称
				} else {
					temp = new File(path + File.separator + tempList[i]);
				}
				if (temp.isFile()) { //如果是文件
					temp.delete();  //删除文件
				}
				if (temp.isDirectory()) { //如果是文件夹
					// Subdirectories are emptied recursively and then removed through
					// deleteDirectory, so nesting of any depth ends up deleted bottom-up.
					deleteAllFile(path+"/"+ tempList[i]); //递归删除文件夹下所有文件和文件夹
					deleteDirectory(path+"/"+ tempList[i]);//再用文件夹删除方法删除空文件夹
				}
			}
		}
	}

	/**
	 * 解压文件
	 * @param zipFile
	 * @param targetDir
	 * @throws Exception
	 */
    public static void Unzip(String zipFile, String targetDir) throws Exception{
        // Extracts every entry of the archive by appending its name to targetDir, streaming each
        // entry in 4 KB reads. Any entry whose resolved path falls outside the base directory
        // aborts the whole extraction with an IOException, leaving earlier entries on disk.
        int BUFFER = 4096; //这里缓冲区我们使用4KB，
        String strEntry; //保存每个zip的条目名称
        BufferedOutputStream dest = null; //缓冲输出流
        ZipInputStream zis = null;
        try { 
            FileInputStream fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(
            										new BufferedInputStream(fis));
            ZipEntry entry; //每个zip条目的实例
            // targetDir acts as a name prefix, not only a folder: "/sdcard/x/" gives base
            // "/sdcard/x", while "/sdcard/x/pre" writes entries like "/sdcard/x/preA.txt" and so
            // uses the parent "/sdcard/x" as the base.
            File baseDir = (targetDir.length() == 0 || targetDir.endsWith("/")
            		|| targetDir.endsWith(File.separator)) ? new File(targetDir)
            		: new File(targetDir).getAbsoluteFile().getParentFile();
            
			while ((entry = zis.getNextEntry()) != null) {

            	try { 
	            		int count;
		                byte data[] = new byte[BUFFER];
		                strEntry = entry.getName();
		
		                File entryFile = new File(targetDir + strEntry);
		                // Names such as "../../a" would otherwise land outside the base; the check
		                // runs before any directory or file is created for the entry.
		                if (!isInsideDir(baseDir, entryFile)) {
		                    throw new IOException("Zip entry outside target dir: " + strEntry);
		                }
		                if (entry.isDirectory()) {
		                    entryFile.mkdirs();
		                    continue;
		                }
		                // Parent folders are created on demand because archives need not list
		                // directory entries before the files inside them.
		                File entryDir = new File(entryFile.getParent());
		                if (!entryDir.exists()) {
		                    entryDir.mkdirs();
		                }
		
		                FileOutputStream fos = new FileOutputStream(entryFile);
		                dest = new BufferedOutputStream(fos, BUFFER);
		                // read returns -1 at the end of the current entry, not of the archive, so
		                // each loop copies exactly one entry.
		                while ((count = zis.read(data, 0, BUFFER)) != -1) {
		                    dest.write(data, 0, count);
		                }
		                dest.flush();
		                // Each entry's stream is closed here because dest is reassigned per entry,
		                // and the finally block can only reach the last one.
		                dest.close();
            	} catch (Exception ex) {
            		throw ex;
				}
            }
            zis.close();
        } catch (Exception e) {
        	throw e;
        } finally {
        	closeQuietly(dest);
        	closeQuietly(zis);
        }
    }

	/**
	 * Canonical paths resolve "..", "." and symbolic links, so the comparison is made on the real
	 * locations on disk.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops sibling names from matching: with base "/a/b", "/a/bc/f"
		// fails while "/a/b/f" passes; the base itself is also accepted.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Null is allowed so callers can pass streams that were never opened; an IOException on close
	 * is logged and swallowed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				LogUtil.d(TAG, "", e);
			}
		}
	}

	/**
	 * 获取本地图片
	 * @param URLValue
	 * @return 临时图片
	 */
	public static Bitmap getLocalAlbumImg(String URLValue) {
		// Uses a sample size of 5 as the default reduction.
		return getLocalAlbumImg(URLValue, 5);
	}

	/***
	 * 获取本地图片
	 * @param URLValue
	 * @param sampleSize  压缩比
	 * @return 图片
	 */
	public static Bitmap getLocalAlbumImg(String URLValue, int sampleSize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The decoder reduces by powers of two, so a value of 5 behaves like 4 and yields a
			// bitmap about a quarter as wide and high.
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(URLValue, options);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 获取网络图片资源
	 * @param URLValue  图片地址
	 * @param sampleSize  压缩比
	 * @return
	 */
	public static Bitmap getNetAlbumImg(String URLValue, int sampleSize) {
		// Returns null on a malformed URL, a network failure, out-of-memory, or when the response
		// is not a decodable image; none of these are thrown.
		Bitmap bitmap = null;
		Bitmap bmp = null;
		HttpURLConnection c = null;
		InputStream instream = null;
		try {
			URL u = new URL(URLValue);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setIfModifiedSince(0);
			// Both timeouts are 100 000 ms, that is 100 seconds.
			c.setConnectTimeout(100000);
			c.setReadTimeout(100000);
			c.connect();
			instream = c.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bmp = BitmapFactory.decodeStream(instream, null, options);

			bitmap = bmp;
		} catch (MalformedURLException e) {
			if (URLValue != null) {
				LogUtil.d("URLValue", URLValue);
			}
			LogUtil.e("", "", e);
		} catch (IOException e) {
			LogUtil.e("", "", e);
		} catch (OutOfMemoryError e) {
			return bitmap;
		} finally {
			// Runs on every path, including the early return after out-of-memory, so the stream
			// and connection are always released.
			closeQuietly(instream);
			if (c != null) {
				c.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * 获取网络图片
	 * @param URLValue
	 * @param sampleSize
	 * @param connectTimeout
	 * @param readTimeout
	 * @return
	 * @throws IOException
	 */
	public static Bitmap getBitmapFromNet(String URLValue, int sampleSize,
			int connectTimeout, int readTimeout) throws IOException {
		// Same as getNetAlbumImg but with caller-supplied timeouts, and network IOExceptions are
		// rethrown after the stream and connection are released.
		Bitmap bitmap = null;
		Bitmap bmp = null;
		HttpURLConnection c = null;
		InputStream instream = null;
		try {
			URL u = new URL(URLValue);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setIfModifiedSince(0);
			c.setConnectTimeout(connectTimeout);
			c.setReadTimeout(readTimeout);
			c.connect();
			instream = c.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			bmp = BitmapFactory.decodeStream(instream, null, options);

			bitmap = bmp;
		} catch (MalformedURLException e) {
			if (URLValue != null) {
				LogUtil.d("URLValue", URLValue);
			}
			LogUtil.e("", "", e);
		} catch (IOException e) {
			LogUtil.e("", "", e);
			throw e;
		} catch (OutOfMemoryError e) {
			return bitmap;
		} finally {
			closeQuietly(instream);
			if (c != null) {
				c.disconnect();
			}
		}
		return bitmap;
	}

	/***
	 * 给歌曲列表的信息写入本地保存
	 * @param playList
	 * @param outputPath
	 */
	public static void writePlayListJSON(
			Collection<PlayListItem> playList, String outputPath) {
		// Items for which createLocalJSON returns null are left out, so the file can hold fewer
		// entries than the collection. Write failures are only logged and the caller gets no
		// signal.
		JSONArray jArray = new JSONArray();
		Iterator<PlayListItem> iterator = playList
				.iterator();
		while (iterator.hasNext()) {
			PlayListItem playListItem = iterator.next();
			JSONObject jObj = JsonPaser.createLocalJSON(playListItem);
			if (jObj != null) {
				jArray.put(jObj);
			}
		}
		File file = new File(outputPath);
		// Missing parent folders are created so the first save into a fresh cache folder can
		// succeed.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		BufferedWriter out = null;
		try {
			// The file is opened in truncate mode and written as UTF-8 in one call, replacing any
			// previous content.
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
			out.write(jArray.toString());
		} catch (FileNotFoundException e) {
			LogUtil.d(TAG, "", e);
		} catch (IOException e) {
			LogUtil.d(TAG, "", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.d(TAG, "", e);
				}
			}
		}
	}

	/***
	 * 给本地歌曲信息写入JSON并保存
	 * @param map
	 * @param outputPath
	 */
	public static void writeMapJSON(
			Map<Integer, ArrayList<PlayListItem>> map, String outputPath) {
		// Writes the map as an array of objects, each with the Integer "key" and an "items" array
		// of that key's entries. The outer catch also covers JSON errors and a null item list, so
		// every failure is logged and nothing is thrown.
		try {
			JSONArray jArray = new JSONArray();
			Iterator<Integer> iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				JSONArray array = new JSONArray();
				Integer key = iterator.next();
				ArrayList<PlayListItem> items = map.get(key);
				for (int i = 0; i < items.size(); i++) {
					JSONObject jObj = JsonPaser.createLocalJSON(items.get(i));
					array.put(jObj);
				}
				JSONObject obj = new JSONObject();
				obj.put("key", key);
				obj.put("items", array);
				jArray.put(obj);
			}
			File file = new File(outputPath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			BufferedWriter out = null;
			try {
				out = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file), "UTF-8"));
				out.write(jArray.toString());
			} catch (FileNotFoundException e) {
				LogUtil.d(TAG, "", e);
			} catch (IOException e) {
				LogUtil.d(TAG, "", e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LogUtil.d(TAG, "", e);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
	}

	/***
	 * 读取本地保存的音乐信息JSON
	 * @param outputPath
	 * @return
	 */
	public static Map<Integer, ArrayList<PlayListItem>> readMapJSON(
			String outputPath) {
		// Returns null when the file does not exist, an empty map when it exists but is blank, and
		// otherwise whatever parseMapJSONStr returns.
		Map<Integer, ArrayList<PlayListItem>> map = null;
		File file = new File(outputPath);
		if (!file.exists()) {
			return map;
		} else {
			map = new HashMap<Integer, ArrayList<PlayListItem>>();
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			String JSONStr = "";
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators; the JSON is written as a single line, so
				// nothing is lost for files from writeMapJSON.
				JSONStr += line;
			}
			// A file emptied by clearFile takes this path and keeps the empty map instead of being
			// parsed.
			if (JSONStr.trim().length() > 0) {
				map = JsonPaser.parseMapJSONStr(JSONStr);
			}
		} catch (IOException e) {
			LogUtil.d(TAG, "", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return map;
	}	
	/**
	 * 读取本地歌曲信息
	 * @param outputPath
	 * @return
	 */
	public static ArrayList<PlayListItem> readPlayListJSON(
			String outputPath) {
		// Mirrors readMapJSON for the flat array written by writePlayListJSON: null when missing,
		// an empty list when blank or unreadable, otherwise the parsed list.
		ArrayList<PlayListItem> items = null;
		File file = new File(outputPath);
		if (!file.exists()) {
			return items;
		} else {
			items = new ArrayList<PlayListItem>();
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			String JSONStr = "";
			while ((line = reader.readLine()) != null) {
				JSONStr += line;
			}
			if (JSONStr.trim().length() > 0) {
				items = JsonPaser.parseLocalJSONStr(JSONStr);
			}
		} catch (IOException e) {
			LogUtil.d(TAG, "", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return items;
	}	
	
	/**
	 * 清除文件中的数据
	 * @param path
	 */
	public static void clearFile(String path) {
		// Opening a FileWriter without append truncates the file to zero length; the existence
		// check means a missing file is never created.
		try {
			File f = new File(path);
			if (f.exists()) {
				FileWriter fw = new FileWriter(f);
				fw.write("");
				fw.close();
			}
		} catch (IOException e) {
			LogUtil.d(TAG, "", e);
		}
	}
	/***
	 * 获取网络图片资源
	 * @param url
	 * @return
	 */
	public static Bitmap getNetBitmapSimple(String url) {
		// Decoding errors, including out-of-memory, are swallowed inside the inner try, so any
		// failure leaves the result null.
		Bitmap bmp = null;
		try {
			URL uri = new URL(url);
			URLConnection conn = uri.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			try {
				bmp = BitmapFactory.decodeStream(is);
			} catch (OutOfMemoryError e) {
			} catch (Exception e) {
			}
			is.close();
		} catch (MalformedURLException e) {
			LogUtil.d(TAG, "", e);
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
		return bmp;
	}
	/**
	 * 换行
	 */
	private static final String NEWLINE = "\r\n";
	/**
	 * 双连符
	 */
	private static final String PREFIX = "--";
	/**
	 * http存储数据
	 */
	public static String HttpUpload(String uploadUrl,
			Map<String, String> params, Map<String, File> fileParams,
			String contentType) throws IOException {
		// Sends a multipart/form-data POST with text fields followed by whole-file parts, then
		// returns the response body as a string. fileParams is iterated directly and must not be
		// null; params may be null.
		String result;
		// The same boundary string must appear in the Content-Type header and before every part,
		// and again with a trailing "--" to end the body.
		String BOUNDARY = "---------" + "7dc3611390580";
		int TIME_OUT = 20000;
		final String MULTIPART_FORM_DATA = "multipart/form-data";
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		try {
			URL uri = new URL(uploadUrl);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(10000);
			StringBuilder sb = new StringBuilder();
			outStream = new DataOutputStream(conn.getOutputStream());

			// Each field becomes "--BOUNDARY", CRLF, its Content-Disposition header, a blank line,
			// the value and a CRLF; all fields are sent in one write.
			if (params != null) {
				Iterator<Map.Entry<String, String>> it = params.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					sb.append(PREFIX);
					sb.append(BOUNDARY);
					sb.append(NEWLINE);
					sb.append("Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"" + NEWLINE + NEWLINE);
					sb.append(entry.getValue());
					sb.append(NEWLINE);
				}
				// getBytes uses the platform default charset for field names and values.
				outStream.write(sb.toString().getBytes());
			}
			for (Map.Entry<String, File> file : fileParams.entrySet()) {
				StringBuilder split = new StringBuilder();
				FileInputStream fis = new FileInputStream(file.getValue());
				// Each file is loaded fully into memory as one array sized by its length, so the
				// upload size is bounded by available heap and by the int range.
				byte[] data = new byte[(int) file.getValue().length()];
				try {
					fis.read(data, 0, (int) file.getValue().length());
				} finally {
					closeQuietly(fis);
				}
				split.append(PREFIX);
				split.append(BOUNDARY);
				split.append(NEWLINE);
				split.append("Content-Disposition: form-data;" + "name=\""
						+ file.getKey() + "\";" + "filename=\""
						+ file.getValue().getName() + "\"" + NEWLINE);
				// Every file part gets the same caller-given Content-Type.
				split.append("Content-Type: " + contentType + NEWLINE + NEWLINE);
				outStream.write(split.toString().getBytes());
				outStream.write(data, 0, data.length);
				outStream.write(NEWLINE.getBytes());
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						LogUtil.d(TAG, "", e);
					}
				}
			}
			// The closing boundary "--BOUNDARY--" marks the end of the multipart body and must
			// follow the last part.
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + NEWLINE).getBytes();
			outStream.write(end_data);
			outStream.flush();
			InputStream is = conn.getInputStream();
			int ch;
			StringBuilder b = new StringBuilder();
			while ((ch = is.read()) != -1) {
				// Each byte is cast to a char, so only single-byte response text reads back
				// unchanged.
				b.append((char) ch);
			}
			result = b.toString();
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
			// The cause is logged and the caller receives a new IOException with no message or
			// cause.
			throw new IOException();
		} finally {
			// If the output stream was never obtained, outStream is null and only the connection
			// is disconnected.
			try {
				if (outStream != null) {
					outStream.close();
				}
				conn.disconnect();
			} catch (Exception e) {
				LogUtil.d(TAG, "", e);
			}
		}
		return result;
	}
	/**
	 * 删除本地歌曲
	 * @param context
	 * @param playListItem
	 * @return
	 */
	public static boolean deleteLocalMusic(Context context,
			PlayListItem playListItem) {
		// Deletes the MediaStore row first and the file second; true only when a row was removed
		// and the file is gone afterward.
		boolean ret = false;
		int trackId = playListItem.getTrackId();
		String localUrl = playListItem.getLocalUrl();
		// Local tracks are stored with negated MediaStore ids: a trackId of -42 deletes the row
		// whose _ID is 42. Non-negative ids and items without a local path return false.
		if (trackId < 0 && localUrl != null && localUrl.length() != 0) {
			trackId = 0 - trackId;
			int effectedRows = context.getContentResolver().delete(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media._ID + "=?",
					new String[] { trackId + "" });
			if (effectedRows > 0) {
				File f = new File(localUrl);
				// A file that was already absent still counts as success once the row is gone; a
				// file that cannot be deleted returns false although its row has been removed.
				if ((f.exists() && f.delete()) || !f.exists()) {
					ret = true;
				}
			}
		}
		return ret;
	}
	/**
	 * 把收藏缓存写到本地 
	 */
	public static void writeFavoriteCache() {
		// Persists the four pending favorite and label caches under BASE_PATH + "Cache/". Any
		// exception stops the remaining writes and is only logged.
		try {
			Collection<PlayListItem> addCacheItems;
			Map<Integer, PlayListItem> addFavoriteDBCache = LhbApplication
					.getInstance().getAddFavoriteDBCache();
			addCacheItems = addFavoriteDBCache.values();
			String addOutPath = LhbConstant.BASE_PATH
					+ "Cache/" + "addFavoriteDBCache.txt";
			// An empty cache truncates its file instead of leaving stale entries, so
			// readPlayListJSON later sees a blank file and yields an empty list.
			if (addCacheItems.size() != 0) {
				writePlayListJSON(addCacheItems, addOutPath);
			} else {
				clearFile(addOutPath);
			}
			Collection<PlayListItem> removeCacheItems;
			Map<Integer, PlayListItem> removeFavoriteDBCache = LhbApplication
					.getInstance().getRemoveFavoriteDBCache();
			removeCacheItems = removeFavoriteDBCache.values();
			String removeOutPath = LhbConstant.BASE_PATH
					+ "Cache/" + "removeFavoriteDBCache.txt";
			if (removeCacheItems.size() != 0) {
				writePlayListJSON(removeCacheItems, removeOutPath);
			} else {
				clearFile(removeOutPath);
			}
			// The label caches are keyed maps, so they use writeMapJSON and are read back with
			// readMapJSON.
			Map<Integer, ArrayList<PlayListItem>> addLabelDBCache = LhbApplication
					.getInstance().getAddLabeDBCache();
			String addLabelPath = LhbConstant.BASE_PATH
					+ "Cache/" + "addLabelDBCache.txt";
			if (addLabelDBCache.size() != 0) {
				writeMapJSON(addLabelDBCache, addLabelPath);
			} else {
				clearFile(addLabelPath);
			}
			Map<Integer, ArrayList<PlayListItem>> removeLabelDBCache = LhbApplication
					.getInstance().getRemoveLabeDBCache();
			String removeLabelPath = LhbConstant.BASE_PATH
					+ "Cache/" + "removeLabelDBCache.txt";
			if (removeLabelDBCache.size() != 0) {
				writeMapJSON(removeLabelDBCache, removeLabelPath);
			} else {
				clearFile(removeLabelPath);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		}
	}
	/**
	 * 删除临时文件
	 */
	public static void delTempFile() {
		// Runs cleanup on a new thread and returns at once; callers get no completion or result.
		new Thread() {
			public void run() {
				long myTime = System.currentTimeMillis();//当前时间
				// The start time is recorded under "deltemptime" before any file is touched.
				LhbApplication.getInstance().getDatabaseInterface()
						.addSetting("deltemptime", myTime);
				// 864 000 000 ms is 10 days; a file last modified 11 days before the run is
				// deleted, one from 9 days before is kept.
				long fTime = Long.valueOf("864000000");//10天最后一次修改的时间
				long fSize = 0;
				try {
					String[] paths = new String[] { "Temp/",
							"PersonalPic/", "PRTemp/" };
					// Each of the three cleanup blocks has its own try, so a failure in one folder
					// does not stop the others.
					for (String path : paths) {
						File f = new File(LhbConstant.BASE_PATH + path);
						if (f.exists()) {
							File[] files = f.listFiles();
							for (File file : files) {
								fSize += file.length();
								if (myTime - file.lastModified() > fTime) {
									file.delete();
									sleep(10);
								}
							}
						}
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}
				try {
					// Every entry in Face/ is deleted regardless of age, then the folder itself.
					File f = new File(LhbConstant.BASE_PATH + "Face/");
					if (f.exists()) {
						File[] files = f.listFiles();
						for (File file : files) {
							file.delete();
							sleep(10);
						}
						f.delete();
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}
				try {
					String basePath = LhbConstant.BASE_PATH;
					// When external storage is not mounted, TempPics/ is looked up in the app
					// cache directory instead of BASE_PATH.
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						basePath = LhbApplication.getInstance().getCacheDir()
								.getAbsolutePath();
					}
					File file = new File(basePath + "TempPics/");
					if (file.exists()) {
						File[] schedulePicFolders = file.listFiles();
						for (File schedulePicFolder : schedulePicFolders) {
							// Images inside subfolders are deleted only past the age limit, while
							// plain files directly in TempPics/ are always removed.
							if (schedulePicFolder.isDirectory()) {
								File[] schedulePics = schedulePicFolder
										.listFiles();
								for (File schedulePic : schedulePics) {
									fSize += schedulePic.length();
									if (myTime - schedulePic.lastModified() > fTime) {
										schedulePic.delete();
										sleep(10);
									}
								}
							} else {
								schedulePicFolder.delete();
								sleep(10);
							}
						}
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "", e);
				}
			}
		}.start();
	}
	/**
	 * 上传本地音乐
	 * @param uploadUrl
	 * @param filePath
	 * @param startPos
	 * @param count
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static String UploadAudio(String uploadUrl, String filePath,
			long startPos, int count, File file) throws IOException {
		// Uploads one chunk of a file, count bytes from startPos, as the multipart field
		// "thefile", so a large file can be sent in several calls. Bytes come from filePath while
		// the length and part file name come from file, so both must refer to the same file.
		FileChannel fcin = null;
		RandomAccessFile raFile = null;
		String result = null;
		String BOUNDARY = "---------" + "7dc3611390580";
		int TIME_OUT = 100000;
		final String MULTIPART_FORM_DATA = "multipart/form-data";
		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		try {
			// The last chunk is clamped to what remains: with a 1000-byte file, startPos 900 and
			// count 500, count becomes 100.
			if (file.length() - startPos < count) {
				count = Integer.valueOf("" + (file.length() - startPos));
			}
			raFile = new RandomAccessFile(filePath, "r");
			fcin = raFile.getChannel();
			// Maps only the requested region read-only; the bytes are then copied into an array of
			// exactly count bytes.
			MappedByteBuffer mappedBuffer = fcin.map(FileChannel.MapMode.READ_ONLY,
					startPos, count);
			URL uri = new URL(uploadUrl);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);

			outStream = new DataOutputStream(conn.getOutputStream());

			StringBuilder split = new StringBuilder();
			byte[] data = new byte[count];
			mappedBuffer.get(data, 0, count);
			split.append(PREFIX);
			split.append(BOUNDARY);
			split.append(NEWLINE);
			// 名字需要注意
			split.append("Content-Disposition: form-data;" + "name=\""
					+ "thefile\";" + "filename=\"" + file.getName() + "\"" + NEWLINE);
			split.append("Content-Length: " + data.length + "\"" + NEWLINE);
			split.append("Content-Type: " + "audio" + NEWLINE + NEWLINE);
			outStream.write(split.toString().getBytes());
			outStream.write(data, 0, data.length);
			outStream.write(NEWLINE.getBytes());

			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + NEWLINE).getBytes();
			outStream.write(end_data);
			outStream.flush();
			try {
				// The file channel and file are closed before waiting for the response; the
				// finally block closes them again quietly.
				if (fcin != null) {
					fcin.close();
				}
				if (raFile != null) {
					raFile.close();
				}
			} catch (IOException e) {
				LogUtil.d(TAG, "", e);
			}
			// 500 and 404 are turned into an IOException here; other error statuses make
			// getInputStream throw, which the catch below also converts.
			int responseCode = conn.getResponseCode();
			if (responseCode != 500 && responseCode != 404) {
				InputStream is = conn.getInputStream();
				int ch;
				StringBuilder b = new StringBuilder();
				while ((ch = is.read()) != -1) {
					b.append((char) ch);
				}
				result = b.toString();
			} else {
				throw new IOException();
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
			throw new IOException();
		} catch (OutOfMemoryError e) {
			LogUtil.d(TAG, "", e);
			throw new IOException();
		} finally {
			closeQuietly(fcin);
			closeQuietly(raFile);
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				LogUtil.d(TAG, "", e);
			}
		}
		return result;
	}
	
	/**
	 * 获取音乐文件的MD5
	 * @param path
	 * @return
	 */
	public static String getMD5(String path) {
		// Hashes one fixed 100 000-byte buffer rather than the whole file, giving a quick
		// fingerprint; null for a missing or unreadable file or on error.
		File file = new File(path);
		String md5 = null;
		RandomAccessFile r = null;
		try {
			if (file.exists() && file.canRead()) {
				int seekSize = 100000;
				byte[] bs = new byte[seekSize];
				r = new RandomAccessFile(file, "r");
				long fSize = file.length();
				// Files of at least 100 000 bytes are sampled from offset 100 000, skipping their
				// first block; smaller files are read from the start.
				if (fSize >= seekSize) {
					r.seek(seekSize);
				}
				// A single read may fill only part of the buffer, and the unread bytes stay zero;
				// a 150 000-byte file supplies at most 50 000 real bytes and the hash still covers
				// all 100 000.
				r.read(bs, 0, seekSize);
				md5 = MD5HashUtil.hashCode(bs, true);
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "", e);
		} finally {
			try {
				if (r != null) {
					r.close();
				}
				System.gc();
			} catch (IOException e) {
				LogUtil.d(TAG, "", e);
			}
		}
		return md5;
	}
}
