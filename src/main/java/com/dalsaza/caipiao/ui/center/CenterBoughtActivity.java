/*
 * Base for the centre screens that list what a member bought. A subclass passes its layout ids,
 * the backend action and whether to group, and supplies the adapter. The first load starts half a
 * second after onCreate by showing the pull-down refresh. Pull-down clears the list and loads page
 * 1, pull-up asks for the next page, and both go through loadData, whose reply appends rows and
 * resizes the ListView.
 */
package com.dalsaza.caipiao.ui.center;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.ListViewUtil;
import com.dalsaza.caipiao.logic.UIHelper;
import com.dalsaza.caipiao.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the member bought of one kind, 15 a page: pull down reloads, pull up pages on. When grouped,
 * the rows fall under a header row for the day they were paid (payDate), as the spending records do.
 */
public abstract class CenterBoughtActivity extends Activity {

	private final int mLayout;
	private final int mBackId;
	private final int mListId;
	private final int mRefreshId;
	private final String mAction;
	private final boolean mGrouped;

	protected ListView listview;
	protected PullToRefreshScrollView mPullRefreshScrollView;
	/**
	 * The subclass adapter is built over these same list objects, so they are cleared and appended
	 * in place, never replaced.
	 */
	protected List<JSONObject> mDataList;
	/**
	 * Days already given a header row, as "yyyy-MM-dd"; checked first so rows from a later page
	 * fall under an existing header instead of a second one.
	 */
	protected List<String> mGroupList;
	private BaseAdapter mAdapter;
	/**
	 * The page the next request asks for; 1-based, reset by a pull-down and raised by a pull-up.
	 */
	private int mCurrentPage = 1;

	protected CenterBoughtActivity(int layout, int backId, int listId, int refreshId, String action,
			boolean grouped) {
		mLayout = layout;
		mBackId = backId;
		mListId = listId;
		mRefreshId = refreshId;
		mAction = action;
		mGrouped = grouped;
	}

	/** The list's adapter over mDataList (and mGroupList when grouped). */
	protected abstract BaseAdapter createAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayout);

		findViewById(mBackId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDataList = new ArrayList<JSONObject>();
		mGroupList = new ArrayList<String>();
		listview = (ListView) findViewById(mListId);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(mRefreshId);
		mAdapter = createAdapter();
		listview.setAdapter(mAdapter);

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
		// setRefreshing puts the view into its refreshing state, which runs the pull-down listener
		// and so the first load.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshScrollView.setRefreshing();
			}
		}, 500);
	}

	private void loadData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 15);
		params.put("page", mCurrentPage);
		HttpUtil.getHttp(mAction, params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Expects the reply as {"res":{"datas":[...]}}; a missing res or datas throws
					// JSONException, which is only printed, leaving the list unchanged.
					JSONArray jsonObjects = (JSONArray) ((JSONObject) response.get("res")).get("datas");
					if (jsonObjects.length() > 0) {
						Date payDate = new Date();
						for (int i = 0; i < jsonObjects.length(); i++) {
							JSONObject val = jsonObjects.getJSONObject(i);
							if (mGrouped) {
								payDate.setTime(val.getJSONObject("payDate").getLong("time"));
								String date = DateUtil.toStr(payDate, "yyyy-MM-dd");
								// Header rows are bare objects holding only the day under "date",
								// and every item row gets "date" set to "". For example, three
								// items paid on two days add two headers and three rows.
								if (mGroupList.indexOf(date) == -1) {
									mGroupList.add(date);
									mDataList.add(new JSONObject().put("date", date));
								}
								val.put("date", "");
							}
							mDataList.add(val);
						}
						mAdapter.notifyDataSetChanged();
						// Resized after each load so the list's height grows with the rows just
						// appended.
						ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
					} else {
						UIHelper.ToastMessage(CenterBoughtActivity.this, "很抱歉，没有更多数据！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			mDataList.clear();
			mGroupList.clear();
			mCurrentPage = 1;
			mAdapter.notifyDataSetChanged();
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

	private class AddDataTask extends AsyncTask<Void, Void, String[]> {
		/** Runs on the main thread, where the pull-down also resets the page. */
		@Override
		protected void onPreExecute() {
			// Raised before the request is queued, so the first pull-up after a reload asks for
			// page 2.
			mCurrentPage++;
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
}
