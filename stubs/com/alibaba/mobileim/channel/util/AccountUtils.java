// Stand-in for the IM SDK: long user ids are the app key's prefix followed by the short user id.
package com.alibaba.mobileim.channel.util;

import com.alibaba.mobileim.utility.AccountInfoTools;

public class AccountUtils {

    public static String getLongUserID(String shortUserId, String appKey) {
        return AccountInfoTools.getPrefix(appKey) + shortUserId;
    }

    public static String getShortUserID(String userId) {
        return userId.substring(getPrefixFromUserId(userId).length());
    }

    public static String getPrefixFromUserId(String userId) {
        int end = userId.indexOf(AccountInfoTools.PREFIX_END);
        return end < 0 ? "" : userId.substring(0, end + 1);
    }
}
