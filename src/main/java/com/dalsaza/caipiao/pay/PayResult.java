/*
 * Splits the raw reply on ';' and keeps the text inside the braces of the resultStatus and result
 * parts; other parts are ignored, and a missing one stays "".
 */
package com.dalsaza.caipiao.pay;

/**
 * The Alipay SDK's reply, e.g. resultStatus={9000};memo={};result={...}.
 */
public class PayResult {

	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={")) {
				resultStatus = value(part);
			} else if (part.startsWith("result={")) {
				result = value(part);
			}
		}
	}

	/**
	 * Takes what lies between the first '{' and the last '}', e.g. "resultStatus={9000}" gives
	 * "9000".
	 */
	private static String value(String part) {
		return part.substring(part.indexOf('{') + 1, part.lastIndexOf('}'));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
