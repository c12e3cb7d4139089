/*
 * Shows one news item: onCreate sets the caption from the "caption" extra at once, then requests
 * the item named by the "id" extra and fills title, time and content when the response arrives.
 * The back button finishes the activity.
 */
package com.dalsaza.caipiao.ui.news;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoDetailActivity extends Activity {

	private ImageButton btn_back;
	private TextView txt_caption;
	private TextView txt_title;
	private TextView txt_time;
	private TextView txt_content;

	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.info_detail_head_back_button:
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_detail);

		btn_back = (ImageButton) findViewById(R.id.info_detail_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);

		txt_caption = (TextView) findViewById(R.id.info_detail_systv);
		txt_title = (TextView) findViewById(R.id.info_detail_title);
		txt_time = (TextView) findViewById(R.id.info_detail_time);
		txt_content = (TextView) findViewById(R.id.info_detail_content);

		// Both extras come from the launching intent, so it must be started with a bundle holding
		// "id" and "caption".
		Bundle bundle = this.getIntent().getExtras();
		String newsid = bundle.getString("id");
		txt_caption.setText(bundle.getString("caption"));

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", newsid);

		HttpUtil.getHttp("neww.ajx?news_detail", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Reads "res" with no success check; the fields are set in order, so a
					// JSONException partway leaves the earlier ones filled and skips the rest.
					JSONObject obj = (JSONObject) response.get("res");

					txt_title.setText(obj.getString("title"));

					// "displayDate" is an object whose "time" is milliseconds since the epoch, the
					// unit Date.setTime expects.
					JSONObject timer = (JSONObject) obj.get("displayDate");
					Date date = new Date();
					date.setTime(timer.getLong("time"));
					// 24-hour, zero-padded pattern, e.g. 09:05:07 rather than 9:5:7.
					txt_time.setText(DateUtil.toStr(date, "yyyy-MM-dd HH:mm:ss"));

					// CRLF pairs become <br/> so Html.fromHtml keeps the line breaks instead of
					// turning them into spaces.
					txt_content.setText(Html.fromHtml(obj.getString("content").replaceAll("\r\n", "<br/>")));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
