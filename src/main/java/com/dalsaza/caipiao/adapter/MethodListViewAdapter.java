/*
 * Renders purchasable method items as rows with a title, a price and one button chosen by the
 * item's "lookup" flag. Unlocked items open a detail screen for their id. Locked items ask for
 * confirmation and send a purchase request. A successful purchase marks the item unlocked in mList
 * and redraws the list, so the same row then offers the detail screen.
 */
package com.dalsaza.caipiao.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<JSONObject> mList;
	private Context mContext;

	public MethodListViewAdapter(Context c, List<JSONObject> list) {
		this.mList = list;
		this.mContext = c;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the backing list without notifying; callers must call notifyDataSetChanged for the
	 * change to appear.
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
		View view = mInflater.inflate(R.layout.method_listview_item, null);

		try {
			final JSONObject val = mList.get(position);

			TextView title = (TextView) view
					.findViewById(R.id.method_listview_item_textview);
			title.setText(val.getString("title"));
			// The item id is stored on both the title and the button; the click handlers read it
			// from the button's tag.
			title.setTag(val.getString("id"));

			final TextView point = (TextView) view
					.findViewById(R.id.method_listview_item_point);
			point.setText("支付" + val.getString("point") + "点");

			Button button = (Button) view
					.findViewById(R.id.method_listview_item_button);
			button.setTag(val.getString("id"));

			// A lookup of 1 means already bought: the button opens details and the price is
			// hidden. Any other value shows the purchase dialog.
			if (val.getInt("lookup") == 1) {
				button.setText("查看详情");
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The detail screen is opened for the id carried on the clicked button.
						UIHelper.showMethodDetailActivity(mContext, v.getTag()
								.toString());
					}
				});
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
										// Method purchases send type 2, with the item id as pid.
										params.put("type", 2);
										params.put("pid", v.getTag().toString());

										HttpUtil.getHttp(
												"buy.ajx?buy_opera",
												params,
												new Response.Listener<JSONObject>() {

													@Override
													public void onResponse(
															JSONObject arg0) {
														try {
															// A login value of 0 opens the login screen instead
															// of showing the server message.
															if (arg0
																	.getInt("login") == 0) {
																UIHelper.showLoginActivity(mContext);
															} else {
																UIHelper.ToastMessage(
																		mContext,
																		arg0.getString("res"));

																// Only on success is the matching item in mList set
																// to lookup 1 in place. The redraw then turns its
																// row into a details row.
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
			// JSON failures are logged and the partly filled row is still returned.
			e1.printStackTrace();
		}

		return view;
	}

	private void updateAdapterData() {
		notifyDataSetChanged();
	}
}
