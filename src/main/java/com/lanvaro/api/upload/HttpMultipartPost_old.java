/*
 * Uploads a whole file as one multipart POST with Apache HttpClient on an AsyncTask, feeding byte
 * progress from the entity's listener to the UploadJob. The server reply is flattened into a
 * string: the Result value with "#" and the TrackId appended when present, else exDesc, else a
 * fixed error text. Because the client's connection manager is shut down after the request and
 * again on cancel, each instance serves a single upload.
 */
package com.lanvaro.api.upload;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lanvaro.LhbApplication;
import com.lanvaro.model.UploadJob;
import com.lanvaro.util.LogUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpMultipartPost_old extends AsyncTask<HttpResponse, Integer, String> {

    private long totalSize;
    private Intent intent = new Intent("upload_adio_progress");
    /**
     * Created per task; shutting down its connection manager makes it unusable afterwards.
     */
    HttpClient httpClient = new DefaultHttpClient();
    CustomMultiPartEntity multipartContent;
    private File file;
    private UploadJob mJob;

    private String url;

    public HttpMultipartPost_old(UploadJob job, File file) {
        this.file = file;
        this.mJob = job;
        this.url = LhbApplication.getInstance().getProperties().getUpAudioUrl();
    }


    @Override
    protected void onPreExecute() {
        mJob.notifyUploadStarted();
    }

    @Override
    protected String doInBackground(HttpResponse... httpInfos) {
        HttpContext httpContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);
        String serverResponse = null;
        HttpResponse response = null;
        JSONObject retObj;

        httpPost.setHeader("user-agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");

        try {
            if (isCancelled()) serverResponse = null;
            else {
                multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Runs as bytes are written, e.g. 512000 of 1024000 bytes gives 50;
                        // totalSize is assigned below, before the entity is sent.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                multipartContent.addPart("uploaded_file", new FileBody(file));

                // Content length of the whole multipart body, so it includes the part framing as
                // well as the file bytes.
                totalSize = multipartContent.getContentLength();
                mJob.setTotalSize((int) totalSize);

                httpPost.setEntity(multipartContent);

                response = httpClient.execute(httpPost, httpContext);
                serverResponse = EntityUtils.toString(response.getEntity());

                System.out.println("=====serverResponse====" + serverResponse);

                retObj = new JSONObject(serverResponse);
                // A reply with Result 1 and TrackId 57 yields "1#57".
                if (!retObj.isNull("Result")) {
                    serverResponse = retObj.getString("Result");
                    if (!retObj.isNull("TrackId")) {
                        serverResponse += ("#" + retObj.getString("TrackId"));
                    }

                } else {
                    if (!retObj.isNull("exDesc")) {
                        serverResponse = retObj.getString("exDesc");

                    } else {
                        serverResponse = "未知错误";
                    }
                }

            }
        } catch (IOException ex) {
            LogUtil.d(this.getClass().getName(), "", ex);
            serverResponse = "网络异常";
        } catch (Exception e) {
        } finally {
            // Runs on success and on failure alike, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return serverResponse;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mJob.setProgress(progress[0]);
        Log.d("文件正在上传:", progress[0] + "%");
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // The job may receive null when the task was cancelled first or failed before any
            // reply.
            mJob.notifyUploadEnded(result);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCancelled() {

        try {
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            LogUtil.d(this.getClass().getName(), "", e);
        }


        super.onCancelled();
    }
}
