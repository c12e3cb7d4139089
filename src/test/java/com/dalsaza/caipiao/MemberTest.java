/*
 * Robolectric tests of login and logout on the centre tab, registration and password reset. The
 * SMS codes these screens need come from Backend, which takes them from the server's output.
 * Registration and reset both end by logging in through the centre tab, which shows the account
 * works.
 */
package com.dalsaza.caipiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.ui.RegisterActivity;
import com.dalsaza.caipiao.ui.ResetPwdActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 11, 13 and 14: logging in and out on the centre tab, registering and resetting the password
 * with the code the SMS stand-in printed.
 */
public class MemberTest extends AppTest {

	/**
	 * Counts as logged in once the centre's logged-in scroll view shows.
	 */
	private void logIn(String phone, String password) throws Exception {
		type(main, R.id.center_unlogin_username, phone);
		type(main, R.id.center_unlogin_password, password);
		click(main, R.id.center_unlogin_login);
		waitFor(() -> main.findViewById(R.id.main_pager4_scrollview).getVisibility() == View.VISIBLE);
	}

	@Test
	public void centreLogsInShowsTheMemberAndLogsOut() throws Exception {
		String phone = backend.register(PASSWORD);
		startApp(null);
		tab(R.id.main_tabbar04);
		click(main, R.id.center_unlogin_login);
		// Empty fields are refused at once with a toast.
		assertEquals("请输入手机号码与登录密码！", ShadowToast.getTextOfLatestToast());
		logIn(phone, PASSWORD);
		assertEquals(phone, text(main, R.id.center_username));
		assertEquals("剩余点数：10", text(main, R.id.center_login_point));
		// vip0 shows for a member with no VIP level.
		assertEquals(View.VISIBLE, main.findViewById(R.id.center_vip0).getVisibility());
		SharedPreferences saved = main.getSharedPreferences(AppContext.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		// The login stores the username in the app's shared preferences; logout clears it to
		// empty.
		assertEquals(phone, saved.getString("username", ""));

		click(main, R.id.center_login_logout);
		confirm();
		waitFor(() -> main.findViewById(R.id.center_unlogin_layout).getVisibility() == View.VISIBLE);
		assertEquals("", saved.getString("username", ""));
	}

	@Test
	public void registerChecksEachFieldThenTheCodeLetsTheMemberIn() throws Exception {
		startApp(null);
		tab(R.id.main_tabbar04);
		click(main, R.id.center_unlogin_register);
		RegisterActivity register = opened(RegisterActivity.class);
		// A number not registered yet, since it skips backend.register; the screen registers it.
		String phone = Backend.newPhone();
		click(register, R.id.register_go_btn);
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_phone_txt, phone);
		click(register, R.id.register_code_btn);
		waitForToast("验证码已发送，请查收短信");
		// Waits for the code the server prints for this phone.
		type(register, R.id.register_code_txt, backend.code(phone));
		// Five characters, one fewer than the six needed.
		type(register, R.id.register_password_txt, "12345");
		click(register, R.id.register_go_btn);
		assertEquals("登录密码长度不能小于6位！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_password_txt, PASSWORD);
		type(register, R.id.register_repassword_txt, "other12");
		click(register, R.id.register_go_btn);
		assertEquals("登录密码与确认密码不一致！", ShadowToast.getTextOfLatestToast());
		type(register, R.id.register_repassword_txt, PASSWORD);
		click(register, R.id.register_go_btn);
		// Registration gives 10 points and closes the screen; logging in with the new phone proves
		// the account.
		waitForToast("注册成功，赠送10点");
		assertTrue(register.isFinishing());
		logIn(phone, PASSWORD);
	}

	@Test
	public void resetPasswordNeedsTheTextedCode() throws Exception {
		String phone = backend.register(PASSWORD);
		startApp(null);
		tab(R.id.main_tabbar04);
		click(main, R.id.center_unlogin_rest_pwd);
		ResetPwdActivity reset = opened(ResetPwdActivity.class);
		type(reset, R.id.reset_pwd_phone_txt, phone);
		click(reset, R.id.reset_pwd_code_btn);
		String code = backend.code(phone);
		// An extra digit makes the code wrong; the second attempt uses the real one.
		type(reset, R.id.reset_pwd_code_txt, code + "9");
		type(reset, R.id.reset_pwd_password_txt, "newpass1");
		type(reset, R.id.reset_pwd_repassword_txt, "newpass1");
		click(reset, R.id.reset_pwd_go_btn);
		waitForToast("验证码错误");
		type(reset, R.id.reset_pwd_code_txt, code);
		click(reset, R.id.reset_pwd_go_btn);
		waitForToast("密码重置成功");
		assertTrue(reset.isFinishing());
		// Only the new password is tried, so the reset must have taken.
		logIn(phone, "newpass1");
	}
}
