/*
 * Robolectric tests of the news tab's two lists and their detail screens, and of buying and
 * opening articles on the methods tab. They include two detail screens loading at once and a
 * refused detail for a method not bought.
 */
package com.dalsaza.caipiao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dalsaza.caipiao.ui.method.MethodDetailActivity;
import com.dalsaza.caipiao.ui.news.InfoDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 9 and 10: the news tab with its two sub-tabs, and the methods tab.
 */
public class NewsMethodTest extends AppTest {

	@Test
	public void newsSubTabsListAndARowOpensItsDetail() throws Exception {
		startApp(null);
		tab(R.id.main_tabbar02);
		ListView news = (ListView) main.findViewById(R.id.info_listview);
		// 5 news rows on the first sub-tab.
		waitFor(() -> news.getAdapter().getCount() == 5);
		((RadioButton) main.findViewById(R.id.main_pager02_tabbar02)).setChecked(true);
		// The radio checked above switches to the guides list, which holds 3 rows.
		ListView guides = (ListView) main.findViewById(R.id.explain_listview);
		waitFor(() -> guides.getAdapter().getCount() == 3);
		guides.performItemClick(guides.getAdapter().getView(0, null, guides), 0, 0);
		InfoDetailActivity detail = opened(InfoDetailActivity.class);
		// The section title shows at once; the article title shows once it arrives.
		assertEquals("说明指南", text(detail, R.id.info_detail_systv));
		waitFor(() -> "新手购买指南".equals(text(detail, R.id.info_detail_title)));

		// A second item opened before the first one's reply: each screen shows its own article.
		guides.performItemClick(guides.getAdapter().getView(1, null, guides), 1, 1);
		guides.performItemClick(guides.getAdapter().getView(2, null, guides), 2, 2);
		// Intents come back latest first, so the first one taken is item 2's.
		Intent secondItem = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent firstItem = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Both screens are created before either reply lands, so each reply must reach its own
		// screen.
		InfoDetailActivity first = Robolectric.buildActivity(InfoDetailActivity.class, firstItem).create().get();
		InfoDetailActivity second = Robolectric.buildActivity(InfoDetailActivity.class, secondItem).create().get();
		String firstTitle = ((JSONObject) guides.getAdapter().getItem(1)).getString("title");
		String secondTitle = ((JSONObject) guides.getAdapter().getItem(2)).getString("title");
		waitFor(() -> firstTitle.equals(text(first, R.id.info_detail_title)) && secondTitle.equals(text(second, R.id.info_detail_title)));
	}

	@Test
	public void methodIsBoughtThenOpensAndAnUnboughtOneIsRefused() throws Exception {
		startApp(backend.register(PASSWORD));
		tab(R.id.main_tabbar03);
		waitFor(() -> list(main, R.id.method_listview).getCount() == 10);
		row(main, R.id.method_listview, 1).findViewById(R.id.method_listview_item_button).performClick();
		confirm();
		waitForToast("购买成功，扣除5点");
		View bought = row(main, R.id.method_listview, 1);
		// Row 1 costs 5 points; once it is owned, its price label hides and the button opens the
		// detail.
		assertEquals(View.GONE, bought.findViewById(R.id.method_listview_item_point).getVisibility());
		Button open = (Button) bought.findViewById(R.id.method_listview_item_button);
		assertEquals("查看详情", open.getText().toString());
		open.performClick();
		MethodDetailActivity detail = opened(MethodDetailActivity.class);
		waitFor(() -> "让球盘口入门".equals(text(detail, R.id.method_detail_title)));

		// Method 2 was not bought, so opening its detail directly is refused with a toast.
		Intent unbought = new Intent(RuntimeEnvironment.getApplication(), MethodDetailActivity.class)
				.putExtra("id", "2");
		// setup runs create, start and resume.
		Robolectric.buildActivity(MethodDetailActivity.class, unbought).setup();
		waitForToast("请先购买该方法");
	}
}
