/*
 * Uploads an audio file in resumable chunks on an AsyncTask background thread and reports the
 * outcome to its UploadJob. The constructor copies the resume offset, block size, upload id and
 * track metadata from the job's UploadRecord. doInBackground hashes the file and sends a phase-1
 * check to learn where to start, then posts phase-2 chunks, each reply giving the next StartPos
 * and PreBlkSize. Each outcome becomes a JSON string from makeResult (state 0 failed, 2 retry, 3
 * complete), handed to the job by onPostExecute or, after cancellation, built by onCancelled. On
 * IOException the poll methods try every configured upload host and keep the first that answers.
 */
package com.lanvaro.api.upload;

import android.os.AsyncTask;
import android.util.Log;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.SystemProperties;
import com.lanvaro.model.UploadJob;
import com.lanvaro.model.UploadListMode;
import com.lanvaro.model.UploadRecord;
import com.lanvaro.util.FileUtil;
import com.lanvaro.util.HttpRequest;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<HttpResponse, Integer, String> {

    /**
     * File length in bytes, read only after the check phase; it stays 0 until then, so progress
     * computed earlier divides 0 by 0 and casts NaN to 0.
     */
    private long totalSize;
    private UploadJob mJob;
    private String url;
    private String baseUrl;
    /**
     * Bytes to send in the next chunk; it starts from the record and is replaced by each server
     * reply.
     */
    private int len;//远程回写的需要上传的文件长度
    /**
     * Byte offset of the next chunk; it is written back to the job on progress, pause, cancel and
     * failure so a later task can resume from it.
     */
    private long startPos = 0;//用于断点续传
    private String uploadId = "";
    private String title;// 曲目名称
    private String singer;// 曲目歌手
    private String path;// 文件加载路径（本地）
    private String DJSec = "";// 工程安全KEY
    private String filePostfix;// 歌曲文件后缀
    private int rightsType;// 版权类型

    /**
     * Also holds 0 for failure; 1 only marks a chunk reply with Result 0 and keeps the upload loop
     * running.
     */
    private int state;// 当前状态（1：成功；2：重试；3：完成）
    /**
     * Stays -1 unless uploadFinish reads a TrackId.
     */
    private int trackId = -1;// 歌曲TrackId（上传成功后，由后台回写获得）

    /**
     * Raw JSON reply of the last chunk, later overwritten with the message placed in the result.
     */
    private String serverResponse = null;// 服务器返回消息

    /**
     * The UploadRecord supplies the resume state and the PlayListItem supplies the path, title and
     * creator used in every request URL.
     */
    public HttpMultipartPost(UploadJob _Job) {
        mJob = _Job;
        UploadRecord mRecord = _Job.getmUploadRecord();
        this.url = LhbApplication.getInstance().getProperties().getUpAudioUrl();
        this.len = mRecord.getPreBlkSize();
        // Ends with "UpAudio?" so the URL builders can append query parameters directly; the
        // fallback hosts replace this field.
        this.baseUrl = LhbApplication.getInstance().getProperties().getUpAudioUrl() + "UpAudio?";
        this.path = _Job.getPlayListItem().getLocalUrl();
        this.uploadId = mRecord.getUploadId() + "";
        this.startPos = mRecord.getUploadedSize();

        if (mRecord.getFilePostfix() != null && mRecord.getFilePostfix().length() > 0) {
            this.filePostfix = mRecord.getFilePostfix();
        } else {// 如果没有则获取后缀并写入数据库
            // Takes the text after the last dot, so "song.mp3" gives "mp3"; with no dot,
            // lastIndexOf returns -1 and the whole path is used.
            String filePostfix = this.path.substring(this.path.lastIndexOf(".") + 1, this.path.length());
            mRecord.setFilePostfix(filePostfix);
            this.filePostfix = mRecord.getFilePostfix();
        }
        // A null key becomes "" because URLEncoder.encode throws on null when the URLs are built.
        if ((this.DJSec = mRecord.getdJSec()) == null)
            this.DJSec = "";
        this.title = _Job.getPlayListItem().getTitle();
        this.singer = _Job.getPlayListItem().getCreator();
        this.rightsType = mRecord.getRightsType();
    }

    @Override
    protected void onPreExecute() {
        mJob.notifyUploadStarted();
    }

    @Override
    protected String doInBackground(HttpResponse... data) {
        try {
            String md5 = FileUtil.getMD5(this.path);
            if (md5 == null) {
                this.state = 0;
                return makeResult(this.state, "", -1, "文件不存在或者文件不能读取");
            }
            // null means a non-IO error, and "" means every host failed, which is treated as a
            // network problem worth retrying.
            String pollParams = this.pollUploadParams(md5, this.DJSec);
            if (pollParams == null) {
                this.state = 0;
                return makeResult(this.state, "", -1, "获取参数失败");
            } else if (pollParams.equals("")) {
                this.state = 2;
                return makeResult(this.state, "", -1, "网络不给力");
                // TODO 网络异常重试，待考虑。
            } else {
                // 解析上传参数。
                JSONObject retObj = new JSONObject(pollParams);
                // isNull is tested first so getInt is never called on a missing Result; the upload
                // list is queried only to obtain a fresh DJSec for a second check.
                if (retObj.isNull("Result") || retObj.getInt("Result") == -4) {// 上传ID过期，需要重新验证并覆盖之前传递的uploadid。
                    int userId = LhbApplication.getInstance().getUserId();
                    UploadListMode obj = LhbApplication.getInstance().getFileUpdateApi().queryUploadList(userId, 1, 1);
                    if (obj == null) {
                        this.state = 0;
                        return makeResult(this.state, "", -1, "获取认证失败");
                    } else {
                        // The second check uses the new key, but this.DJSec changes only if that
                        // check returns Result 0.
                        pollParams = this.pollUploadParams(md5, obj.getdJSec());
                        if (pollParams == null) {
                            this.state = 0;
                            return makeResult(this.state, "", -1, "获取参数失败");
                        } else if (pollParams.equals("")) {
                            this.state = 2;
                            return makeResult(this.state, "", -1, "网络不给力");
                        } else {
                            retObj = new JSONObject(pollParams);
                            if (!retObj.isNull("Result")) {
                                if (retObj.getInt("Result") == 0) {// 二次验证成功，走到上传步骤
                                    this.uploadId = retObj.isNull("UploadId") ? "" : retObj.getString("UploadId");
                                    this.mJob.getmUploadRecord().setUploadId(uploadId);
                                    // Falls back to 200 * 1024 = 204800 bytes when the server
                                    // sends no block size.
                                    this.len = retObj.isNull("PreBlkSize") ? 200 * 1024 : retObj.getInt("PreBlkSize");
                                    this.startPos = retObj.isNull("StartPos") ? 0 : retObj.getLong("StartPos");
                                    this.DJSec = retObj.isNull("DJSec") ? "" : retObj.getString("DJSec");
                                } else if (retObj.getInt("Result") > 0 && !retObj.isNull("TrackId")) { // 验证后服务端表示文件已经上传完成，可直接获取TrackId
                                    return this.uploadFinish(retObj);
                                } else {
                                    this.state = 0;
                                    return makeResult(this.state, "", -1, "获取认证失败");
                                }
                            } else {
                                this.state = 0;
                                String s = retObj.isNull("exDesc") ? "获取认证失败" : retObj.getString("exDesc");
                                return makeResult(this.state, "", -1, s);
                            }
                        }
                    }
                } else if (retObj.getInt("Result") == 0) {// 上传参数
                    this.uploadId = retObj.isNull("UploadId") ? "" : retObj.getString("UploadId");
                    this.mJob.getmUploadRecord().setUploadId(uploadId);
                    this.len = retObj.isNull("PreBlkSize") ? 200 * 1024 : retObj.getInt("PreBlkSize");
                    this.startPos = retObj.isNull("StartPos") ? 0 : retObj.getLong("StartPos");
                } else if (retObj.getInt("Result") > 0 && !retObj.isNull("TrackId")) {
                    return this.uploadFinish(retObj);
                }
            }
            File file = new File(this.path);
            if (!file.exists()) {
                this.state = 0;
                return makeResult(this.state, "", -1, "文件不存在或者已经损坏");
            }
            this.totalSize = file.length();// 获取文件大小
            // Marks the chunk final when the remaining bytes fit in one block, e.g. 500000 bytes
            // total, offset 409600 and block 204800 leave 90400, so final is 1.
            boolean isFinal = (this.totalSize - startPos) <= len;

            mJob.setTotalSize((int) this.totalSize);
            serverResponse = this.pollUploadAudio(this.path, startPos, this.len, file, this.totalSize, isFinal);
            // Maps the first reply to 1 for Result 0, 3 for a positive Result and 2 otherwise;
            // only 1 enters the loop.
            this.state = getUploadState(serverResponse);
            // state stays 1 inside the loop, so it ends by a return, the break, cancellation or
            // pause() setting state to 2; the code after the loop then handles the last reply.
            while (this.state == 1 && !this.isCancelled()) {
                JSONObject retObj = new JSONObject(serverResponse);
                if (retObj.isNull("Result")) {
                    state = 2;
                    break;
                } else {
                    int result = retObj.getInt("Result");
                    if (result > 0 && !retObj.isNull("TrackId")) {
                        return this.uploadFinish(retObj);
                    } else if (result == 0) {
                        if (!retObj.isNull("TrackId")) {
                            return this.uploadFinish(retObj);
                        } else {
                            // Both keys are required here; if either is missing, getLong or getInt
                            // throws and the outer catch returns a retry result.
                            startPos = retObj.getLong("StartPos");
                            this.len = retObj.getInt("PreBlkSize");

                            // An offset at or past the file length counts as complete even without
                            // a TrackId.
                            if (startPos >= this.totalSize) {
                                return this.uploadFinish(retObj);
                            } else {
                                // Percentage of bytes acknowledged, e.g. offset 250000 of 1000000
                                // gives 25.
                                publishProgress((int) (((float) startPos / totalSize) * 100));
                                isFinal = (this.totalSize - startPos) <= len;

                                serverResponse = this.pollUploadAudio(this.path, startPos, this.len, file, this.totalSize, isFinal);
                                System.out.println("=====serverResponse====" + serverResponse);
                                // An empty reply means pollUploadAudio failed on the current host
                                // and on every fallback host.
                                if (serverResponse == null || serverResponse.equals("")) {
                                    this.state = 2;
                                    return makeResult(this.state, "", -1, "网络不给力");
                                }
                            }
                        }
                    } else if (result == -4) {// 上传ID过期，需要重新验证
                        this.state = 2;
                        return makeResult(this.state, "", -1, "上传ID过期");
                    } else {
                        this.state = 0;
                        if (!retObj.isNull("exDesc")) {
                            serverResponse = retObj.getString("exDesc");
                            // Reinterprets the text's ISO-8859-1 bytes as UTF-8, which recovers
                            // UTF-8 text that was decoded as Latin-1.
                            serverResponse = new String(serverResponse.getBytes("iso-8859-1"), "utf-8");
                        } else {
                            serverResponse = "未知错误";
                        }
                        return makeResult(this.state, "", -1, serverResponse);
                    }
                }
            }
            // Reached after cancellation, pause, the break or a first reply that was not Result 0;
            // an empty reply here makes the JSON parse throw, ending in the generic catch as a
            // retry.
            JSONObject retObj = new JSONObject(serverResponse);
            if (!retObj.isNull("Result")) {
                if (retObj.getInt("Result") > 0 && !retObj.isNull("TrackId")) {
                    return this.uploadFinish(retObj);
                } else if (retObj.getInt("Result") == 0) {
                    if (!retObj.isNull("TrackId")) {
                        return this.uploadFinish(retObj);
                    } else {
                        // Result 0 without a TrackId means the loop was stopped mid-upload, so the
                        // acknowledged offset, clamped to the file length, is saved as a pause.
                        this.state = 2;
                        startPos = retObj.getLong("StartPos");
                        if (startPos > this.totalSize) {
                            startPos = this.totalSize;
                        }
                        mJob.setUploadedSize(startPos);
                        serverResponse = "上传暂停";
                    }
                } else {
                    this.state = 0;
                    if (!retObj.isNull("exDesc")) {
                        serverResponse = retObj.getString("exDesc");
                        serverResponse = new String(serverResponse.getBytes("iso-8859-1"), "utf-8");
                    } else {
                        serverResponse = "未知错误";
                    }
                }
            } else {
                // Without a Result, an exDesc counts as retryable and its absence as a failure.
                if (!retObj.isNull("exDesc")) {
                    serverResponse = retObj.getString("exDesc");
                    serverResponse = new String(serverResponse.getBytes("iso-8859-1"), "utf-8");
                    this.state = 2;
                } else {
                    this.state = 0;
                    serverResponse = "未知错误";
                }
            }
            // uploadId and trackId are included here because this branch can follow a partial or
            // finished upload.
            return makeResult(this.state, this.uploadId, this.trackId, serverResponse);
        } catch (IOException e) {
            this.state = 2;
            LogUtil.d(this.getClass().getName(), "", e);
            // Clamps the offset so the size saved to the job never exceeds the file length.
            if (startPos > this.totalSize) {
                startPos = this.totalSize;
            }
            if (mJob != null)
                mJob.setUploadedSize(startPos);
            return makeResult(this.state, this.uploadId, this.trackId, "网络异常");
        } catch (Exception e) {
            this.state = 2;
            if (startPos > this.totalSize) {
                startPos = this.totalSize;
            }
            if (mJob != null)
                mJob.setUploadedSize(startPos);
            LogUtil.d(this.getClass().getName(), "", e);
            serverResponse = "未知错误";
            return makeResult(this.state, this.uploadId, this.trackId, serverResponse);
        }
    }

    /**
     * Runs on the UI thread; besides the percentage it saves startPos, so the job's uploaded size
     * tracks each acknowledged chunk.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        try {
            mJob.setProgress(progress[0]);
            mJob.setUploadedSize(startPos);
            Log.d("文件正在上传:", progress[0] + "%");
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // A null result makes getBytes throw, and the catch then logs it instead of notifying
            // the job.
            new String(result.getBytes("iso-8859-1"), "utf-8");
            mJob.notifyUploadEnded(result);
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the job gets a retry
     * result with the current offset to resume from.
     */
    @Override
    protected void onCancelled() {
        try {
            this.state = 2;
            String s = "先歇歇，稍后再传";
            // If cancelled before the file size is known, 0f / 0 gives NaN, which casts to 0.
            mJob.setProgress((int) (((float) startPos / totalSize) * 100));
            mJob.setUploadedSize(startPos);
            mJob.notifyUploadEnded(makeResult(this.state, this.uploadId, this.trackId, s));
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }
        super.onCancelled();
    }

    // 获取上传状态（1：成功；2：重试；3：完成）
    private int getUploadState(String data) {
        // Defaults to retry for null, empty or unparsable text, a missing Result and a negative
        // Result.
        int state = 2;
        if (data != null && !data.equals("")) {
            try {
                JSONObject retObj = new JSONObject(data);
                if (!retObj.isNull("Result")) {
                    if (retObj.getInt("Result") == 0) {
                        state = 1;
                    } else if (retObj.getInt("Result") > 0) {
                        state = 3;
                    }
                }
            } catch (Exception e) {
                LogUtil.d(this.getClass().getName(), "", e);
            }
        }
        return state;
    }

    // 生产上传音频URL
    private String makeUrl(long start, long len, long size, int isFinal) {
        int userId = LhbApplication.getInstance().getUserId();
        String url = this.baseUrl + "UserId=" + userId + "&title=" + URLEncoder.encode(this.title) + "&singer="
                + URLEncoder.encode(this.singer) + "&rightsType=" + this.rightsType + "&start=" + start + "&len=" + len
                + "&size=" + size + "&final=" + isFinal + "&filePostfix=" + this.filePostfix + "&uploadId=" + this.uploadId + "&phase=2" + "&DJSec=" + URLEncoder.encode(this.DJSec)
                + "&caller=" + "Android" + "&SrcSysID=MyDJ" + "&ver=" + LhbApplication.getInstance().getVersion();
        return url;
    }

    // 生产验证上传参数URL
    private String makeCheckUrl(String md5, String DJSec) {
        int userId = LhbApplication.getInstance().getUserId();
        String url = this.baseUrl + "UserId=" + userId + "&md5=" + md5 + "&title=" + URLEncoder.encode(this.title) + "&singer=" + URLEncoder.encode(this.singer) + "&rightsType="
                + this.rightsType + "&filePostfix=" + this.filePostfix + "&uploadId=" + this.uploadId + "&phase=1" + "&DJSec=" + URLEncoder.encode(DJSec) + "&caller=" + "Android"
                + "&SrcSysID=MyDJ" + "&ver=" + LhbApplication.getInstance().getVersion();// 参数包含DJSec,caller,SrcSysID,ver
        return url;
    }

    /**
     * Setting 2 ends the chunk loop at its next test, after which doInBackground saves the
     * acknowledged offset as a pause.
     */
    public void pause() {
        this.state = 2;
    }

    // 生成result数据
    // 0 ：表示失败；1表示成功；2：需要重试；3：上传完成。
    private String makeResult(int state, String uploadId, int trackId, String message) {
        try {
            JSONObject retObj = new JSONObject();
            retObj.put("state", state);
            retObj.put("uploadId", uploadId);
            retObj.put("trackId", trackId);
            retObj.put("exDesc", message);
            return retObj.toString();
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
            return null;
        }
    }

    // 获取上传参数
    private String getUploadParams(String md5, String DJSec) throws IOException {
        // 第一次验证，获取参数
        String checkUrl = this.makeCheckUrl(md5, DJSec);
        // Sends the check only to the current baseUrl, without the fallback hosts.
        return HttpRequest.HttpRequest4StringWithoutSession(checkUrl, "");
    }

    /**
     * Sets the offset to the file length so the published progress is 100, except during the check
     * phase where totalSize is still 0 and the cast NaN gives 0.
     */
    private String uploadFinish(JSONObject retObj) {
        try {
            startPos = this.totalSize;
            publishProgress((int) (((float) startPos / totalSize) * 100));
            this.state = 3;
            if (!retObj.isNull("TrackId"))
                this.trackId = retObj.getInt("TrackId");
            serverResponse = "上传完成";
            return makeResult(this.state, this.uploadId, this.trackId, serverResponse);
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
            // Falls back to a retry result without uploadId if reading TrackId throws.
            return makeResult(2, "", -1, "未知错误");
        }
    }

    /**
     * 获取参数时，尝试进行分IP重试。如果其中有一个IP能正常返回，则使用该IP作为今后的上传IP,请求结果为空时，表示网络异常。
     */
    private String pollUploadParams(String md5, String DJSec) {
        String params = "";
        try {
            params = HttpRequest.HttpRequest4StringWithoutSession(this.makeCheckUrl(md5, DJSec), "");
            System.out.print("==========params========" + params);
        } catch (IOException e) {
            LogUtil.d(this.getClass().getName(), "", e);
            SystemProperties properties = LhbApplication.getInstance().getProperties();
            // With no cached properties, the system properties are queried with 0 and, if that
            // throws, with 1.
            if (properties == null) {
                try {
                    properties = LhbApplication.getInstance().getSystemApi()
                            .querySystemProperties(0);
                } catch (Exception ee) {
                    try {
                        properties = LhbApplication.getInstance().getSystemApi()
                                .querySystemProperties(1);
                    } catch (Exception ee1) {
                        LogUtil.d(this.getClass().getName(), "", ee1);
                    }
                }
            }
            if (properties != null) {
                ArrayList<String> urls = properties.getUploadUrls();
                //重试机制
                if (urls != null && urls.size() > 0) {
                    for (int i = 0; i < urls.size(); i++) {
                        try {
                            // baseUrl is switched before building the URL because makeCheckUrl
                            // reads the field.
                            this.baseUrl = urls.get(i) + "UpAudio?";
                            params = HttpRequest.HttpRequest4StringWithoutSession(this.makeCheckUrl(md5, DJSec), "");
                            System.out.print("==========param" + i + "========" + params);
                        } catch (IOException ioe) {
                            LogUtil.d(this.getClass().getName(), "", ioe);
                            params = "";
                        }
                        // The first host giving a non-empty reply becomes the application's upload
                        // URL for later requests; if none does, baseUrl is left at the last host
                        // tried.
                        if (params != null && !params.equals("")) {//success
                            LhbApplication.getInstance().getProperties().setUpAudioUrl(urls.get(i));
                            this.baseUrl = urls.get(i) + "UpAudio?";
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
            params = null;
        }

        return params;
    }

    /**
     * Sends one chunk of len bytes from offset start through FileUtil.UploadAudio and returns its
     * reply, or "" after every host has failed.
     */
    private String pollUploadAudio(String path, long start, int len, File file, long totalSize, boolean isFinal) {
        String result = "";
        try {
            String uploadUrl = this.makeUrl(start, len, totalSize, isFinal ? 1 : 0);
            result = FileUtil.UploadAudio(uploadUrl, path, start, len, file);
        } catch (IOException e) {
            LogUtil.d(this.getClass().getName(), "", e);
            SystemProperties properties = LhbApplication.getInstance().getProperties();
            if (properties == null) {
                try {
                    properties = LhbApplication.getInstance().getSystemApi()
                            .querySystemProperties(0);
                } catch (Exception ee) {
                    try {
                        properties = LhbApplication.getInstance().getSystemApi()
                                .querySystemProperties(1);
                    } catch (Exception ee1) {
                        LogUtil.d(this.getClass().getName(), "", ee1);
                    }
                }
            }
            if (properties != null) {
                ArrayList<String> urls = properties.getUploadUrls();
                //重试机制
                if (urls != null && urls.size() > 0) {
                    for (int i = 0; i < urls.size(); i++) {
                        try {
                            // Reassigned first because makeUrl builds the chunk URL from baseUrl.
                            this.baseUrl = urls.get(i) + "UpAudio?";
                            String uploadUrl = this.makeUrl(start, len, totalSize, isFinal ? 1 : 0);
                            result = FileUtil.UploadAudio(uploadUrl, path, start, len, file);
                        } catch (IOException ioe) {
                            LogUtil.d(this.getClass().getName(), "", ioe);
                            result = "";
                        }
                        // A successful host is kept both in the shared properties and in baseUrl,
                        // so the next chunks go to it directly.
                        if (result != null && !result.equals("")) {//success
                            LhbApplication.getInstance().getProperties().setUpAudioUrl(urls.get(i));
                            this.baseUrl = urls.get(i) + "UpAudio?";
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}
