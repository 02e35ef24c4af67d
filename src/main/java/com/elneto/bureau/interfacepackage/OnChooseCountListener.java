package com.elneto.bureau.interfacepackage;

/**
 * Told how many transfer batches are currently ticked.
 */
public interface OnChooseCountListener {

    void setChooseCount(int count);
}
