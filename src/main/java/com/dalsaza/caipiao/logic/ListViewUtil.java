package com.dalsaza.caipiao.logic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import org.json.JSONObject;

public class ListViewUtil {

	/**
	 * A ListView inside a ScrollView shows one row only; this sets its height to all its rows,
	 * their dividers and extra pixels.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, int extra) {
		ListAdapter adapter = listView.getAdapter();
		int height = extra;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			height += item.getMeasuredHeight() + (i > 0 ? listView.getDividerHeight() : 0);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height;
		listView.setLayoutParams(params);
	}

	/**
	 * Whether the list already holds an item with this one's id. Every reply is parsed into new
	 * objects, so List.contains, which compares references, never finds an item sent again.
	 */
	public static boolean containsId(List<JSONObject> list, Object item) {
		String id = ((JSONObject) item).optString("id");
		for (JSONObject each : list) {
			if (id.length() > 0 && id.equals(each.optString("id"))) {
				return true;
			}
		}
		return false;
	}
}
