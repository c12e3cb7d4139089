/*
 * Drives the guide list of the news section: a paged list of type-2 items inside a pull-to-refresh
 * scroll view, held in static fields shared by every call. init builds the list and adapter, wires
 * taps to the detail screen and the pull gestures to GetDataTask and AddDataTask, then loads the
 * first page. Each task sets mCurrentPage before loadData requests ten items of that page, and the
 * response appends only items not already in mDataList. Taps open the detail screen with the
 * caption "说明指南".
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
import com.dalsaza.caipiao.adapter.ExplainListViewAdapter;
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

public class ExplainActivity {
	private static Context mContext;
	private static PullToRefreshScrollView mPullRefreshScrollView;
	private static List<JSONObject> mDataList;
	private static ExplainListViewAdapter explainAdapter;
	private static ListView listview;
	/**
	 * Page sent with the next request: set to 1 by a pull-down and raised by one on each pull-up.
	 */
	private static int mCurrentPage = 1;

	/**
	 * Takes the item id from the tag on the row's title view, so the adapter must set that tag; a
	 * row without one throws NullPointerException at toString().
	 */
	private static AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			TextView title = (TextView) view.findViewById(R.id.explain_listview_item_title);
			// The second argument is the id read from the tag, the third the fixed section caption
			// for this list.
			UIHelper.showInfoDetailActivity(mContext, title.getTag().toString(), "说明指南");
		}

	};

	public static void init(Context context, View view) {
		mContext = context;

		mDataList = new ArrayList<JSONObject>();

		// 获取listview，初始化listadapter
		listview = (ListView) view.findViewById(R.id.explain_listview);
		explainAdapter = new ExplainListViewAdapter(context, mDataList);
		listview.setAdapter(explainAdapter);
		listview.setOnItemClickListener(onItemClickListener);

		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.explain_scrollview);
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

		// Loads page 1 at once, so the list fills without a pull gesture.
		loadData();
	}

	private static void loadData() {

		Map<String, Object> params = new HashMap<String, Object>();
		// Same endpoint as InfoActivity; the type value picks this list's items, ten per page.
		params.put("type", 2);
		params.put("count", 10);
		params.put("page", mCurrentPage);

		HttpUtil.getHttp("neww.ajx?news_list", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray jsonObjects = (JSONArray) ((JSONObject) response.get("res")).get("datas");

					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							// Adds only items ListViewUtil.containsId does not find, so
							// overlapping pages do not duplicate rows.
							if (!ListViewUtil.containsId(mDataList, jsonObjects.get(i))) {
								mDataList.add((JSONObject) jsonObjects.get(i));
							}
						}
					} else {
						// On an empty page it returns before the adapter update, leaving shown
						// rows untouched; after a pull-down the list was already cleared, so the
						// view stays empty.
						UIHelper.ToastMessage(mContext, "很抱歉，没有更多数据！");
						return;
					}

					explainAdapter.updateDataList(mDataList);
					explainAdapter.notifyDataSetChanged();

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
	 * Pull-down task: clears the list and returns to page 1, then loadData fetches it again.
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			mDataList.clear();
			mCurrentPage = 1;
			// Notifying while the list is empty clears the visible rows before the new page
			// arrives.
			explainAdapter.notifyDataSetChanged();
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
	 * Pull-up task: with ten per page, page 1 holds rows 1 to 10, so the first pull-up asks for
	 * page 2, rows 11 to 20.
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
			// Ends the pull indicator once loadData has returned.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
