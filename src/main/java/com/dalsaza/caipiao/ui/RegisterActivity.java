/*
 * Registration screen: one click listener routes the back, code and submit buttons to their
 * handlers. The code button asks the server to send a verification code to the entered phone
 * number, and submit checks the form locally before posting phone, code, password and agent. Each
 * server reply carries a message in res that is toasted, and the screen closes only when success
 * is 1.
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
 * 用户注册
 */
public class RegisterActivity extends Activity {

	private ImageButton btn_back;
	private Button btn_code;
	private Button btn_register;
	private EditText edt_phone;
	private EditText edt_code;
	private EditText edt_password;
	private EditText edt_repassword;
	private EditText edt_agent;

	/**
	 * Shared by all three buttons in onCreate; ids not in the switch are ignored.
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_head_back_button:
				RegisterActivity.this.finish();
				break;
			case R.id.register_code_btn: // 获取手机验证码
				getPhoneCode();
				break;
			case R.id.register_go_btn: // 提交
				operaRegister();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		btn_back = (ImageButton) findViewById(R.id.register_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);
		btn_code = (Button) findViewById(R.id.register_code_btn);
		btn_code.setOnClickListener(onBtnClickListener);

		btn_register = (Button) findViewById(R.id.register_go_btn);
		btn_register.setOnClickListener(onBtnClickListener);

		edt_phone = (EditText) findViewById(R.id.register_phone_txt);
		edt_code = (EditText) findViewById(R.id.register_code_txt);
		edt_password = (EditText) findViewById(R.id.register_password_txt);
		edt_repassword = (EditText) findViewById(R.id.register_repassword_txt);
		edt_agent = (EditText) findViewById(R.id.register_agent_txt);
	}

	/**
	 * 获取手机验证码
	 */
	private void getPhoneCode() {
		// An empty phone field only shows a toast and sends no request; the number's format is
		// left to the server.
		if (edt_phone.getText().toString().length() == 0) {
			UIHelper.ToastMessage(RegisterActivity.this, "请输入手机号码！");
		} else {
			Map<String, Object> params = new HashMap<>();
			params.put("phone", edt_phone.getText().toString());
			HttpUtil.getHttp("member.ajx?member_code", params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// The server's message is toasted whatever the success value; a
								// reply without res is only logged.
								UIHelper.ToastMessage(RegisterActivity.this,
										response.getString("res"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * 注册
	 */
	private void operaRegister() {
		// 取消输入法
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard first so the toast shown next is not covered.
		imm.hideSoftInputFromWindow(btn_register.getWindowToken(), 0);

		// Checks run in order and stop at the first failure, so only one toast is shown per tap.
		if (edt_phone.getText().toString().length() == 0) {
			UIHelper.ToastMessage(RegisterActivity.this, "请输入手机号码！");
		} else if (edt_code.getText().toString().length() == 0) {
			UIHelper.ToastMessage(RegisterActivity.this, "请输入验证码！");
		} else if (edt_password.getText().toString().length() == 0) {
			UIHelper.ToastMessage(RegisterActivity.this, "请输入登录密码！");
		} else if (edt_password.getText().toString().length() < 6) {
			UIHelper.ToastMessage(RegisterActivity.this, "登录密码长度不能小于6位！");
		} else if (!edt_password.getText().toString()
				.equals(edt_repassword.getText().toString())) {
			UIHelper.ToastMessage(RegisterActivity.this, "登录密码与确认密码不一致！");
		} else {
			Map<String, Object> params = new HashMap<>();
			params.put("phone", edt_phone.getText().toString());
			params.put("code", edt_code.getText().toString());
			params.put("password", edt_password.getText().toString());
			// The agent field is optional and is sent even when empty.
			params.put("agent", edt_agent.getText().toString());
			HttpUtil.getHttp("member.ajx?member_register", params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								UIHelper.ToastMessage(RegisterActivity.this,
										response.getString("res"));
								// On any other success value the screen stays open so the user can
								// correct the input.
								if (response.getInt("success") == 1) {
									RegisterActivity.this.finish();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}
}
