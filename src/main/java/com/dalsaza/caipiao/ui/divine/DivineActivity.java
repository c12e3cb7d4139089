/*
 * Runs the home prediction page through static members that all share one inflated view. init
 * binds the widgets, wires pull-to-refresh, scrolls to the top, fills the image pager from
 * AppContext and asks the server for the hit rate. Pulling down runs GetDataTask, which empties
 * mDataList and sets mCurrentPage to 1. Pulling up runs AddDataTask, which raises the page by one.
 * Both then call loadData, whose reply appends new items through divineAdapter. The offset in
 * scrollY is saved on each shortcut click and by EverydayActivity's back button, and is put back
 * after a pull-down. init must run before any other method here, since they all read the fields it
 * sets.
 */
package com.dalsaza.caipiao.ui.divine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.DivineListViewAdapter;
import com.dalsaza.caipiao.adapter.GalleryAdapter;
import com.dalsaza.caipiao.app.AppContext;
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

/**
 * 主页预测 页面
 */
public class DivineActivity {
	/**
	 * Set by init and shared by every static method and listener below; a second init call
	 * replaces all of these fields.
	 */
	private static Context mContext;
	private static View mView;

	private static ViewPager gallery;
	private static GalleryAdapter adapter;

	public static PullToRefreshScrollView mPullRefreshScrollView;
	private static ScrollView contentScrollView;

	private static ListView listview;
	private static DivineListViewAdapter divineAdapter;
	/**
	 * Backing list of divineAdapter: loadData appends to it and GetDataTask clears it.
	 */
	private static List<JSONObject> mDataList;
	/**
	 * Page number that loadData sends; pull-up adds one and pull-down puts it back to 1, so two
	 * pull-ups after a refresh ask for page 3.
	 */
	private static int mCurrentPage = 1;

	private static Button everydayBtn;
	private static Button jointBtn;
	private static Button historyBtn;
	private static TextView everydayTxt;
	private static TextView jointTxt;
	private static TextView historyTxt;

	/**
	 * Vertical offset of the content scroll view, written by recordScrollY and read by
	 * scrollViewToY.
	 */
	private static int scrollY;
	
	private static SharedPreferences preferences; 

	/**
	 * Layout点击事件
	 */
	private static View.OnClickListener onLayoutClickListener = new View.OnClickListener() {
		// Each shortcut button and its text label open the same screen, so the six ids lead to
		// three screens.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_pager1_everyday_btn:
				UIHelper.showEverydayActivity(mContext);
				break;
			case R.id.main_pager1_everyday_txt:
				UIHelper.showEverydayActivity(mContext);
				break;
			case R.id.main_pager1_joint_btn:
				UIHelper.showJointActivity(mContext);
				break;
			case R.id.main_pager1_joint_txt:
				UIHelper.showJointActivity(mContext);
				break;
			case R.id.main_pager1_history_btn:
				UIHelper.showHistoryActivity(mContext);
				break;
			case R.id.main_pager1_history_txt:
				UIHelper.showHistoryActivity(mContext);
				break;
			default:
				break;
			}
			// Saved after any click, including the default case, so the list can scroll back here
			// after the opened screen closes.
			recordScrollY();
		}
	};

	public static void init(Context context, View view) {
		mContext = context;
		mView = view;

		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.main_pager1_scrollview);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new GetDataTask().execute();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new AddDataTask().execute();
			}
		});
		// The inner ScrollView, whose offset recordScrollY reads and scrollViewToY restores.
		contentScrollView = mPullRefreshScrollView.getRefreshableView();

		// Each init starts at the top, dropping any offset saved for an earlier view.
		scrollY = 0;
		scrollViewToY();

		gallery = (ViewPager) view.findViewById(R.id.main_pager1_vPager);
		loadImageData();

		// The list starts empty and is filled only by a pull, since init calls loadDataRate but
		// not loadData.
		mDataList = new ArrayList<JSONObject>();
		listview = (ListView) view.findViewById(R.id.main_pager1_listview);
		divineAdapter = new DivineListViewAdapter(context, mDataList);
		listview.setAdapter(divineAdapter);

		everydayBtn = (Button) view.findViewById(R.id.main_pager1_everyday_btn);
		everydayBtn.setOnClickListener(onLayoutClickListener);
		everydayTxt = (TextView) view.findViewById(R.id.main_pager1_everyday_txt);
		everydayTxt.setOnClickListener(onLayoutClickListener);
		jointBtn = (Button) view.findViewById(R.id.main_pager1_joint_btn);
		jointBtn.setOnClickListener(onLayoutClickListener);
		jointTxt = (TextView) view.findViewById(R.id.main_pager1_joint_txt);
		jointTxt.setOnClickListener(onLayoutClickListener);
		historyBtn = (Button) view.findViewById(R.id.main_pager1_history_btn);
		historyBtn.setOnClickListener(onLayoutClickListener);
		historyTxt = (TextView) view.findViewById(R.id.main_pager1_history_txt);
		historyTxt.setOnClickListener(onLayoutClickListener);

		loadDataRate();
	}

	/**
	 * 加载预测列表（当前页）
	 */
	private static void loadData() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", 1);
		// type 1 and count 5 are sent as given; page comes from mCurrentPage at the moment of the
		// call.
		params.put("count", 5);
		params.put("page", mCurrentPage);
		HttpUtil.getHttp("recommend.ajx?recommend_list", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray jsonObjects = (JSONArray) ((JSONObject) response.get("res")).get("datas");
					// An empty datas array adds nothing and shows a toast; in both cases the
					// adapter is told to redraw afterwards.
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							// An item already listed, such as one sent again by an overlapping
							// refresh, is matched by its id and skipped.
							if (!ListViewUtil.containsId(mDataList, jsonObjects.get(i))) {
								mDataList.add((JSONObject) jsonObjects.get(i));
							}
						}
					} else {
						UIHelper.ToastMessage(mContext, "很抱歉，没有更多数据！");
					}
					divineAdapter.updateDataList(mDataList);
					divineAdapter.notifyDataSetChanged();
					// Called after every reply so that ListViewUtil can recompute the list height
					// from the current rows.
					ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
				} catch (JSONException e) {
					// A reply without res or datas throws here, and the list keeps the rows it
					// had.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 记录滑竿Y值
	 */
	public static void recordScrollY() {
		// Needs init to have run, since contentScrollView is set there.
		scrollY = contentScrollView.getScrollY();
	}

	/**
	 * 滑竿回到相应Y值
	 */
	public static void scrollViewToY() {
		contentScrollView.smoothScrollTo(0, scrollY);
	}

	/**
	 * 加载中奖率
	 */
	private static void loadDataRate() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Asks for the rate with count 100 and stars 0, sent as given.
		params.put("count",100);
		params.put("stars",0);
		HttpUtil.getHttp("recommend.ajx?recommend_rate", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject obj = (JSONObject) response.get("res");	
					// The integer right becomes the history button text with a percent sign
					// appended, so 63 shows as "63%".
					historyBtn.setText(new StringBuilder(String.valueOf(obj.getInt("right"))).append("%").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 刷新数据
	 */
	public static void refreshData() {
		// new Handler() needs a looper on the calling thread, so call this from the main thread;
		// 500 ms later the pull view enters its refreshing state.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mPullRefreshScrollView.setRefreshing();
			}
		}, 500);
	}

	/**
	 * 轮播条
	 */
	public static void loadImageData() {
		List<String> itemList = new ArrayList<String>();
		List<JSONObject> imageList = AppContext.getImageList("FLASH");
		for (JSONObject object : imageList) {
			try {
				// An entry without an img string throws, is logged and skipped, so the pager can
				// hold fewer images than the list.
				itemList.add(object.getString("img"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A new adapter is built on each call and replaces the one already set on the pager.
		adapter = new GalleryAdapter(mContext, gallery, itemList);
		gallery.setAdapter(adapter);
	}

	/**
	 * 刷新
	 * 
	 */
	private static class GetDataTask extends AsyncTask<Void, Void, String[]> {

		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			// Clearing first lets loadData add back items that containsId would otherwise skip as
			// already listed.
			mDataList.clear();
			mCurrentPage = 1;
			divineAdapter.notifyDataSetChanged();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			loadData();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Stops the refresh indicator, puts back the saved offset and then gives focus to the
			// image pager.
			mPullRefreshScrollView.onRefreshComplete();
			scrollViewToY();
			gallery.requestFocus();
			gallery.setFocusable(true);
			gallery.setFocusableInTouchMode(true);
			super.onPostExecute(result);
		}
	}

	/**
	 * 加载
	 * 
	 */
	private static class AddDataTask extends AsyncTask<Void, Void, String[]> {

		/** Runs on the main thread, where the pull-down also resets the page. */
		@Override
		protected void onPreExecute() {
			// loadData reads this value when it builds the request for the next page.
			mCurrentPage++;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			loadData();
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Only the refresh indicator is stopped; the scroll position is left where the pull-up
			// ended.
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
