/*
 * Builds the two-tab news section: inflates one page view per tab into a NoScrollViewPager,
 * switches pages from the radio group and hands each page view to the controller that fills its
 * list. Index 0 is the InfoActivity list and index 1 the ExplainActivity list.
 */
package com.dalsaza.caipiao.ui.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.TabPagerAdapter;
import com.dalsaza.caipiao.widget.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity {

	private static NoScrollViewPager mPager; // 页卡内容
	private static List<View> listViews; // Tab页面列表
	private static TabPagerAdapter tabPagerAdapter;

	private static RadioGroup mainTab;

	public static void init(final Context context, LayoutInflater mInflater, View view) {

		mPager = (NoScrollViewPager) view.findViewById(R.id.main_pager02_vPager);
		listViews = new ArrayList<View>();
		// List order sets the page indexes: 0 and 1 here match the setCurrentItem calls and the
		// init calls below.
		listViews.add(mInflater.inflate(R.layout.news_pager1, null));
		listViews.add(mInflater.inflate(R.layout.news_pager2, null));
		tabPagerAdapter = new TabPagerAdapter(listViews);
		mPager.setAdapter(tabPagerAdapter);

		mainTab = (RadioGroup) view.findViewById(R.id.main_pager02_tabbar_group);
		mainTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.main_pager02_tabbar01:
					// Passing false skips the scroll animation, so the tab switch is immediate.
					mPager.setCurrentItem(0, false);
					break;
				case R.id.main_pager02_tabbar02:
					mPager.setCurrentItem(1, false);
					break;
				default:
					break;
				}
			}
		});

		// Each controller finds its views inside the page it is given and starts its first load,
		// so both lists load now, before either tab is shown.
		InfoActivity.init(context, listViews.get(0));
		ExplainActivity.init(context, listViews.get(1));
	}
}
