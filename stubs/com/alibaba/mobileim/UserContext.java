// Stand-in for the IM SDK: names the user a kit belongs to.
package com.alibaba.mobileim;

public class UserContext {

    private final String mShortUserId;

    public UserContext(String shortUserId) {
        mShortUserId = shortUserId;
    }

    public String getShortUserId() {
        return mShortUserId;
    }
}
