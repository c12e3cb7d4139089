/*
 * Renders each purchasable match group as a row with a title, a "contains N matches" hint and a
 * price, plus a button whose role depends on the item's "lookup" flag. Unlocked groups toggle a
 * nested DivineListViewAdapter list that is filled from a detail request and cleared on the next
 * tap. After each toggle the nested list is resized and then the outer list. Locked groups open a
 * confirmation dialog and send a purchase request. On success the matching item in mList is marked
 * unlocked and the rows are redrawn.
 */
package com.dalsaza.caipiao.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.dalsaza.caipiao.R;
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

public class JointListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<JSONObject> mList;
	private Context mContext;
	/**
	 * Outer list that hosts these rows; its height is recomputed whenever a row's nested list
	 * grows or shrinks.
	 */
	private ListView mParentView;
	private PullToRefreshScrollView mPullRefreshScrollView;

	public JointListViewAdapter(Context c, List<JSONObject> list,
			ListView parentView,
			PullToRefreshScrollView pullRefreshScrollView) {
		this.mList = list;
		this.mContext = c;

		this.mParentView = parentView;
		this.mPullRefreshScrollView = pullRefreshScrollView;

		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only swaps the backing list reference and does not notify, so callers must call
	 * notifyDataSetChanged afterwards for the change to show.
	 */
	public void updateDataList(List<JSONObject> list) {
		this.mList = list;
	}

	public List<JSONObject> getMList() {
		return this.mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row, so the listeners and nested adapter set up below belong
		// to this row alone.
		View view = mInflater.inflate(R.layout.joint_listview_item, null);

		try {
			final JSONObject val = mList.get(position);

			TextView title = (TextView) view
					.findViewById(R.id.joint_listview_item_textview);
			// recommendIds is a comma-separated list whose piece count becomes the hint, e.g.
			// "12,15,20" splits into 3 and shows a count of 3. The whole hint, count included, is
			// coloured red.
			String name = val.getString("name");
			String recommendIds = val.getString("recommendIds");
			String[] recommendArray = recommendIds.split(",");

			String hint = "包含" + recommendArray.length + "场比赛";
			SpannableString spanHint = new SpannableString(hint);
			spanHint.setSpan(new ForegroundColorSpan(Color.RED), 0,
					hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			title.setText(name);
			title.append("(");
			title.append(spanHint);
			title.append(")");

			final TextView point = (TextView) view
					.findViewById(R.id.joint_listview_item_point);
			point.setText("支付" + val.getString("point") + "点");

			Button button = (Button) view
					.findViewById(R.id.joint_listview_item_button);
			// The group id travels on the button's tag; both click handlers read it back from the
			// clicked view to build their requests.
			button.setTag(val.getString("id"));

			// Detail entries for this row only: empty means collapsed, non-empty means expanded. A
			// rebuilt row starts collapsed again.
			final List<JSONObject> mDataList = new ArrayList<JSONObject>();
			final ListView listview = (ListView) view
					.findViewById(R.id.joint_listview_item_listview);

			final DivineListViewAdapter divineAdapter = new DivineListViewAdapter(
					mContext, mDataList);
			listview.setAdapter(divineAdapter);

			// A lookup of 1 marks the group as already unlocked, so the button toggles details.
			// Any other value leads to the purchase flow.
			if (val.getInt("lookup") == 1) {
				button.setText("查看详情");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Load the details when collapsed, otherwise collapse them again
						if (mDataList.size() == 0) {
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("id", v.getTag().toString());

							HttpUtil.getHttp(
									"recommendgroup.ajx?recommendgroup_detail",
									params,
									new Response.Listener<JSONObject>() {

										@Override
										public void onResponse(JSONObject response) {
											try {
												JSONArray jsonObjects = (JSONArray) response
														.get("res");

												// An empty "res" array shows a toast and leaves
												// mDataList empty, so the next tap sends the request
												// again.
												if (jsonObjects.length() > 0) {

													for (int i = 0; i < jsonObjects
															.length(); i++) {
														// Entries already present in mDataList are skipped
														// so repeated responses don't add duplicate rows.
														if (!mDataList
																.contains(jsonObjects
																		.get(i))) {
															mDataList
																	.add((JSONObject) jsonObjects
																			.get(i));
														}

													}

													divineAdapter
															.updateDataList(mDataList);
													divineAdapter
															.notifyDataSetChanged();

													// The nested list is resized first and the outer
													// list second, because the outer list's rows contain
													// the nested one.
													ListViewUtil
															.setListViewHeightBasedOnChildren(
																	listview, 0);
													ListViewUtil
															.setListViewHeightBasedOnChildren(
																	mParentView,
																	1500);
												} else {
													UIHelper.ToastMessage(
															mContext, "很抱歉，没有更多数据！");
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

									});
						} else {
							// Clearing the list is the collapse; the same two resizes then shrink
							// the row back.
							mDataList.clear();

							divineAdapter.updateDataList(mDataList);
							divineAdapter.notifyDataSetChanged();

							ListViewUtil.setListViewHeightBasedOnChildren(
									listview, 0);
							ListViewUtil.setListViewHeightBasedOnChildren(
									mParentView, 1500);
						}
					}
				});

				// Unlocked groups need no price, so the price text is removed from the layout.
				point.setVisibility(View.GONE);
			} else {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setTitle("确定购买吗？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										Map<String, Object> params = new HashMap<String, Object>();
										// Purchase requests send type 3 here, with the group id as
										// pid.
										params.put("type", 3);
										params.put("pid", v.getTag().toString());

										HttpUtil.getHttp(
												"buy.ajx?buy_opera",
												params,
												new Response.Listener<JSONObject>() {

													@Override
													public void onResponse(
															JSONObject arg0) {
														try {
															// A login value of 0 sends the user to the login
															// screen, and no server message is shown.
															if (arg0
																	.getInt("login") == 0) {
																UIHelper.showLoginActivity(mContext);
															} else {
																UIHelper.ToastMessage(
																		mContext,
																		arg0.getString("res"));

																// On success the shared JSONObject in mList is
																// changed in place to lookup 1, and the redraw then
																// rebuilds the row with the details button.
																if (arg0.getInt("success") == 1) {
																	for (JSONObject obj : mList) {
																		if (obj.getString(
																				"id")
																				.equals(v.getTag()
																						.toString())) {
																			obj.put(
																					"lookup",
																					1);
																			break;
																		}
																	}
																	updateAdapterData();
																}
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

												});
									}
								});
						builder.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					}

				});
			}
		} catch (JSONException e1) {
			// A missing or mistyped JSON field is only logged; the row is still returned with
			// whatever was filled in before the failure.
			e1.printStackTrace();
		}

		return view;
	}

	private void updateAdapterData() {
		notifyDataSetChanged();
	}
}
