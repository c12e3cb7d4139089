/*
 * Stand-in for the Alipay SDK's PayTask. Billing is not rebuilt here: pay() answers unpaid
 * (resultStatus 6001, the payer cancelled) unless a test's own call to answerPaid(true) made it
 * answer paid, and then its result carries the order it was given.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	private static volatile boolean paid = false;

	/** For tests only: the app never calls it. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo, boolean isShowPayLoading) {
		if (!paid) {
			return "resultStatus={6001};memo={用户中途取消};result={}";
		}
		return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
	}
}
