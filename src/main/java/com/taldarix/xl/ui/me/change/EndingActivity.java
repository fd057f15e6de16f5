/*
 * Shows the success screen for a finished recharge or withdrawal. The intent's "type" picks the
 * title and result text, and "amount" is printed after the yuan sign exactly as given, with no
 * formatting. The back arrow only finishes, while the done button finishes with RESULT_OK, which
 * the calling screen takes as the signal to close as well.
 */
package com.taldarix.xl.ui.me.change;

import android.os.Bundle;
import android.widget.TextView;

import com.taldarix.xl.R;
import com.taldarix.xl.ui.base.BaseActivity;

/**
 * End screen: tells that a recharge (extra "type" 1) or a withdrawal (2) succeeded and shows the
 * extra "amount" in yuan; its done button returns RESULT_OK.
 */
public class EndingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ending);
        getSupportActionBar().hide();
        // Only 1 counts as a recharge, and a missing extra also falls back to 1; any other value,
        // not only 2, shows the withdrawal texts.
        boolean recharge = getIntent().getIntExtra("type", 1) == 1;
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        TextView tvCenter = findViewById(R.id.tv_title_center);
        tvCenter.setText(recharge ? R.string.recharge : R.string.withdraw);
        TextView tvResult = findViewById(R.id.tv_result);
        tvResult.setText(recharge ? R.string.recharge_success : R.string.withdraw_success);
        TextView tvAmount = findViewById(R.id.tv_amount);
        tvAmount.setText("￥" + getIntent().getStringExtra("amount"));
        findViewById(R.id.btn_done).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
