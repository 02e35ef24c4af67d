package com.elneto.bureau.interfacepackage;

/**
 * Told the number of rows whenever a transfer list's adapter counts them.
 */
public interface ListViewCountListener {

    void getCountListener(int count);
}
