/*
 * Shows attendance details for one school in a two-page ViewPager, with teacher attendance at
 * index 0 and class attendance at index 1, both built from the schoolId and schoolName extras. The
 * from extra picks the starting page, and the two tab labels switch pages on tap. onPageSelected
 * keeps the underline views and label colours in step with whichever page is showing.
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
import com.elneto.bureau.fragment.ClassAttendFragment;
import com.elneto.bureau.fragment.TeacherAttendFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 考勤详情
 * 
 */
public  class   AttendanceDetailActivity  extends 	BaseActivity implements ViewPager.OnPageChangeListener{

	/**
	 * 老师考勤
	 * 
	 */
	private TextView  tvTeacherAttend;
	/**
	 * 班级考勤
	 * 
	 */
	private TextView  tvClassAttend;
	
	/**
	 * 园所名字
	 */
	private TextView   tvGartenName;
	/**
	 * viewPager 的页面
	 */
	private List<Fragment> fragmentList = new ArrayList<Fragment>();
	private ViewPager   viewPager;
	
	private ViewPagerAdapter  adapter;
	
	private TeacherAttendFragment  teacherAttendFragment;	 //老师考勤
	private ClassAttendFragment    classAttendFragment;    //班级考勤
	private View   tab1;
	private View   tab2;
	
	
	private String   schoolId;
	private String   schoolName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_detail);
		schoolId = getIntent().getStringExtra("schoolId");
		schoolName = getIntent().getStringExtra("schoolName");
		// from must be non-null because initView calls equals on it; "child" opens the class page
		// and any other value opens the teacher page.
		from = getIntent().getStringExtra("from");
		findViews();
		initView();
	}
	private void findViews() {
		tvTeacherAttend = (TextView)  findViewById(R.id.tvTeacherAttend);
		tvClassAttend = (TextView) findViewById(R.id.tvClassAttend);
		tvGartenName  = (TextView)  findViewById(R.id.tvGartenName);
		viewPager = (ViewPager)  findViewById(R.id.viewPager);
		tab1 = (View) findViewById(R.id.tab1);
		tab2 = (View) findViewById(R.id.tab2);
	}
	/**
	 * 记录界面是从老师还是班级点击过来的
	 * teacher和child
	 */
	private String  from;
	private void  initView(){
		tvGartenName.setText(schoolName);
		teacherAttendFragment = TeacherAttendFragment.newInstance(schoolId,schoolName);
		classAttendFragment  = ClassAttendFragment.newInstance(schoolId,schoolName);
		// Insertion order fixes the page indices, teacher first and class second; the tab clicks,
		// the from handling and onPageSelected all rely on 0 and 1 meaning these.
		if(null != teacherAttendFragment){
			fragmentList.add(teacherAttendFragment);
		}
		if(classAttendFragment != null){
			if(classAttendFragment != null){
				fragmentList.add(classAttendFragment);
			}
		}
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(this);
		
		tvTeacherAttend.setOnClickListener(new View.OnClickListener() {  //老师考勤点击事件
			
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		tvClassAttend.setOnClickListener(new View.OnClickListener() {  //班级考勤点击事件
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});

		// Applies the same underline and colour state that onPageSelected sets for the chosen
		// page, so the tabs match the starting page.
		if (from.equals("child")){
			tab1.setVisibility(View.INVISIBLE);
			tab2.setVisibility(View.VISIBLE);
			tvTeacherAttend.setTextColor(getResources().getColor(R.color.black));
			tvClassAttend.setTextColor(getResources().getColor(R.color.grass_green));
			viewPager.setCurrentItem(1);
		}else{
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.INVISIBLE);
			tvTeacherAttend.setTextColor(getResources().getColor(R.color.grass_green));
			tvClassAttend.setTextColor(getResources().getColor(R.color.black));
			viewPager.setCurrentItem(0);
		}
	}
	
	
	/**
	 * 
	 * 返回
	 * @param v
	 */
	public void back(View v){
		// Public with a single View parameter, the signature Android requires for an onClick
		// handler named in a layout.
		finish();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		
	}
	@Override
	public void onPageSelected(int arg0) {
		// Only indices 0 and 1 are handled, matching the two fragments added in initView.
		if(arg0==0){
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.INVISIBLE);
			tvTeacherAttend.setTextColor(getResources().getColor(R.color.grass_green));
			tvClassAttend.setTextColor(getResources().getColor(R.color.black));
		}else if(arg0==1){
			tab1.setVisibility(View.INVISIBLE);
			tab2.setVisibility(View.VISIBLE);
			tvTeacherAttend.setTextColor(getResources().getColor(R.color.black));
			tvClassAttend.setTextColor(getResources().getColor(R.color.grass_green));
		}
	}
	
	
	/**
	 * Serves fragments straight from fragmentList, so page count and order follow that list.
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int arg0) {
			return fragmentList.get(arg0);
		}
		@Override
		public int getCount() {
			return fragmentList.size();
		}
	}
	
}
