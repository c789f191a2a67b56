package com.lanvaro.api.upload;

import com.lanvaro.model.UploadJob;

/**
 * 上传回调接口
 *
 */
public interface UploadListener {

    /**
     * 上传开始
     */
    void uploadStarted(UploadJob job);

    /**
     * 上传结束
     */
    void uploadEnded(UploadJob job, String result);
}
