package com.dalsaza.caipiao.ui.center;

import android.widget.BaseAdapter;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.CenterYgzxListViewAdapter;

/**
 * 已购方法: the methods the member bought, under the day each was paid; a row opens its detail.
 */
public class CenterYgzxActivity extends CenterBoughtActivity {

	public CenterYgzxActivity() {
		super(R.layout.activity_center_ygzx, R.id.center_ygzx_head_back_button, R.id.center_ygzx_listview,
				R.id.center_ygzx_refreshscrollview, "buy.ajx?buy_method_list", true);
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new CenterYgzxListViewAdapter(this, mDataList, mGroupList);
	}
}
