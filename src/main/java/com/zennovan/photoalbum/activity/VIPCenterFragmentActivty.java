/*
 * Shows the VIP purchase screen as a row of tabs above a pager of VipBuyFragment pages, one per
 * row of tabTitles. onCreate reads the buy type and builds the titles, then creates the tab views,
 * the fragments and the listeners in that order. Tapping a tab moves the pager, and the pager's
 * page change listener then redraws every tab's selected state and bottom line. A static reference
 * to the live activity is set in onCreate, cleared in onDestroy and returned by getInstance,
 * through which setTabBarVisible can be reached.
 */
package com.zennovan.photoalbum.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.zennovan.photoalbum.R;
import com.zennovan.photoalbum.dutil.AppUtils;
import com.zennovan.photoalbum.dview.CanScrollViewPager;

import java.util.ArrayList;

public class VIPCenterFragmentActivty extends BaseActivityForPrivacy {

    /**
     * Set in onCreate and cleared in onDestroy; null outside that span.
     */
    private static VIPCenterFragmentActivty instance;

	/** 主控件 **/
	private LinearLayout tabContainer;
	private CanScrollViewPager viewPager;

	/** 主数据 **/
	public ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	/** 界面元素 **/
	private String[][] tabTitles;
	/**
	 * Starts at 0 and is updated only by onPageSelected; initTabs reads it to decide which tab is
	 * drawn selected first.
	 */
	private int currentIndex = 0;
	private int buyType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 引入自定义布局
		setContentView(R.layout.activity_vip_center);

        instance = this;
		// 获取外部传入参数
		Intent intent = getIntent();
		// Falls back to 1 when the launching intent has no intent_buy_type extra; the same value
		// goes into every fragment's arguments.
		buyType = intent.getIntExtra("intent_buy_type", 1);
		
		// 初始化默认数据
		tabTitles = new String[][] {
		    {getResources().getString(R.string.title_vip_info), "0"},
		    {getResources().getString(R.string.title_feature_not_developed), "1"},
        };
		
		// initContentViews must come first because it looks up tabContainer and viewPager;
		// listeners are attached last, so the setCurrentItem call in initPager does not reach
		// onPageSelected and the first highlight comes from initTabs instead.
		initContentViews();
		initTabs();
		initPager();
		initListeners();
	}

    private void initContentViews() {
        // 获取控件句柄
        backIcon.setVisibility(View.VISIBLE);

        titleText.setText(R.string.title_buy_vip);
        
        tabContainer = findViewById(R.id.f_tab_container);
        viewPager = findViewById(R.id.f_view_pager);
        // Swiping stays off until setTabBarVisible(1) turns it on.
        viewPager.setCanScroll(false);
    }

    /**
     * Returns null when no VIP center activity is alive.
     */
    public static VIPCenterFragmentActivty getInstance() {
	    return instance;
	}

	/**
	 * 初始化关联Fragment
	 */
	private void initPager() {
		for (int index = 0; index < tabTitles.length; index++) {
			// Each page gets a fresh fragment with the shared buy type and the type from its own
			// row, e.g. the row ending in "1" gives intent_type 1.
			Fragment fragment = new VipBuyFragment();
			Bundle args = new Bundle();
			args.putInt("intent_buy_type", buyType);
			args.putInt("intent_type", Integer.parseInt(tabTitles[index][1]));
			fragment.setArguments(args);
			// 加入Fragments
			fragments.add(fragment);
		}

		viewPager.setAdapter(new VipPagerAdapter(getSupportFragmentManager(), fragments));
		// With two pages, a limit of 2 keeps the other page retained while either one is shown.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(currentIndex, true);
	}

	/**
	 * 初始化Tabs
	 */
	private void initTabs() {
		// Clearing first keeps repeated calls from stacking duplicate tabs.
		tabContainer.removeAllViews();
		
		// Tab布局
		LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		// With the zero-width, weight-1 tab params above, every tab gets an equal share of the
		// row; the same two param objects are reused for all tabs.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		for (int index = 0; index < tabTitles.length; index++) {
			// 新增一个Tab到父控件
			RelativeLayout tab = new RelativeLayout(this);
			tab.setLayoutParams(tabLayoutParams);
			
			// 设置Tab上的文字
			TextView tabWord = new TextView(this);
			tabWord.setText(tabTitles[index][0]);
			tabWord.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tabWord.setTextColor(getResources().getColorStateList(R.color.text_color_tab_pic));
			// Fixed ids let onPageSelected find the title and line inside each tab; the ids repeat
			// across tabs, but each lookup is scoped to one tab.
			tabWord.setId(R.id.f_tab_icon_id);
			tabWord.setGravity(Gravity.CENTER);
			tabWord.setLayoutParams(lp);
			
			// 添加底部边框
			RelativeLayout.LayoutParams bottomParams =
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activityContext, 1.0F));
			// Unselected tabs get a 1 dp line pinned to the bottom; the selected tab's params are
			// swapped for a 2 dp line below.
			bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			TextView bottomLine = new TextView(activityContext);
			bottomLine.setId(R.id.f_tab_bottom_line);
			bottomLine.setBackgroundResource(R.color.list_divide);
			
			// 设置默认选中状态
			if (currentIndex == index) {
				// 设置选中状态
				tab.setSelected(true);
				// The title's color comes from a color state list, so its selected flag switches
				// the text color.
				tabWord.setSelected(true);
				bottomLine.setSelected(true);
				
				// 同步更新底部边框
				bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						AppUtils.dpToPx(activityContext, 2.0F));
				bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			bottomLine.setLayoutParams(bottomParams);

			// 设置点击事件
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This index is the child position, not the initTabs loop index; only the tab
					// identical to the tapped view is selected and the pager moves to its
					// position, while line thickness is left to onPageSelected.
					for (int index = 0; index < tabContainer.getChildCount(); index++) {
						View childView = tabContainer.getChildAt(index);
						if (childView != v) {
							childView.setSelected(false);
						} else {
							childView.setSelected(true);
							// 切换Pager
							viewPager.setCurrentItem(index, true);
						}
					}
				}
			});
			
			// 添加到父控件
			tab.addView(tabWord);
			tab.addView(bottomLine);
			tabContainer.addView(tab);
		}
	}

	/**
	 * 初始化监听器
	 */
	private void initListeners() {
	    backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a synthetic back key press and routes it through onKeyDown, so the icon
                // acts like the hardware back key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
	    
		// 滑动监听
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Runs for both swipes and tab taps, keeping currentIndex in step with the pager.
				currentIndex = position;
				
				for (int index = 0; index < tabContainer.getChildCount(); index++) {
					View tab = tabContainer.getChildAt(index);
					TextView tabWord = tab.findViewById(R.id.f_tab_icon_id);
					TextView bottomLine = tab.findViewById(R.id.f_tab_bottom_line);
					
					// 设置选中状态
					boolean selectState = false;
					RelativeLayout.LayoutParams bottomParams;
					// E.g. position 1: tab 0 gets a 1 dp line and is deselected, tab 1 gets a 2 dp
					// line and is selected.
					if (index == position) {
						selectState = true;
						// 同步更新底部边框
						bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								AppUtils.dpToPx(activityContext, 2.0F));
						bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					} else {
						// 设置不选中状态
						bottomParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(activityContext, 1.0F));
						bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					// Fresh params are assigned each time so the new height is applied on the next
					// layout.
					bottomLine.setLayoutParams(bottomParams);
					// Selecting a tab also selects its child views, so the title color follows
					// without a separate call.
					tab.setSelected(selectState);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Tab导航控件是否显示
	 * @param visibility 0不可显示，1可显示
	 */
	public void setTabBarVisible(int visibility) {
		// 是否禁止左右滑动
		if (visibility == 0) {
			// 0 hides the tab row and locks swiping, 1 shows it and unlocks swiping, and any other
			// value changes nothing.
			tabContainer.setVisibility(View.GONE);
			viewPager.setCanScroll(false);
		} else if (visibility == 1) {
			tabContainer.setVisibility(View.VISIBLE);
			viewPager.setCanScroll(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // After this, getInstance returns null instead of the destroyed activity.
        instance = null;
	}

	/** 关联Pager **/	
	public class VipPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		/**
		 * The constructor replaces this initial list with the activity's own list, so both refer
		 * to the same fragments.
		 */
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

		public VipPagerAdapter(FragmentManager supportFragmentManager, ArrayList<Fragment> fragments) {
			super(supportFragmentManager);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks for an item only when no fragment is attached yet for that
			// position, so a list entry is used on the first visit.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// The base returns POSITION_UNCHANGED, so existing pages are not rebuilt when the data
			// set changes.
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base reuses a fragment already added for this position and otherwise adds the
			// one from getItem.
			return super.instantiateItem(container, position);
		}
	}
}
