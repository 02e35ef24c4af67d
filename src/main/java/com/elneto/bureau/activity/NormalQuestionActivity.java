/*
 * Shows the common-questions layout and has no behaviour beyond inflating it; unlike the other
 * screens, it extends AppCompatActivity directly.
 */
package com.elneto.bureau.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elneto.bureau.R;

/**
 * 常见问题
 */
public class NormalQuestionActivity extends AppCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_question);
    }



}
