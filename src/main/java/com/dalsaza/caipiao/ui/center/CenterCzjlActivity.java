/*
 * Shows a paged list of records from rechargerecord_records, grouped under one header per day.
 * Pulling down clears the lists and resets the page to 1, and pulling up advances the page. Both
 * run loadData, which asks for 15 records per page and appends the results. Before the first
 * record of each new day, a header object holding only "date" is inserted, and each record's own
 * "date" is set to empty. The two lists are handed to the adapter when it is created.
 */
package com.dalsaza.caipiao.ui.center;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.CenterCzjlListViewAdapter;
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

public class CenterCzjlActivity extends Activity {

	private ImageButton btn_back;
	private ListView listview;
	/**
	 * A flat list that mixes day headers and records in display order.
	 */
	private List<JSONObject> mDataList;
	/**
	 * Day strings, in yyyy-MM-dd form, that already have a header, so a day is never given a
	 * second one.
	 */
	private List<String> mGroupList;
	private CenterCzjlListViewAdapter czjlAdapter;
	
	/**
	 * Page number sent to the server, starting at 1; it is reset by a pull-down and raised by a
	 * pull-up.
	 */
	private int mCurrentPage = 1;
	
	private PullToRefreshScrollView mPullRefreshScrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_center_czjl);

		btn_back = (ImageButton) findViewById(R.id.center_czjl_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);

		mDataList = new ArrayList<JSONObject>();
		mGroupList = new ArrayList<String>();
		listview = (ListView) findViewById(R.id.center_czjl_listview);
		czjlAdapter = new CenterCzjlListViewAdapter(CenterCzjlActivity.this,
				mDataList,mGroupList);
		listview.setAdapter(czjlAdapter);

		// load data
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.center_czjl_refreshscrollview);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						new GetDataTask().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						new AddDataTask().execute();
					}
				});
		// Puts the view into its refreshing state 500 ms after creation, so the page opens already
		// loading.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshScrollView.setRefreshing();
			}
		}, 500);
	}

	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.center_czjl_head_back_button:
				finish();
				break;
			}

		}
	};

	
	/**
	 * 服务器获取数据
	 */
	private void loadData() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Example: after two pull-ups from a fresh pull-down, this sends page 3 with a count of
		// 15.
		params.put("count", 15);
		params.put("page", mCurrentPage);

		HttpUtil.getHttp("rechargerecord.ajx?rechargerecord_records", params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// A single Date is reused for every record, and only its time is reset
							// each time.
							Date operaDate = new Date();
							JSONArray mDataArr = (JSONArray) ((JSONObject) response.get("res")).get("datas");
							if (mDataArr.length() > 0) {
								for (int i = 0; i < mDataArr.length(); i++) {
									if (!mDataList.contains(mDataArr.get(i))) {
										JSONObject record = (JSONObject) mDataArr.get(i);
										// rechargetDate is an object whose "time" field is in
										// milliseconds. Two records from the same day produce one
										// header followed by both records. A day that already has
										// a header gets no new one, even if its records come on a
										// later page after other days.
										operaDate.setTime(((JSONObject) record.get("rechargetDate")).getLong("time"));
										String gdate = DateUtil.toStr(operaDate, "yyyy-MM-dd");
										if (mGroupList.indexOf(gdate) == -1) {
											mGroupList.add(gdate);
											JSONObject cGroup = new JSONObject();
											cGroup.put("date", gdate);
											mDataList.add(cGroup);
										}
										// An empty date marks a record, while a header object
										// carries only a non-empty date.
										record.put("date", "");
										mDataList.add(record);
									}
								}
								// The adapter is updated and the list view is resized only when
								// the page brought records.
								czjlAdapter.updateDataList(mDataList);
								czjlAdapter.notifyDataSetChanged();
								
								ListViewUtil.setListViewHeightBasedOnChildren(listview,0);
							}else{
								// An empty page only shows a toast; mCurrentPage stays raised, so
								// the next pull-up asks for the page after it.
								UIHelper.ToastMessage(CenterCzjlActivity.this, "很抱歉，没有更多数据！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		
	}

	/**
	 * Pull-down path: starts again from page 1 with empty lists before it loads.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			mDataList.clear();
			mGroupList.clear();
			mCurrentPage = 1;
			czjlAdapter.notifyDataSetChanged();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			loadData();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Ends the pull indicator once doInBackground has returned.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Pull-up path: keeps what is loaded and asks for the next page.
	 */
	private class AddDataTask extends AsyncTask<Void, Void, String[]> {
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
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
}
