/*
 * Picks a default picture for a portrait and hands the URL with those options to Universal Image
 * Loader. Father and mother types get their own pictures, and staff types get one by gender.
 * Children get one by girl(), and anyone else gets the fallback the caller passes.
 */
package com.elneto.bureau.utils;

import android.widget.ImageView;

import com.elneto.bureau.GroupApplication;
import com.elneto.bureau.bean.ChildInfo;
import com.elneto.bureau.bean.ImageInfo;
import com.elneto.bureau.bean.UserInfo;
import com.elneto.bureau.bean.Users;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Loads portraits, with a default picture that fits the person while it loads or when there is
 * none.
 */
public class AvatarUtil {

    public static void setUserAvatar(UserInfo user, ImageView iv) {
        ImageInfo portrait = user.getPortrait();
        // A missing portrait gives a null URL, leaving what is shown to the chosen options.
        show(portrait == null ? null : portrait.getUrl(),
                userOptions(user.getUserType(), user.getGender(), GroupApplication.defaultUserOptions), iv);
    }

    /**
     * For comment senders, whose type and gender come as text.
     */
    public static void setUserAvatar(String portraitUrl, String senderType, String gender, ImageView iv) {
        int g;
        // Integer.parseInt throws on null or non-numeric text, so "1" gives 1 (gray teacher
        // picture) while "", null or "x" give 0 (male teacher picture for staff).
        try {
            g = Integer.parseInt(gender);
        } catch (Exception e) {
            g = 0;
        }
        show(portraitUrl, userOptions(senderType, g, GroupApplication.defaultUserOptions), iv);
    }

    public static void setBureauAvatar(Users user, ImageView iv) {
        // The numeric user type is turned into text so it can be compared with the UserInfo type
        // constants; unmatched types get the bureau default.
        show(user.getPortrait(), userOptions(String.valueOf(user.getUtype()), user.getGender(),
                GroupApplication.defaultBureauOptions), iv);
    }

    public static void setChildAvatar(ChildInfo child, ImageView iv) {
        ImageInfo portrait = child.getPortrait();
        // A child's default goes by girl() alone, with no user type check.
        show(portrait == null ? null : portrait.getUrl(),
                child.girl() ? GroupApplication.defaultChildGirlOptions : GroupApplication.defaultChildOptions, iv);
    }

    /**
     * The default for a user type (UserInfo.USER_TYPE_*), else the fallback; for staff a gender of
     * 1 is female.
     */
    private static DisplayImageOptions userOptions(String userType, int gender, DisplayImageOptions fallback) {
        // equals is called on the constant, so a null userType matches nothing and returns the
        // fallback.
        if (UserInfo.USER_TYPE_FATHER.equals(userType)) {
            return GroupApplication.defaultDadOptions;
        } else if (UserInfo.USER_TYPE_MOTHER.equals(userType)) {
            return GroupApplication.defaultMomOptions;
        } else if (UserInfo.USER_TYPE_TEACHER.equals(userType) || UserInfo.USER_TYPE_MANAGER.equals(userType)
                || UserInfo.USER_TYPE_SCHOOL_MANAGER_STRING.equals(userType)) {
            // Any gender other than 1, such as 0 or 2, gives the male picture.
            return gender == 1 ? GroupApplication.defaultTeacherOptions_gray : GroupApplication.defaultTeacherMaleOptions;
        }
        return fallback;
    }

    private static void show(String url, DisplayImageOptions options, ImageView iv) {
        ImageLoader.getInstance().displayImage(url, iv, options);
    }
}
