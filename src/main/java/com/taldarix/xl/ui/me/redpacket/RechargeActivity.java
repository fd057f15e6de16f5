/*
 * Tops up the wallet balance through the wallet SDK. The user taps a preset button or types an
 * amount of at least 1, and the amount is sent in hundredths to rechargeUrl; the credentials in
 * the response open the wallet SDK in recharge mode. When the SDK reports SUCCESS or PROCESS,
 * rechargeQueryUrl is queried with the stored requestId and queried again every two seconds while
 * the order stays PROCESS, within the count budget. A SUCCESS answer opens EndingActivity, whose
 * RESULT_OK closes this screen. An EventPaySuccess posted on EventBus also closes it, and the
 * balance label is reloaded on every resume.
 */
package com.taldarix.xl.ui.me.redpacket;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ehking.sdk.wepay.interfaces.WalletPay;
import com.ehking.sdk.wepay.net.bean.AuthType;
import com.taldarix.xl.R;
import com.taldarix.xl.bean.event.EventPaySuccess;
import com.taldarix.xl.helper.LoadingHelper;
import com.taldarix.xl.ui.base.BaseActivity;
import com.taldarix.xl.ui.me.change.EndingActivity;
import com.taldarix.xl.ui.me.change.PayConfig;
import com.taldarix.xl.ui.tool.BackgroundHelper;
import com.taldarix.xl.util.WindowUtil;
import com.taldarix.xl.util.ThemeUtil;
import com.taldarix.xl.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import p.a.y.e.a.s.e.net.RequestBuilder;
import p.a.y.e.a.s.e.net.JsonCallback;

public class RechargeActivity extends BaseActivity {
    private LinearLayout lin_root;
    private RelativeLayout rel_top;
    private EditText etAmount;
    private TextView tvBlance, tvRecharge;
    private WalletPay walletPay;
    /**
     * Raw balance from the last balance response, in hundredths; this screen only uses it for
     * display.
     */
    private String blance;

    private Button amount50, amount100, amount200, amount500, amount1000, amount2000;
    /**
     * Holds the six preset buttons. The select and unselect helpers style buttons only through
     * this list, so any new preset must be added to it.
     */
    private List<Button> amountButtons = new ArrayList<>();

    /**
     * Created while the activity is constructed on the main thread, so delayed retries run there;
     * onDestroy clears it.
     */
    private Handler handler = new Handler();
    /**
     * Retry budget for status queries. retryPoll decrements it before each retry and nothing here
     * resets it, so the budget covers every recharge made on this screen instance.
     */
    private int count = 5;

    /**
     * Set from the recharge response and sent by the status query.
     */
    private String requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initTitleBar();
        initWalletPay();
        initViews();
        WindowUtil.setup(this);
        // Paired with the unregister call in onDestroy; until then, any EventPaySuccess posted by
        // any sender closes this screen.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, where finish is called.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onPaySuccess(EventPaySuccess event) {
        finish();
    }

    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(this::onBackClick);
        TextView tvCenter = findViewById(R.id.tv_title_center);
        tvCenter.setText(getString(R.string.recharge));
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Configures the shared SDK instance; requestRecharge calls init again before each recharge.
     */
    private void initWalletPay() {
        walletPay = WalletPay.Companion.getInstance();
        walletPay.setEnvironment(PayConfig.ENVIRONMENT);
        walletPay.init(this);
    }

    private void initViews() {
        lin_root = findViewById(R.id.lin_root);
        rel_top = findViewById(R.id.rel_top);
        etAmount = findViewById(R.id.tixianmoney);
        tvRecharge = findViewById(R.id.recharge_defult);
        tvBlance = findViewById(R.id.tv_balance);
        amount50 = findViewById(R.id.tv_50);
        amount100 = findViewById(R.id.tv_100);
        amount200 = findViewById(R.id.tv_200);
        amount500 = findViewById(R.id.tv_500);
        amount1000 = findViewById(R.id.tv_1000);
        amount2000 = findViewById(R.id.tv_2000);

        amountButtons.add(amount50);
        amountButtons.add(amount100);
        amountButtons.add(amount200);
        amountButtons.add(amount500);
        amountButtons.add(amount1000);
        amountButtons.add(amount2000);

        // Starts every preset in the unselected style.
        unselectAmountButtons();

        BackgroundHelper.setBackground(this, tvRecharge, R.drawable.weixin_text_yuanjiao_no);
        setupListeners();
    }

    private void setupListeners() {
        lin_root.setOnClickListener(v -> hideKeyboardOnRootClick(v));
        rel_top.setOnClickListener(v -> hideKeyboardOnTopClick(v));
        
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
                // For a dest such as "12.34" (5 - 2 = 3), an insertion at position 3 to 5 is
                // refused, while one at position 2 or earlier, in the integer part, passes.
                if (dest.length() - dstart < 3) {
                    return "";
                }
            }
            // 不允许在输入过一次小数点的情况下再次输入小数点
            if (dest.toString().contains(".") && source.toString().equals(".")) {
                return "";
            }
            // Null keeps the typed characters unchanged.
            return null;
        }});

        amount50.setOnClickListener(v -> onAmount50Click(v));
        amount100.setOnClickListener(v -> onAmount100Click(v));
        amount200.setOnClickListener(v -> onAmount200Click(v));
        amount500.setOnClickListener(v -> onAmount500Click(v));
        amount1000.setOnClickListener(v -> onAmount1000Click(v));
        amount2000.setOnClickListener(v -> onAmount2000Click(v));

        tvRecharge.setOnClickListener(v -> onRechargeClick(v));
    }

    private void hideKeyboardOnRootClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Without the input service there is nothing to hide, so the click is ignored.
        if (imm == null) return;
        
        View currentFocus = getCurrentFocus();
        // When nothing has focus, a new View supplies the window token passed to the input
        // service.
        if (currentFocus == null) {
            currentFocus = new View(this);
        }
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * Behaves the same as hideKeyboardOnRootClick, for taps on the top area.
     */
    private void hideKeyboardOnTopClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        
        View currentFocus = getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(this);
        }
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    private void onAmount50Click(View v) {
        // Highlights this preset and writes its value into the field; no listener watches the
        // field, so later typing leaves the highlight unchanged.
        selectAmountButton(amount50);
        etAmount.setText("50");
    }

    private void onAmount100Click(View v) {
        selectAmountButton(amount100);
        etAmount.setText("100");
    }

    private void onAmount200Click(View v) {
        selectAmountButton(amount200);
        etAmount.setText("200");
    }

    private void onAmount500Click(View v) {
        selectAmountButton(amount500);
        etAmount.setText("500");
    }

    private void onAmount1000Click(View v) {
        selectAmountButton(amount1000);
        etAmount.setText("1000");
    }

    private void onAmount2000Click(View v) {
        selectAmountButton(amount2000);
        etAmount.setText("2000");
    }

    private void onRechargeClick(View v) {
        // Reads the field directly, so preset and typed amounts pass through the same validation.
        String amount = etAmount.getText().toString();
        if (!validateAmount(amount)) {
            return;
        }
        requestRecharge(amount);
    }

    private void requestRecharge(String amount) {
        // 构建请求参数
        HashMap<String, String> params = new HashMap<>();
        // Hundredths for the server, e.g. "50" gives 5000 and "12.34" gives 1234.
        BigDecimal paymentAmount = new BigDecimal(amount).multiply(new BigDecimal(100));
        
        params.put("access_token", coreManager.getSession().accessToken);
        params.put("amount", "" + paymentAmount.longValue());
        params.put("remark", "");

        // Re-initialises the SDK with this activity and replaces any earlier callback before the
        // request is sent, so both are ready when evoke runs.
        walletPay.init(this);
        walletPay.setWalletPayCallback((requestId, orderStatus, errCode) -> {
            onWalletPayResult(requestId, orderStatus, errCode);
        });

        RequestBuilder.get().url(coreManager.getConfig().rechargeUrl)
                .params(params)
                .build()
                .execute(new JsonCallback(String.class) {
                    @Override
                    public void onResponse(Object response) {
                        handleResult((ObjectResult)response);
                    }

                    public void handleResult(ObjectResult<String> result) {
                        // Empty data ends the flow without opening the wallet or showing a
                        // message.
                        if (!TextUtils.isEmpty(result.getData())) {
                            JSONObject jsonObject = JSONObject.parseObject(result.getData());
                            String token = jsonObject.getString("token");
                            String walletId = jsonObject.getString("walletId");
                            String merchantId = jsonObject.getString("merchantId");
                            requestId = jsonObject.getString("requestId");
                            // Opens the wallet SDK in recharge mode with the server-issued
                            // credentials; the outcome returns through the callback set above.
                            walletPay.evoke(merchantId, walletId, token, AuthType.RECHARGE.name());
                        }
                    }
                    @Override
                    public void onError(Call call, Exception e) {
                        // A failed recharge request only dismisses loading and shows no message.
                        LoadingHelper.dismissLoading();
                    }
                });
    }

    /**
     * The wallet SDK's request id is not used; the query uses the requestId field.
     */
    private void onWalletPayResult(String walletRequestId, String orderStatus, String errCode) {
        //SUCCESS 成功  PROCESS  处理中
        switch (orderStatus){
            // Only these two statuses start a query; any other status ends the flow silently.
            case "SUCCESS":
            case "PROCESS":
                //去查询充值结果
                HashMap<String, String> params = new HashMap<>();
                params.put("access_token", coreManager.getSession().accessToken);
                params.put("requestId", requestId);
                pollRechargeStatus(params);
                break;
        }
    }

    /**
     * retryPoll calls this again with the same params. Each retry builds a new callback, but all
     * of them share count and requestId through the activity.
     */
    private void pollRechargeStatus(HashMap<String, String> params) {
        RequestBuilder.get().url(coreManager.getConfig().rechargeQueryUrl)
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
                            // PROCESS is not counted as success here; it schedules another query
                            // instead.
                            switch (orderStatus) {
                                case "SUCCESS":
                                    // 充值成功，显示成功页面并返回首页
                                    Intent intent = new Intent(RechargeActivity.this, EndingActivity.class);
                                    intent.putExtra("type", 1);
                                    // The queried amount is in hundredths, e.g. "5000" is passed
                                    // on as "50.0".
                                    intent.putExtra("amount", "" + new BigDecimal(amount).doubleValue()/100);
                                    startActivityForResult(intent,2222);
                                    break;
                                case "PROCESS":
                                    // 充值处理中，2秒后重新查询
                                    handler.postDelayed(() -> retryPoll(params), 2000L);
                                    ToastUtil.show(RechargeActivity.this, "充值处理中");
                                    break;
                                default:
                                    ToastUtil.show(RechargeActivity.this, "充值失败");
                                    break;
                            }
                        }
                    }
                    // Trace from count 5: retries run as count drops to 4, 3, 2 and 1, and the
                    // next call stops at 0 with a toast. A fresh screen therefore gets the first
                    // query plus at most four retries.
                    private void retryPoll(HashMap params) {
                        count--;
                        if (count <= 0) {
                            ToastUtil.show(RechargeActivity.this, "充值处理中");
                            return;
                        }
                        pollRechargeStatus(params);
                    }
                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingHelper.dismissLoading();
                        // A network failure ends polling, because no retry is scheduled from here.
                        ToastUtil.showNetError(RechargeActivity.this);
                    }
                });
    }

    /**
     * Accepts any value of at least 1 and sets no upper limit, e.g. "0.5" is refused and "1"
     * accepted. Messages go through LoadingHelper rather than toasts.
     */
    private boolean validateAmount(String amount) {
        if (TextUtils.isEmpty(amount) || amount.equals(".")) {
            LoadingHelper.showMessage(this, "请输入充值金额");
            return false;
        }
        if (Double.valueOf(amount) < 1) {
            LoadingHelper.showMessage(this, "充值金额至少为1元");
            return false;
        }
        return true;
    }

    /**
     * Resets every listed preset to the unselected background and the theme text colour.
     */
    private void unselectAmountButtons() {
        for(int i=0; i<amountButtons.size(); i++) {
            BackgroundHelper.setBackground(this, amountButtons.get(i), R.drawable.bg_select_amount);
            amountButtons.get(i).setTextColor(ThemeUtil.getInstance(this).getThemeColor());
        }
    }

    /**
     * Compares by reference, so only that exact list instance is highlighted and every other
     * button is reset.
     */
    private void selectAmountButton(Button selectedButton) {
        for(int i=0; i<amountButtons.size(); i++) {
            if (selectedButton == amountButtons.get(i)) {
                BackgroundHelper.setBackground(this, amountButtons.get(i), R.drawable.bg_select_recharge_amount);
                amountButtons.get(i).setTextColor(Color.WHITE);
            } else {
                BackgroundHelper.setBackground(this, amountButtons.get(i), R.drawable.bg_select_amount);
                amountButtons.get(i).setTextColor(ThemeUtil.getInstance(this).getThemeColor());
            }
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the balance label each time the user comes back to this screen.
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
                                        // Stored raw; a missing key gives null, and the label then
                                        // shows "--".
                                        blance = jsonObject.getString("balance");
                                        if(TextUtils.isEmpty(blance)){
                                            tvBlance.setText("--");
                                            return;
                                        }
                                        // Divides by 100 and shows two decimals, e.g. "123456"
                                        // appears as ￥1234.56.
                                        tvBlance.setText("￥" + new DecimalFormat("0.00").format(new BigDecimal(blance).divide(new BigDecimal(100))));
                                    }
                                }
                                @Override
                                public void onError(Call call, Exception e) {
                                    // A failed load leaves the previous balance text in place.
                                    LoadingHelper.dismissLoading();
                                }
                            }
                );
    }

    //页面退出
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2222 is the request code the status query uses when it starts EndingActivity.
        if(requestCode == 2222 && resultCode == RESULT_OK){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Releases the SDK, unregisters from EventBus to match onCreate, and removes pending
        // retries so none run after the screen is gone.
        walletPay.destroy();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
