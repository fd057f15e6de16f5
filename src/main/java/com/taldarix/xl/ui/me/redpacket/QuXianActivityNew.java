/*
 * Lets the user withdraw from the wallet balance through the wallet SDK. On each resume the
 * balance is fetched from balanceUrl and shown with two decimals, after the server value is
 * divided by 100. As the user types an amount, a fee line and the button label update. The button
 * checks the 20 to 5000 range and the amount extra of the launching Intent, then sends the amount
 * in hundredths to withdrawUrl, whose response opens the wallet SDK. A SUCCESS or PROCESS callback
 * from the SDK sends one query to withdrawQueryUrl with the saved requestId, and a positive answer
 * opens EndingActivity, whose RESULT_OK closes this screen.
 */
package com.taldarix.xl.ui.me.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ehking.sdk.wepay.interfaces.WalletPay;
import com.ehking.sdk.wepay.net.bean.AuthType;
import com.taldarix.xl.R;
import com.taldarix.xl.helper.LoadingHelper;
import com.taldarix.xl.ui.base.BaseActivity;
import com.taldarix.xl.ui.me.change.EndingActivity;
import com.taldarix.xl.ui.me.change.PayConfig;
import com.taldarix.xl.ui.tool.BackgroundHelper;
import com.taldarix.xl.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;

import okhttp3.Call;

import p.a.y.e.a.s.e.net.RequestBuilder;
import p.a.y.e.a.s.e.net.JsonCallback;

public class QuXianActivityNew extends BaseActivity {
    private EditText etAmount;
    private TextView tvBlance, tvTixianAll, tvWithdraw, tv_tipRate;

    public static String defaultTag;
    /**
     * Raw balance string from the balance response, in hundredths of the shown unit; it is null
     * until a balance response arrives, and every later response overwrites it.
     */
    private String amount_blance;
    /**
     * Amount text in shown units. The TextWatcher and fillAllBalance write it, a positive withdraw
     * query clears it, and onWithdrawClick reads it.
     */
    private String amount;
    /**
     * Set from the withdraw response and sent back by the status query, so the query only has a
     * value after a withdraw response with data has arrived.
     */
    private String requestId;
    
    /**
     * Shared SDK instance. It is set up in initViews and released in onDestroy, and the callback
     * is attached separately on each withdraw click.
     */
    private WalletPay walletPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qu_xian_new);
        initTitleBar();
        initViews();
        setupListeners();
    }

    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(v -> onBackClick(v));
        TextView tvCenter = findViewById(R.id.tv_title_center);
        tvCenter.setText(getString(R.string.withdraw));
    }

    private void onBackClick(View v) {
        finish();
    }

    private void initViews() {
        etAmount = findViewById(R.id.tixianmoney);
        tvBlance = findViewById(R.id.blance_weixin);
        tvTixianAll = findViewById(R.id.tixianall);
        tvWithdraw = findViewById(R.id.withdraw_defult);
        tv_tipRate = findViewById(R.id.tv_tipRate);
        
        BackgroundHelper.setBackground(this, tvWithdraw, R.drawable.bg_btn_room);
        
        walletPay = WalletPay.Companion.getInstance();
        walletPay.setEnvironment(PayConfig.ENVIRONMENT);
        walletPay.init(this);
    }

    private void setupListeners() {
        // 设置输入限制
        etAmount.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            // 若第一个输入.则替换为0.
            if (source.toString().equals(".") && dstart == 0 && dend == 0) {
                // Rewrites the field to begin with "0." and moves the cursor after the point; the
                // filter does not return here, so the checks below still run against the original
                // dest.
                etAmount.setText("0" + source + dest);
                etAmount.setSelection(2);
            }
            // 验证输入金额的大小,不能超过2位小数
            if (dest.toString().contains(".")
                    && dest.length() - dest.toString().indexOf(".") > 2) {
                // The outer test holds once two digits follow the point, e.g. "12.34" gives 5 - 2
                // = 3. Only insertions within three characters of the end are refused: for
                // "12.34", positions 3 to 5 return "", while position 2 or earlier, in the integer
                // part, is still allowed.
                if (dest.length() - dstart < 3) {
                    return "";
                }
            }
            // 不允许在输入过一次小数点的情况下再次输入小数点
            if (dest.toString().contains(".") && source.toString().equals(".")) {
                return "";
            }
            // Null keeps the typed characters unchanged, while the empty string returned above
            // drops them.
            return null;
        }});
        
        etAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // amount always mirrors the field. When it is empty or a lone point, the tip and
                // button text keep their previous values.
                amount = etAmount.getText().toString();
                if (TextUtils.isEmpty(amount) || amount.equals(".")) return;
                
                // Worked example for "100": the fee is 100 × 0.008 + 1 = 1.80 after rounding half
                // up to two places, and the credited figure is 100 - 1.80 = 98.20. At the lower
                // bound "20", the fee is 1.16 and 18.84 arrives.
                DecimalFormat df = new DecimalFormat("0.00");
                // 手续费：金额的0.8%加1元
                double fee = new BigDecimal(amount).multiply(new BigDecimal(0.008)).add(BigDecimal.ONE).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                double doubleamount = new BigDecimal(amount).doubleValue();
                double balance = new BigDecimal(doubleamount - fee).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

                // Outside 20 to 5000, the tip line shows the limit and the button drops the
                // credited figure; these are the same bounds that onWithdrawClick enforces.
                if (doubleamount < 20) {
                    tv_tipRate.setText("提现金额不能小于20元");
                    tvWithdraw.setText("确认");
                } else if (doubleamount > 5000) {
                    tv_tipRate.setText("提现金额不能超过5000元");
                    tvWithdraw.setText("确认");
                } else {
                    tv_tipRate.setText("手续费：" + df.format(fee) + "元");
                    tvWithdraw.setText("确认（实际到账金额" + df.format(balance) + " 元)");
                }
            }
        });
        
        tvTixianAll.setOnClickListener(v -> fillAllBalance(v));
        tvWithdraw.setOnClickListener(v -> onWithdrawClick(v));
    }

    private void fillAllBalance(View v) {
        // Does nothing until loadWalletBalance has stored a balance.
        if (TextUtils.isEmpty(amount_blance)) {
            return;
        }
        // Converts the hundredths balance to shown units, e.g. "12345" becomes "123.45". Setting
        // the field text also runs the TextWatcher, which stores the same value in amount and
        // updates the fee line.
        amount = new DecimalFormat("0.00").format(new BigDecimal(amount_blance).divide(new BigDecimal(100)));
        etAmount.setText(new DecimalFormat("0.00").format(new BigDecimal(amount_blance).divide(new BigDecimal(100))));
    }

    private void onWithdrawClick(View v) {
        // The checks run in order: empty or lone point, below 20, above 5000, then balance. The
        // first check that fails shows a toast and stops the click.
        if (TextUtils.isEmpty(amount) || amount.equals(".") || Double.parseDouble(amount) < 20) {
            ToastUtil.show(this, "提现金额不能小于20元");
            return;
        }

        if (!TextUtils.isEmpty(amount) && Double.parseDouble(amount) > 5000) {
            ToastUtil.show(this, "提现金额不能超过5000元");
            return;
        }

        // Compares against the amount extra of the launching Intent, not against amount_blance
        // loaded by this screen.
        BigDecimal blance = new BigDecimal(getIntent().getStringExtra("amount"));
        BigDecimal compare = new BigDecimal(amount);
        
        if (blance.compareTo(compare) < 0) {
            ToastUtil.show(this, "余额不足");
            return;
        }
        
        // 构建请求参数
        HashMap<String, String> params = new HashMap<>();
        // The server receives hundredths, e.g. "20.5" becomes 2050. longValue would drop any
        // further fraction, but the input filter allows at most two decimals.
        BigDecimal cost = new BigDecimal(amount).multiply(new BigDecimal(100));
        params.put("access_token", coreManager.getSession().accessToken);
        params.put("remark", "");
        params.put("amount", "" + cost.longValue());

        // Registered before the request so it is in place when evoke opens the wallet; each click
        // replaces the previous callback.
        walletPay.setWalletPayCallback((requestId, orderStatus, errCode) -> {
            onWalletPayResult(requestId, orderStatus, errCode);
        });

        // 调用API
        RequestBuilder.get().url(coreManager.getConfig().withdrawUrl)
                .params(params)
                .build()
                .execute(new JsonCallback(String.class) {
                    @Override
                    public void onResponse(Object response) {
                        handleResult((ObjectResult)response);
                    }

                    public void handleResult(ObjectResult<String> result) {
                        // Empty data ends the flow silently, with no SDK call and no message.
                        if (!TextUtils.isEmpty(result.getData())) {
                            JSONObject jsonObject = JSONObject.parseObject(result.getData());
                            String token = jsonObject.getString("token");
                            String walletId = jsonObject.getString("walletId");
                            String merchantId = jsonObject.getString("merchantId");
                            requestId = jsonObject.getString("requestId");
                            // Opens the wallet SDK in withholding mode with the server-issued
                            // credentials; the result returns through the callback registered
                            // above.
                            walletPay.evoke(merchantId, walletId, token, AuthType.WITHHOLDING.name());
                        }
                    }
                    
                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingHelper.dismissLoading();
                        ToastUtil.show(QuXianActivityNew.this, e.getMessage());
                    }
                });
    }

    private void onWalletPayResult(String walletRequestId, String orderStatus, String errCode) {
        // Only SUCCESS and PROCESS lead to a status query; any other status ends the flow without
        // a message.
        switch (orderStatus) {
            case "SUCCESS":
            case "PROCESS":
                //去查询提现结果
                HashMap<String, String> params = new HashMap<>();
                params.put("access_token", coreManager.getSession().accessToken);
                // Uses the requestId field saved from the withdraw response, not the wallet's.
                params.put("requestId", requestId);
                pollWithdrawStatus(params);
                break;
        }
    }

    private void pollWithdrawStatus(HashMap<String, String> params) {
        // Sends a single query and does not retry.
        RequestBuilder.get().url(coreManager.getConfig().withdrawQueryUrl)
                .params(params)
                .build()
                .execute(new JsonCallback(String.class) {
                    @Override
                    public void onResponse(Object response) {
                        handleResult((ObjectResult)response);
                    }

                    public void handleResult(ObjectResult<String> result) {
                        if (!TextUtils.isEmpty(result.getData())) {
                            JSONObject jsonObject = JSONObject.parseObject(result.getData());
                            String orderStatus = jsonObject.getString("orderStatus");
                            String amount = jsonObject.getString("amount");
                            // PROCESS is treated the same as SUCCESS here, so an order still in
                            // progress also clears the form and opens the ending page.
                            switch (orderStatus) {
                                case "SUCCESS":
                                case "PROCESS":
                                    // 提现成功，显示成功页面并返回首页
                                    QuXianActivityNew.this.amount = "";
                                    etAmount.setText("");
                                    tv_tipRate.setText("");
                                    Intent intent = new Intent(QuXianActivityNew.this, EndingActivity.class);
                                    intent.putExtra("type", 2);
                                    // The queried amount is in hundredths, e.g. "2050" is passed
                                    // on as "20.5".
                                    intent.putExtra("amount", "" + new BigDecimal(amount).doubleValue()/100);
                                    // 2222 is the request code that onActivityResult checks before
                                    // closing this screen.
                                    startActivityForResult(intent,2222);
                                    break;
                                default:
                                    ToastUtil.show(QuXianActivityNew.this, "提现失败");
                                    break;
                            }
                        }
                    }
                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingHelper.dismissLoading();
                        ToastUtil.show(QuXianActivityNew.this, e.getMessage());
                    }
                });
    }
    @Override
    protected void onResume() {
        // Reloads the balance on every resume, so it is refreshed whenever the user returns to
        // this screen.
        loadWalletBalance();
        super.onResume();
    }

    private void loadWalletBalance() {
        // 构建请求参数
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSession().accessToken);

        RequestBuilder.get().url(coreManager.getConfig().balanceUrl)
                .params(params)
                .build()
                .execute(new JsonCallback(String.class) {
                                public void onResponse(Object response) {
                                    handleResult((ObjectResult)response);
                                }
                                public void handleResult(ObjectResult<String> result) {
                                    if (!TextUtils.isEmpty(result.getData())) {
                                        JSONObject jsonObject = JSONObject.parseObject(result.getData());
                                        // Overwritten on each response, with null when the key is
                                        // absent; fillAllBalance then treats the balance as not
                                        // loaded.
                                        amount_blance = jsonObject.getString("balance");
                                        if(TextUtils.isEmpty(amount_blance)){
                                            tvBlance.setText("--");
                                            return;
                                        }
                                        // Divides the hundredths value by 100 and shows two
                                        // decimals, e.g. "500" appears as ￥5.00.
                                        tvBlance.setText("￥" + new DecimalFormat("0.00").format(new BigDecimal(amount_blance).divide(new BigDecimal(100))));
                                    }
                                }
                                @Override
                                public void onError(Call call, Exception e) {
                                    // A failed load leaves the previous label and amount_blance
                                    // unchanged.
                                    LoadingHelper.dismissLoading();
                                }
                            }
                );
    }

    //页面退出
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes the screen only when EndingActivity, started with request code 2222, returns
        // RESULT_OK.
        if (requestCode == 2222 && resultCode == RESULT_OK){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        walletPay.destroy();
        super.onDestroy();
    }
}
