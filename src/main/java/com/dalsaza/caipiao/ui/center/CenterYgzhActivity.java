package com.dalsaza.caipiao.ui.center;

import android.widget.BaseAdapter;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.JointListViewAdapter;

/**
 * 已购组合: the groups the member bought; a row shows or hides its matches.
 */
public class CenterYgzhActivity extends CenterBoughtActivity {

	public CenterYgzhActivity() {
		super(R.layout.activity_center_ygzh, R.id.center_ygzh_head_back_button, R.id.center_ygzh_listview,
				R.id.center_ygzh_refreshscrollview, "buy.ajx?buy_recommendgroup_list", false);
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new JointListViewAdapter(this, mDataList, listview, mPullRefreshScrollView);
	}
}
