package com.dalsaza.caipiao.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * The one HTTP backend: every call is HostPath + "<name>.ajx?<action>" plus its parameters, and
 * the reply is one JSON object.
 */
public class HttpUtil {

	/** The backend's root, also prepended to image paths. The system property "hostpath" sets it. */
	public static String HostPath = System.getProperty("hostpath", "http://localhost:8080/");

	private static Context mContext;
	private static RequestQueue mRequestQueue;

	/**
	 * Starts the request queue and the image loader. The backend knows a member by the session
	 * cookie, so one cookie jar keeps it from the login on.
	 */
	public static void setRequestQueue(Context context) {
		mContext = context;
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		if (mRequestQueue != null) {
			mRequestQueue.stop();
		}
		mRequestQueue = Volley.newRequestQueue(context);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
	}

	public static boolean isNetworkConnected() {
		ConnectivityManager manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GETs HostPath + action with the params URL-encoded and hands the JSON reply to the listener
	 * on the main thread. A failed call is logged and the listener is not called.
	 */
	public static void getHttp(String action, Map<String, Object> params,
			Response.Listener<JSONObject> listener) {
		StringBuilder url = new StringBuilder(HostPath).append(action);
		if (params != null) {
			try {
				for (Map.Entry<String, Object> param : params.entrySet()) {
					url.append('&').append(param.getKey()).append('=')
							.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		final String path = url.toString();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, path, null, listener,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("HttpUtil", path, error);
					}
				});
		request.setShouldCache(false);
		mRequestQueue.add(request);
	}
}
