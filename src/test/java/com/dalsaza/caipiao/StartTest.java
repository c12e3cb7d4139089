/*
 * Robolectric tests of the app's start: the main screen past the splash, the update dialog, the
 * offline banner, the back key, and closing during the splash. Most tests start the app logged out
 * through startApp. The last builds MainActivity by hand and destroys it before the splash ends.
 */
package com.dalsaza.caipiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 1, 2, 3 and 23: the start, the update prompt, the offline banner and the back key. The first
 * test prints what the main screen shows: the README's start command runs it.
 */
public class StartTest extends AppTest {

	@Test
	public void launcherStartsPastSplashToFourTabs() throws Exception {
		startApp(null);
		ViewPager pages = (ViewPager) main.findViewById(R.id.main_vPager);
		// 4 pages behind 4 tab buttons, and 3 carousel adverts.
		assertEquals(4, pages.getAdapter().getCount());
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabbar_group);
		assertEquals(4, tabs.getChildCount());
		ViewPager carousel = (ViewPager) main.findViewById(R.id.main_pager1_vPager);
		assertEquals(3, carousel.getAdapter().getCount());
		// The welcome image path is saved to preferences once the start-up data arrives.
		waitFor(() -> main.getSharedPreferences(AppContext.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString("welcome", "").endsWith("img/welcome.png"));

		// Builds a text summary: tab labels, advert count, hit rate, then one line per forecast
		// with its group, teams and points.
		StringBuilder screen = new StringBuilder("Main screen, tabs:");
		for (int i = 0; i < tabs.getChildCount(); i++) {
			screen.append(' ').append(((TextView) tabs.getChildAt(i)).getText());
		}
		screen.append("\nCarousel: ").append(carousel.getAdapter().getCount()).append(" adverts");
		screen.append("\nHit rate: ").append(text(main, R.id.main_pager1_history_btn));
		ListAdapter forecasts = list(main, R.id.main_pager1_listview);
		for (int i = 0; i < forecasts.getCount(); i++) {
			JSONObject match = (JSONObject) forecasts.getItem(i);
			screen.append(String.format("\n  %s %s VS %s, %d points", match.getString("matchGroup"),
					match.getString("teamName1"), match.getString("teamName2"), match.getInt("point")));
		}
		System.out.println(screen);
		assertTrue(screen.toString().contains("预测 资讯 方法 我的"));
	}

	@Test
	public void newerVersionPromptsAndOpensItsDownload() throws Exception {
		startApp(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Version 1.1 is offered, with its notes in the message.
		assertEquals("发现新版本1.1", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("新增组合推荐"));
		confirm();
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Confirming opens the download URL under the server's host path.
		assertEquals(backend.hostPath + "download/caipiao.apk", download.getDataString());
	}

	@Test
	public void offlineShowsBannerAndReloadsWhenBack() throws Exception {
		startApp(null);
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		View banner = main.findViewById(R.id.main_netwoking);
		// With no active network, the banner must show.
		shadowOf(network).setActiveNetworkInfo(null);
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		// Cleared so that the reload on reconnect shows up as a non-null array.
		AppContext.COMMENT_ARRAY = null;
		shadowOf(network).setActiveNetworkInfo(online);
		waitFor(() -> banner.getVisibility() == View.GONE && AppContext.COMMENT_ARRAY != null);
	}

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		startApp(null);
		// Back returns false and asks in a dialog, leaving the screen open.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("确定退出足球大亨？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(main.isFinishing());
		// Other keys also return false.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void closedDuringTheSplashBuildsNoMainScreen() throws Exception {
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		// Destroyed while the splash is up, before the main layout replaces it.
		start.pause().stop().destroy();
		// 3.5 s of real time, then the main looper runs what was queued; no pager means the main
		// screen was never built.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(start.get().findViewById(R.id.main_vPager));
	}
}
