/*
 * Carries a principal's user id, name and two portrait strings, filled from a JSON object by parse
 * and passed between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must handle the four strings in the same order for CREATOR to rebuild the same values.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Principal implements Parcelable {
    private String user_id;
    private String name;
    private String portrait_oss;
    private String portrait;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortrait_oss() {
        return portrait_oss;
    }

    public void setPortrait_oss(String portrait_oss) {
        this.portrait_oss = portrait_oss;
    }

    public String getPortrait() {
        return portrait;
    }

    public void setPortrait(String portrait) {
        this.portrait = portrait;
    }


    /**
     * Copies each key only when it is present. A JSONException is printed, and the partly filled
     * principal is still returned, so callers never get null from this method.
     */
    public static Principal parse(JSONObject object) {
        Principal principal = new Principal();
        try {
            if (object.has("user_id")) {
                principal.setUser_id(object.getString("user_id"));
            }
            if (object.has("name")) {
                principal.setName(object.getString("name"));
            }
            if (object.has("portrait_oss")) {
                principal.setPortrait_oss(object.getString("portrait_oss"));
            }
            if (object.has("portrait")) {
                principal.setPortrait(object.getString("portrait"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return principal;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_id);
        dest.writeString(this.name);
        dest.writeString(this.portrait_oss);
        dest.writeString(this.portrait);
    }

    public Principal() {
    }

    protected Principal(Parcel in) {
        this.user_id = in.readString();
        this.name = in.readString();
        this.portrait_oss = in.readString();
        this.portrait = in.readString();
    }

    /**
     * Used by the Android Parcel machinery to rebuild Principal objects through the protected
     * Parcel constructor and to create typed arrays.
     */
    public static final Parcelable.Creator<Principal> CREATOR = new Parcelable.Creator<Principal>() {
        @Override
        public Principal createFromParcel(Parcel source) {
            return new Principal(source);
        }

        @Override
        public Principal[] newArray(int size) {
            return new Principal[size];
        }
    };
}
