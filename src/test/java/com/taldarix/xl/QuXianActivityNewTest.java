/*
 * Robolectric tests of the withdrawal screen QuXianActivityNew, run against the local server from
 * WalletScreenTest. They cover the balance display and withdraw-all, the live fee and limit line,
 * the refusals that send nothing, and a paid withdrawal that queries the order and opens
 * EndingActivity with type 2. Failures must show up as toasts.
 */
package com.taldarix.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ehking.sdk.wepay.interfaces.WalletPay;
import com.ehking.sdk.wepay.net.bean.AuthType;
import com.taldarix.xl.ui.me.change.EndingActivity;
import com.taldarix.xl.ui.me.redpacket.QuXianActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuXianActivityNewTest extends WalletScreenTest {
    private static final String WITHDRAW = "/wallet/withdraw";
    private static final String QUERY = "/wallet/withdraw/query";

    /**
     * The balance reply is registered before launch because the screen asks for the balance while
     * starting; the await then waits until that request has reached the server.
     */
    private QuXianActivityNew open(String balanceData, String amountExtra) throws InterruptedException {
        replies.put("/wallet/balance", ok(balanceData));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuXianActivityNew.class)
                .putExtra("amount", amountExtra);
        QuXianActivityNew activity = Robolectric.buildActivity(QuXianActivityNew.class, intent).setup().get();
        await(() -> !requests("/wallet/balance").isEmpty());
        return activity;
    }

    /** The wallet pays; the server answers an order as W1 and its query with queryData. */
    private QuXianActivityNew openPaid(String queryData) throws InterruptedException {
        WalletPay.answerForTest("SUCCESS");
        replies.put(WITHDRAW, ok("{\"token\":\"T\",\"walletId\":\"W\",\"merchantId\":\"M\",\"requestId\":\"W1\"}"));
        replies.put(QUERY, ok(queryData));
        // The empty balance reply leaves the limit to the "amount" extra of 100, so 20 and 20.50
        // pass the balance check.
        return open("{}", "100");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void withdraw(Activity activity, String yuan) {
        ((EditText) activity.findViewById(R.id.tixianmoney)).setText(yuan);
        activity.findViewById(R.id.withdraw_defult).performClick();
    }

    @Test
    public void opensWithBalanceWhichWithdrawAllFillsIn() throws Exception {
        // The balance arrives in cents: "12345" is shown as ￥123.45.
        QuXianActivityNew activity = open("{\"balance\":\"12345\"}", "123.45");
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("提现", text(activity, R.id.tv_title_center));
        await(() -> text(activity, R.id.blance_weixin).equals("￥123.45"));
        activity.findViewById(R.id.tixianall).performClick();
        assertEquals("123.45", text(activity, R.id.tixianmoney));
        activity.findViewById(R.id.iv_title_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingBalanceShowsDashesAndWithdrawAllDoesNothing() throws Exception {
        // When the balance reply has no balance and the extra is "0", withdraw-all leaves the
        // field empty.
        QuXianActivityNew activity = open("{}", "0");
        await(() -> text(activity, R.id.blance_weixin).equals("--"));
        activity.findViewById(R.id.tixianall).performClick();
        assertEquals("", text(activity, R.id.tixianmoney));
    }

    @Test
    public void typingShowsFeeOrLimit() throws Exception {
        QuXianActivityNew activity = open("{}", "0");
        EditText field = activity.findViewById(R.id.tixianmoney);
        field.setText("100");
        // For 100 the fee line reads 1.80 and the button shows 98.20 received, which is the amount
        // minus the fee, both with two decimals.
        assertEquals("手续费：1.80元", text(activity, R.id.tv_tipRate));
        assertEquals("确认（实际到账金额98.20 元)", text(activity, R.id.withdraw_defult));
        // Below the 20 minimum and above 5000 the fee line becomes the limit message, and the
        // button goes back to its plain label.
        field.setText("10");
        assertEquals("提现金额不能小于20元", text(activity, R.id.tv_tipRate));
        assertEquals("确认", text(activity, R.id.withdraw_defult));
        field.setText("5000.01");
        assertEquals("提现金额不能超过5000元", text(activity, R.id.tv_tipRate));
        assertAmountFilter(field);
        // assertAmountFilter leaves a lone "." in the field, which this button treats as under the
        // minimum.
        activity.findViewById(R.id.withdraw_defult).performClick();
        assertEquals("提现金额不能小于20元", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outOfRangeOrOverBalanceIsRefused() throws Exception {
        QuXianActivityNew activity = open("{}", "100");
        // Each refusal shows its own toast: 19.99 is under 20, 5001 is over 5000, and 100.01 is
        // more than the 100 passed as the "amount" extra.
        withdraw(activity, "19.99");
        assertEquals("提现金额不能小于20元", ShadowToast.getTextOfLatestToast());
        withdraw(activity, "5001");
        assertEquals("提现金额不能超过5000元", ShadowToast.getTextOfLatestToast());
        withdraw(activity, "100.01");
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        // settle gives any request time to arrive. None may arrive, because the refusals happen
        // before an order is placed.
        settle();
        assertTrue(requests(WITHDRAW).isEmpty());
    }

    @Test
    public void paidWithdrawalClearsFormAndOpensEndScreenWhichClosesIt() throws Exception {
        // The query answers PROCESS here, and the withdrawal still counts as done and opens the
        // end screen.
        QuXianActivityNew activity = openPaid("{\"orderStatus\":\"PROCESS\",\"amount\":\"2050\"}");
        withdraw(activity, "20.50");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(AuthType.WITHHOLDING, WalletPay.getLastAuthType());
        // 20.50 yuan reaches the server as 2050 cents, with the token that WalletScreenTest saved;
        // the query then carries the requestId W1 from the order reply.
        assertEquals("2050", requests(WITHDRAW).get(0).getRequestUrl().queryParameter("amount"));
        assertEquals("tok", requests(WITHDRAW).get(0).getRequestUrl().queryParameter("access_token"));
        assertEquals("W1", requests(QUERY).get(0).getRequestUrl().queryParameter("requestId"));
        // The form is cleared before the end screen opens.
        assertEquals("", text(activity, R.id.tixianmoney));
        assertEquals("", text(activity, R.id.tv_tipRate));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EndingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.intent.getIntExtra("type", 0));
        // The amount extra is "20.5", the entered value as a number, not the typed "20.50".
        assertEquals("20.5", started.intent.getStringExtra("amount"));
        // RESULT_OK from the end screen closes the withdrawal screen too.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedQueryOrBadReplyShowsItsToast() throws Exception {
        QuXianActivityNew activity = openPaid("{\"orderStatus\":\"FAIL\",\"amount\":\"2000\"}");
        withdraw(activity, "20");
        // A FAIL status shows the withdrawal-failed toast.
        await(() -> "提现失败".equals(ShadowToast.getTextOfLatestToast()));
        // Without a query reply the server answers 404. This screen shows the IOException's own
        // message, "HTTP 404", unlike the recharge screen, which shows net_error.
        replies.remove(QUERY);
        withdraw(activity, "20");
        await(() -> "HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
        // A body that is not JSON fails while parsing. The toasts are reset first, so any toast at
        // all proves the error was reported.
        replies.put(WITHDRAW, "not json");
        ShadowToast.reset();
        withdraw(activity, "20");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
