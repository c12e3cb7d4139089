/*
 * Gathers short toasts and the startActivity calls that open each screen, so callers pass a
 * context and never build intents themselves. Most screens open with no extras through show. The
 * two detail screens carry the item id as an intent extra, and the article screen also carries its
 * caption; their activities read these extras.
 */
package com.dalsaza.caipiao.logic;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dalsaza.caipiao.ui.HelpActivity;
import com.dalsaza.caipiao.ui.LoginActivity;
import com.dalsaza.caipiao.ui.RegisterActivity;
import com.dalsaza.caipiao.ui.ResetPwdActivity;
import com.dalsaza.caipiao.ui.center.CenterCzjlActivity;
import com.dalsaza.caipiao.ui.center.CenterGmdsActivity;
import com.dalsaza.caipiao.ui.center.CenterHyzxActivity;
import com.dalsaza.caipiao.ui.center.CenterXfjlActivity;
import com.dalsaza.caipiao.ui.center.CenterYgtjActivity;
import com.dalsaza.caipiao.ui.center.CenterYgzhActivity;
import com.dalsaza.caipiao.ui.center.CenterYgzxActivity;
import com.dalsaza.caipiao.ui.divine.EverydayActivity;
import com.dalsaza.caipiao.ui.divine.HistoryActivity;
import com.dalsaza.caipiao.ui.divine.JointActivity;
import com.dalsaza.caipiao.ui.method.MethodDetailActivity;
import com.dalsaza.caipiao.ui.news.InfoDetailActivity;

/**
 * Toasts and the screens the app opens.
 */
public class UIHelper {

	/**
	 * Shows msg for the short toast duration on the given context and returns at once.
	 */
	public static void ToastMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds an explicit intent naming the screen class and starts it with no extras; each plain
	 * show method below is a one-line call to this.
	 */
	private static void show(Context context, Class<?> screen) {
		context.startActivity(new Intent(context, screen));
	}

	public static void showLoginActivity(Context context) {
		show(context, LoginActivity.class);
	}

	public static void showRegisterActivity(Context context) {
		show(context, RegisterActivity.class);
	}

	public static void showResetPwdActivity(Context context) {
		show(context, ResetPwdActivity.class);
	}

	public static void showHelpActivity(Context context) {
		show(context, HelpActivity.class);
	}

	public static void showEverydayActivity(Context context) {
		show(context, EverydayActivity.class);
	}

	public static void showJointActivity(Context context) {
		show(context, JointActivity.class);
	}

	public static void showHistoryActivity(Context context) {
		show(context, HistoryActivity.class);
	}

	public static void showCenterCzjlActivity(Context context) {
		show(context, CenterCzjlActivity.class);
	}

	public static void showCenterXfjlActivity(Context context) {
		show(context, CenterXfjlActivity.class);
	}

	public static void showCenterYgtjActivity(Context context) {
		show(context, CenterYgtjActivity.class);
	}

	public static void showCenterYgzhActivity(Context context) {
		show(context, CenterYgzhActivity.class);
	}

	public static void showCenterYgzxActivity(Context context) {
		show(context, CenterYgzxActivity.class);
	}

	public static void showCenterGmdsActivity(Context context) {
		show(context, CenterGmdsActivity.class);
	}

	public static void showCenterHyzxActivity(Context context) {
		show(context, CenterHyzxActivity.class);
	}

	/**
	 * Passes the method's id under the extra key "id"; the detail screen must read the same key,
	 * so renaming it on one side breaks the lookup.
	 */
	public static void showMethodDetailActivity(Context context, String id) {
		Intent intent = new Intent(context, MethodDetailActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	/**
	 * Sends both id and caption, under "id" and "caption"; a null caption is still put and arrives
	 * as null.
	 */
	public static void showInfoDetailActivity(Context context, String id, String caption) {
		Intent intent = new Intent(context, InfoDetailActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("caption", caption);
		context.startActivity(intent);
	}
}
