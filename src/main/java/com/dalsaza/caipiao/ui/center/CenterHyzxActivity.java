/*
 * Runs the VIP membership purchase screen: it fetches the buyable VIP items into radio buttons,
 * lets the user pick one item and a month count from the spinner, and shows month times price.
 * Buying asks for confirmation, fetches the item's detail, builds and signs an Alipay order, and
 * runs PayTask on a worker thread; the result comes back through mHandler. On success status it
 * saves a recharge record on the server and reloads the member info, which shows the phone, a VIP
 * badge and each VIP's expiry. mVipItemIndex and mDataList are the shared selection state: the
 * index is both the checked radio's tag and a position in mDataList.
 */
package com.dalsaza.caipiao.ui.center;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;
import com.dalsaza.caipiao.pay.PayConfig;
import com.dalsaza.caipiao.pay.PayResult;
import com.dalsaza.caipiao.util.DateUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterHyzxActivity extends Activity {

	private TextView txt_comment;
	private ImageButton btn_back;
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	/**
	 * Filled in server order, so position j holds the item bound to radio button j+1, whose tag is
	 * j.
	 */
	private List<JSONObject> mDataList;
	private Button btn_gm;
	/**
	 * Stays -1 until a radio button is checked; the buy button and payOperation both refuse to go
	 * on while it is -1.
	 */
	private int mVipItemIndex = -1;
	private TextView txt_remark0, txt_remark1;
	private TextView txt_username, txt_viptxt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_center_hyzx);

		btn_back = (ImageButton) findViewById(R.id.center_hyzx_head_back_button);
		btn_back.setOnClickListener(onBtnClickListener);
		btn_gm = (Button) findViewById(R.id.center_hyzx_gm);
		btn_gm.setOnClickListener(onBtnClickListener);
		txt_remark0 = (TextView) findViewById(R.id.center_hyzx_remark0);
		txt_remark1 = (TextView) findViewById(R.id.center_hyzx_remark1);

		txt_comment = (TextView) findViewById(R.id.center_hyzx_comment);
		txt_comment.setText(Html.fromHtml(AppContext.getComment("BUYVIP")));

		mDataList = new ArrayList<JSONObject>();
		loadData();

		spinner = (Spinner) findViewById(R.id.center_hyzx_combox);
		// The chosen entry's text is parsed back with Integer.valueOf for pricing and for the
		// saved record, so every entry must stay a plain integer.
		String[] strArray = { "1", "3", "12" };
		// The adapter is attached to the spinner only inside the item-list response, so before
		// that getSelectedView() is null and the month count falls back to "1".
		adapter = new ArrayAdapter<String>(this, R.layout.spinner, strArray);
		adapter.setDropDownViewResource(R.layout.spinner);

		txt_username = (TextView) findViewById(R.id.center_hyzx_username);
		txt_viptxt = (TextView) findViewById(R.id.center_hyzx_viptxt);
		loadMemnberInfo();
	}

	private void loadData() {
		Map<String, Object> params = new HashMap<String, Object>();
		HttpUtil.getHttp("vipitem.ajx?vipitem_list", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONArray jsonObjects = (JSONArray) response.get("res");
					int count = jsonObjects.length();
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							// Radio buttons come in rows of four, one row layout per group. With 6
							// items, i=0 shows layout1 and radios 1–4 for items 0–3, and i=4 shows
							// layout2 and radios 5–8, where radios 7 and 8 are shown but disabled.
							if (i % 4 == 0) {
								((LinearLayout) CenterHyzxActivity.this.findViewById(CenterHyzxActivity.this.getResources().getIdentifier("center_hyzx_layout" + (i / 4 + 1), "id",
										AppContext.APP_PACKAGE_NAME))).setVisibility(View.VISIBLE);
								for (int j = i; j < i + 4; j++) {
									RadioButton rb = ((RadioButton) CenterHyzxActivity.this.findViewById(CenterHyzxActivity.this.getResources().getIdentifier(
											"center_hyzx_radio" + (j + 1), "id", AppContext.APP_PACKAGE_NAME)));
									rb.setVisibility(View.VISIBLE);
									// Slots past the last item stay visible but disabled, with no
									// tag or listener, so they can never set mVipItemIndex.
									if (count <= j) {
										rb.setEnabled(false);
									} else {
										JSONObject val = jsonObjects.getJSONObject(j);
										rb.setOnCheckedChangeListener(onCheckedChangeListener);
										rb.setTag(j);
										// Items are added in increasing j, which keeps mDataList
										// positions equal to the radio tags.
										mDataList.add(val);
									}
								}
							}
						}
						// Reached only when the list has at least one item; an empty list leaves
						// the spinner with no adapter and nothing selected.
						spinner.setAdapter(adapter);
						spinner.setOnItemSelectedListener(onItemSelectedListener);
						spinner.setSelection(0);
						((RadioButton) CenterHyzxActivity.this.findViewById(R.id.center_hyzx_radio1)).setChecked(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// This request runs alongside the item-list request, with no ordering between them; on
		// success it keeps the Alipay merchant and RSA key values in PayConfig's static fields.
		HttpUtil.getHttp("version.ajx?version_pay", params, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getInt("success") == 1) {
						JSONObject res = response.getJSONObject("res");
						PayConfig.PARTNER = res.getString("partner");
						PayConfig.SELLER = res.getString("seller");
						PayConfig.RSA_PRIVATE = res.getString("rsapirvate");
						PayConfig.RSA_PUBLIC = res.getString("rsapublic");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// The tag was set to the item's index in loadData, so checking a radio button
				// selects that mDataList entry.
				mVipItemIndex = Integer.valueOf(buttonView.getTag().toString());
				if (mVipItemIndex > -1) {
					JSONObject val = mDataList.get(mVipItemIndex);
					try {
						txt_remark0.setText(val.getString("name"));
						String spinnerVal = "1";
						// Before the spinner has a selected view the price is computed for one
						// month.
						if (spinner.getSelectedView() != null) {
							spinnerVal = ((TextView) spinner.getSelectedView()).getText().toString();
						}
						int month = Integer.valueOf(spinnerVal);
						// With month 3 and price 10.0 the line reads "个月，需要支付30.0元。", since int
						// times double prints as a double.
						txt_remark1.setText("个月，需要支付" + month * val.getDouble("price") + "元。");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Re-prices the chosen item when the month count changes; ignored until a radio button
			// has been checked.
			if (mVipItemIndex > -1) {
				JSONObject val = mDataList.get(mVipItemIndex);
				// The view passed in is a row of R.layout.spinner, cast to TextView to read the
				// month text.
				int month = Integer.valueOf(((TextView) view).getText().toString());
				try {
					txt_remark1.setText("个月，需要支付" + month * val.getDouble("price") + "元。");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.center_hyzx_head_back_button: {
				CenterHyzxActivity.this.finish();
				break;
			}
			case R.id.center_hyzx_gm: {
				if (mVipItemIndex == -1) {
					UIHelper.ToastMessage(CenterHyzxActivity.this, "请选择会员等级！");
				} else {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(CenterHyzxActivity.this);
						builder.setIcon(android.R.drawable.ic_dialog_info);
						// The title reuses the item name that the check listener put in
						// txt_remark0.
						builder.setTitle("确定购买" + txt_remark0.getText().toString() + "？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								payOperation();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Created as a field while the activity is built, so it handles messages on the main thread;
	 * the pay thread sends its result here with what = 1 so the views can be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				
				PayResult payResult = new PayResult((String) msg.obj);

				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				
				// Status "9000" takes the success path; "8000" only shows the "result being
				// confirmed" toast, and any other status is reported as a failed or cancelled
				// purchase.
				if (TextUtils.equals(resultStatus, "9000"))
				{
					AppContext.APP_BACK_CODE = "YGDS";
					try
					{
						// Uses the index chosen at confirm time; the record sent is type 2 with
						// the item id and the month count still shown in the spinner.
						JSONObject val = mDataList.get(mVipItemIndex);

						Map<String, Object> recordParams = new HashMap<String, Object>();
						recordParams.put("ptype", 2);
						recordParams.put("pid", val.getString("id"));

						String spinnerVal = "1";
						if (spinner.getSelectedView() != null)
						{
							spinnerVal = ((TextView) spinner.getSelectedView()).getText().toString();
						}

						recordParams.put("month", Integer.valueOf(spinnerVal));

						String[] results = resultInfo.split("&");
						for (String res : results)
						{
							if (res.indexOf("out_trade_no") != -1)
							{
								// The field looks like out_trade_no="ABC"; the prefix
								// out_trade_no=" is 14 characters and the last character is the
								// closing quote, so the substring keeps ABC.
								recordParams.put("result", res.substring(14, res.length() - 1));
							}
						}

						// After the server saves the record, its "res" text is shown and member
						// info is reloaded so the badge and expiry lines reflect the new
						// membership.
						HttpUtil.getHttp("rechargeitem.ajx?rechargerecord_save", recordParams, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try
								{
									UIHelper.ToastMessage(CenterHyzxActivity.this, response.getString("res"));
									loadMemnberInfo();
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
	            }
	            else if (TextUtils.equals(resultStatus, "8000"))
	            {
	                UIHelper.ToastMessage(CenterHyzxActivity.this,"购买结果确认中！");
	            }
	            else
	            {
	                UIHelper.ToastMessage(CenterHyzxActivity.this,"购买失败，支付取消或者未安装支付宝APP！");
	            }

	            break;
	        }
		}}
	};

	/**
	 * Guards again on mVipItemIndex, then re-fetches the item's detail so the order uses the name
	 * and price from that response rather than the cached list entry.
	 */
	private void payOperation() {
		if (mVipItemIndex == -1) {
			UIHelper.ToastMessage(CenterHyzxActivity.this, "请选择会员等级！");
		} else {
			try {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", mDataList.get(mVipItemIndex).getString("id"));
				HttpUtil.getHttp("vipitem.ajx?vipitem_detail", params, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject val = response.getJSONObject("res");
							String spinnerVal = "1";
							if (spinner.getSelectedView() != null) {
								spinnerVal = ((TextView) spinner.getSelectedView()).getText().toString();
							}
							int month = Integer.valueOf(spinnerVal);

							// The amount is price times months as a double string, e.g. 10.0 * 3
							// gives "30.0".
							String orderInfo = PayConfig.getOrderInfo("购买会员", "购买会员等级-" + val.getString("name"), String.valueOf(val.getDouble("price") * month));

							// 对订单做签名
							String sign = PayConfig.sign(orderInfo);
							try
							{
								// 对sign 做URL编码
								sign = URLEncoder.encode(sign, "UTF-8");
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}

							// 完整的符合支付宝参数规范的订单信息
							final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + PayConfig.getSignType();

							// PayTask.pay blocks until the Alipay flow finishes, so it runs on a
							// new thread and hands the raw result string to mHandler.
							Runnable payRunnable = new Runnable() {
								
								@Override
								public void run() {
									// 构造PayTask 对象
									PayTask alipay = new PayTask(CenterHyzxActivity.this);
									// 调用支付接口，获取支付结果
									String result = alipay.pay(payInfo, true);

									Message msg = new Message();
									msg.what = 1;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}
							};

							// 在子线程中调用支付
							Thread payThread = new Thread(payRunnable);
							payThread.start();

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called at start-up and again after a saved purchase; it sends null params to the request
	 * helper.
	 */
	private void loadMemnberInfo() {
		HttpUtil.getHttp("member.ajx?member_info", null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject val = response.getJSONObject("res");
					txt_username.setText(val.getString("phone"));
					// Hides badge images center_hyzx_vip0 through center_hyzx_vip8 first, so only
					// the badge matching the current "vip" value stays visible.
					for (int i = 0; i < 9; i++) {
						((ImageView) CenterHyzxActivity.this.findViewById(CenterHyzxActivity.this.getResources().getIdentifier("center_hyzx_vip" + i, "id", AppContext.APP_PACKAGE_NAME)))
								.setVisibility(View.GONE);
					}
					((ImageView) CenterHyzxActivity.this.findViewById(CenterHyzxActivity.this.getResources().getIdentifier("center_hyzx_vip" + val.getString("vip"), "id", AppContext.APP_PACKAGE_NAME)))
							.setVisibility(View.VISIBLE);
					String viptxt = "您暂时不是会员等级！\n";
					// A vip value of 0 keeps the "not a member yet" text; otherwise each entry of
					// vipList adds one line with its name and expiry as yyyy-MM-dd HH:mm.
					if (val.getInt("vip") != 0) {
						viptxt = "";
						JSONArray array = val.getJSONArray("vipList");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							JSONObject timer = (JSONObject) obj.get("expireDate");
							Date operaDate = new Date();
							// expireDate arrives as an object whose "time" field holds epoch
							// milliseconds.
							operaDate.setTime(timer.getLong("time"));
							viptxt += obj.getString("name") + "有效时间：" + DateUtil.toStr(operaDate, "yyyy-MM-dd HH:mm") + "\n";
						}
					}
					txt_viptxt.setText(viptxt);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
