/*
 * Lets the user buy points. It lists recharge items from the server as radio buttons, shows the
 * price and points of the checked item, and after confirmation pays for it through the Alipay SDK.
 * Loading starts in onCreate with two independent requests: one for the item list, and one for
 * payment settings that are copied into PayConfig. The checked item's id is kept in mRechargeItem.
 * payOperation then fetches that item's details, builds and signs the order string, and runs the
 * blocking pay call on a new thread. The result comes back to mHandler on the main thread, which
 * reports the trade number to the server on success and otherwise shows a toast.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.dalsaza.caipiao.R;
import com.dalsaza.caipiao.app.AppContext;
import com.dalsaza.caipiao.logic.HttpUtil;
import com.dalsaza.caipiao.logic.UIHelper;
import com.dalsaza.caipiao.pay.PayConfig;
import com.dalsaza.caipiao.pay.PayResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CenterGmdsActivity extends Activity {

    private ImageButton btn_back;

    private Button btn_gm;

    private TextView txt_remark, txt_comment;

    /**
     * Holds the items in the order they were placed on radio buttons, so a button's tag (its item
     * index j) is also its position in this list.
     */
    private List<JSONObject> mDataList;

    /**
     * Id of the checked recharge item. It stays empty until a radio button is checked, and
     * payOperation will not pay while it is empty.
     */
    private String mRechargeItem = "";

    private View.OnClickListener onBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.center_gmds_head_back_button:
                    finish();
                    break;
                case R.id.center_gmds_gm:

                    // A purchase asks for confirmation first: only the positive button goes on to
                    // payOperation, and the negative one just closes the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CenterGmdsActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle("确定购买点数？");

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            payOperation();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_center_gmds);

        btn_back = (ImageButton) findViewById(R.id.center_gmds_head_back_button);
        btn_back.setOnClickListener(onBtnClickListener);

        btn_gm = (Button) findViewById(R.id.center_gmds_gm);
        btn_gm.setOnClickListener(onBtnClickListener);

        txt_remark = (TextView) findViewById(R.id.center_gmds_remark);

        txt_comment = (TextView) findViewById(R.id.center_gmds_comment);
        // The explanatory text comes from AppContext under the BUYPOINT key and is rendered as
        // HTML.
        txt_comment.setText(Html.fromHtml(AppContext.getComment("BUYPOINT")));

        // The list must exist before loadData runs, because its response handler appends to it.
        mDataList = new ArrayList<JSONObject>();

        loadData();
    }

    /**
     * Sends both requests at once without waiting on either, so the item list and the pay settings
     * may arrive in either order.
     */
    private void loadData() {
        Map<String, Object> params = new HashMap<String, Object>();
        HttpUtil.getHttp("rechargeitem.ajx?rechargeitem_list", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject arg0) {
                try {
                    JSONArray jsonObjects = (JSONArray) arg0.get("res");
                    int count = jsonObjects.length();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            // Builds one row per three items: at i = 0, 3, 6 and so on, it shows
                            // row i/3+1 and fills radios i+1 to i+3. With count = 4, rows 1 and 2
                            // appear, radios 1 to 4 get item names, and radios 5 and 6 are shown
                            // but made transparent and disabled so the second row keeps its shape.
                            if (i % 3 == 0) {
                                // Each layout row holds three radio buttons, looked up by resource name
                                int id = getResources().getIdentifier("center_gmds_layout" + (i / 3 + 1), "id",
                                        AppContext.APP_PACKAGE_NAME);
                                LinearLayout llt = ((LinearLayout) findViewById(id));
                                llt.setVisibility(View.VISIBLE);
                                for (int j = i; j < i + 3; j++) {
                                    id = getResources().getIdentifier("center_gmds_radio" + (j + 1), "id",
                                            AppContext.APP_PACKAGE_NAME);
                                    RadioButton rb = ((RadioButton) findViewById(id));
                                    rb.setVisibility(View.VISIBLE);
                                    if (count <= j) {
                                        rb.setBackgroundColor(getResources().getColor(R.color.transparent));
                                        rb.setEnabled(false);
                                    } else {
                                        // Only real items get a listener, a tag and an entry in
                                        // mDataList. They are added in index order, which keeps
                                        // each tag equal to its list position.
                                        JSONObject val = jsonObjects.getJSONObject(j);
                                        rb.setText(val.getString("name"));
                                        rb.setOnCheckedChangeListener(onCheckedChangeListener);
                                        rb.setTag(j);
                                        mDataList.add(val);
                                    }
                                }
                            }
                        }

                        // Checking the first radio fires onCheckedChangeListener, so the first
                        // item becomes the default choice and its remark text is shown. This runs
                        // only when the list is non-empty.
                        RadioButton rb = ((RadioButton) findViewById(R.id.center_gmds_radio1));
                        rb.setChecked(true);
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, and the screen keeps whatever rows were
                    // built before the failure.
                    e.printStackTrace();
                }
            }
        });

        HttpUtil.getHttp("version.ajx?version_pay", params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject arg0) {
                try {
                    int ret = arg0.getInt("success");
                    // Only a response with success equal to 1 updates the static PayConfig fields;
                    // otherwise they keep their earlier values.
                    if (ret == 1) {
                        JSONObject res = arg0.getJSONObject("res");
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
            // Reacts only when a button becomes checked, not when it is unchecked. It finds the
            // item through the button's tag, stores its id for payment and writes the offer text.
            // When giveaway is 0 the text names only price and points; otherwise it also names the
            // bonus points.
            if (isChecked) {
                try {
                    JSONObject val = mDataList.get(Integer.valueOf(buttonView.getTag().toString()));
                    mRechargeItem = val.getString("id");
                    if (val.getInt("giveaway") == 0) {
                        txt_remark.setText("支付" + val.getString("price") + "元可以得到" + val.getString("point") + "点。");
                    } else {
                        txt_remark.setText("支付" + val.getString("price") + "元可以得到" + val.getString("point") + "点(赠送"
                                + val.getString("giveaway") + "点)。");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    private void payOperation() {
        // Nothing is sent until an item has been checked.
        if ("".equals(mRechargeItem)) {
            UIHelper.ToastMessage(this, "请选择充值金额！");
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("id", mRechargeItem);
            // Name and price come from a fresh detail request for the chosen id, not from the
            // entries kept in mDataList.
            HttpUtil.getHttp("rechargeitem.ajx?rechargeitem_detail", params, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject arg0) {
                    try {
                        JSONObject val = arg0.getJSONObject("res");
                        // 订单
                        String orderInfo = PayConfig.getOrderInfo("购买产品", "购买点数-" + val.getString("name"), val.getString("price"));

                        // 对订单做RSA 签名
                        String sign = PayConfig.sign(orderInfo);
                        try {
                            // 仅需对sign 做URL编码
                            sign = URLEncoder.encode(sign, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // 完整的符合支付宝参数规范的订单信息
                        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + PayConfig.getSignType();

                        // PayTask.pay blocks until the user leaves the pay screen, so it runs on
                        // its own thread. The raw result string travels back inside a message
                        // whose what is 1.
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // 构造PayTask 对象
                                PayTask alipay = new PayTask(CenterGmdsActivity.this);
                                // 调用支付接口，获取支付结果
                                String result = alipay.pay(payInfo, true);

                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                // Sending through mHandler moves result handling onto the thread
                                // that created the handler, where views and toasts may be touched.
                                mHandler.sendMessage(msg);
                            }
                        };

                        // 必须异步调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Created without an explicit looper, so it is bound to the thread that builds the activity.
     * It acts only on what = 1 and ignores all other messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // Sets the shared AppContext.APP_BACK_CODE to YGDS once payment succeeds,
                        // before the record is saved.
                        AppContext.APP_BACK_CODE = "YGDS";
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("ptype", 1);
                        params.put("pid", mRechargeItem);
                        // The result info is split on & and the segment containing out_trade_no
                        // supplies the trade number. substring(14, length-1) drops the 14
                        // characters of out_trade_no=" and the closing quote, so
                        // out_trade_no="123" yields 123. If no segment matches, result is never
                        // put and the record is saved without it.
                        String[] results = resultInfo.split("&");
                        for (String res : results) {
                            if (res.indexOf("out_trade_no") != -1)
                                params.put("result", res.substring(14, res.length() - 1));
                        }
                        // The save request carries ptype 1 and the item id, and whatever text the
                        // server returns in res is shown as a toast.
                        HttpUtil.getHttp("rechargeitem.ajx?rechargerecord_save", params, new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject arg0) {
                                try {
                                    UIHelper.ToastMessage(CenterGmdsActivity.this, arg0.getString("res"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            UIHelper.ToastMessage(CenterGmdsActivity.this, "购买结果确认中！");
                        } else {
                            // 其他值就可以判断为支付失败
                            UIHelper.ToastMessage(CenterGmdsActivity.this, "购买失败，支付取消或者未安装支付宝APP！");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };

}
