/*
 * Loads the bureau's schools in the background, shows them as a checkbox list and returns the
 * picked schools to the calling screen. Picks are tracked three ways that must stay in step:
 * chooseSchools and checkNum in this activity, and GardenAdapter's static isSelected map keyed by
 * list position. On confirm the picks go back with RESULT_CODE. The map is also saved as one '1'
 * or '0' per position in default shared preferences under the key id. That string is read back by
 * getCheck after the next load finishes, once the adapter is set and the fallback string is built.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.GardenAdapter;
import com.elneto.bureau.api.ApiClient;
import com.elneto.bureau.api.Result;
import com.elneto.bureau.bean.HolderForCheckboxList;
import com.elneto.bureau.bean.School;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Description: 编辑-选择幼儿园
 */
public class ChooseGardenActivity extends BaseActivity {

    /**
     * Schools picked so far, in click order; sent back whole as the "chooseSchools" extra.
     */
    private List<School> chooseSchools;
    /**
     * Count of checked rows, raised or lowered on each toggle and set to the list size by
     * select-all.
     */
    private int checkNum;
    /**
     * Passed to setResult instead of RESULT_OK, so the caller must match this value.
     */
    final int RESULT_CODE = 1000;
    private ListView gardenList;
    private TextView gardenNum;
    private GardenAdapter gardenAdapter;
    private Button selectAll;
    private List<School> schoolsList;
    private SharedPreferences mPerferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Static flag read on the next load; when true it wipes every entry in the default preferences
     * once, then resets itself.
     */
    public static boolean NEED_CLEAR;
    /**
     * Preference key for the saved check string.
     */
    private String id;

    private String bureauId;
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.choose_garden_list);
        bureauId = getApp().getBureauId();
        gardenNum = (TextView) this.findViewById(R.id.garden_num);
        gardenList = (ListView) this.findViewById(R.id.garden_list);
        selectAll = (Button) this.findViewById(R.id.select_all);
        chooseSchools = new ArrayList<School>();
        mPerferences = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPerferences.edit();
        // bureauId becomes params[0] of the background fetch.
        getSchoolListTask = new GetSchoolListTask();
        getSchoolListTask.execute(bureauId);
        // Set after the task starts, but onPostExecute runs later on the main thread, so getCheck
        // still sees "1".
        id = "1";
        
        gardenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                HolderForCheckboxList hodler = (HolderForCheckboxList) view
                        .getTag();
                GardenAdapter gardenAdapter = (GardenAdapter)gardenList.getAdapter();
                hodler.gardenBox.toggle();
                // Keeps the adapter's map equal to the checkbox, since confim builds the saved
                // string from that map.
                gardenAdapter.isSelected.put(position, hodler.gardenBox.isChecked());
                if (hodler.gardenBox.isChecked() == true) {
                    checkNum++;
                    chooseSchools.add((School) gardenAdapter.getItem(position));
                } else {
                    checkNum--;
                    chooseSchools.remove((School) gardenAdapter.getItem(position));
                }
            }
        });
        selectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping before the fetch succeeds does nothing.
                if (schoolsList == null || gardenAdapter == null) {
                    return;
                }
                for (int i = 0; i < schoolsList.size(); i++) {
                    GardenAdapter.isSelected.put(i, true);
                }
                // Replaces the count and picks rather than adding to them, so earlier picks are
                // not counted twice.
                checkNum = schoolsList.size();
                chooseSchools.clear();
                chooseSchools.addAll(schoolsList);
                gardenAdapter.notifyDataSetChanged();
            }
        });
    }

    /** 返回按钮 */
    public void back(View view) {
        finish();
    }

    public void confim(View view) {
        Intent data = new Intent();
        // 存储选中个数并返回到上一activty,更新UI
        if (checkNum < 0)
            checkNum = 0;
        // Sent as a String, so the caller must parse it; e.g. 3 becomes "3".
        data.putExtra("checkNum", checkNum + "");
        // 存储已点击的Item
        data.putExtra("chooseSchools", (Serializable) chooseSchools);
        this.setResult(RESULT_CODE, data);
        String saveStr = "";
        if (schoolsList != null) {
            // One character per school in list order; with three schools where the first and third
            // are checked the string is "101".
            for (int i = 0; i < schoolsList.size(); i++) {
                if (GardenAdapter.getIsSelected().get(i)) {
                    saveStr += "1";
                } else {
                    saveStr += "0";
                }
            }
            saveCheck(String.valueOf(id), saveStr);
        }
        finish();
    }

    /**
     * Only turns positions on, never off. Positions beyond the end of the saved string stay
     * unchecked; the fallback is one '0' per school.
     */
    public void getCheck() {
        // 读取勾选框状态
        String savedStr = mPerferences.getString(String.valueOf(id), defaul);
        // Each '1' adds to checkNum and chooseSchools on top of what they already hold; e.g. "10"
        // with three schools checks only the first.
        for (int i = 0; i < schoolsList.size(); i++) {
            if (i < savedStr.length() && savedStr.charAt(i) == '1') {
                GardenAdapter.getIsSelected().put(i, true);
                checkNum++;
                chooseSchools.add(schoolsList.get(i));
            }
        }
    }

    public void saveCheck(String key, String savedStr) {
        // commit writes synchronously before confim calls finish.
        mEditor.putString(key, savedStr);
        mEditor.commit();
    }
    GetSchoolListTask getSchoolListTask;
    private class GetSchoolListTask extends AsyncTask<String, Integer, Result> {

        /**
         * When true the fetched result is ignored and the list is left unchanged.
         */
        boolean disabled;

        @Override
        protected Result doInBackground(String... params) {
            return fetchSchools(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            handleSchoolResult(result);
        }

        protected Result fetchSchools(String... params) {
            try {
                // Any exception during the call ends as a null result, which handleSchoolResult
                // skips.
                return ApiClient.getSchooList(getApp(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleSchoolResult(Result result) {
            if (!disabled) {
                // Only a non-null result with code "20004" fills the list; any other code leaves
                // the screen empty.
                if (result != null && result.getCode().equals("20004")) {
                    try {
                        schoolsList = new ArrayList<School>();
                        schoolsList = School.parse((JSONArray)(result.entity));
                        for (int i = 0; i < schoolsList.size(); i++) {
                            // Builds the fallback for getCheck, which must be complete before
                            // getCheck runs.
                            defaul += "0";
                            // Grows one '1' per school alongside defaul.
                            selectall += "1";
                        }
                        gardenAdapter = new GardenAdapter(ChooseGardenActivity.this, schoolsList);
                        gardenList.setAdapter(gardenAdapter);
                        gardenNum.setText("("+schoolsList.size()+")");
                        // The clear runs before getCheck, so after a wipe the string read back is
                        // the all-'0' fallback.
                        if (NEED_CLEAR) {
                            mEditor.clear();
                            mEditor.commit();
                            NEED_CLEAR = false;
                        }
                        getCheck();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (result != null && result.getCode().equals("20005")) {
                }
            }
            // Runs whether or not disabled is set.
            super.onPostExecute(result);
        }
    }
    private String defaul = "";
    private String selectall = "";
}
