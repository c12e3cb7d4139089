/*
 * Robolectric tests of the member centre: recharge, spending, forecast, group and method records,
 * buying points and VIP, and help. Each test registers a new member through Backend, who starts
 * with 10 points, and starts the app with that phone. The test buys through the app, then opens a
 * centre screen and checks its rows or fields. Record lists begin with a day header row, so a
 * single purchase makes a list of two.
 */
package com.dalsaza.caipiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.ui.HelpActivity;
import com.dalsaza.caipiao.ui.center.CenterActivity;
import com.dalsaza.caipiao.ui.center.CenterCzjlActivity;
import com.dalsaza.caipiao.ui.center.CenterGmdsActivity;
import com.dalsaza.caipiao.ui.center.CenterHyzxActivity;
import com.dalsaza.caipiao.ui.center.CenterXfjlActivity;
import com.dalsaza.caipiao.ui.center.CenterYgtjActivity;
import com.dalsaza.caipiao.ui.center.CenterYgzhActivity;
import com.dalsaza.caipiao.ui.center.CenterYgzxActivity;
import com.dalsaza.caipiao.ui.divine.JointActivity;
import com.dalsaza.caipiao.ui.method.MethodDetailActivity;
import com.dalsaza.caipiao.util.DateUtil;

import java.util.Date;

import org.junit.Test;

/**
 * Jobs 15 to 22: the member centre's buttons and the screens they open.
 */
public class CenterTest extends AppTest {

	/**
	 * Formatted once with DateUtil.date2String; day header rows are compared against this text.
	 */
	private static final String TODAY = DateUtil.date2String(new Date());

	/** Row i of a screen's list, as the list builds it. */
	private static View rowAt(android.app.Activity screen, int listId, int i) {
		ListView view = (ListView) screen.findViewById(listId);
		// A null convertView makes the adapter build a new row from its current data, independent
		// of the rows the ListView has laid out.
		return view.getAdapter().getView(i, null, view);
	}

	private void startHavingBoughtForecast14() throws Exception {
		// A new member's 10 points pay the 8 for forecast 14, leaving 2; the method ends on the
		// centre tab.
		startApp(backend.register(PASSWORD));
		buyForecast(14);
		waitForToast("购买成功，扣除8点");
		centre();
	}

	@Test
	public void rechargeRecordsShowTheWelcomeGiftUnderToday() throws Exception {
		startApp(backend.register(PASSWORD));
		centre();
		click(main, R.id.main_pager4_btn_czjl);
		CenterCzjlActivity records = opened(CenterCzjlActivity.class);
		// Two rows: a day header at 0, then the welcome gift row at 1.
		waitFor(() -> list(records, R.id.center_czjl_listview).getCount() == 2);
		assertEquals(TODAY, text(rowAt(records, R.id.center_czjl_listview, 0), R.id.center_czjl_listview_item_tag_group));
		View gift = rowAt(records, R.id.center_czjl_listview, 1);
		assertEquals("新用户注册赠送", text(gift, R.id.center_czjl_listview_item_name));
		assertEquals("赠送点数：10", text(gift, R.id.center_czjl_listview_item_balance));
		// The pay button is hidden on a gift row.
		assertEquals(View.GONE, gift.findViewById(R.id.center_czjl_listview_item_pay).getVisibility());
	}

	/** Whether each row the list has laid out shows what a fresh row for its item shows. */
	private static boolean rowsShowTheirItems(android.app.Activity screen, int listId, int count) {
		ListView view = (ListView) screen.findViewById(listId);
		// The adapter and the laid-out children must both number count; a ListView that has not
		// yet laid out new data fails here, so the wait keeps polling.
		if (view.getAdapter().getCount() != count || view.getChildCount() != count) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			// Compares what is on screen with a row built afresh, so a row still showing old data
			// fails the check.
			if (!shown(view.getChildAt(i)).equals(shown(rowAt(screen, listId, i)))) {
				return false;
			}
		}
		return true;
	}

	private static String shown(View view) {
		// Visibility code, then the text of a TextView (buttons included), then each child in
		// brackets: a visible layout holding a visible TextView reading A gives 0[0A].
		StringBuilder seen = new StringBuilder().append(view.getVisibility());
		if (view instanceof TextView) {
			seen.append(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			seen.append('[').append(shown(((ViewGroup) view).getChildAt(i))).append(']');
		}
		return seen.toString();
	}

	private void buyMethod(int id) throws Exception {
		// id is the row position in the method list; confirm answers the purchase dialog.
		row(main, R.id.method_listview, id).findViewById(R.id.method_listview_item_button).performClick();
		confirm();
	}

	@Test
	public void recordListsShowNewRowsAfterAPull() throws Exception {
		startApp(backend.register(PASSWORD));
		// Visiting the methods tab first loads its ten rows, so buyMethod can reach them later.
		tab(R.id.main_tabbar03);
		waitFor(() -> list(main, R.id.method_listview).getCount() == 10);
		centre();
		click(main, R.id.main_pager4_btn_czjl);
		CenterCzjlActivity recharges = opened(CenterCzjlActivity.class);
		// Opened before any spending, so new rows must appear later through the pull; for now
		// there are 2 rows, the header and the gift.
		waitFor(() -> rowsShowTheirItems(recharges, R.id.center_czjl_listview, 2));
		// Makes the payment below report paid.
		PayTask.answerPaid(true);
		click(main, R.id.main_pager4_btn_gmds);
		CenterGmdsActivity gmds = opened(CenterGmdsActivity.class);
		waitFor(() -> "支付10元可以得到100点。".equals(text(gmds, R.id.center_gmds_remark)));
		click(gmds, R.id.center_gmds_gm);
		confirm();
		// 10 + 100 = 110 points; method 1 then costs 5 and forecast 14 costs 8, leaving 97.
		waitForToast("充值成功，获得100点");
		buyMethod(1);
		waitForToast("购买成功，扣除5点");
		tab(R.id.main_tabbar01);
		buyForecast(14);
		waitForToast("购买成功，扣除8点");
		centre();
		click(main, R.id.main_pager4_btn_xfjl);
		CenterXfjlActivity spent = opened(CenterXfjlActivity.class);
		click(main, R.id.main_pager4_btn_ygtj);
		CenterYgtjActivity forecasts = opened(CenterYgtjActivity.class);
		click(main, R.id.main_pager4_btn_ygzx);
		CenterYgzxActivity methods = opened(CenterYgzxActivity.class);
		// Each list is a day header plus one row per purchase: two buys in spending, one each in
		// forecasts and methods.
		waitFor(() -> rowsShowTheirItems(spent, R.id.center_xfjl_listview, 3)
				&& rowsShowTheirItems(forecasts, R.id.center_ygtj_listview, 2)
				&& rowsShowTheirItems(methods, R.id.center_ygzx_listview, 2));

		// Second round while all four record screens stay open: 5 + 10 more points spent, leaving
		// 82.
		buyMethod(2);
		waitForToast("购买成功，扣除5点");
		tab(R.id.main_tabbar01);
		buyForecast(15);
		waitForToast("购买成功，扣除10点");
		// The same pull(…, false) that takes the home list back to its first 5 rows; here it must
		// reload each record list.
		pull(recharges, R.id.center_czjl_refreshscrollview, false);
		pull(spent, R.id.center_xfjl_refreshscrollview, false);
		pull(forecasts, R.id.center_ygtj_refreshscrollview, false);
		pull(methods, R.id.center_ygzx_refreshscrollview, false);
		// One more row in each list: the recharge; two more spends, making 5; one more forecast;
		// one more method.
		waitFor(() -> rowsShowTheirItems(recharges, R.id.center_czjl_listview, 3)
				&& rowsShowTheirItems(spent, R.id.center_xfjl_listview, 5)
				&& rowsShowTheirItems(forecasts, R.id.center_ygtj_listview, 3)
				&& rowsShowTheirItems(methods, R.id.center_ygzx_listview, 3));
	}

	@Test
	public void spendingRecordsShowWhatABuyCostAndLeft() throws Exception {
		startHavingBoughtForecast14();
		click(main, R.id.main_pager4_btn_xfjl);
		CenterXfjlActivity records = opened(CenterXfjlActivity.class);
		// Day header, then the forecast purchase.
		waitFor(() -> list(records, R.id.center_xfjl_listview).getCount() == 2);
		View spent = rowAt(records, R.id.center_xfjl_listview, 1);
		assertEquals("推荐：皇马 VS 切尔西", text(spent, R.id.center_xfjl_listview_item_name));
		assertEquals("-8点", text(spent, R.id.center_xfjl_listview_item_point));
		// 10 − 8 = 2 points left.
		assertEquals("剩余点数：2", text(spent, R.id.center_xfjl_listview_item_balance));
	}

	@Test
	public void boughtForecastsShowTheirPicksUnderTheDay() throws Exception {
		startHavingBoughtForecast14();
		click(main, R.id.main_pager4_btn_ygtj);
		CenterYgtjActivity bought = opened(CenterYgtjActivity.class);
		waitFor(() -> list(bought, R.id.center_ygtj_listview).getCount() == 2);
		assertEquals(TODAY, text(rowAt(bought, R.id.center_ygtj_listview, 0), R.id.center_ygtj_listview_item_tag_group));
		View pick = rowAt(bought, R.id.center_ygtj_listview, 1);
		assertEquals("皇马", text(pick, R.id.center_ygtj_listview_item_team1_name));
		// A visible do view marks a bought forecast, as on the home list after a buy.
		assertEquals(View.VISIBLE, pick.findViewById(R.id.center_ygtj_listview_item_do).getVisibility());
	}

	@Test
	public void boughtGroupsExpandToTheirMatches() throws Exception {
		startApp(backend.register(PASSWORD));
		click(main, R.id.main_pager1_joint_btn);
		JointActivity joint = opened(JointActivity.class);
		// The group layout holds two children; the group bought is the second.
		waitFor(() -> ((android.view.ViewGroup) joint.findViewById(R.id.joint_listview_layout)).getChildCount() == 2);
		((android.view.ViewGroup) joint.findViewById(R.id.joint_listview_layout)).getChildAt(1)
				.findViewById(R.id.joint_listview_item_button).performClick();
		confirm();
		// The group costs 10 points, all of a new member's points.
		waitForToast("购买成功，扣除10点");
		centre();
		click(main, R.id.main_pager4_btn_ygzh);
		CenterYgzhActivity bought = opened(CenterYgzhActivity.class);
		// One row here, with no day header.
		waitFor(() -> list(bought, R.id.center_ygzh_listview).getCount() == 1);
		View group = rowAt(bought, R.id.center_ygzh_listview, 0);
		Button show = (Button) group.findViewById(R.id.joint_listview_item_button);
		assertEquals("查看详情", show.getText().toString());
		// The detail label shows that the group is owned; clicking it must fetch and list its 2
		// matches.
		show.performClick();
		ListAdapter matches = ((ListView) group.findViewById(R.id.joint_listview_item_listview)).getAdapter();
		waitFor(() -> matches.getCount() == 2);
	}

	@Test
	public void boughtMethodsOpenTheirDetail() throws Exception {
		startApp(backend.register(PASSWORD));
		tab(R.id.main_tabbar03);
		waitFor(() -> list(main, R.id.method_listview).getCount() == 10);
		// Row 3 costs 8 points.
		row(main, R.id.method_listview, 3).findViewById(R.id.method_listview_item_button).performClick();
		confirm();
		waitForToast("购买成功，扣除8点");
		centre();
		click(main, R.id.main_pager4_btn_ygzx);
		CenterYgzxActivity bought = opened(CenterYgzxActivity.class);
		// Day header, then the method, whose title must match the detail screen's.
		waitFor(() -> list(bought, R.id.center_ygzx_listview).getCount() == 2);
		View method = rowAt(bought, R.id.center_ygzx_listview, 1);
		assertEquals("串关组合技巧", text(method, R.id.method_listview_item_textview));
		method.findViewById(R.id.method_listview_item_button).performClick();
		MethodDetailActivity detail = opened(MethodDetailActivity.class);
		waitFor(() -> "串关组合技巧".equals(text(detail, R.id.method_detail_title)));
	}

	@Test
	public void buyingPointsFailsUnpaidAndIsRecordedWhenPaid() throws Exception {
		startApp(backend.register(PASSWORD));
		centre();
		click(main, R.id.main_pager4_btn_gmds);
		CenterGmdsActivity gmds = opened(CenterGmdsActivity.class);
		waitFor(() -> "支付10元可以得到100点。".equals(text(gmds, R.id.center_gmds_remark)));
		assertEquals(View.VISIBLE, gmds.findViewById(R.id.center_gmds_radio6).getVisibility());
		assertEquals(View.GONE, gmds.findViewById(R.id.center_gmds_layout3).getVisibility());
		assertTrue(text(gmds, R.id.center_gmds_comment).contains("购买点数"));
		// First attempt with no paid answer set: the payment is not reported paid and the buy
		// fails.
		click(gmds, R.id.center_gmds_gm);
		confirm();
		waitForToast("购买失败，支付取消或者未安装支付宝APP！");

		PayTask.answerPaid(true);
		// The second option: 30 yuan for 300 points plus 20 given.
		click(gmds, R.id.center_gmds_radio2);
		assertEquals("支付30元可以得到300点(赠送20点)。", text(gmds, R.id.center_gmds_remark));
		click(gmds, R.id.center_gmds_gm);
		confirm();
		waitForToast("充值成功，获得320点");
		// The recharge leaves this code in AppContext.
		assertEquals("YGDS", AppContext.APP_BACK_CODE);
		// Reloads the centre: 10 + 320 = 330 points.
		CenterActivity.refreshLoginState();
		waitFor(() -> "剩余点数：330".equals(text(main, R.id.center_login_point)));
	}

	@Test
	public void memberCentreBuysAVipLevel() throws Exception {
		String phone = backend.register(PASSWORD);
		startApp(phone);
		centre();
		click(main, R.id.main_pager4_btn_hyzx);
		CenterHyzxActivity hyzx = opened(CenterHyzxActivity.class);
		// The new member's phone shows as the username, and VIP1 is the level offered first.
		waitFor(() -> phone.equals(text(hyzx, R.id.center_hyzx_username)) && "VIP1会员".equals(text(hyzx, R.id.center_hyzx_remark0)));
		assertEquals(View.VISIBLE, hyzx.findViewById(R.id.center_hyzx_radio8).getVisibility());
		assertEquals(View.VISIBLE, hyzx.findViewById(R.id.center_hyzx_vip0).getVisibility());
		assertEquals("您暂时不是会员等级！\n", text(hyzx, R.id.center_hyzx_viptxt));
		// One month of VIP1 costs 10.0.
		assertEquals("个月，需要支付10.0元。", text(hyzx, R.id.center_hyzx_remark1));

		PayTask.answerPaid(true);
		click(hyzx, R.id.center_hyzx_gm);
		confirm();
		waitForToast("开通成功：VIP1会员 1个月");
		// The VIP1 badge shows once the purchase lands, and the text turns to its valid time.
		waitFor(() -> hyzx.findViewById(R.id.center_hyzx_vip1).getVisibility() == View.VISIBLE);
		assertTrue(text(hyzx, R.id.center_hyzx_viptxt).startsWith("VIP1会员有效时间："));
	}

	@Test
	public void helpShowsTheServedHelpText() throws Exception {
		startApp(backend.register(PASSWORD));
		centre();
		click(main, R.id.main_pager4_btn_rjbz);
		HelpActivity help = opened(HelpActivity.class);
		// The help screen shows the help text the server sent, starting with its heading.
		assertTrue(text(help, R.id.help_comment).startsWith("软件帮助"));
	}
}
