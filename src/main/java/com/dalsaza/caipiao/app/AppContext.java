/*
 * Holds process-wide static state (screen width, login flag, preference name and JSON arrays of
 * images and comments) and looks up entries in those arrays by their "markgroup" code.
 */
package com.dalsaza.caipiao.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppContext {

	public static int APP_WIDTH = 0;

	public static int APP_MAIN = 0;
	public static int APP_LOGIN = 0;

	public static String APP_PACKAGE_NAME = "com.dalsaza.caipiao";

	public static final String APP_MARKET = "WANDOUJIA";

	public static String APP_BACK_CODE = "";

	public static String SHAREDPREFERENCES_NAME = "pref_tycoon";

	public static JSONArray IMAGE_ARRAY = null;

	public static JSONArray COMMENT_ARRAY = null;

	public static void loginStated(int login) {
		APP_LOGIN = login;
	}

	public static List<JSONObject> getImageList(String markcode) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			// If IMAGE_ARRAY has not been set, the exception is caught and an empty list is
			// returned.
			for (int i = 0; i < IMAGE_ARRAY.length(); i++) {
				JSONObject object = IMAGE_ARRAY.getJSONObject(i);
				if (object.getString("markgroup").equals(markcode)) {
					list.add(object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static String getComment(String markcode) {
		try {
			for (int i = 0; i < COMMENT_ARRAY.length(); i++) {
				JSONObject object = COMMENT_ARRAY.getJSONObject(i);
				// The first matching entry wins; with no match, an unset array or a parse error,
				// an empty string is returned.
				if (object.getString("markgroup").equals(markcode)) {
					return object.getString("content");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
