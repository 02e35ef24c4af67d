package com.elneto.bureau.interfacepackage;

import com.elneto.bureau.bean.UploadBatch;

/**
 * Told by the upload service when a batch stops on a bad network, and asked to take a batch back
 * into the upload list.
 */
public interface OnNetStateListener {

    void onBadNetState(UploadBatch batch);

    void recoverUpLoad(String batchId);
}
