/*
 * Holds one liked-by entry (an id, a name and an image URL) that parse builds from a JSON array.
 * It moves between Android components through the Parcelable pair writeToParcel and the Parcel
 * constructor, which must read the three strings in the same order they are written.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeInfo implements Parcelable,Serializable {
    String likeId;
    String mName;
    public String imgUrl;
    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLikeId() {
        return likeId;
    }

    public void setId(String likeId) {
        this.likeId = likeId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Builds one entry per array element, keeping array order. A key absent from an element leaves
     * its field null. getJSONObject throws if an element is not an object, so one bad element
     * fails the whole list.
     */
    public static List<LikeInfo> parse(JSONArray array) throws Exception {
        List<LikeInfo> ret = new ArrayList<LikeInfo>();
        for (int i = 0; i<array.length(); i++)
        {
            LikeInfo info = new LikeInfo();
            JSONObject object = array.getJSONObject(i);
            if(object.has("user_id"))
                info.likeId = object.getString("user_id");
            if(object.has("name"))
                info.mName = object.getString("name");
            if(object.has("user_portrait"))
                info.imgUrl = object.getString("user_portrait");
            ret.add(info);
        }

        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order likeId, mName, imgUrl must match the reads in the Parcel constructor, so a new
        // field goes at the same position in both.
        dest.writeString(this.likeId);
        dest.writeString(this.mName);
        dest.writeString(this.imgUrl);
    }

    public LikeInfo() {
    }

    protected LikeInfo(Parcel in) {
        this.likeId = in.readString();
        this.mName = in.readString();
        this.imgUrl = in.readString();
    }

    public static final Parcelable.Creator<LikeInfo> CREATOR = new Parcelable.Creator<LikeInfo>() {
        @Override
        public LikeInfo createFromParcel(Parcel source) {
            return new LikeInfo(source);
        }

        @Override
        public LikeInfo[] newArray(int size) {
            return new LikeInfo[size];
        }
    };
}
