// Stand-in for the IM SDK: the kit's connection, holding its connection listeners.
package com.alibaba.mobileim;

import com.alibaba.mobileim.login.IYWConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class YWIMCore {

    private final List<IYWConnectionListener> mListeners = new CopyOnWriteArrayList<>();

    public void addConnectionListener(IYWConnectionListener listener) {
        mListeners.add(listener);
    }

    public void removeConnectionListener(IYWConnectionListener listener) {
        mListeners.remove(listener);
    }

    public void notifyDisconnect(int code, String info) {
        for (IYWConnectionListener listener : mListeners) {
            listener.onDisconnect(code, info);
        }
    }

    public void notifyReConnected() {
        for (IYWConnectionListener listener : mListeners) {
            listener.onReConnected();
        }
    }
}
