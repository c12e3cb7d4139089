package com.dalsaza.caipiao.ui.center;

import android.widget.BaseAdapter;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.CenterYgtjListViewAdapter;

/**
 * 已购推荐: the forecasts the member bought, under the day each was paid, with their picks.
 */
public class CenterYgtjActivity extends CenterBoughtActivity {

	public CenterYgtjActivity() {
		super(R.layout.activity_center_ygtj, R.id.center_ygtj_head_back_button, R.id.center_ygtj_listview,
				R.id.center_ygtj_refreshscrollview, "buy.ajx?buy_recommend_list", true);
	}

	@Override
	protected BaseAdapter createAdapter() {
		return new CenterYgtjListViewAdapter(this, mDataList, mGroupList);
	}
}
