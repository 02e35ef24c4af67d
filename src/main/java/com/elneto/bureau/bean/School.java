/*
 * Holds one school parsed from a server JSON object, including its nested principal and class
 * list, plus UI state for selection and unread marks. parse(JSONObject) copies each present key
 * and hands the principal and class entries to Principal.parse and Class.parse. It catches any
 * error and returns a partly filled school. The school travels between components as a Parcelable,
 * whose write and read order must match. It is also Serializable, and that path skips the
 * transient principal and class list.
 */
package com.elneto.bureau.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class School implements Parcelable, java.io.Serializable {
    private String name;
    private String school_id;
    private String principal_name;
    private int classnumber;
    private int teachernumber;
    private int childnumber;
    private String contact_phone;
    private String address;
    private String principal_id;
    private String province_name;
    private String city_name;
    private String county_name;
    /**
     * Selection flag read by both isSelected and selected; package-private, and carried through
     * the Parcel as a single byte.
     */
    boolean mSelected;
    /**
     * transient keeps classes and principal out of Java serialization. Field initializers do not
     * run on deserialization, so both come back null on that path. The Parcel path writes and
     * restores both.
     */
    private transient List<Class> classes = new ArrayList<Class>();
    private transient Principal principal;
    /**
     * Holds the count from whichever of notice_number, album_number and consensus_number parse
     * reads last.
     */
    private int infoNum;

    /**
     * Set by parse only when unread equals 1. It is not written to the Parcel, so a School rebuilt
     * from one has unRead false.
     */
    private boolean unRead;

    /**
     * 未读消息
     */
    public boolean isUnRead() {
        return unRead;
    }

    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
    }

    /**
     * 选择
     */
    public boolean isSelected() {
        return mSelected;
    }

    public boolean selected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchool_id() {
        return school_id;
    }

    public void setSchool_id(String school_id) {
        this.school_id = school_id;
    }

    public String getPrincipal_name() {
        return principal_name;
    }

    public void setPrincipal_name(String principal_name) {
        this.principal_name = principal_name;
    }

    public int getClassnumber() {
        return classnumber;
    }

    public void setClassnumber(int classnumber) {
        this.classnumber = classnumber;
    }

    public int getTeachernumber() {
        return teachernumber;
    }

    public void setTeachernumber(int teachernumber) {
        this.teachernumber = teachernumber;
    }

    public int getChildnumber() {
        return childnumber;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public void setContact_phone(String contact_phone) {
        this.contact_phone = contact_phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPrincipal_id() {
        return principal_id;
    }

    public void setPrincipal_id(String principal_id) {
        this.principal_id = principal_id;
    }

    public String getProvince_name() {
        return province_name;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public String getCounty_name() {
        return county_name;
    }

    public void setCounty_name(String county_name) {
        this.county_name = county_name;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    public List<Class> getClasses() {
        return classes;
    }

    public void setClasses(List<Class> classes) {
        this.classes = classes;
    }

    public void setChildnumber(int childnumber) {
        this.childnumber = childnumber;
    }

    /**
     * Copies each present key in turn. If any step throws, the remaining keys are skipped, the
     * stack trace is printed and the partly filled school is returned, so the result is never
     * null.
     */
    public static School parse(JSONObject object) {
        School school = new School();
        try {
            if (object.has("name")) {
                school.setName(object.getString("name"));
            }
            if (object.has("school_id")) {
                school.setSchool_id(object.getString("school_id"));
            }
            // school_name is read after name, so when both keys are present school_name wins.
            if (object.has("school_name")) {
                school.setName(object.getString("school_name"));
            }
            if (object.has("principal_name")) {
                school.setPrincipal_name(object.getString("principal_name"));
            }
            if (object.has("classnumber")) {
                school.setClassnumber(object.getInt("classnumber"));
            }
            if (object.has("teachernumber")) {
                school.setTeachernumber(object.getInt("teachernumber"));
            }
            if (object.has("childnumber")) {
                school.setChildnumber(object.getInt("childnumber"));
            }
            if (object.has("contact_phone")) {
                school.setContact_phone(object.getString("contact_phone"));
            }
            if (object.has("address")) {
                school.setAddress(object.getString("address"));
            }
            if (object.has("principal_id")) {
                school.setPrincipal_id(object.getString("principal_id"));
            }
            if (object.has("province_name")) {
                school.setProvince_name(object.getString("province_name"));
            }
            if (object.has("city_name")) {
                school.setCity_name(object.getString("city_name"));
            }
            if (object.has("county_name")) {
                school.setCounty_name(object.getString("county_name"));
            }
            if (object.has("principal")) {
                // Principal.parse always returns an object, so a present principal key always
                // yields a non-null principal.
                school.setPrincipal(Principal.parse(object.getJSONObject("principal")));
            }
            if (object.has("class")) {
                JSONArray array = object.getJSONArray("class");
                // Appends to the list created by the field initializer rather than replacing it.
                school.getClasses().addAll(Class.parse(array));
            }
            // The three counts share infoNum, and later keys overwrite earlier ones. With
            // notice_number 3 and consensus_number 7 both present, infoNum ends as 7.
            if (object.has("notice_number")) {
                school.infoNum = object.getInt("notice_number");
            }
            if (object.has("album_number")) {
                school.infoNum = object.getInt("album_number");
            }
            if (object.has("consensus_number")) {
                school.infoNum = object.getInt("consensus_number");
            }

            if (object.has("unread")) {
                int value = object.getInt("unread");
                // Only exactly 1 counts as unread; 0, 2 or any other number leaves unRead false.
                school.unRead = (value == 1);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return school;
    }


    /**
     * Errors inside parse(JSONObject) are caught per element. An element that is not a JSON object
     * makes getJSONObject throw, which aborts the whole list.
     */
    public static List<School> parse(JSONArray array) throws Exception {
        List<School> retValue = new ArrayList<School>();
        for (int i = 0; i < array.length(); i++) {
            School sch = parse(array.getJSONObject(i));
            retValue.add(sch);
        }
        return retValue;
    }

    public int getInfoNum() {
        return infoNum;
    }

    public void setInfoNum(int infoNum) {
        this.infoNum = infoNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.school_id);
        dest.writeString(this.principal_name);
        dest.writeInt(this.classnumber);
        dest.writeInt(this.teachernumber);
        dest.writeInt(this.childnumber);
        dest.writeString(this.contact_phone);
        dest.writeString(this.address);
        dest.writeString(this.principal_id);
        dest.writeString(this.province_name);
        dest.writeString(this.city_name);
        dest.writeString(this.county_name);
        dest.writeParcelable(this.principal, flags);
        dest.writeList(this.classes);
        // The boolean is stored as one byte, 1 for true, and read back as true for any nonzero
        // byte.
        dest.writeByte(this.mSelected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.infoNum);
    }

    public School() {
    }

    protected School(Parcel in) {
        this.name = in.readString();
        this.school_id = in.readString();
        this.principal_name = in.readString();
        this.classnumber = in.readInt();
        this.teachernumber = in.readInt();
        this.childnumber = in.readInt();
        this.contact_phone = in.readString();
        this.address = in.readString();
        this.principal_id = in.readString();
        this.province_name = in.readString();
        this.city_name = in.readString();
        this.county_name = in.readString();
        // Principal's class loader lets the Parcel find Principal's CREATOR when rebuilding the
        // nested object.
        this.principal = in.readParcelable(Principal.class.getClassLoader());
        // A fresh list is created first because readList adds into the list it is given and does
        // not allocate one.
        this.classes = new ArrayList<Class>();
        in.readList(this.classes, Class.class.getClassLoader());
        this.mSelected = in.readByte() != 0;
        this.infoNum = in.readInt();
    }

    /**
     * Used by the Android Parcel machinery to rebuild School objects through the protected Parcel
     * constructor and to create typed arrays.
     */
    public static final Parcelable.Creator<School> CREATOR = new Parcelable.Creator<School>() {
        @Override
        public School createFromParcel(Parcel source) {
            return new School(source);
        }

        @Override
        public School[] newArray(int size) {
            return new School[size];
        }
    };
}
