/*
 * Shows a paged list of star-rated recommendations, with a right/wrong tally above it, filtered by
 * a star level chosen in a spinner. onCreate wires the views and makes the first calls:
 * loadDataRate fills the tally and loadData appends one page of rows to mDataList, which the
 * adapter renders. Pulling down clears the list and reloads page 1, and pulling up advances
 * mCurrentPage and appends the next page. Changing the spinner resets the page, the list and the
 * filter before reloading both. mCurrentPage, mStars and mDataList are shared by all of these
 * paths and are reset together.
 */
package com.dalsaza.caipiao.ui.divine;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.DivineListViewAdapter;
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
 * 历史记录
 */
public class HistoryActivity extends Activity
{
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private ScrollView contentScrollView;
	
	private ListView listview;
	
	private TextView txt_right,txt_error;
	
	private ImageButton btn_back;
	
	private List<JSONObject> mDataList;
	
	private DivineListViewAdapter divineAdapter;
	
	/**
	 * Page index sent as "page": set back to 1 on pull-down and on a filter change, and raised by
	 * 1 on pull-up.
	 */
	private int mCurrentPage = 1;
	
	private int mStars = 0;//0:全部 5：五星 4：四星
	
	private Spinner spinner;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		mContext = this;
    	
		btn_back = (ImageButton) findViewById(R.id.history_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.history_refreshscrollview);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
					{
						new GetDataTask().execute();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
					{
						new AddDataTask().execute();
					}
				});
		contentScrollView = mPullRefreshScrollView.getRefreshableView();
		contentScrollView.smoothScrollTo(0, 20);
		
		mDataList = new ArrayList<JSONObject >();
		
		listview = (ListView) findViewById(R.id.history_listview);
		// The adapter is handed the same mDataList that loadData appends to, and loadData passes
		// it again through updateDataList after each page.
		divineAdapter = new DivineListViewAdapter(HistoryActivity.this, mDataList);
		listview.setAdapter(divineAdapter);
		
		spinner = (Spinner) findViewById(R.id.history_combox);
        // Label order must match the position switch in onItemSelectedListener: position 0 sends
        // stars 0, 1 sends 5 and 2 sends 4.
        String[] data = {"全部场次","五星推荐","四星推荐"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner,data);
        adapter.setDropDownViewResource(R.layout.spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(onItemSelectedListener);
        
        txt_right = (TextView) findViewById(R.id.history_right);
        txt_error = (TextView) findViewById(R.id.history_error);
        
        // The two requests update different views, so the order in which their replies arrive does
        // not matter.
        loadDataRate();
        loadData();
	}
	
	private void loadDataRate(){
		Map<String, Object> params = new HashMap<String, Object>();
		// The tally covers up to 100 recommendations at the current star filter; the reply's "res"
		// object gives counts shown as, for example, "12中" and "3错".
		params.put("count", 100);
		params.put("stars", mStars);
		HttpUtil.getHttp("recommend.ajx?recommend_rate", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject obj = (JSONObject)response.get("res");
					txt_right.setText(obj.getInt("right") + "中");
					txt_error.setText(obj.getInt("error") + "错");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	private void loadData(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 5);
		params.put("page", mCurrentPage);
		params.put("stars", mStars);
		HttpUtil.getHttp("recommend.ajx?recommend_stars", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray jsonObjects = (JSONArray)response.get("res");
					// An empty page leaves the list as it is and only shows a toast.
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							// Rows that ListViewUtil.containsId reports as already present are
							// skipped, so a page that overlaps earlier rows adds nothing twice.
							if(!ListViewUtil.containsId(mDataList, jsonObjects.get(i))){
								mDataList.add((JSONObject) jsonObjects.get(i));
							}
						}
					}else{
						UIHelper.ToastMessage(mContext, "很抱歉，没有更多数据！");
					}
					
					divineAdapter.updateDataList(mDataList);
					divineAdapter.notifyDataSetChanged();
					// Resizes the ListView to fit its current rows after every change to the row
					// set.
					ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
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
			mCurrentPage = 1;
			// Notifying here blanks the visible list at once, before the new first page arrives.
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

	private class AddDataTask extends AsyncTask<Void, Void, String[]> {

		/** Runs on the main thread, where the pull-down also resets the page. */
		@Override
		protected void onPreExecute() {
			mCurrentPage += 1;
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
	 * 点击按钮事件监听
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.history_head_back_button:
				// Calls DivineActivity's static recordScrollY before closing this screen.
				DivineActivity.recordScrollY();
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Page and list are reset before mStars changes, so the next request starts from page
			// 1 under the new filter.
			mCurrentPage = 1;
			mDataList.clear();
			
			switch(position){
			case 0: mStars = 0;
					break;
			case 1: mStars = 5;
					break;
			case 2: mStars = 4;
					break;
			}
			
			loadDataRate();
			loadData();
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

}
