/*
 * Logs a member in by sending the typed phone number and password to member_login. On success it
 * stores both in shared preferences under "username" and "password", calls
 * CenterActivity.refreshLoginState and closes. On failure it stays open with the backend's message
 * shown. One click listener serves both the back button and the login button, told apart by view
 * id.
 */
package com.dalsaza.caipiao.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;
import com.dalsaza.caipiao.ui.center.CenterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员登录: opened when a buy finds no login. It closes once logged in, so the screen that opened
 * it comes back and reloads.
 */
public class LoginActivity extends Activity {

	private ImageButton btn_back;
	private Button btn_login;
	private EditText edt_username;
	private EditText edt_password;

	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_head_back_button:
				LoginActivity.this.finish();
				break;
			case R.id.login_go_btn:
				loginOperation();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		btn_back = (ImageButton) findViewById(R.id.login_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);
		btn_login = (Button) findViewById(R.id.login_go_btn);
		btn_login.setOnClickListener(onBtnClickListener);
		edt_username = (EditText) findViewById(R.id.login_username);
		edt_password = (EditText) findViewById(R.id.login_password);
	}

	private void loginOperation() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard, found through the login button's window, before any check or
		// request.
		imm.hideSoftInputFromWindow(btn_login.getWindowToken(), 0);

		final String username = edt_username.getText().toString();
		final String password = edt_password.getText().toString();
		// Blank or whitespace-only fields stop here with a toast and no request; the values sent
		// are the untrimmed ones, so leading or trailing spaces reach the backend.
		if ("".equals(username.trim()) || "".equals(password.trim())) {
			UIHelper.ToastMessage(this, "请输入手机号码与登录密码！");
			return;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		params.put("password", password);
		HttpUtil.getHttp("member.ajx?member_login", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// The backend's "res" text is toasted whether or not success is 1. A
							// reply without "res" or "success" throws JSONException, which is only
							// printed, leaving the screen as it was.
							UIHelper.ToastMessage(LoginActivity.this, response.getString("res"));
							if (response.getInt("success") == 1) {
								SharedPreferences.Editor editor = getSharedPreferences(
										AppContext.SHAREDPREFERENCES_NAME, MODE_PRIVATE).edit();
								editor.putString("username", username);
								editor.putString("password", password);
								// commit writes synchronously, so the credentials are stored
								// before the refresh and finish below run.
								editor.commit();

								CenterActivity.refreshLoginState();
								LoginActivity.this.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
