/*
 * Shows predictions for one chosen day, picked from a horizontal strip of 29 date buttons that
 * runs from 21 days before today to 7 days after. Checking a button stores its date in selectDate,
 * empties the list, sets the page to 1 and calls loadData. Pull-down and pull-up on the scroll
 * view reset or advance the page in the same way. loadData appends each reply's new items to
 * mDataList and drops replies for a date that is no longer selected. Returning to the screen
 * starts a refresh after half a second, and the back button saves the home page's scroll offset
 * before closing.
 */
package com.dalsaza.caipiao.ui.divine;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.DivineListViewAdapter;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.ListViewUtil;
import com.dalsaza.caipiao.logic.UIHelper;
import com.dalsaza.caipiao.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日预测 页面
 *
 */
public class EverydayActivity extends Activity{
	private Context mContext;
	
	private ScrollView contentScrollView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private ListView listview;
	private HorizontalScrollView everydayScrollView;
	private RadioGroup radioGroup;
	private LayoutInflater mInflater;
	private DivineListViewAdapter divineAdapter;
	private List<JSONObject> mDataList;
	private TextView titleTextView;
	
	private ImageButton btn_back;
	
	private int mCurrentPage = 1;
	/**
	 * Starts empty; initDateGroup sets it to today's date string before it checks any button.
	 */
	private String selectDate="";
	/**
	 * The checked date button, which the listener unchecks itself when another is chosen.
	 */
	private RadioButton selectRadioButton;
	
	/**
	 * Each date button sits in its own inflated layout rather than directly in the RadioGroup, so
	 * the group does not uncheck the old one and this listener does it. Unchecking the previous
	 * button calls back here with isChecked false, which only sets that same button unchecked
	 * again and does nothing more.
	 */
	private CompoundButton.OnCheckedChangeListener onRadioButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (selectRadioButton != null) {
				selectRadioButton.setChecked(false);
			}
			if (isChecked) {
				selectRadioButton = (RadioButton) buttonView;
				// The tag holds the button's date string, set in initDateGroup.
				titleTextView.setText("今日预测【" + buttonView.getTag().toString()+"】");
				selectDate = buttonView.getTag().toString();
				mDataList.clear();
				mCurrentPage=1;
				loadData();
			}
		}
	};
	
	/**
	 * 按钮点击事件
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.everyday_head_back_button:
				// Saves the home page offset so DivineActivity can return to it; this needs
				// DivineActivity.init to have run.
				DivineActivity.recordScrollY();
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_everyday);
		
		mContext = this;
		btn_back = (ImageButton) findViewById(R.id.everyday_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);
		
		// The list, the adapter and the title view are made before initDateGroup, because checking
		// today's button there fires the listener, which uses them.
		mDataList = new ArrayList<JSONObject>();
		listview = (ListView) findViewById(R.id.everyday_listview);
		divineAdapter = new DivineListViewAdapter(EverydayActivity.this, mDataList);
		listview.setAdapter(divineAdapter);
		
		titleTextView = (TextView) findViewById(R.id.everyday_systv);
		radioGroup = (RadioGroup) findViewById(R.id.everyday_radiogroup);
		mInflater = this.getLayoutInflater();
		initDateGroup();
		everydayScrollView = (HorizontalScrollView) findViewById(R.id.everyday_scrollview);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.everyday_refreshscrollview);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new GetDataTask().execute();
			}
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new AddDataTask().execute();
			}
		});
		contentScrollView = mPullRefreshScrollView.getRefreshableView();
		// Starts the content scrolled 20 px down.
		contentScrollView.smoothScrollTo(0, 20);
	}
	
	/**
	 * 日期控件组 
	 */
	private void initDateGroup(){
		Calendar calendar = Calendar.getInstance();   
		calendar.setTime(new Date()); 
		selectDate = DateUtil.date2String(calendar.getTime());
		// Calendar.add carries across month ends: on 5 March of a non-leap year the first button
		// is 12 February and the last, 28 steps later, is 12 March.
		calendar.add(Calendar.DAY_OF_MONTH, -21);
		for (int i=0;i<29 ;i++) {
			View radioButtonLayout = mInflater.inflate(R.layout.divine_date_item, null);
			radioGroup.addView(radioButtonLayout);
			RadioButton radioButton = (RadioButton) radioButtonLayout.findViewById(R.id.divine_date_item_radiobtn);
			// The label is the day of month, a line break, then the weekday from DateUtil.
			radioButton.setText(new StringBuilder(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))).append("\n")
					.append(DateUtil.getWeekOfDate(calendar.getTime())).toString());
			String datestr = DateUtil.date2String(calendar.getTime());
			radioButton.setTag(datestr);
			radioButton.setOnCheckedChangeListener(onRadioButtonCheckedChangeListener);
			// Checking after the listener is attached makes today's button load its rows right
			// away.
			if(datestr.equals(selectDate)){
				radioButton.setChecked(true);
			}
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		new Handler().postDelayed(new Runnable() {
			public void run() { 
				// Half a second later the strip is scrolled to x = 1800 px.
				everydayScrollView.scrollTo(1800, 0);
			} 
		}, 500);
	}
	
	/**
	 * 加载汇总数据
	 */
	private void loadData() {
		Map<String, Object> params = new HashMap<String, Object>();
		// Five rows per page, the page from mCurrentPage, and sdate as the selected date string.
		params.put("count", 5);
		params.put("page", mCurrentPage);
		params.put("sdate", selectDate);
		// Captured so that the reply can be checked against the date still selected when it
		// arrives.
		final String requestedDate = selectDate;
		HttpUtil.getHttp("recommend.ajx?recommend_list_date", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A reply for a date that is no longer chosen would add its rows to the new date's.
				if (!requestedDate.equals(selectDate)) {
					return;
				}
				try {
					JSONArray jsonObjects = (JSONArray) ((JSONObject) response.get("res")).get("datas");
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							// Rows whose id containsId already finds in the list are skipped, and
							// an empty page only shows a toast.
							if(!ListViewUtil.containsId(mDataList, jsonObjects.get(i))){
								mDataList.add((JSONObject) jsonObjects.get(i));
							}
						}
					} else {
						UIHelper.ToastMessage(mContext, "很抱歉，没有更多数据！");
					}
					divineAdapter.updateDataList(mDataList);
					divineAdapter.notifyDataSetChanged();
					ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 刷新数据
	 */
	protected void onRestart() {
		// After 500 ms the pull view enters its refreshing state, so coming back to this screen
		// reloads the list.
		new Handler().postDelayed(new Runnable() {
			public void run() { 
				mPullRefreshScrollView.setRefreshing();
			} 
		}, 500);
		super.onRestart();
	};
	
	/**
	 * 刷新
	 * 
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			// Clearing first lets the reload bring back rows that containsId would skip, for the
			// date in selectDate.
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
			mPullRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 加载
	 * 
	 */
	private class AddDataTask extends AsyncTask<Void, Void, String[]> {

		/** Runs on the main thread, where the pull-down also resets the page. */
		@Override
		protected void onPreExecute() {
			// The next loadData asks for this page of the selected date.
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
