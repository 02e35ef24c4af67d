/*
 * Shows the users the app already holds as a contact list sorted by header, with a name filter, a
 * sidebar tied to the list, and a tap that opens a chat. All setup runs in onCreate. It copies
 * getApp().getUsers() into contactList, sorts that list and builds a ContactAdapter over it, then
 * wires the filter watcher and the click and touch listeners. Filtering fills selectList and
 * installs a new adapter over it, and item clicks read from whichever adapter is current.
 */
package com.elneto.bureau.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ContactAdapter;
import com.elneto.bureau.bean.Users;
import com.elneto.bureau.views.Sidebar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsListActivity extends BaseActivity {

    private Sidebar sidebar;
    private ListView listView;// 本地联系人其他群成员主页面
    private ContactAdapter adapter;
    private ProgressDialog dialog;
    private InputMethodManager inputMethodManager;
    private List<Users> contactList;
    private List<Users> commonUser;
    private String groupId;
    private EditText filterEdit;

    private List<Users> selectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_users);
        // When restored with isConflict set, onCreate stops right after setting the layout, so the
        // list stays empty and no listener is attached.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return;

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        groupId = getIntent().getStringExtra("groupId");
        listView = (ListView) findViewById(R.id.list);
        filterEdit = (EditText) findViewById(R.id.filter_edit);
        registerForContextMenu(listView);
        sidebar = (Sidebar) findViewById(R.id.sidebar);
        sidebar.setListView(listView);

        contactList = new ArrayList<Users>();
        selectList = new ArrayList<Users>();
        // 获取本地的联系人
        contactList.addAll(getApp().getUsers());

        // Contacts are ordered by comparing their header strings, so every user needs a non-null
        // header or the sort throws.
        Collections.sort(contactList, new Comparator<Users>() {
            @Override
            public int compare(Users lhs, Users rhs) {
                return lhs.getHeader().compareTo(rhs.getHeader());
            }
        });
        adapter = new ContactAdapter(this, R.layout.row_contact, contactList, sidebar);

        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = s.toString();
                // A non-blank key rebuilds selectList from case-sensitive substring matches on
                // user name and puts a fresh adapter over it. A blank key refills selectList with
                // every contact and notifies whichever adapter is current.
                if (key != null && !key.trim().equals("")) {
                    selectList.clear();
                    for (Users mUser : contactList) {
                        if(mUser.getUserName()!=null && mUser.getUserName().contains(key))
                            selectList.add(mUser);
                    }
                    adapter = new ContactAdapter(ContactsListActivity.this, R.layout.row_contact, selectList, sidebar);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else {
                    selectList.clear();
                    selectList.addAll(contactList);
                    adapter.notifyDataSetChanged();

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        listView.setAdapter(adapter);

        // 进入聊天页面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the current adapter, so a position in a filtered list maps
                // to the matching user.
                String emKey = adapter.getItem(position).getUid();
                // 判断该键值，是否为自己
                if (adapter.getItem(position).getUid().equals(getApp().getCurrentUser().getId())) {
                    Toast.makeText(ContactsListActivity.this, "不能和自己聊天", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = getApp().getIMKit().getChattingActivityIntent(emKey, "YOUR_APP_KEY");
                    startActivity(intent);
                }
            }
        });

        // 触摸列表时隐藏软键盘
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard on any touch unless the window's soft input mode is already
                // STATE_HIDDEN. Returning false leaves the touch to the list, so scrolling and
                // item clicks still work.
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });

        filterEdit = (EditText) findViewById(R.id.filter_edit);
        registerForContextMenu(listView);

    }

    public void back(View v) {
        finish();
    }

}
