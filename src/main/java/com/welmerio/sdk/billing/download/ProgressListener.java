package com.welmerio.sdk.billing.download;

/**
 * 下载进度回调
 */
public interface ProgressListener {
    /**
     * @param size 已下载的字节数
     */
    void onProgress(int size);
}
