/*
 * Drives a paged list of method entries inside a pull-to-refresh scroll view, keeping all state in
 * static fields shared by every caller. init must run first: it creates the backing list, binds
 * the adapter and wires pull-down to GetDataTask and pull-up to AddDataTask. Both tasks and
 * refreshData set mCurrentPage and then call loadData, which requests that page of type 1, ten per
 * page, and appends only rows not already held. init fetches nothing itself, so the first page
 * comes only from refreshData or a pull gesture.
 */
package com.dalsaza.caipiao.ui.method;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.MethodListViewAdapter;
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

public class MethodActivity {

	private static Context mContext;
	private static PullToRefreshScrollView mPullRefreshScrollView;
	private static List<JSONObject> mDataList;
	private static MethodListViewAdapter methodAdapter;
	private static ListView listview;
	/**
	 * Page sent with the next request: reset to 1 by refreshData and by a pull-down, raised by one
	 * on each pull-up.
	 */
	private static int mCurrentPage = 1;

	public static void init(Context context, View view) {
		mContext = context;

		mDataList = new ArrayList<JSONObject>();

		// 获取listview，初始化listadapter
		listview = (ListView) view.findViewById(R.id.method_listview);
		methodAdapter = new MethodListViewAdapter(context, mDataList);
		listview.setAdapter(methodAdapter);

		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.method_scrollview);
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
	}

	/**
	 * Sends the page named by mCurrentPage at call time; mDataList and the adapter change only
	 * inside the listener, once the response arrives.
	 */
	public static void loadData() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", 1);
		params.put("count", 10);
		params.put("page", mCurrentPage);

		HttpUtil.getHttp("method.ajx?method_list", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Expects a body shaped {"res": {"datas": [...]}}; a missing key throws
					// JSONException, caught below, and the list stays as it was.
					JSONArray jsonObjects = (JSONArray) ((JSONObject) response.get("res")).get("datas");
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							// Skips entries ListViewUtil.containsId reports as already present, so
							// fetching the same page twice does not add its rows twice.
							if (!ListViewUtil.containsId(mDataList, jsonObjects.get(i))) {
								mDataList.add((JSONObject) jsonObjects.get(i));
							}
						}
					} else {
						// An empty page only shows the toast; the adapter is still refreshed and
						// the height recomputed below.
						UIHelper.ToastMessage(mContext, "很抱歉，没有更多数据！");
					}
					methodAdapter.updateDataList(mDataList);
					methodAdapter.notifyDataSetChanged();

					// Runs after the adapter is notified so the height is computed with the new
					// rows in place.
					ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Clearing before loading means the duplicate check in loadData compares against an empty
	 * list, so every row of page 1 is added.
	 */
	public static void refreshData() {
		mCurrentPage = 1;
		mDataList.clear();
		loadData();
	}

	/**
	 * Pull-down task: empties the list and returns to page 1 before loadData asks for it again.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			mDataList.clear();
			mCurrentPage = 1;
			// Notifying while the list is empty clears the visible rows before the new page
			// arrives.
			methodAdapter.notifyDataSetChanged();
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
	 * Pull-up task: asks for the next page; with ten per page, the third pull-up after a reset
	 * requests page 4, rows 31 to 40.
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
			// Ends the pull indicator once loadData has returned, whatever it found.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
