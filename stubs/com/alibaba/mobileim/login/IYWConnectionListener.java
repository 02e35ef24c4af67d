// Stand-in for the IM SDK: told when a kit's connection changes.
package com.alibaba.mobileim.login;

public interface IYWConnectionListener {

    void onReConnecting();

    void onReConnected();

    /** code -3: the account logged in from another kit, which took over its session. */
    void onDisconnect(int code, String info);
}
