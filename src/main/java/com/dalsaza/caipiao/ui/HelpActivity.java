/*
 * Shows one static help page: the back button closes it, and the text is the app's stored "HELP"
 * comment rendered as HTML.
 */
package com.dalsaza.caipiao.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.app.AppContext;

/**
 * 软件帮助: the HELP text that the backend's comment_list served at start.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		findViewById(R.id.help_head_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView txt_comment = (TextView) findViewById(R.id.help_comment);
		// Html.fromHtml turns tags in the text into styled spans, so markup shows as formatting
		// rather than raw tags.
		txt_comment.setText(Html.fromHtml(AppContext.getComment("HELP")));
	}
}
