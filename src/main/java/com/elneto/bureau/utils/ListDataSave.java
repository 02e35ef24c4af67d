package com.elneto.bureau.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A search history: a list of keywords kept in preferences as a JSON array, newest first.
 */
public class ListDataSave {

    private static final String DEFAULT_PREF_NAME = "searchHistory";
    private static final String KEY = "list";

    private final SharedPreferences preferences;

    public ListDataSave(Context context) {
        this(context, DEFAULT_PREF_NAME);
    }

    public ListDataSave(Context context, String prefName) {
        preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * The stored keywords, newest first, as a new list the caller may change.
     */
    public List<String> getDataList() {
        List<String> list = null;
        String json = preferences.getString(KEY, null);
        if (json != null) {
            try {
                list = new Gson().fromJson(json, new TypeToken<List<String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public void setDataList(List<String> list) {
        preferences.edit().putString(KEY, new Gson().toJson(list)).commit();
    }

    /**
     * Puts keyword at the head of the list; an earlier copy of it is removed.
     */
    public void setSaveItem(String keyword) {
        if (keyword == null) {
            return;
        }
        List<String> list = getDataList();
        list.remove(keyword);
        list.add(0, keyword);
        setDataList(list);
    }

    public void clear() {
        preferences.edit().remove(KEY).commit();
    }
}
