/*
 * Drives the sports news list of the news section: a paged list of type-1 items, five per page,
 * inside a pull-to-refresh scroll view, with all state in static fields. init creates the list and
 * adapter, sends taps to the detail screen, maps pull-down to GetDataTask and pull-up to
 * AddDataTask, and loads page 1. The tasks set mCurrentPage, loadData requests that page, and the
 * response appends items whose ids are not yet present. Taps open the detail screen with the
 * caption "体育资讯".
 */
package com.dalsaza.caipiao.ui.news;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.InfoListViewAdapter;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.ListViewUtil;
import com.dalsaza.caipiao.logic.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity {

	private static Context mContext;
	private static PullToRefreshScrollView mPullRefreshScrollView;
	private static List<JSONObject> mDataList;
	private static InfoListViewAdapter infoAdapter;
	private static ListView listview;
	/**
	 * Page sent with the next request: set to 1 by a pull-down and raised by one on each pull-up.
	 */
	private static int mCurrentPage = 1;

	/**
	 * The item id is read from the tag on the row's title view, so every row the adapter builds
	 * needs that tag set.
	 */
	private static AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			TextView title = (TextView) view.findViewById(R.id.info_listview_item_title);
			// The caption passed here is the section title for this list; ExplainActivity passes
			// its own.
			UIHelper.showInfoDetailActivity(mContext, title.getTag().toString(), "体育资讯");
		}

	};

	public static void init(Context context, View view) {
		mContext = context;

		mDataList = new ArrayList<JSONObject>();

		// 获取listview，初始化listadapter
		listview = (ListView) view.findViewById(R.id.info_listview);
		infoAdapter = new InfoListViewAdapter(context, mDataList);
		listview.setAdapter(infoAdapter);
		listview.setOnItemClickListener(onItemClickListener);

		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.info_scrollview);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new GetDataTask().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new AddDataTask().execute();
			}
		});

		// Requests page 1 during init, so the list fills without a pull gesture.
		loadData();
	}

	private static void loadData() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", 1);
		// Five per page: page 3 covers items 11 to 15.
		params.put("count", 5);
		params.put("page", mCurrentPage);

		HttpUtil.getHttp("neww.ajx?news_list", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray jsonObjects = (JSONArray) ((JSONObject) response.get("res")).get("datas");

					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							// Adds only items ListViewUtil.containsId does not find among those
							// already held.
							if (!ListViewUtil.containsId(mDataList, jsonObjects.get(i))) {
								mDataList.add((JSONObject) jsonObjects.get(i));
							}
						}
					} else {
						// An empty page shows the toast and returns before the adapter update, so
						// nothing on screen changes.
						UIHelper.ToastMessage(mContext, "很抱歉，没有更多数据！");
						return;
					}

					infoAdapter.updateDataList(mDataList);
					infoAdapter.notifyDataSetChanged();

					// Runs after notifyDataSetChanged so the height is computed with the added
					// rows.
					ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Pull-down task: empties the list and resets to page 1 before reloading.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			mDataList.clear();
			mCurrentPage = 1;
			// Notifying while the list is empty clears the visible rows at once.
			infoAdapter.notifyDataSetChanged();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			loadData();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Pull-up task: moves to the next page, e.g. from page 2 (items 6 to 10) to page 3.
	 */
	private static class AddDataTask extends AsyncTask<Void, Void, String[]> {
		/** Runs on the main thread, where the pull-down also resets the page. */
		@Override
		protected void onPreExecute() {
			mCurrentPage++;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			loadData();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Stops the pull indicator once loadData has returned.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
