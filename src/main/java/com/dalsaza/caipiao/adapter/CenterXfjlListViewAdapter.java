/*
 * Shows point-spending records grouped by day: each JSON object in mList becomes a header row when
 * its "date" string is in gList, and a record row with name, points spent, time and remaining
 * balance otherwise. Rows are filled only when the list passes no view to reuse. updateDataList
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

public class CenterXfjlListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Context mContext;

	private List<JSONObject> mList;

	/**
	 * Date strings that mark header rows; a record whose "date" matches one is drawn as that day's
	 * heading.
	 */
	private List<String> gList;

	public CenterXfjlListViewAdapter(Context context, List<JSONObject> list,
			List<String> gList) {
		this.mList = list;
		this.gList = gList;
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
							R.layout.center_xfjl_listview_item_tag, null);
					TextView name = (TextView) convertView
							.findViewById(R.id.center_xfjl_listview_item_tag_group);
					name.setText(date);
				} else {
					convertView = mInflater.inflate(
							R.layout.center_xfjl_listview_item, null);

					TextView name = (TextView) convertView
							.findViewById(R.id.center_xfjl_listview_item_name);
					name.setText(temp.getString("name"));

					TextView point = (TextView) convertView
							.findViewById(R.id.center_xfjl_listview_item_point);
					// The spent amount is shown negative, e.g. pay "30" becomes "-30点".
					point.setText("-" + temp.getString("pay") + "点");

					// payDate is a nested object whose "time" field is epoch milliseconds; only
					// hour and minute are shown.
					JSONObject date1 = (JSONObject) temp.get("payDate");
					Date operaDate = new Date();
					operaDate.setTime(date1.getLong("time"));

					TextView time = (TextView) convertView
							.findViewById(R.id.center_xfjl_listview_item_time);
					time.setText(DateUtil.toStr(operaDate, "HH:mm"));

					TextView balance = (TextView) convertView
							.findViewById(R.id.center_xfjl_listview_item_balance);
					balance.setText("剩余点数：" + temp.getString("balance"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
