/*
 * Displays the message layout with no logic of its own; back finishes the activity and returns to
 * the previous screen.
 */
package com.elneto.bureau.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.elneto.bureau.R;

public class MessageActivity extends AppCompatActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }
    
    public void back(View view) {
        finish();
    }

}
