/*
 * Shows a splash screen with a cached welcome image, then after three seconds swaps in a four-tab
 * main screen whose pages are built by DivineActivity, NewsActivity, MethodActivity and
 * CenterActivity from inflated views. A background thread sleeps and then posts message 1 to a
 * main-thread Handler, which builds the pager, wires the tab bar and starts a repeating network
 * check. reloadAllData staggers server requests for comments, adverts, login and version info,
 * storing results in AppContext static fields and SharedPreferences. AppContext.APP_MAIN is raised
 * to 1 by onResume and by picking the first tab, and cleared by onPause and by the other tabs; the
 * network check acts only while it is 1.
 */
package com.dalsaza.caipiao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.adapter.TabPagerAdapter;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UpdateVersion;
import com.dalsaza.caipiao.ui.center.CenterActivity;
import com.dalsaza.caipiao.ui.divine.DivineActivity;
import com.dalsaza.caipiao.ui.method.MethodActivity;
import com.dalsaza.caipiao.ui.news.NewsActivity;
import com.dalsaza.caipiao.ui.volley.UniversalImageLoader;
import com.dalsaza.caipiao.widget.NoScrollViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for inflating layouts with a null parent, which the splash handler
 * does for each of the four pager pages.
 */
@SuppressLint("InflateParams")
public class MainActivity extends Activity {

	/**
	 * The four inflated page roots in tab order; index 0 also holds the network banner, and each
	 * index is passed to exactly one page initializer.
	 */
	private List<View> listViews;

	// 底部标签栏
	private RadioGroup mainTab;

	private NoScrollViewPager mPager;
	private TabPagerAdapter tabPagerAdapter;

	private ImageView imageView;

	/**
	 * Static and assigned in onCreate, so initLoginState and the advert image callback can only
	 * work after onCreate has run.
	 */
	private static SharedPreferences preferences;

	/**
	 * Created in onCreate before the splash thread starts, so the thread's sendEmptyMessage never
	 * finds it null.
	 */
	private Handler handler;

	/**
	 * Assigned only when the main layout is built; netRunnable is first posted after that
	 * assignment, so it never reads this as null.
	 */
	private TextView txt_netwoking;

	/**
	 * Interval in milliseconds between network checks; the first check runs 5 s after the main
	 * screen appears.
	 */
	private long waitTime = 5000;

	/**
	 * Created on the main thread with the activity, so netRunnable runs on the UI thread and may
	 * touch views.
	 */
	private Handler netHandler = new Handler();

	private Runnable netRunnable = new Runnable() {

		@Override
		public void run() {
			// Offline shows the banner; back online with the banner still visible reloads all data
			// and hides the banner, so a reload happens once per outage rather than on every 5 s
			// tick.
			if (AppContext.APP_MAIN == 1) {
				if (HttpUtil.isNetworkConnected()) {
					if (txt_netwoking.getVisibility() == View.VISIBLE) {
						reloadAllData();
						// DivineActivity images and login state are refreshed 3 s later, after
						// reloadAllData has already sent its comment, advert and login requests at
						// 0.5, 1 and 2 s.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								DivineActivity.loadImageData();
								CenterActivity.refreshLoginState();
							}
						}, 3000);
						txt_netwoking.setVisibility(View.GONE);
					}
				} else {
					txt_netwoking.setVisibility(View.VISIBLE);
				}
			}
			// Reschedules itself even when APP_MAIN is 0, so polling goes on until onDestroy
			// removes it.
			netHandler.postDelayed(this, waitTime);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, and the splash starts
		// fullscreen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		full(true);
		setContentView(R.layout.activity_start);
		// The request queue must exist before any HttpUtil request, including the ones
		// reloadAllData posts below.
		HttpUtil.setRequestQueue(this.getApplicationContext());

		preferences = getSharedPreferences(AppContext.SHAREDPREFERENCES_NAME,
				MODE_PRIVATE);
		imageView = (ImageView) findViewById(R.id.welcome);
		// URL saved by an earlier advert callback; on first launch it is empty and the layout's
		// own welcome drawable stays.
		String imagepath = preferences.getString("welcome", "");

		if (!"".equals(imagepath)) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions options = UniversalImageLoader
					.getOptions(R.drawable.welcome);
			imageLoader.displayImage(imagepath, imageView, options);
		}
		// 获取屏幕分辨率
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Stored globally so other screens can size views from the screen width.
		AppContext.APP_WIDTH = metric.widthPixels; // 屏幕宽度

		// 更新文章感谢和关于欢迎图
		reloadAllData();

		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// The splash thread still sends its message when the screen was closed meanwhile.
				if (msg.what == 1 && !isDestroyed()) {
					// Leaves fullscreen before swapping to the main layout, so the tab screen
					// shows the status bar again.
					full(false);
					setContentView(R.layout.activity_main);

					mPager = (NoScrollViewPager) findViewById(R.id.main_vPager);
					listViews = new ArrayList<>();
					LayoutInflater mInflater = getLayoutInflater();
					listViews.add(mInflater.inflate(R.layout.main_pager1, null));
					listViews.add(mInflater.inflate(R.layout.main_pager2, null));
					listViews.add(mInflater.inflate(R.layout.main_pager3, null));
					listViews.add(mInflater.inflate(R.layout.main_pager4, null));

					tabPagerAdapter = new TabPagerAdapter(listViews);// 构造adapter
					mPager.setAdapter(tabPagerAdapter);// 设置适配器

					mainTab = (RadioGroup) findViewById(R.id.main_tabbar_group);

					mainTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							// Maps the four tab ids to pager pages 0 to 3 without animation;
							// leaving the first page records its scroll position and returning to
							// it restores it.
							switch (checkedId) {
							case R.id.main_tabbar01:
								AppContext.APP_MAIN = 1;
								DivineActivity.scrollViewToY();
								mPager.setCurrentItem(0, false);
								break;
							case R.id.main_tabbar02:
								AppContext.APP_MAIN = 0;
								DivineActivity.recordScrollY();
								mPager.setCurrentItem(1, false);
								break;
							case R.id.main_tabbar03:
								AppContext.APP_MAIN = 0;
								DivineActivity.recordScrollY();
								mPager.setCurrentItem(2, false);

								break;
							case R.id.main_tabbar04:
								AppContext.APP_MAIN = 0;
								DivineActivity.recordScrollY();
								mPager.setCurrentItem(3, false);
								break;
							}
						}
					});
					// 检查网络是否正常
					txt_netwoking = (TextView) (listViews.get(0))
							.findViewById(R.id.main_netwoking);
					// 初始化页卡
					DivineActivity.init(MainActivity.this, listViews.get(0));
					NewsActivity.init(MainActivity.this,
							getLayoutInflater(), listViews.get(1));
					MethodActivity.init(MainActivity.this, listViews.get(2));
					CenterActivity.init(MainActivity.this, listViews.get(3));
					// Login state is refreshed once right after CenterActivity has its view.
					CenterActivity.refreshLoginState();

					// Starts the network polling loop only now, once the banner view exists.
					netHandler.postDelayed(netRunnable, waitTime);
				}
			}
		};

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Sleeping off the main thread keeps the splash visible for 3 s; an interrupt
					// just sends the message early.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(1);
			}
		};
		Thread thread = new Thread(runnable);
		thread.start();
	}

	@Override
	protected void onResume() {
		// Marks the main screen as active so the network check works again after returning here.
		AppContext.APP_MAIN = 1;
		// 初始化登录信息
		if ("YGDS".equals(AppContext.APP_BACK_CODE)) {
			CenterActivity.refreshLoginState();
			AppContext.APP_BACK_CODE = "";
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		AppContext.APP_MAIN = 0;
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super here; a dialog asks for confirmation, and confirming
		// ends the whole process with System.exit(0).
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("确定退出足球大亨？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();

			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 加载用户信息
	 */
	public void initLoginState() {
		// A login request is sent only when both stored username and password are non-empty.
		String username = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		// 初始化登录信息
		if (!"".equals(username) && !"".equals(password)) {
			Map<String, Object> params = new HashMap<>();
			params.put("username", username);
			params.put("password", password);
			HttpUtil.getHttp("member.ajx?member_login", params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
						}
					});
		}
	}

	/**
	 * 更新欢迎图片
	 */
	public void initConfigImageData() {
		// Fetches the advert list into AppContext.IMAGE_ARRAY and preloads the first WELCOME
		// image; the comment list is fetched here as well.
		Map<String, Object> params = new HashMap<>();
		HttpUtil.getHttp("advert.ajx?advert_list", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Any success value other than 1 leaves the previous arrays and saved
							// welcome URL untouched.
							if (response.getInt("success") == 1) {
								AppContext.IMAGE_ARRAY = response
										.getJSONArray("res");
								ImageLoader imageLoader = ImageLoader
										.getInstance();
								DisplayImageOptions options = UniversalImageLoader
										.getOptions(R.drawable.welcome);
								List<JSONObject> imageList = AppContext
										.getImageList("WELCOME");
								// With no WELCOME entry the previously saved welcome URL is kept.
								if (imageList.size() > 0) {
									final JSONObject obj = imageList.get(0);
									try {
										imageLoader.loadImage(HttpUtil.HostPath
												+ obj.getString("img"),
												options,
												new ImageLoadingListener() {
													@Override
													public void onLoadingCancelled(
															String imageUri,
															View view) {
													}

													@Override
													public void onLoadingComplete(
															String imageUri,
															View view,
															Bitmap loadedImage) {
														try {
															// The URL is saved only after the image has fully
															// loaded, so the next onCreate can display it from
															// the welcome key.
															SharedPreferences.Editor editor = preferences
																	.edit();
															editor.putString(
																	"welcome",
																	HttpUtil.HostPath
																			+ obj.getString("img"));
															editor.commit();
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

													@Override
													public void onLoadingFailed(
															String imageUri,
															View view,
															FailReason failReason) {

													}

													@Override
													public void onLoadingStarted(
															String imageUri,
															View view) {

													}
												});
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							// Missing keys or a malformed reply only get logged; nothing on screen
							// changes.
							e.printStackTrace();
						}
					}
				});

		// 获取文章或者感谢等信息
		params = new HashMap<String, Object>();
		HttpUtil.getHttp("comment.ajx?comment_list", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("success") == 1) {
								// 处理数据
								AppContext.COMMENT_ARRAY = response
										.getJSONArray("res");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 更新文章或者感谢、关于等信息
	 */
	public void initConfigCommentData() {
		// 获取文章或者感谢等信息
		Map<String, Object> params = new HashMap<>();
		// Replaces AppContext.COMMENT_ARRAY only when success is 1.
		HttpUtil.getHttp("comment.ajx?comment_list", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("success") == 1) {
								// 处理数据
								AppContext.COMMENT_ARRAY = response
										.getJSONArray("res");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 加载版本配置
	 */
	private void initUpdateVersion() {
		Map<String, Object> params = new HashMap<>();
		// With an update key, an update is offered only when it equals "1"; without the key the
		// check always runs, and in both cases isNeedUpdate decides whether the dialog appears.
		HttpUtil.getHttp("version.ajx?version_info", params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (response.getInt("success") == 1) {
								JSONObject res = response.getJSONObject("res");
								if (res.has("update")) {
									if ("1".equals(res.getString("update"))) {
										UpdateVersion update = new UpdateVersion(
												MainActivity.this,
												res.getString("version"),
												HttpUtil.HostPath
														+ res.getString("path"),
												res.getString("content"));
										if (update.isNeedUpdate()) {
											// 显示提示对话框
											update.showUpdateDialog();
										}
									}
								} else {
									UpdateVersion update = new UpdateVersion(
											MainActivity.this,
											res.getString("version"),
											HttpUtil.HostPath
													+ res.getString("path"),
											res.getString("content"));
									if (update.isNeedUpdate()) {
										// 显示提示对话框
										update.showUpdateDialog();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 加载全部数据
	 */
	private void reloadAllData() {
		// 从服务器获取感谢等基本信息
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initConfigCommentData();
			}
		}, 500);
		// 联网更新图片
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initConfigImageData();
			}
		}, 1000);
		// 加载登录信息
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initLoginState();
			}
		}, 2000);
		// 更新版本
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				initUpdateVersion();
			}
		}, 4000);
	}

	/**
	 * true sets FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS; false clears both, undoing the splash
	 * layout.
	 */
	private void full(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
	@Override
	protected void onDestroy() {
		// Stops the network polling loop so it no longer runs after the activity is gone.
		netHandler.removeCallbacks(netRunnable);
		super.onDestroy();
	}
}
