/*
 * Base for end-to-end tests run under Robolectric. Before each test, HttpUtil.HostPath is pointed
 * at backend.hostPath. Helpers start the launcher screen, tap, type, pull and read views. Replies
 * come from Volley threads, so each wait alternates advancing the main looper's clock with short
 * real sleeps until a condition holds or 15 seconds pass. Subclasses start the app with startApp
 * and drive screens through these helpers; opened builds the next screen from the intent the last
 * tap recorded.
 */
package com.dalsaza.caipiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.ui.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a person does, from its launcher entry, against the backend stand-in, and
 * waits for what arrives over the network.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Saved beside the phone number under the same preference keys LoginActivity writes.
	 */
	static final String PASSWORD = "secret1";

	Backend backend;
	MainActivity main;

	@Before
	public void pointAtBackend() throws Exception {
		backend = Backend.get();
		HttpUtil.HostPath = backend.hostPath;
		// Every test begins with PayTask.answerPaid(false); a test wanting another answer calls it
		// again in its own body.
		PayTask.answerPaid(false);
	}

	/** Launches the app, with saved credentials when phone isn't null, and waits for the home list. */
	MainActivity startApp(String phone) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		if (phone != null) {
			app.getSharedPreferences(AppContext.SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
					.putString("username", phone).putString("password", PASSWORD).commit();
		}
		// The launcher entry is resolved from the package's manifest rather than named. The result
		// is cast to MainActivity, so the cast fails if the launcher is another screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
		launch.setClassName(app, launcher.activityInfo.name);
		main = (MainActivity) Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		// Waiting for rows, not just the view, makes the first network reply part of startup.
		waitFor(() -> main.findViewById(R.id.main_pager1_listview) != null
				&& list(main, R.id.main_pager1_listview).getCount() > 0);
		return main;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting");
			}
			// idleFor advances the looper clock 100 ms and runs what falls due, such as
			// postDelayed tasks; the 20 ms real sleep gives network threads time to post their
			// replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Lets replies still on their way arrive. */
	static void settle() throws InterruptedException {
		// Ten rounds, about one second of looper time and half a second of real time, with no
		// condition to end early.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	static void waitForToast(String text) throws InterruptedException {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen the last tap opened, started as the system would. */
	static <T extends Activity> T opened(Class<T> screen) throws InterruptedException {
		// peek waits without consuming; getNextStartedActivity then takes the intent, so a later
		// opened call sees only a later start.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building from the recorded intent passes its extras, such as "id", to the new screen.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListAdapter list(Activity screen, int id) {
		return ((ListView) screen.findViewById(id)).getAdapter();
	}

	/** The row that shows the item with this id, as the list builds it. */
	static View row(Activity screen, int listId, int itemId) throws Exception {
		ListView view = (ListView) screen.findViewById(listId);
		// Matches on optInt("id"), which gives 0 for an item without an id, and builds a fresh
		// view with no convertView. A header row without an id never matches a nonzero itemId.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			JSONObject item = (JSONObject) view.getAdapter().getItem(i);
			if (item.optInt("id") == itemId) {
				return view.getAdapter().getView(i, null, view);
			}
		}
		throw new AssertionError("no row for " + itemId);
	}

	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a forecast's buy button on the home tab and confirms. */
	void buyForecast(int id) throws Exception {
		row(main, R.id.main_pager1_listview, id).findViewById(R.id.divine_listview_item_gm).performClick();
		confirm();
	}

	/** Opens the centre tab as a logged-in member sees it. */
	void centre() throws Exception {
		tab(R.id.main_tabbar04);
		waitFor(() -> main.findViewById(R.id.main_pager4_scrollview).getVisibility() == View.VISIBLE);
	}

	void tab(int id) {
		((RadioButton) main.findViewById(id)).setChecked(true);
		// Checking the radio button fires the tab bar's change listener; idle then runs what it
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger pulling the list up at its bottom, or down at its top. */
	static void pull(Activity screen, int id, boolean up) {
		PullToRefreshBase<?> view = (PullToRefreshBase<?>) screen.findViewById(id);
		// Scrolls to the bottom first (100000 is clamped to the end) or to the top, since the pull
		// only starts at that edge.
		view.getRefreshableView().scrollTo(0, up ? 100000 : 0);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y=200, moves 100 px up to 100 or down to 300, and lifts there.
		float y = up ? 100 : 300;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
	}
}
