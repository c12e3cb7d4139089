/*
 * Shows recharge records grouped by day: each JSON object in mList becomes a header row when its
 * "date" string appears in gList, and a record row built from its name, amount, time and point
 * fields otherwise. Rows are filled only when the list passes no view to reuse. updateDataList
 * swaps the backing list, and the list redraws only after notifyDataSetChanged.
 */
package com.dalsaza.caipiao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterCzjlListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Context mContext;

	private List<JSONObject> mList;

	/**
	 * Date strings that mark header rows; a record whose "date" equals one of them is drawn as
	 * that day's heading with no record fields.
	 */
	private List<String> gList;

	public CenterCzjlListViewAdapter(Context context, List<JSONObject> list,
			List<String> glist) {
		this.mList = list;
		this.gList = glist;
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 更新listview数据
	 * 
	 * @param list
	 */
	public void updateDataList(List<JSONObject> list) {
		// Only the reference changes, so the shown rows stay as they are until
		// notifyDataSetChanged is called on this adapter.
		this.mList = list;
	}

	/**
	 * 获取当前数据
	 */
	public List<JSONObject> getMList() {
		return mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * getView fills a row only when it inflates it, and header and record rows differ, so the list
	 * is told not to hand a used row back for another position.
	 */
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject temp = mList.get(position);
			if (convertView == null) {
				String date = temp.getString("date");
				if (gList.contains(date)) {
					convertView = mInflater.inflate(
							R.layout.center_czjl_listview_item_tag, null);
					TextView name = (TextView) convertView
							.findViewById(R.id.center_czjl_listview_item_tag_group);
					name.setText(date);
				} else {
					convertView = mInflater.inflate(
							R.layout.center_czjl_listview_item, null);

					TextView name = (TextView) convertView
							.findViewById(R.id.center_czjl_listview_item_name);
					name.setText(temp.getString("name"));

					TextView pay = (TextView) convertView
							.findViewById(R.id.center_czjl_listview_item_pay);
					pay.setText(temp.getString("recharge") + "元");

					// The time arrives as a nested object whose "time" field holds epoch
					// milliseconds, and only hour and minute are shown.
					JSONObject date1 = (JSONObject) temp.get("rechargetDate");
					Date operaDate = new Date();
					operaDate.setTime(date1.getLong("time"));

					TextView time = (TextView) convertView
							.findViewById(R.id.center_czjl_listview_item_time);
					time.setText(DateUtil.toStr(operaDate, "HH:mm"));

					TextView balance = (TextView) convertView
							.findViewById(R.id.center_czjl_listview_item_balance);
					if (temp.getInt("ptype") == 2) {
						balance.setText("会员等级：" + temp.getString("remark"));
					} else {
						// With a giveaway the shown points are the sum, e.g. point 100 and
						// giveaway 20 give "充值点数：120"; without one the point string is shown as
						// stored.
						if (temp.getInt("giveaway") == 0)
							balance.setText("充值点数：" + temp.getString("point"));
						else
							balance.setText("充值点数："
									+ (temp.getInt("point") + temp
											.getInt("giveaway")));
					}

					// Checked last so it overrides the text set above: a system entry shows
					// sysremark as the name and only the given points, with the amount hidden.
					if (temp.getInt("sysflag") == 1) {
						name.setText(temp.getString("sysremark"));
						balance.setText("赠送点数：" + temp.getString("giveaway"));
						pay.setVisibility(View.GONE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
