package com.elneto.bureau.interfacepackage;

import com.elneto.bureau.bean.UploadBatch;

/**
 * Upload progress of a batch. A progress of -1 means the batch is done; otherwise it is the count
 * of files sent, or the percent of a video.
 */
public interface OnUploadListener {

    void onProgress(UploadBatch batch, int progress);

    void finished(String batchId);
}
