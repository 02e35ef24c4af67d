// Stand-in for the IM SDK: logs a kit's user in and out of the in-process store.
package com.alibaba.mobileim.login;

import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.conversation.IMStore;

public class YWLoginService {

    private static final int ERROR_PARAM = 1;
    private static final int ERROR_PASSWORD = 2;
    private static final int DISCONNECT_KICKED = -3;

    private final YWIMKit mKit;

    public YWLoginService(YWIMKit kit) {
        mKit = kit;
    }

    /**
     * The first login of an account sets its password, later ones must give the same one.
     * A session the account holds on another kit ends, and that kit's listeners hear onDisconnect(-3).
     */
    public void login(YWLoginParam param, IWxCallback callback) {
        String userId = param.getUserId();
        String password = param.getPassword();
        if (userId == null || userId.isEmpty() || password == null || password.isEmpty()
                || !userId.equals(mKit.getUserId())) {
            if (callback != null) {
                callback.onError(ERROR_PARAM, "no user id or password, or not the kit's user");
            }
            return;
        }
        if (!IMStore.checkPassword(userId, password)) {
            if (callback != null) {
                callback.onError(ERROR_PASSWORD, "wrong password");
            }
            return;
        }
        YWIMKit replaced = IMStore.startSession(userId, mKit);
        if (replaced != null) {
            replaced.getIMCore().notifyDisconnect(DISCONNECT_KICKED, "logged in elsewhere");
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void logout(IWxCallback callback) {
        IMStore.endSession(mKit.getUserId(), mKit);
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
