// Stand-in for the IM SDK: maps an app key to the prefix of its long user ids and back.
package com.alibaba.mobileim.utility;

public class AccountInfoTools {

    public static final char PREFIX_END = ':';

    public static String getPrefix(String appKey) {
        return appKey + PREFIX_END;
    }

    public static String getAppKey(String prefix) {
        return prefix.isEmpty() ? prefix : prefix.substring(0, prefix.length() - 1);
    }
}
