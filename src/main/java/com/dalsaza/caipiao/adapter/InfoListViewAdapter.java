/*
 * Fills each row of a list from one JSON record: title with its id kept as tag, display date,
 * description, and a server image. The image view is scaled to nearly the screen width while
 * keeping the layout's aspect ratio.
 */
package com.dalsaza.caipiao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.ui.volley.UniversalImageLoader;
import com.dalsaza.caipiao.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoListViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<JSONObject> mList;

	public InfoListViewAdapter(Context c, List<JSONObject> list) {
		mList = list;
		mContext = c;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call, so the resize below always starts from the layout's
		// own values rather than an already scaled view.
		convertView = this.mInflater.inflate(R.layout.info_listview_item, null);
		try {
			JSONObject val = mList.get(position);
			TextView title = (TextView) convertView
					.findViewById(R.id.info_listview_item_title);
			title.setText(val.getString("title"));
			title.setTag(val.getString("id"));
			// displayDate is a nested object whose time field holds epoch milliseconds.
			JSONObject timer = (JSONObject) val.get("displayDate");
			Date date = new Date();
			date.setTime(timer.getLong("time"));
			TextView time = (TextView) convertView
					.findViewById(R.id.info_listview_item_time);
			time.setText(DateUtil.transferDate(date));
			TextView descript = (TextView) convertView
					.findViewById(R.id.info_listview_item_descript);
			descript.setText(val.getString("descript"));
			ImageView imageview = (ImageView) convertView
					.findViewById(R.id.info_listview_item_img);
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) imageview
					.getLayoutParams();
			// Scales the layout's size to APP_WIDTH minus 20, multiplying before the integer
			// division: a 300 by 150 layout on a 720 screen becomes 700 by 350. The layout must
			// give the image a fixed nonzero width.
			int width = AppContext.APP_WIDTH - 20;
			int height = linearParams.height * width / linearParams.width;
			linearParams.width = width;
			linearParams.height = height;
			imageview.setLayoutParams(linearParams);
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions options = UniversalImageLoader
					.getOptions(R.drawable.gallery03);
			// The image path is relative and prefixed with HttpUtil.HostPath.
			imageLoader.displayImage(HttpUtil.HostPath + val.getString("img"),
					imageview, options);
		} catch (JSONException e) {
			// Only JSON errors are caught here; a missing key leaves the row partly filled.
			e.printStackTrace();
		}
		return convertView;
	}
}
