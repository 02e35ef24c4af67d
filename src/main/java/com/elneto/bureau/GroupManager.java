/*
 * Process-wide holder of the current user and session, created on the first getInstance call;
 * GroupApplication reads and replaces both through it, and logout clears them in place rather than
 * replacing them.
 */
package com.elneto.bureau;

import com.elneto.bureau.bean.Session;
import com.elneto.bureau.bean.UserInfo;

public class GroupManager {

    private static GroupManager instance;

    private UserInfo user = new UserInfo();

    private Session session = new Session();


    public static GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    public void setUser(UserInfo user) {
        this.user = user;

    }

    public Session getSession() {
        return session;

    }

    public UserInfo getUser() {
        return user;
    }

    public void logout() {
        if (session != null) {
            session.clear();
        }
        if (user != null) {
            user.clear();
        }
    }

}
