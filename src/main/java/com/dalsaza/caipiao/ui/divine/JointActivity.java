/*
 * Lists recommendation groups for one chosen day, each as an inflated row that can be bought and
 * then expanded into its matches. initDateGroup builds a strip of date radio buttons; checking one
 * sets selectDate, clears the rows and calls loadData, which inflates a view for each new group
 * into listviewLayout and records its JSON in mDataList. Rows with lookup 1 go straight to
 * setReadContent; other rows get a confirm-and-buy button that switches the row to setReadContent
 * on success. Pull-down reloads page 1 of the same date and pull-up appends the next page.
 */
package com.dalsaza.caipiao.ui.divine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.dalsaza.caipiao.adapter.JointListViewAdapter;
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
 * 组合推荐
 */
public class JointActivity extends Activity
{
	private PullToRefreshScrollView mPullRefreshScrollView;
	
	private ScrollView contentScrollView;
	
	private ListView listview;
	
	private LinearLayout listviewLayout;
	
	private ImageButton btn_back;
	
	private List<JSONObject> mDataList;
	
	private JointListViewAdapter jointAdapter;
	
	/**
	 * Page index sent with each group request, at up to 15 groups per page.
	 */
	private int mCurrentPage = 1;
	
	private RadioGroup radioGroup;
	
	/**
	 * The date button checked last; the checked-change listener unchecks it when another date is
	 * chosen, so only one date stays selected.
	 */
	private RadioButton selectRadioButton;
	
	private TextView titleTextView;
	
	/**
	 * Date string from DateUtil.date2String, sent as "sdate"; each date button carries a string of
	 * the same form as its tag, so an equality check finds today's button.
	 */
	private String selectDate = "";
	
	private LayoutInflater mInflater;
	
	private HorizontalScrollView jointScrollView;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joint);
    	mContext = this;
    	
		btn_back = (ImageButton) findViewById(R.id.joint_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.joint_refreshscrollview);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
					{
						// The pull-down removes the rendered rows here, while GetDataTask clears
						// mDataList, keeping the views and the data in step.
						listviewLayout.removeAllViewsInLayout();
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
		
		listviewLayout = (LinearLayout) findViewById(R.id.joint_listview_layout);
		
		mDataList = new ArrayList<JSONObject>();
		
		jointScrollView = (HorizontalScrollView) findViewById(R.id.joint_scrollview);
		
		titleTextView = (TextView) findViewById(R.id.joint_systv);
		
		radioGroup = (RadioGroup) findViewById(R.id.joint_radiogroup);
		mInflater = getLayoutInflater();
		// Must run after listviewLayout, mDataList and titleTextView are set: checking today's
		// button inside it fires the listener, which uses them and starts the first load.
		initDateGroup();
	}
	
	private void initDateGroup(){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		selectDate = DateUtil.date2String(calendar.getTime());
		
		// The strip starts 21 days back; the 29 buttons then cover today minus 21 through today
		// plus 7, with i = 21 landing on today.
		calendar.add(Calendar.DATE,-21);
		
		for(int i=0;i<29;i++){
			View view = mInflater.inflate(R.layout.divine_date_item, null);
			radioGroup.addView(view);
			RadioButton radioButton = (RadioButton) view.findViewById(R.id.divine_date_item_radiobtn);
			// Each label is the day of the month, a line break, then the weekday from DateUtil.
			radioButton.setText(calendar.get(Calendar.DATE) + "\n" + DateUtil.getWeekOfDate(calendar.getTime()));
			String datestr = DateUtil.date2String(calendar.getTime());
			radioButton.setTag(datestr);
			// The listener is attached before setChecked below, so checking today's button runs
			// the selection logic and the initial loadData.
			radioButton.setOnCheckedChangeListener(onRadioButtonCheckedChangeListener);
			
			if(datestr.equals(selectDate)){
				radioButton.setChecked(true);
			}
			
			calendar.add(Calendar.DATE,1);
		}
		
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms later on the main thread, after all the date buttons have been
				// added, so the strip is not left at its earliest dates.
				jointScrollView.scrollTo(1800, 0);
			}
		}, 500);
	}
	
	private void loadData(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("count", 15);
		params.put("page", mCurrentPage);
		params.put("sdate", selectDate);
		final String requestedDate = selectDate;
		HttpUtil.getHttp("recommendgroup.ajx?recommendgroup_list_date", params, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// A reply for a date that is no longer chosen would add its rows to the new date's.
				if (!requestedDate.equals(selectDate)) {
					return;
				}
				try {
					JSONObject obj = (JSONObject)response.get("res");
					JSONArray jsonObjects = (JSONArray)obj.get("datas");
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							final JSONObject val = jsonObjects.getJSONObject(i);
							if(!ListViewUtil.containsId(mDataList, val)){
								// Each new group gets its own inflated row; the view and its
								// mDataList entry are both added at the end of the loop body.
								View view = mInflater.inflate(R.layout.joint_listview_item, null);
								try {
									TextView title = (TextView) view.findViewById(R.id.joint_listview_item_textview);
									String name = val.getString("name");
									String recommend = val.getString("recommendIds");
									// The match count is the number of comma-separated ids, so
									// "3,8,12" shows as the name followed by "(包含3场比赛)" in red.
									String[] recommends = recommend.split(",");
									String hint =  "包含" + recommends.length + "场比赛";
									SpannableString spanHint = new SpannableString(hint);
									spanHint.setSpan(new ForegroundColorSpan(Color.RED), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									title.setText(name);
									title.append("(");
									title.append(spanHint);
									title.append(")");
									
									final TextView point = (TextView) view.findViewById(R.id.joint_listview_item_point);
									point.setText("支付" + val.getString("point") + "点");
									final Button button = (Button) view.findViewById(R.id.joint_listview_item_button);
									button.setTag(val.getString("id"));
									// Each row owns its own detail list and adapter, captured by
									// its button listeners, so rows expand and collapse
									// independently.
									final List<JSONObject> vDataList = new ArrayList<JSONObject>();
									final ListView listview = (ListView) view.findViewById(R.id.joint_listview_item_listview);
									final DivineListViewAdapter divineAdapter = new DivineListViewAdapter(JointActivity.this, vDataList);
									listview.setAdapter(divineAdapter);
									
									// A lookup of 1 goes straight to the detail toggle; any other
									// value installs the purchase prompt instead.
									if(val.getInt("lookup")==1){
										setReadContent(button,listview,divineAdapter,point,vDataList);
									}else{
										button.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// The clicked button's tag is the group id set
												// above, and it is sent as "pid".
												final View vv = v;
												AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
										        builder.setIcon(android.R.drawable.ic_dialog_info);
										        builder.setTitle("确定购买吗？");									        
										        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										            public void onClick(DialogInterface dialog, int which) {
										            	Map<String, Object> params = new HashMap<String, Object>();
										        		// A purchase request of type 3: a reply with login 0
										        		// opens the login screen; otherwise its "res"
										        		// message is shown, and success 1 unlocks the row.
										        		params.put("type", 3);
										        		params.put("pid", vv.getTag().toString());
														HttpUtil.getHttp("buy.ajx?buy_opera", params, new Response.Listener<JSONObject>() {
															@Override
															public void onResponse(JSONObject arg0) {
																try {
																	if(arg0.getInt("login")==0){
																		//需要登录
																		UIHelper.showLoginActivity(mContext);
																	}else{
																		UIHelper.ToastMessage(mContext,arg0.getString("res"));
																		if(arg0.getInt("success")==1){
																			// Marks the matching cached group with lookup 1 so
																			// the stored state agrees with the row that is
																			// switched to details next.
																			for(JSONObject obj : mDataList){
																				if(obj.getString("id").equals(vv.getTag().toString())){
																					obj.put("lookup", 1);
																					break;
																				}
																			}
																			setReadContent(button,listview,divineAdapter,point,vDataList);
																		}
																	}
																} catch (JSONException e) {
																	e.printStackTrace();
																}
															}
														});
										            }
										        });
										        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
										            public void onClick(DialogInterface dialog, int which) {
										                dialog.dismiss();
										            }
										        });
										        builder.show();
											}
										});
									}
									
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								
								// If a field read above throws, the exception is printed and the
								// partly filled row is still added and recorded.
								listviewLayout.addView(view);
								mDataList.add(val);
							}
						}
					}else{
						UIHelper.ToastMessage(JointActivity.this, "很抱歉，没有更多数据！");
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * Puts a row into its unlocked form: the button reads 查看详情, the price is hidden, and each
	 * click toggles the row's detail list, fetching the group's matches when the list is empty and
	 * clearing it when it is shown. The button's tag still holds the group id set in loadData.
	 */
	private void setReadContent(Button button,final ListView listview,final DivineListViewAdapter divineAdapter,final TextView point,final List<JSONObject> vDataList){
		button.setText("查看详情");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty detail list means the row is collapsed, so this click fetches the
				// matches.
				if(vDataList.size()==0){
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("id", v.getTag().toString());
					HttpUtil.getHttp("recommendgroup.ajx?recommendgroup_detail", params, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// Only success 1 with a non-empty "res" array fills the list;
								// other replies show a toast.
								if(response.getInt("success")==1){
									JSONArray jsonObjects = (JSONArray)response.get("res");
									if (jsonObjects.length() > 0) {
										for (int i = 0; i < jsonObjects.length(); i++) {
											if(!ListViewUtil.containsId(vDataList, jsonObjects.get(i))){
												vDataList.add((JSONObject) jsonObjects.get(i));
											}
										}
										
										divineAdapter.updateDataList(vDataList);
										divineAdapter.notifyDataSetChanged();
										ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
									}else{
										UIHelper.ToastMessage(JointActivity.this, "很抱歉，没有更多数据！");
									}
								}else{
									UIHelper.ToastMessage(JointActivity.this, response.getString("res"));
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else{
					// Collapses the row by emptying its list and shrinking the ListView to fit.
					vDataList.clear();
					divineAdapter.updateDataList(vDataList);
					divineAdapter.notifyDataSetChanged();
					ListViewUtil.setListViewHeightBasedOnChildren(listview, 0);
				}
				
			}
		});
		point.setVisibility(View.GONE);
	}
	
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		/** Runs on the main thread, where the list is read. */
		@Override
		protected void onPreExecute() {
			// The rendered rows are not removed here; the pull-down listener removes them before
			// starting this task.
			mDataList.clear();
			mCurrentPage = 1;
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
			case R.id.joint_head_back_button:
				DivineActivity.recordScrollY();
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * RadioButton监听事件
	 * 
	 */
	private CompoundButton.OnCheckedChangeListener onRadioButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Unchecking the previous button fires this listener again with isChecked false, which
			// only unchecks a button that is already unchecked.
			if (selectRadioButton != null) {
				selectRadioButton.setChecked(false);
			}
			if (isChecked) {
				selectRadioButton = (RadioButton)buttonView;
				titleTextView.setText("组合推荐【" + buttonView.getTag().toString() + "】");
				
				selectDate = buttonView.getTag().toString();
				// State is reset before loadData; the requestedDate check inside loadData drops
				// late replies for the old date.
				mDataList.clear();
				mCurrentPage = 1;
				listviewLayout.removeAllViewsInLayout();
				loadData();
			}

		}
	};
	
    @Override
    protected void onRestart() {
    	//更新刷新界面
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Puts the pull view into its refreshing state 500 ms after the activity comes
				// back to the foreground, such as after the login screen opened from a purchase.
				mPullRefreshScrollView.setRefreshing();
			}
		}, 500);
    	
    	super.onRestart();
    }
}
