/*
 * Shows match predictions grouped by day: header rows hold the date, and record rows show the
 * group, match date, star rating and both teams with logos loaded in the background. Each record
 * row also has three outcome buttons marked from the calculate, result and isRight fields. It then
 * shows either a price or the final score with a flag. Rows are filled only when the list passes
 * no view to reuse, and updateDataList swaps the list without redrawing it.
 */
package com.dalsaza.caipiao.adapter;

import android.content.Context;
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

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.ui.volley.UniversalImageLoader;
import com.dalsaza.caipiao.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CenterYgtjListViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	private Context mContext;

	private List<JSONObject> mList;

	/**
	 * Date strings that mark header rows; a record whose "date" matches one is drawn as that day's
	 * heading.
	 */
	private List<String> gList;

	public CenterYgtjListViewAdapter(Context context, List<JSONObject> list,
			List<String> gList) {
		this.mList = list;
		this.gList = gList;
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 更新listview数据
	 * 
	 * @param list
	 */
	public void updateDataList(List<JSONObject> list) {
		// Only the reference changes, so the shown rows stay as they are until
		// notifyDataSetChanged is called on this adapter.
		this.mList = list;
	}

	/**
	 * 获取当前数据
	 */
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
		return position;
	}

	/**
	 * getView fills a row only when it inflates it, and header and record rows differ, so the list
	 * is told not to hand a used row back for another position.
	 */
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			JSONObject temp = mList.get(position);
			if (convertView == null) {
				String date = temp.getString("date");
				if (gList.contains(date)) {
					convertView = mInflater.inflate(
							R.layout.center_ygtj_listview_item_tag, null);
					TextView name = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_tag_group);
					name.setText(date);
				} else {
					convertView = mInflater.inflate(
							R.layout.center_ygtj_listview_item, null);

					TextView group = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_group);
					group.setText(temp.getString("matchGroup"));

					JSONObject matchDate = (JSONObject) temp.get("matchDate");
					Date date1 = new Date();
					date1.setTime(matchDate.getLong("time"));
					TextView time = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_date);
					time.setText(DateUtil.transferDate(date1));

					ImageView star = (ImageView) convertView
							.findViewById(R.id.center_ygtj_listview_item_level);
					// Ratings 1 to 5 pick the matching star image; any other value leaves the
					// layout's own image.
					switch (temp.getInt("stars")) {
					case 1:
						star.setImageResource(R.drawable.star1);
						break;
					case 2:
						star.setImageResource(R.drawable.star2);
						break;
					case 3:
						star.setImageResource(R.drawable.star3);
						break;
					case 4:
						star.setImageResource(R.drawable.star4);
						break;
					case 5:
						star.setImageResource(R.drawable.star5);
						break;
					}

					ImageView team1_img = (ImageView) convertView
							.findViewById(R.id.center_ygtj_listview_item_team1_img);
					// The shared loader fetches both logos in the background from HostPath plus
					// the relative path in teamImg1 and teamImg2, using options built from
					// R.drawable.ne0.
					ImageLoader imageLoader = ImageLoader.getInstance();
					DisplayImageOptions options = UniversalImageLoader
							.getOptions(R.drawable.ne0);
					imageLoader
							.displayImage(HttpUtil.HostPath
									+ temp.getString("teamImg1"), team1_img,
									options);

					TextView team1_name = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_team1_name);
					team1_name.setText(temp.getString("teamName1"));

					ImageView team2_img = (ImageView) convertView
							.findViewById(R.id.center_ygtj_listview_item_team2_img);
					imageLoader
							.displayImage(HttpUtil.HostPath
									+ temp.getString("teamImg2"), team2_img,
									options);

					TextView team2_name = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_team2_name);
					team2_name.setText(temp.getString("teamName2"));

					TextView score1 = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_team1_score);
					TextView score2 = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_team2_score);
					TextView point = (TextView) convertView
							.findViewById(R.id.center_ygtj_listview_item_point);

					LinearLayout undo = (LinearLayout) convertView
							.findViewById(R.id.center_ygtj_listview_item_undo);
					LinearLayout _do = (LinearLayout) convertView
							.findViewById(R.id.center_ygtj_listview_item_do);

					ImageButton flag = (ImageButton) convertView
							.findViewById(R.id.center_ygtj_listview_item_right);
					Button right_zs = (Button) convertView
							.findViewById(R.id.center_ygtj_listview_item_right_zs);
					Button right_pj = (Button) convertView
							.findViewById(R.id.center_ygtj_listview_item_right_pj);
					Button right_zf = (Button) convertView
							.findViewById(R.id.center_ygtj_listview_item_right_zf);

					ImageButton btn_gm = (ImageButton) convertView
							.findViewById(R.id.center_ygtj_listview_item_gm);
					// The buy button carries the record id as its tag; no click listener is set on
					// it here.
					btn_gm.setTag(temp.getString("id"));

					// 设置赛事图标
					if (temp.getString("calculate").indexOf("3") != -1) {
						int d = R.drawable.circle1;
						if ("1".equals(temp.getString("isRight"))
								&& "3".equals(temp
										.getString("result")))
							d = R.drawable.circle2;
						Drawable drawable = ContextCompat.getDrawable(mContext,
								d);
						// setCompoundDrawables draws with the drawable's own bounds, so they are
						// set to its minimum size first; without this the icon would have no size.
						drawable.setBounds(0, 0,
								drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						right_zs.setCompoundDrawables(drawable, null, null,
								null);
					}
					if (temp.getString("calculate").indexOf("1") != -1) {
						int d = R.drawable.circle1;
						if ("1".equals(temp.getString("isRight"))
								&& "1".equals(temp
										.getString("result")))
							d = R.drawable.circle2;
						Drawable drawable = ContextCompat.getDrawable(mContext,
								d);
						drawable.setBounds(0, 0,
								drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						right_pj.setCompoundDrawables(drawable, null, null,
								null);
					}
					if (temp.getString("calculate").indexOf("0") != -1) {
						int d = R.drawable.circle1;
						if ("1".equals(temp.getString("isRight"))
								&& "0".equals(temp
										.getString("result")))
							d = R.drawable.circle2;
						Drawable drawable = ContextCompat.getDrawable(mContext,
								d);
						drawable.setBounds(0, 0,
								drawable.getMinimumWidth(),
								drawable.getMinimumHeight());
						right_zf.setCompoundDrawables(drawable, null, null,
								null);
					}

					// Trimmed first so a blank score counts as empty; an empty or colon-less score
					// shows the price, and a score such as "2:1" splits into "2" and "1" for the
					// two teams.
					String _score = temp.getString("score").trim();
					if ("".equals(_score) || _score.indexOf(":") == -1) { // 未结算
						score1.setVisibility(View.GONE);
						score2.setVisibility(View.GONE);
						undo.setVisibility(View.VISIBLE);
						_do.setVisibility(View.GONE);
						point.setText("支付" + temp.getString("point") + "点");
						// When lookup is 1 the unsettled row switches to the result panel with
						// flag3 and drops the price text.
						if (temp.getInt("lookup") == 1) {
							undo.setVisibility(View.GONE);
							_do.setVisibility(View.VISIBLE);
							flag.setImageResource(R.drawable.flag3);
							point.setText("预测结果");
						}
					} else { // 结算
						String arr_score[] = _score.split(":");
						score1.setVisibility(View.VISIBLE);
						score1.setText(arr_score[0]);
						score2.setVisibility(View.VISIBLE);
						score2.setText(arr_score[1]);
						point.setText("预测结果");
						undo.setVisibility(View.GONE);
						_do.setVisibility(View.VISIBLE);
						// Only the string "1" counts as right; any other isRight value shows
						// flag1.
						if ("1".equals(temp.getString("isRight"))) {
							flag.setImageResource(R.drawable.flag2);
						} else {
							flag.setImageResource(R.drawable.flag1);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

}
