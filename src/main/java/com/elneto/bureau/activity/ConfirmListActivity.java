/*
 * Builds two pages for one notice: the confirmed list and the unconfirmed list, each a fragment
 * given the notice id and a type value. A ViewPager holds them through an inner adapter that reads
 * fragmentList. The activity listens to page changes and moves the tab underline and the green
 * text to the page shown. Tapping either tab label turns the pager, which in turn fires
 * onPageSelected.
 */
package com.elneto.bureau.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.fragment.ConfirmFragment;
import com.elneto.bureau.fragment.UnConfirmFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Who confirmed a notice and who did not, started from NoticeDetail with "noticeId". Page 0 is
 * the confirmed list, page 1 the unconfirmed one.
 */
public class ConfirmListActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * The "type" sent with getConfirmList for each list.
     */
    private static final int TYPE_CONFIRMED = 1;
    private static final int TYPE_UNCONFIRMED = 0;

    private TextView tvConfirmed;
    private TextView tvUnConfirmed;
    private View tab1;
    private View tab2;
    private ViewPager viewPager;
    /**
     * Filled once in onCreate. Index 0 is the confirmed page and index 1 the unconfirmed one,
     * matching the setCurrentItem targets of the two tab labels.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_list);
        String noticeId = getIntent().getStringExtra("noticeId");
        tvConfirmed = (TextView) findViewById(R.id.tvConfirmed);
        tvUnConfirmed = (TextView) findViewById(R.id.tvUnConfirmed);
        tab1 = findViewById(R.id.confirm_tab1);
        tab2 = findViewById(R.id.confirm_tab2);
        viewPager = (ViewPager) findViewById(R.id.confirm_pager);

        // The order of these adds fixes the page positions, so swapping them would mismatch the
        // tab labels and onPageSelected.
        fragmentList.add(ConfirmFragment.newInstance(noticeId, TYPE_CONFIRMED));
        fragmentList.add(UnConfirmFragment.newInstance(noticeId, TYPE_UNCONFIRMED));
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(this);

        tvConfirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        tvUnConfirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        // The pager does not report its starting page to a listener added afterwards, so the first
        // tab's look is set here by hand.
        onPageSelected(0);
    }

    public void back(View view) {
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Any position other than 0 counts as the second page; with two pages that is position 1.
        boolean first = position == 0;
        tab1.setVisibility(first ? View.VISIBLE : View.INVISIBLE);
        tab2.setVisibility(first ? View.INVISIBLE : View.VISIBLE);
        tvConfirmed.setTextColor(getResources().getColor(first ? R.color.grass_green : R.color.black));
        tvUnConfirmed.setTextColor(getResources().getColor(first ? R.color.black : R.color.grass_green));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands back the prebuilt page for the position. FragmentPagerAdapter asks only when
            // its fragment manager holds no fragment for that position yet.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
