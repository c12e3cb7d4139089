/*
 * Fills each row of a text list from one JSON record: its title and description, with the record
 * id kept as the title view's tag.
 */
package com.dalsaza.caipiao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalsaza.caipiao.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExplainListViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<JSONObject> mList;

	public ExplainListViewAdapter(Context c, List<JSONObject> list) {
		mList = list;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void updateDataList(List<JSONObject> list) {
		// Swaps the reference only; call notifyDataSetChanged afterwards to redraw.
		mList = list;
	}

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on each call; convertView is never reused.
		convertView = this.mInflater.inflate(R.layout.explain_listview_item,
				null);
		try {
			JSONObject val = this.mList.get(position);
			TextView title = (TextView) convertView
					.findViewById(R.id.explain_listview_item_title);
			title.setText(val.getString("title"));
			// The id is stored as the title's tag so a click handler can read it back from the
			// view.
			title.setTag(val.getString("id"));
			TextView descript = (TextView) convertView
					.findViewById(R.id.explain_listview_item_descript);
			descript.setText(val.getString("descript"));
		} catch (JSONException e) {
			// A missing key stops filling there, and the row is returned with whatever was already
			// set.
			e.printStackTrace();
		}
		return convertView;
	}
}
