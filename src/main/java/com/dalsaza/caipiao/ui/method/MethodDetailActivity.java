/*
 * Shows one method entry: onCreate reads the "id" extra from the launching intent, requests that
 * entry's detail and fills the title and content views when the response arrives. The back button
 * closes the screen.
 */
package com.dalsaza.caipiao.ui.method;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MethodDetailActivity extends Activity {
	private ImageButton btn_back;
	private TextView txt_title;
	private TextView txt_content;

	/**
	 * Dispatches by view id so one listener can serve several buttons; only the back button does
	 * anything.
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.method_detail_head_back_button:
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
		setContentView(R.layout.activity_method_detail);

		btn_back = (ImageButton) findViewById(R.id.method_detail_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);

		txt_title = (TextView) findViewById(R.id.method_detail_title);
		txt_content = (TextView) findViewById(R.id.method_detail_content);

		// The launching intent must carry extras holding an "id" string, since the result of
		// getExtras() is used directly.
		String methodid = this.getIntent().getExtras().getString("id");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", methodid);

		HttpUtil.getHttp("method.ajx?method_detail", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try {
					// A success value of 1 means "res" is the entry object; any other value means
					// "res" is a message string, shown as a toast.
					if (response.getInt("success") == 1) {
						JSONObject obj = (JSONObject) response.get("res");

						txt_title.setText(obj.getString("title"));
						// Html.fromHtml treats raw line breaks as spaces, so CRLF pairs become
						// <br/> first: "a\r\nb" turns into "a<br/>b" and shows on two lines.
						txt_content.setText(Html.fromHtml(obj.getString("content").replaceAll("\r\n", "<br/>")));
					} else {
						UIHelper.ToastMessage(MethodDetailActivity.this, response.getString("res"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}
}
