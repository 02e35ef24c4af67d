/*
 * Hosts two pages in a swipeable pager, the uploading list at position 0 and the finished list at
 * position 1, and switches the top and bottom bars between a normal mode and a selection mode.
 * Both fragments are handed to SyncManager as listeners and also kept in fragmentList, which the
 * pager adapter serves. publish opens a menu whose check item calls checkOnClick for the current
 * page, locks paging and records that page's fragment as deleteInterface. The cancel, delete and
 * pause buttons call cancelOnClick to restore the normal mode. Check-all and uncheck forward to
 * the current page's fragment, and setChooseCount puts the selected count in the title.
 */
package com.elneto.bureau.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.mobileim.appmonitor.tiptool.DensityUtil;
import com.elneto.bureau.BaseActivity;
import com.elneto.bureau.R;
import com.elneto.bureau.db.SyncManager;
import com.elneto.bureau.fragment.UpFinishFragment;
import com.elneto.bureau.fragment.UpLoadingFragment;
import com.elneto.bureau.interfacepackage.OnChooseCountListener;
import com.elneto.bureau.utils.DisplayUtils;
import com.elneto.bureau.views.UploadViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TransmissionActivity extends BaseActivity implements ViewPager.OnPageChangeListener, OnChooseCountListener{
	private TextView tvLoading,tvFinish,choose_count;
	private View tab1,tab2;
	private TextView name;
	private UploadViewPager pager;
	private ViewPagerAdapter adapter;
	private Button btCancel,btCheckAll,btDelete,btNoCheck,btPause;
	private View btline;
	private PopupWindow popupWindow, popupWindow2;
	private View container_publish,back;
	private View flDelete;
	private View top_bar;
	/**
	 * Weak handles to the two pages, passed to SyncManager; every use checks both the reference
	 * and get() for null.
	 */
	private WeakReference<UpFinishFragment> upFinishFragment;
	private WeakReference<UpLoadingFragment> upLoadingFragment;
	/**
	 * Pages in pager order, uploading then finished; the adapter reads positions and count
	 * straight from this list.
	 */
	private List<Fragment> fragmentList = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transmission);
		findViews();
		initView();
	}
	private void findViews() {
		name = (TextView)findViewById(R.id.name);
		choose_count = (TextView)findViewById(R.id.choose_count);
		tvLoading = (TextView)findViewById(R.id.tvLoading);
		tvFinish = (TextView)findViewById(R.id.tvFinish);
		pager = (UploadViewPager)findViewById(R.id.viewPager);
		tvLoading = (TextView)findViewById(R.id.tvLoading);
		tvFinish = (TextView)findViewById(R.id.tvFinish);
		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		
		container_publish = findViewById(R.id.container_publish);
		btCancel = (Button)findViewById(R.id.btCancel);
		btCheckAll = (Button)findViewById(R.id.btCheckAll);
		back = findViewById(R.id.back);
		flDelete = findViewById(R.id.flDelete);
		btDelete = (Button)findViewById(R.id.btDelete);
		btNoCheck = (Button)findViewById(R.id.btNoCheck);
		btPause = (Button)findViewById(R.id.btPause);
		btline = findViewById(R.id.btline);
		top_bar = findViewById(R.id.top_bar);
		WindowManager wManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);  
		Display display=wManager.getDefaultDisplay();
		// Half the screen width in pixels, so each tab indicator spans exactly one of the two
		// tabs; a 1080-pixel-wide screen gives 540.
		int screenWidth = display.getWidth()/2;
		ViewGroup.LayoutParams layoutParams1 = tab1.getLayoutParams();
		layoutParams1.width = screenWidth;  //设置当前控件布局的宽度 
		layoutParams1.height = 5;  //设置当前控件布局的高度 
		tab1.setLayoutParams(layoutParams1);
		
		ViewGroup.LayoutParams layoutParams2 = tab2.getLayoutParams();
		layoutParams2.width = screenWidth;  //设置当前控件布局的宽度 
		layoutParams2.height = 5;  //设置当前控件布局的高度 
		tab2.setLayoutParams(layoutParams2);
		
		
	}
	private void initView() {
		SyncManager syncManager = SyncManager.getInstance();
		try {
			// Only weak references are kept here, but fragmentList holds the same instances
			// strongly, so they live as long as this activity.
			// After recreation the fragment manager has already restored the pages under the
			// pager's tags, so those instances are reused instead of building new ones.
			Fragment restoredLoading = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":0");
			Fragment restoredFinish = getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1");
			upLoadingFragment = new WeakReference<UpLoadingFragment>(restoredLoading instanceof UpLoadingFragment
					? (UpLoadingFragment) restoredLoading : UpLoadingFragment.newInstance());
			upFinishFragment = new WeakReference<UpFinishFragment>(restoredFinish instanceof UpFinishFragment
					? (UpFinishFragment) restoredFinish : UpFinishFragment.newInstance());
		} catch (Exception e) {
			// If building the pages throws, a reference can stay null; the checks below then leave
			// fragmentList short, and the pager gets fewer pages.
			Log.e("初始化fragment", e.toString());
		}
		// SyncManager receives the weak references themselves, not the fragments.
		syncManager.setListener(upLoadingFragment, upFinishFragment);
		
		if (upLoadingFragment != null && upLoadingFragment.get() != null) {
			fragmentList.add(upLoadingFragment.get());
		}
		if (upFinishFragment != null && upFinishFragment.get() != null) {
			fragmentList.add(upFinishFragment.get());
		}
		
		if (fragmentList != null) {
			adapter = new ViewPagerAdapter(getSupportFragmentManager());
			pager.setAdapter(adapter);
		}
		
		// onPageSelected recolours the tab labels and swaps the indicator on each page change.
		pager.setOnPageChangeListener(this);
		tvLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				pager.setCurrentItem(0);
			}
		});
		tvFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				pager.setCurrentItem(1);
			}
		});
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Paging is locked in selection mode, so the current item is the page that entered
				// it, and that page is the one returned to normal mode.
				if (pager.getCurrentItem() == 0) {
					if (upLoadingFragment != null && upLoadingFragment.get() != null) {
						upLoadingFragment.get().setShowCheck(false);
					}
					cancelOnClick(0);
				} else if (pager.getCurrentItem() == 1) {
					if (upFinishFragment != null && upFinishFragment.get() != null) {
						upFinishFragment.get().setShowCheck(false);
					}
					cancelOnClick(1);
				}
			}
		});
		
		btDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The page's delete callback runs before setShowCheck(false) and before the
				// setCheckAll(false) inside cancelOnClick, so it acts on the selection as it
				// stood.
				if (deleteInterface != null) {
					deleteInterface.setDeleteListener();
				}
				if (pager.getCurrentItem() == 0) {
					if (upLoadingFragment != null && upLoadingFragment.get() != null) {
						upLoadingFragment.get().setShowCheck(false);
					}
					cancelOnClick(0);
				} else if (pager.getCurrentItem() == 1) {
					if (upFinishFragment != null && upFinishFragment.get() != null) {
						upFinishFragment.get().setShowCheck(false);
					}
					cancelOnClick(1);
				}
				
			}
		});
		
		btCheckAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Check-all and uncheck swap visibility, so only one of the two buttons shows at a
				// time.
				btNoCheck.setVisibility(View.VISIBLE);
				btCheckAll.setVisibility(View.GONE);
				if (pager.getCurrentItem() == 0) {
					if (upLoadingFragment != null && upLoadingFragment.get() != null) {
						upLoadingFragment.get().setCheckAll(true);
					}
				} else if (pager.getCurrentItem() == 1) {
					if (upFinishFragment != null && upFinishFragment.get() != null) {
						upFinishFragment.get().setCheckAll(true);
					}
				}
				
			}
		});
		
		btNoCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btNoCheck.setVisibility(View.GONE);
				btCheckAll.setVisibility(View.VISIBLE);
				if (pager.getCurrentItem() == 0) {
					if (upLoadingFragment != null && upLoadingFragment.get() != null) {
						upLoadingFragment.get().setCheckAll(false);
					}
				} else if (pager.getCurrentItem() == 1) {
					if (upFinishFragment != null && upFinishFragment.get() != null) {
						upFinishFragment.get().setCheckAll(false);
					}
				}
				
			}
		});
		
		btPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pause is visible only while page 0 is in selection mode (see checkOnClick), so
				// it stops the uploading page and restores normal mode for page 0 only.
				if (upLoadingFragment != null && upLoadingFragment.get() != null) {
					upLoadingFragment.get().stop();
					upLoadingFragment.get().setShowCheck(false);
				}
				cancelOnClick(0);
				
			}
		});
		
	}
	
	/**
	 * Set from the menu to the fragment of the page entering selection mode; btDelete calls it.
	 */
	public void setDeleteInterfaceListener(DeleteInterface deleteInterface) {
		this.deleteInterface = deleteInterface;
	}
	
	public void publish2(View v) {
		
	}
	public void publish(View v) {
		View popView=LayoutInflater.from(this).inflate(R.layout.popu_menu2, null);
		popupWindow = new PopupWindow(popView,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		// On older platform versions a PopupWindow closes on an outside touch only when it has a
		// background, so an empty drawable is set; together with focusable, this also lets back
		// close it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(v);
		
		popView.findViewById(R.id.tvCheck).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() == 0) {
					// The current page's fragment must implement DeleteInterface, as this cast
					// requires.
					setDeleteInterfaceListener((DeleteInterface) upLoadingFragment.get());
					if (upLoadingFragment != null && upLoadingFragment.get() != null) {
						upLoadingFragment.get().setShowCheck(true);
					}
					checkOnClick(0);
				} else if (pager.getCurrentItem() == 1) {
					setDeleteInterfaceListener((DeleteInterface) upFinishFragment.get());
					if (upFinishFragment != null && upFinishFragment.get() != null) {
						upFinishFragment.get().setShowCheck(true);
					}
					checkOnClick(1);
				}
				// Paging and tab taps stay locked until cancelOnClick unlocks them, so the page in
				// selection mode stays on screen.
				pager.setScanScroll(false);
				tvLoading.setClickable(false);
				tvFinish.setClickable(false);
				popupWindow.dismiss();
			}
		});
	}
	
	
	/**
	 * Serves the fragments already built in fragmentList instead of creating them. The pager tags
	 * each fragment by its position, and initView uses those tags to find the fragments after
	 * recreation.
	 */
	private class ViewPagerAdapter extends FragmentPagerAdapter{

        public ViewPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
	
	/**
	 * Leaves selection mode: shows the title and normal bar, unlocks paging and tabs, resets the
	 * pager to a 90dp top margin with no bottom margin, and clears check-all on page num.
	 */
	private void cancelOnClick(int num) {
		name.setVisibility(View.VISIBLE);
		choose_count.setVisibility(View.GONE);
		pager.setScanScroll(true);
		tvLoading.setClickable(true);
		tvFinish.setClickable(true);
		back.setVisibility(View.VISIBLE);
		container_publish.setVisibility(View.VISIBLE);
		btCancel.setVisibility(View.GONE);
		btCheckAll.setVisibility(View.GONE);
		flDelete.setVisibility(View.GONE);
		btNoCheck.setVisibility(View.GONE);
		top_bar.setBackgroundResource(R.color.grass_green);
		android.widget.RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams1.setMargins(0, DisplayUtils.Dp2Px(getApp(), 90.0F), 0, 0);
		pager.setLayoutParams(layoutParams1);
		
		
		if (num == 0) {
			if (upLoadingFragment != null && upLoadingFragment.get() != null) {
				upLoadingFragment.get().setCheckAll(false);
			}
		} else if (num == 1) {
			if (upFinishFragment != null && upFinishFragment.get() != null) {
				upFinishFragment.get().setCheckAll(false);
			}
		}
		
	}
	
	/**
	 * Enters selection mode for page num. Pause and its divider appear only for page 0, the
	 * uploading page. The pager gets a 50dp bottom margin while the flDelete bar is visible.
	 */
	private void checkOnClick(int num) {
		name.setVisibility(View.GONE);
		choose_count.setVisibility(View.VISIBLE);
		
		back.setVisibility(View.GONE);
		container_publish.setVisibility(View.GONE);
		btCancel.setVisibility(View.VISIBLE);
		btCheckAll.setVisibility(View.VISIBLE);
		flDelete.setVisibility(View.VISIBLE);
		btNoCheck.setVisibility(View.GONE);
		top_bar.setBackgroundResource(R.color.common_text);
		if (num == 0) {
			btPause.setVisibility(View.VISIBLE);
			btline.setVisibility(View.VISIBLE);
		} else if (num == 1) {
			btPause.setVisibility(View.GONE);
			btline.setVisibility(View.GONE);
		}
		android.widget.RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams1.setMargins(0, DensityUtil.dip2px(getApp(), 90.0F), 0, DensityUtil.dip2px(getApp(), 50.0F));
		pager.setLayoutParams(layoutParams1);
		
	}

	@Override
	public void setChooseCount(int maxCount) {
		// Shows the number of selected items; a count of 3 renders as 已选中3个.
		choose_count.setText("已选中" + maxCount + "个");
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	public void back(View v) {
		finish();
	}
	@Override
	public void onPageSelected(int index) {
		// Index 0 shows the left indicator and colours the uploading label green, and index 1 does
		// the reverse; any other index changes nothing.
		if(index == 0){
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.GONE);
			tvLoading.setTextColor(getResources().getColor(R.color.grass_green));
			tvFinish.setTextColor(getResources().getColor(R.color.black));
		}else if(index == 1){
			tab1.setVisibility(View.GONE);
			tab2.setVisibility(View.VISIBLE);
			tvLoading.setTextColor(getResources().getColor(R.color.black));
			tvFinish.setTextColor(getResources().getColor(R.color.grass_green));
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	/**
	 * Callback supplied by the page in selection mode; btDelete calls setDeleteListener on it
	 * before selection mode is left.
	 */
	public interface DeleteInterface {
		
		void setDeleteListener();
	}
	private DeleteInterface deleteInterface;
}
