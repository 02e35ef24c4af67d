/*
 * Shows an enrollment menu of three text entries, and each one opens its own screen with a plain
 * intent: school, info or count. back simply closes this screen.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;

public class EnrollActivity extends BaseActivity {
    private TextView shoolTextView,enrollTextView,counTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enroll);
        // findView must come first, because viewClick attaches listeners to the fields it sets.
        findView();
        viewClick();
    }

    private void viewClick() {
        shoolTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intents carry no extras, so each target screen starts without any data from
                // this menu.
                Intent intent = new Intent(EnrollActivity.this,EnrollSchoolActivity.class);
                startActivity(intent);
            }
        });
        enrollTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnrollActivity.this,EnrollInfoActivity.class);
                startActivity(intent);
            }
        });
        counTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnrollActivity.this,EnrollCountActivity.class);
                startActivity(intent);
            }
        });
    }

    private void findView() {
        shoolTextView = (TextView) findViewById(R.id.shoolTextView);
        enrollTextView = (TextView) findViewById(R.id.enrollTextView);
        counTextView = (TextView) findViewById(R.id.counTextView);
    }

    /**
     * 回到上一页
     */
    public void back(View view) {
        this.finish();
    }
}
