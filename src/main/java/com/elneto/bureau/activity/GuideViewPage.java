/*
 * Builds one guide page for each entry of the guide_view_page_texts string array and shows them in
 * a ViewPager through ExpressionPagerAdapter. Only the last page shows its start button, which
 * opens LoginActivity and closes the guide.
 */
package com.elneto.bureau.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.adapter.ExpressionPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * First-run guide, started by SplashActivity when its launch counter is 0. The last page's
 * button opens the login screen.
 */
public class GuideViewPage extends BaseActivity {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_view_page);
        viewPager = (ViewPager) findViewById(R.id.guide_pager);
        String[] texts = getResources().getStringArray(R.array.guide_view_page_texts);
        List<View> views = new ArrayList<View>();
        LayoutInflater inflater = LayoutInflater.from(this);
        // With a three-entry array, pages 0 and 1 hide the button and page 2 shows it; an empty
        // array gives no pages and so no way on.
        for (int i = 0; i < texts.length; i++) {
            // Inflating against the pager without attaching gives the page the pager's layout
            // params; the adapter adds it to the pager later.
            View page = inflater.inflate(R.layout.item_guide_view_page, viewPager, false);
            ((TextView) page.findViewById(R.id.guide_text)).setText(texts[i]);
            Button start = (Button) page.findViewById(R.id.guide_start);
            // Only the last page carries the way on.
            if (i == texts.length - 1) {
                start.setVisibility(View.VISIBLE);
                start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toLogin();
                    }
                });
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no room on the page.
                start.setVisibility(View.GONE);
            }
            views.add(page);
        }
        viewPager.setAdapter(new ExpressionPagerAdapter(views));
    }

    private void toLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing removes the guide from the back stack, so Back from login does not return
        // here.
        finish();
    }
}
