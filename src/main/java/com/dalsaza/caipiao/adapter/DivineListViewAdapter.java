/*
 * Builds one row per JSON match record: group, date, star rating, both teams with logos fetched
 * from the server, and three outcome buttons marked from the record's calculate, result and
 * isRight fields. A row with a non-blank calculate gets a buy button. Its confirm dialog posts a
 * purchase through HttpUtil. On success the matching record in the shared list gets lookup 1 and
 * the adapter is notified, so getView runs again and shows the result layout instead of the price.
 */
package com.dalsaza.caipiao.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;
import com.dalsaza.caipiao.ui.volley.UniversalImageLoader;
import com.dalsaza.caipiao.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DivineListViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Backing records, each read by key in getView. The buy callback writes into these same
	 * objects, so the caller's list is changed in place. It must not be null, since getCount calls
	 * size() on it.
	 */
	private List<JSONObject> mList;

	public DivineListViewAdapter(Context c, List<JSONObject> list) {
		mList = list;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Swaps the reference only and does not notify, so the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void updateDataList(List<JSONObject> list) {
		mList = list;
	}

	public List<JSONObject> getMList() {
		return mList;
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
		// The position doubles as the id, so an id does not follow its record when the list
		// changes.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so the recycled convertView is ignored and no
		// widget state carries over from another position.
		convertView = this.mInflater.inflate(R.layout.divine_listview_item,
				null);
		try {
			JSONObject val = mList.get(position);
			TextView title = (TextView) convertView
					.findViewById(R.id.divine_listview_item_group);
			title.setText(val.getString("matchGroup"));
			// matchDate arrives as a nested object whose time field holds epoch milliseconds.
			JSONObject timer = (JSONObject) val.get("matchDate");
			Date date = new Date();
			date.setTime(timer.getLong("time"));
			TextView time = (TextView) convertView
					.findViewById(R.id.divine_listview_item_date);
			time.setText(DateUtil.transferDate(date));
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.divine_listview_item_level);
			// Only star counts 1 to 5 set an image; any other value leaves the layout's default.
			switch (val.getInt("stars")) {
			case 1:
				imageview.setImageResource(R.drawable.star1);
				break;
			case 2:
				imageview.setImageResource(R.drawable.star2);
				break;
			case 3:
				imageview.setImageResource(R.drawable.star3);
				break;
			case 4:
				imageview.setImageResource(R.drawable.star4);
				break;
			case 5:
				imageview.setImageResource(R.drawable.star5);
				break;
			}
			imageview = (ImageView) convertView
					.findViewById(R.id.divine_listview_item_team1_img);
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions options = UniversalImageLoader
					.getOptions(R.drawable.ne0);
			// Logo paths are relative and prefixed with HttpUtil.HostPath; both logos share one
			// options object.
			imageLoader.displayImage(HttpUtil.HostPath
					+ val.getString("teamImg1"), imageview, options);
			TextView textview = (TextView) convertView
					.findViewById(R.id.divine_listview_item_team1_name);
			textview.setText(val.getString("teamName1"));
			imageview = (ImageView) convertView
					.findViewById(R.id.divine_listview_item_team2_img);
			imageLoader.displayImage(HttpUtil.HostPath
					+ val.getString("teamImg2"), imageview, options);
			textview = (TextView) convertView
					.findViewById(R.id.divine_listview_item_team2_name);
			textview.setText(val.getString("teamName2"));
			TextView point = (TextView) convertView
					.findViewById(R.id.divine_listview_item_point);
			LinearLayout undoLayout = (LinearLayout) convertView
					.findViewById(R.id.divine_listview_item_undo);
			LinearLayout doLayout = (LinearLayout) convertView
					.findViewById(R.id.divine_listview_item_do);
			ImageButton right = (ImageButton) convertView
					.findViewById(R.id.divine_listview_item_right);
			final Button right_zs = (Button) convertView
					.findViewById(R.id.divine_listview_item_right_zs);
			final Button right_pj = (Button) convertView
					.findViewById(R.id.divine_listview_item_right_pj);
			final Button right_zf = (Button) convertView
					.findViewById(R.id.divine_listview_item_right_zf);
			int drawableid; // 0失败，1平局，3胜
			Drawable drawable;
			final ImageButton btn_gm = (ImageButton) convertView
					.findViewById(R.id.divine_listview_item_gm);
			// The record id rides on the button as its tag and is read back at click time, both as
			// the purchase pid and to find the record to update.
			btn_gm.setTag(val.getString("id"));

			// A blank calculate gives the button home_icon9 and no click listener, so nothing can
			// be bought.
			if ("".equals(val.getString("calculate").trim())) {
				btn_gm.setImageResource(R.drawable.home_icon9);
			} else {
				btn_gm.setImageResource(R.drawable.home_icon8);
				btn_gm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						builder.setTitle("确定购买吗？");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Map<String, Object> params = new HashMap<String, Object>();
										params.put("type", 1);
										params.put("pid", v.getTag().toString());
										// Posts type 1 and the pid to the buy endpoint; the
										// listener gets the reply as a JSONObject.
										HttpUtil.getHttp("buy.ajx?buy_opera",
												params,
												new Response.Listener<JSONObject>() {

													@Override
													public void onResponse(
															JSONObject response) {
														try {
															// login 0 opens the login screen with no toast;
															// otherwise the server's res message is shown
															// whether or not the purchase succeeded.
															if (response
																	.getInt("login") == 0) {
																UIHelper.showLoginActivity(mContext);
															} else {
																UIHelper.ToastMessage(
																		mContext,
																		response.getString("res"));
																if (response
																		.getInt("success") == 1) {
																	// Marks only the first record with the bought id.
																	// lookup 1 makes the next getView show the result
																	// layout instead of the price.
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
															// A missing login, res or success key ends up here
															// and leaves the list unchanged.
															e.printStackTrace();
														}
													}
												});
									}
								});
						builder.setNegativeButton("取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();

					}
				});
			}

			// calculate is read as a set of outcome digits: 3 marks zs, 1 marks pj and 0 marks zf.
			// Each marked button gets circle1, or circle2 when isRight is 1 and result equals that
			// digit. Example: calculate "31", isRight "1", result "1" gives zs circle1 and pj
			// circle2, and zf keeps its layout look.
			if (val.getString("calculate").indexOf("3") != -1) {
				drawableid = R.drawable.circle1;
				if ("1".equals(val.getString("isRight"))
						&& "3".equals(val.getString("result"))) {
					drawableid = R.drawable.circle2;
				}
				// setCompoundDrawables draws with the drawable's current bounds, so they are set
				// to its minimum size first or the icon would have no area.
				drawable = ContextCompat.getDrawable(mContext, drawableid);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				right_zs.setCompoundDrawables(drawable, null, null, null);
			}
			if (val.getString("calculate").indexOf("1") != -1) {
				drawableid = R.drawable.circle1;
				if ("1".equals(val.getString("isRight"))
						&& "1".equals(val.getString("result"))) {
					drawableid = R.drawable.circle2;
				}
				drawable = ContextCompat.getDrawable(mContext, drawableid);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				right_pj.setCompoundDrawables(drawable, null, null, null);
			}
			if (val.getString("calculate").indexOf("0") != -1) {
				drawableid = R.drawable.circle1;
				if ("1".equals(val.getString("isRight"))
						&& "0".equals(val.getString("result"))) {
					drawableid = R.drawable.circle2;
				}
				drawable = ContextCompat.getDrawable(mContext, drawableid);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				right_zf.setCompoundDrawables(drawable, null, null, null);
			}
			TextView txtScore1 = (TextView) convertView
					.findViewById(R.id.divine_listview_item_team1_score);
			TextView txtScore2 = (TextView) convertView
					.findViewById(R.id.divine_listview_item_team2_score);
			String score = val.getString("score").trim();
			// A blank score, or one with no colon, counts as not yet played. The scores are hidden
			// and the price shows as 支付N点 (pay N points), unless lookup is 1 (bought), which shows
			// flag3 and the result label.
			if ("".equals(score) || score.indexOf(":") == -1) {
				txtScore1.setVisibility(View.GONE);
				txtScore2.setVisibility(View.GONE);
				undoLayout.setVisibility(View.VISIBLE);
				doLayout.setVisibility(View.GONE);
				point.setText("支付" + val.getString("point") + "点");
				if (val.getInt("lookup") == 1) {
					undoLayout.setVisibility(View.GONE);
					doLayout.setVisibility(View.VISIBLE);
					right.setImageResource(R.drawable.flag3);
					point.setText("预测结果");
				}
			} else {
				// A score of "2:1" puts "2" and "1" in the two score fields; the flag then follows
				// isRight.
				String scores[] = score.split(":");
				txtScore1.setVisibility(View.VISIBLE);
				txtScore1.setText(scores[0]);
				txtScore2.setVisibility(View.VISIBLE);
				txtScore2.setText(scores[1]);
				point.setText("预测结果");
				undoLayout.setVisibility(View.GONE);
				doLayout.setVisibility(View.VISIBLE);
				if ("1".equals(val.getString("isRight"))) {
					right.setImageResource(R.drawable.flag2);
				} else {
					right.setImageResource(R.drawable.flag1);
				}
			}
			// Checked last, so isOpen 1 overrides whichever label the branches above set.
			if (val.getInt("isOpen") == 1) {
				point.setText("免费预测");
			}
		} catch (Exception e) {
			// Any missing key or wrong type stops filling at that point, and the partly filled row
			// is still returned.
			e.printStackTrace();
		}
		return convertView;
	}

	private void updateAdapterData() {
		// Rebuilds the visible rows from mList, which is how the buy callback's lookup change
		// reaches the screen.
		this.notifyDataSetChanged();
	}

}
