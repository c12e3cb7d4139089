/*
 * Robolectric tests of the home forecast list and the screens it opens: buying forecasts, the
 * login a logged-out buy opens, the daily date strip, combined groups and the hit-rate history.
 * Tests start the app logged out or as a newly registered member with 10 points. They act on views
 * and wait for the backend's data before checking counts, texts and visibility. Where two requests
 * can overlap, a list is checked again after settle so that a late reply cannot have replaced it.
 */
package com.dalsaza.caipiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalsaza.caipiao.ui.LoginActivity;
import com.dalsaza.caipiao.ui.center.CenterActivity;
import com.dalsaza.caipiao.ui.divine.EverydayActivity;
import com.dalsaza.caipiao.ui.divine.HistoryActivity;
import com.dalsaza.caipiao.ui.divine.JointActivity;
import com.dalsaza.caipiao.util.DateUtil;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 4 to 8 and 12: the home tab, buying forecasts, the daily, combined and history screens, and
 * the login screen that a buy opens.
 */
public class DivineTest extends AppTest {

	private static final int HOME = R.id.main_pager1_listview;

	@Test
	public void homeShowsHitRateAndPagesByPulls() throws Exception {
		startApp(null);
		// A 7% hit rate on the history button shows that the start-up data is in.
		waitFor(() -> "7%".equals(text(main, R.id.main_pager1_history_btn)));
		ListAdapter home = list(main, HOME);
		assertEquals(5, home.getCount());
		// A true pull loads the next page, giving 10 rows; a false one goes back to the first 5.
		pull(main, R.id.main_pager1_scrollview, true);
		waitFor(() -> home.getCount() == 10);
		pull(main, R.id.main_pager1_scrollview, false);
		waitFor(() -> home.getCount() == 5);
	}

	@Test
	public void buyingAForecastShowsItsPickOrTheRefusal() throws Exception {
		startApp(backend.register(PASSWORD));
		// The undo view shows before the buy and the do view after it.
		assertEquals(View.VISIBLE, row(main, HOME, 14).findViewById(R.id.divine_listview_item_undo).getVisibility());
		buyForecast(14);
		waitForToast("购买成功，扣除8点");
		View bought = row(main, HOME, 14);
		assertEquals(View.VISIBLE, bought.findViewById(R.id.divine_listview_item_do).getVisibility());
		assertEquals("预测结果", text(bought, R.id.divine_listview_item_point));

		// Only 2 points are left, too few for forecast 15, so the row stays unbought and the
		// balance stays at 2.
		buyForecast(15);
		waitForToast("点数不足，请先购买点数");
		assertEquals(View.VISIBLE, row(main, HOME, 15).findViewById(R.id.divine_listview_item_undo).getVisibility());
		tab(R.id.main_tabbar04);
		// Makes the centre reload the balance.
		CenterActivity.refreshLoginState();
		waitFor(() -> "剩余点数：2".equals(text(main, R.id.center_login_point)));
	}

	@Test
	public void buyingLoggedOutOpensLoginThenTheBuyGoesThrough() throws Exception {
		String phone = backend.register(PASSWORD);
		startApp(null);
		buyForecast(14);
		LoginActivity login = opened(LoginActivity.class);
		type(login, R.id.login_username, phone);
		type(login, R.id.login_password, PASSWORD);
		click(login, R.id.login_go_btn);
		// The login screen closes once the login succeeds, and the same buy is then tried again.
		waitFor(login::isFinishing);
		buyForecast(14);
		waitForToast("购买成功，扣除8点");
	}

	@Test
	public void everydayStripChecksTodayAndListsTheChosenDay() throws Exception {
		startApp(null);
		click(main, R.id.main_pager1_everyday_btn);
		EverydayActivity everyday = opened(EverydayActivity.class);
		RadioGroup strip = (RadioGroup) everyday.findViewById(R.id.everyday_radiogroup);
		// 29 days with today at child 21: 21 days before it and 7 after.
		assertEquals(29, strip.getChildCount());
		// Each strip child wraps its radio button, so the button is looked up inside the child.
		RadioButton today = (RadioButton) strip.getChildAt(21).findViewById(R.id.divine_date_item_radiobtn);
		assertTrue(today.isChecked());
		assertEquals(DateUtil.date2String(new Date()), today.getTag());
		waitFor(() -> list(everyday, R.id.everyday_listview).getCount() == 4);

		RadioButton yesterday = (RadioButton) strip.getChildAt(20).findViewById(R.id.divine_date_item_radiobtn);
		RadioButton dayBefore = (RadioButton) strip.getChildAt(19).findViewById(R.id.divine_date_item_radiobtn);
		yesterday.performClick();
		// Two quick picks: only the last stays checked, and its reply decides the list.
		dayBefore.performClick();
		assertFalse(today.isChecked());
		assertFalse(yesterday.isChecked());
		assertEquals("今日预测【" + dayBefore.getTag() + "】", text(everyday, R.id.everyday_systv));
		waitFor(() -> list(everyday, R.id.everyday_listview).getCount() == 2);
		// Checked again after settle, so a late reply for yesterday cannot have replaced the day
		// before's 2 rows.
		settle();
		assertEquals(2, list(everyday, R.id.everyday_listview).getCount());
	}

	@Test
	public void jointBuysAGroupThenShowsAndHidesItsMatches() throws Exception {
		startApp(backend.register(PASSWORD));
		click(main, R.id.main_pager1_joint_btn);
		JointActivity joint = opened(JointActivity.class);
		LinearLayout groups = (LinearLayout) joint.findViewById(R.id.joint_listview_layout);
		// Two children; the group bought is the second.
		waitFor(() -> groups.getChildCount() == 2);
		View group = groups.getChildAt(1);
		assertEquals("今日冷门(包含2场比赛)", text(group, R.id.joint_listview_item_textview));
		Button button = (Button) group.findViewById(R.id.joint_listview_item_button);
		button.performClick();
		confirm();
		// The group costs 10 points, all of a new member's points; the button then turns to the
		// detail label.
		waitForToast("购买成功，扣除10点");
		assertEquals("查看详情", button.getText().toString());

		ListAdapter matches = ((ListView) group.findViewById(R.id.joint_listview_item_listview)).getAdapter();
		// The first click loads the group's 2 matches; the second empties the list at once.
		button.performClick();
		waitFor(() -> matches.getCount() == 2);
		button.performClick();
		assertEquals(0, matches.getCount());
	}

	@Test
	public void historyCountsAndListsByStars() throws Exception {
		startApp(null);
		click(main, R.id.main_pager1_history_btn);
		// The history screen is built by hand from its intent, so the spinner can be fired before
		// start and resume.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<HistoryActivity> screen = Robolectric.buildActivity(HistoryActivity.class, next).create();
		HistoryActivity history = screen.get();
		// A device's first layout selects the spinner's first entry before page 1 arrives.
		Spinner stars = (Spinner) history.findViewById(R.id.history_combox);
		stars.getOnItemSelectedListener().onItemSelected(stars, null, 0, 0);
		screen.start().resume();
		// Seven hits and two misses for the first entry.
		waitFor(() -> "7中".equals(text(history, R.id.history_right)));
		assertEquals("2错", text(history, R.id.history_error));
		waitFor(() -> list(history, R.id.history_listview).getCount() >= 5);
		// Checked again after settle, so page 1 is not listed twice: exactly 5 rows.
		settle();
		assertEquals(5, list(history, R.id.history_listview).getCount());

		// The third entry gives 2 hits, 1 miss and 3 rows.
		stars.getOnItemSelectedListener().onItemSelected(stars, null, 2, 2);
		waitFor(() -> "2中".equals(text(history, R.id.history_right)));
		assertEquals("1错", text(history, R.id.history_error));
		waitFor(() -> list(history, R.id.history_listview).getCount() == 3);
	}
}
