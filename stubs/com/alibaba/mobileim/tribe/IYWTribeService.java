// Stand-in for the IM SDK: a user's tribes (groups) and receive flags.
package com.alibaba.mobileim.tribe;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.gingko.model.tribe.YWTribe;

public interface IYWTribeService {

    /** onSuccess(YWTribe); the user joins the tribe if not yet a member. Needs a login. */
    void getTribeFromServer(IWxCallback callback, long tribeId);

    /** null unless the user is a member. */
    YWTribe getTribe(long tribeId);

    /** The tribe's messages stop reaching the user. onSuccess(YWTribe). */
    void blockTribe(YWTribe tribe, IWxCallback callback);

    /** The tribe's messages reach the user again. onSuccess(YWTribe). */
    void unblockTribe(YWTribe tribe, IWxCallback callback);
}
