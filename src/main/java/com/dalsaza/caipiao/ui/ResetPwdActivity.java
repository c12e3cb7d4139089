/*
 * Password reset screen: one click listener routes the back, code and submit buttons to their
 * handlers. The code button asks the server for a verification code for the entered phone number,
 * and submit checks the form locally before posting phone, code and new password. The server's res
 * message is toasted on each reply, and the screen closes only when success is 1.
 */
package com.dalsaza.caipiao.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 密码重置
 */
public class ResetPwdActivity extends Activity {

	private ImageButton btn_back;
	private Button btn_code;
	private Button btn_reset_pwd;
	private EditText edt_phone;
	private EditText edt_code;
	private EditText edt_password;
	private EditText edt_repassword;

	/**
	 * Shared by all three buttons; any other view id falls through the switch doing nothing.
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reset_pwd_head_back_button:
				ResetPwdActivity.this.finish();
				break;
			case R.id.reset_pwd_code_btn: // 获取手机验证码
				getPhoneCode();
				break;
			case R.id.reset_pwd_go_btn: // 提交
				operaResetPwd();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd);
		btn_back = (ImageButton) findViewById(R.id.reset_pwd_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);
		btn_code = (Button) findViewById(R.id.reset_pwd_code_btn);
		btn_code.setOnClickListener(onBtnClickListener);
		btn_reset_pwd = (Button) findViewById(R.id.reset_pwd_go_btn);
		btn_reset_pwd.setOnClickListener(onBtnClickListener);
		edt_phone = (EditText) findViewById(R.id.reset_pwd_phone_txt);
		edt_code = (EditText) findViewById(R.id.reset_pwd_code_txt);
		edt_password = (EditText) findViewById(R.id.reset_pwd_password_txt);
		edt_repassword = (EditText) findViewById(R.id.reset_pwd_repassword_txt);
	}

	/**
	 * 获取手机验证码
	 */
	private void getPhoneCode() {
		// An empty phone field only shows a toast; no request is sent.
		if (edt_phone.getText().toString().length() == 0) {
			UIHelper.ToastMessage(ResetPwdActivity.this, "请输入手机号码！");
		} else {
			Map<String, Object> params = new HashMap<>();
			params.put("phone", edt_phone.getText().toString());
			HttpUtil.getHttp("member.ajx?member_code", params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// The reply's message is shown even when the request failed; a
								// missing res is only logged.
								UIHelper.ToastMessage(ResetPwdActivity.this,
										response.getString("res"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * 重置密码
	 */
	private void operaResetPwd() {
		// 取消输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard before validating so toasts stay visible.
		imm.hideSoftInputFromWindow(btn_reset_pwd.getWindowToken(), 0);

		// Validation stops at the first failing check, so one tap yields at most one toast.
		if (edt_phone.getText().toString().length() == 0) {
			UIHelper.ToastMessage(ResetPwdActivity.this, "请输入手机号码！");
		} else if (edt_code.getText().toString().length() == 0) {
			UIHelper.ToastMessage(ResetPwdActivity.this, "请输入验证码！");
		} else if (edt_password.getText().toString().length() == 0) {
			UIHelper.ToastMessage(ResetPwdActivity.this, "请输入登录密码！");
		} else if (edt_password.getText().toString().length() < 6) {
			UIHelper.ToastMessage(ResetPwdActivity.this, "登录密码长度不能小于6位！");
		} else if (!edt_password.getText().toString()
				.equals(edt_repassword.getText().toString())) {
			UIHelper.ToastMessage(ResetPwdActivity.this, "登录密码与确认密码不一致！");
		} else {
			Map<String, Object> params = new HashMap<>();
			params.put("phone", edt_phone.getText().toString());
			params.put("code", edt_code.getText().toString());
			params.put("password", edt_password.getText().toString());
			// Uses the reset action with no agent field, unlike registration.
			HttpUtil.getHttp("member.ajx?member_reset", params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								UIHelper.ToastMessage(ResetPwdActivity.this,
										response.getString("res"));
								// Any other success value keeps the screen open for another
								// attempt.
								if (response.getInt("success") == 1) {
									ResetPwdActivity.this.finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}
}
