/*
 * Runs the member-centre page inside a view that is already inflated, and keeps all of its state
 * in static fields. init must run first: it binds the widgets, gives every button one shared click
 * listener, opens the preferences and shows the logged-out form. A click either opens another
 * screen through UIHelper or starts login or logout. Login and logout send requests through
 * HttpUtil and, on success, save or remove the credentials and call refreshLoginState.
 * refreshLoginState asks the server for member info, switches between the login form and the
 * logged-in scroll view, and then tells MethodActivity and DivineActivity to refresh.
 */
package com.dalsaza.caipiao.ui.center;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;
import com.dalsaza.caipiao.ui.divine.DivineActivity;
import com.dalsaza.caipiao.ui.method.MethodActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never instantiated for its state: every field is static, so only one bound view is served at a
 * time, and a second init rebinds everything to the new view.
 */
public class CenterActivity {
	/**
	 * Used for toasts, dialogs, resource lookups and starting screens by every method and callback
	 * below.
	 */
	static Context mContext;
	/**
	 * Root view given to init; refreshLoginState searches it for the level images by name.
	 */
	private static View mView;
	private static Button btn_register;
	private static Button btn_reset_pwd;
	private static Button btn_login;
	private static Button btn_logout;
	private static Button btn_czjl;
	private static Button btn_xfjl;
	private static Button btn_ygtj;
	private static Button btn_ygzh;
	private static Button btn_ygzx;
	private static Button btn_gmds;
	private static Button btn_hyzx;
	private static Button btn_rjbz;
	private static EditText edt_username;
	private static EditText edt_password;
	private static LinearLayout layout_unlogin;
	private static ScrollView scroll_view;
	private static TextView txt_phone;
	private static TextView txt_point;
	/**
	 * Preferences file where a successful login stores the credentials it sent and a successful
	 * logout removes them.
	 */
	static SharedPreferences preferences;

	/**
	 * Every other method and callback reads the fields set here, so this must run before any click
	 * or refresh.
	 */
	public static void init(Context context, View view) {
		CenterActivity.mContext = context;
		CenterActivity.mView = view;
		
		btn_czjl = (Button) view.findViewById(R.id.main_pager4_btn_czjl);
		btn_czjl.setOnClickListener(onBtnClickListener);
		btn_xfjl = (Button) view.findViewById(R.id.main_pager4_btn_xfjl);
		btn_xfjl.setOnClickListener(onBtnClickListener);
		btn_ygtj = (Button) view.findViewById(R.id.main_pager4_btn_ygtj);
		btn_ygtj.setOnClickListener(onBtnClickListener);
		btn_ygzh = (Button) view.findViewById(R.id.main_pager4_btn_ygzh);
		btn_ygzh.setOnClickListener(onBtnClickListener);
		btn_ygzx = (Button) view.findViewById(R.id.main_pager4_btn_ygzx);
		btn_ygzx.setOnClickListener(onBtnClickListener);
		btn_gmds = (Button) view.findViewById(R.id.main_pager4_btn_gmds);
		btn_gmds.setOnClickListener(onBtnClickListener);
		btn_hyzx = (Button) view.findViewById(R.id.main_pager4_btn_hyzx);
		btn_hyzx.setOnClickListener(onBtnClickListener);
		btn_rjbz = (Button) view.findViewById(R.id.main_pager4_btn_rjbz);
		btn_rjbz.setOnClickListener(onBtnClickListener);

		btn_register = (Button) view.findViewById(R.id.center_unlogin_register);
		btn_register.setOnClickListener(onBtnClickListener);
		btn_reset_pwd = (Button) view
				.findViewById(R.id.center_unlogin_rest_pwd);
		btn_reset_pwd.setOnClickListener(onBtnClickListener);
		layout_unlogin = (LinearLayout) view
				.findViewById(R.id.center_unlogin_layout);

		scroll_view = (ScrollView) view
				.findViewById(R.id.main_pager4_scrollview);
		txt_phone = (TextView) view.findViewById(R.id.center_username);
		txt_point = (TextView) view.findViewById(R.id.center_login_point);

		edt_username = (EditText) view
				.findViewById(R.id.center_unlogin_username);
		edt_password = (EditText) view
				.findViewById(R.id.center_unlogin_password);
		btn_login = (Button) view.findViewById(R.id.center_unlogin_login);
		btn_login.setOnClickListener(onBtnClickListener);
		btn_logout = (Button) view.findViewById(R.id.center_login_logout);
		btn_logout.setOnClickListener(onBtnClickListener);

		// Opened once here so the later network callbacks can write to it without needing a
		// context.
		preferences = mContext.getSharedPreferences(
				AppContext.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);

		// The page starts logged out; init sends no request, so it stays this way until
		// refreshLoginState reports login 1.
		layout_unlogin.setVisibility(View.VISIBLE);
		scroll_view.setVisibility(View.GONE);
	}

	/**
	 * One listener for all buttons that dispatches on view id; an id missing from the switch does
	 * nothing.
	 */
	private static View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.center_unlogin_register:// 注册按钮
				UIHelper.showRegisterActivity(mContext);
				break;
			case R.id.center_unlogin_login:// 登录按钮
				loginOperation();
				break;
			case R.id.center_unlogin_rest_pwd:// 重置密码按钮
				UIHelper.showResetPwdActivity(mContext);
				break;
			case R.id.main_pager4_btn_czjl:// 充值记录按钮
				UIHelper.showCenterCzjlActivity(mContext);
				break;
			case R.id.main_pager4_btn_xfjl:// 消费记录按钮
				UIHelper.showCenterXfjlActivity(mContext);
				break;
			case R.id.main_pager4_btn_ygtj:
				UIHelper.showCenterYgtjActivity(mContext);
				break;
			case R.id.main_pager4_btn_ygzh:
				UIHelper.showCenterYgzhActivity(mContext);
				break;
			case R.id.main_pager4_btn_ygzx:
				UIHelper.showCenterYgzxActivity(mContext);
				break;
			case R.id.main_pager4_btn_gmds:// 购买大神按钮
				UIHelper.showCenterGmdsActivity(mContext);
				break;
			case R.id.main_pager4_btn_hyzx:// 会员中心按钮
				UIHelper.showCenterHyzxActivity(mContext);
				break;
			case R.id.main_pager4_btn_rjbz:// 软件帮助按钮
				UIHelper.showHelpActivity(mContext);
				break;
			case R.id.center_login_logout:// 退出登录按钮
				logoutOperation();
				break;
			}
		}
	};

	/**
	 * Sends member_info with no parameters. On a response with login 1 it shows the member view,
	 * otherwise the login form. A missing key throws JSONException, which is printed, and the
	 * method then stops part way, skipping the two refreshData calls.
	 */
	public static void refreshLoginState() {

		HttpUtil.getHttp("member.ajx?member_info", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("login") == 1) {
								layout_unlogin.setVisibility(View.GONE);
								btn_register.setVisibility(View.GONE);
								scroll_view.setVisibility(View.VISIBLE);
								JSONObject res = response
										.getJSONObject("res");
								txt_phone.setText(res.getString("phone"));
								txt_point.setText("剩余点数："
										+ res.getString("point"));
								// 设置会员等级
								for (int i = 0; i < 9; i++) {
									ImageView iv = (ImageView) mView.findViewById(mContext.getResources().getIdentifier("center_vip"+i, "id", AppContext.APP_PACKAGE_NAME));
									iv.setVisibility(View.GONE);
								}
								// The vip string picks the image, for example vip "3" resolves
								// center_vip3 and shows it.
								ImageView ivq = (ImageView) mView.findViewById(mContext.getResources().getIdentifier("center_vip"+res.getString("vip"), "id", AppContext.APP_PACKAGE_NAME));
								ivq.setVisibility(View.VISIBLE);

							} else {
								layout_unlogin.setVisibility(View.VISIBLE);
								btn_register.setVisibility(View.VISIBLE);
								scroll_view.setVisibility(View.GONE);
							}
							// Runs after either branch, so the other pages follow both a login and
							// a logout.
							MethodActivity.refreshData();
							DivineActivity.refreshData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Hides the keyboard, checks the two fields, then sends them as username and password to
	 * member_login.
	 */
	private static void loginOperation() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btn_login.getWindowToken(), 0);

		final String username = edt_username.getText().toString();
		final String password = edt_password.getText().toString();
		// Trimming is used only for this check, and the untrimmed text is what gets sent and
		// stored; for example, a password of two spaces stops the request here.
		if ("".equals(username.trim()) || "".equals(password.trim())) {
			UIHelper.ToastMessage(mContext, "请输入手机号码与登录密码！");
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
							// The server's res message is shown whether or not the login
							// succeeded.
							UIHelper.ToastMessage(mContext,
									response.getString("res"));
							if (response.getInt("success") == 1) {
								// Stores the exact strings that were sent. They were captured as
								// final locals when the button was clicked, so later edits to the
								// fields do not change them.
								SharedPreferences.Editor editor = preferences.edit();
								editor.putString("username", username);
								editor.putString("password", password);
								editor.commit();

								// The form is cleared only on success, so the user can correct the
								// input after a failure.
								edt_username.setText("");
								edt_password.setText("");

								// The layout is not switched here; the server is asked again and
								// refreshLoginState switches it.
								refreshLoginState();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Asks for confirmation first; nothing is sent unless the positive button is pressed.
	 */
	private static void logoutOperation() {
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(btn_logout.getWindowToken(), 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle("确定退出会员登录？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HttpUtil.getHttp("member.ajx?member_logout", null,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									UIHelper.ToastMessage(mContext,
											response.getString("res"));
									if (response.getInt("success") == 1) {
										SharedPreferences.Editor editor = preferences.edit();
										// The stored credentials are removed only when the server
										// reports success; after a failure they stay.
										editor.remove("username");
										editor.remove("password");
										editor.commit();

										refreshLoginState();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only closes the dialog, and the login state is left unchanged.
				dialog.dismiss();
			}
		});
		builder.show();
	}

}
