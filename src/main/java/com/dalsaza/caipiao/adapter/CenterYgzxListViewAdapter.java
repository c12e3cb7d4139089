/*
 * Lists items grouped by day: each JSON object in mList becomes a header row when its "date"
 * string is in gList, and a row with title, price and a button otherwise. Only rows whose lookup
 * is 1 get a button that opens the detail screen for the item's id. Rows are filled only when the
 * list passes no view to reuse, and updateDataList swaps the list without redrawing it.
 */
package com.dalsaza.caipiao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.logic.UIHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterYgzxListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Context mContext;

	private List<JSONObject> mList;

	/**
	 * Date strings that mark header rows; a record whose "date" matches one is drawn as that day's
	 * heading.
	 */
	private List<String> gList;

	public CenterYgzxListViewAdapter(Context context, List<JSONObject> list,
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
							R.layout.center_ygzx_listview_item_tag, null);
					TextView name = (TextView) convertView
							.findViewById(R.id.center_ygzx_listview_item_tag_group);
					name.setText(date);
				} else {
					convertView = mInflater.inflate(
							R.layout.method_listview_item, null);

					TextView name = (TextView) convertView
							.findViewById(R.id.method_listview_item_textview);
					name.setText(temp.getString("title"));
					name.setTag(temp.getString("id"));

					TextView point = (TextView) convertView
							.findViewById(R.id.method_listview_item_point);
					point.setText("支付" + temp.getString("point") + "点");

					Button button = (Button) convertView
							.findViewById(R.id.method_listview_item_button);
					// The id travels on the button's tag, and the click handler reads it back from
					// the clicked view to pick which detail to open.
					button.setTag(temp.getString("id"));
					// Only lookup 1 rows get a listener and hide the price; other rows keep the
					// layout's button text and get no click handler here.
					if (temp.getInt("lookup") == 1) {
						button.setText("查看详情");
						button.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								UIHelper.showMethodDetailActivity(mContext, v
										.getTag().toString());
							}
						});
						point.setVisibility(View.GONE);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
