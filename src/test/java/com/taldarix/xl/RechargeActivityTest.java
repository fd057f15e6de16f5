/*
 * Robolectric tests of RechargeActivity against WalletScreenTest's local server. They check the
 * balance and title bar, the preset amount buttons, the input filter and refusals, and the paid
 * path of order, wallet payment, status query and end screen. A still-processing order is queried
 * again on a two-second timer, five times in all. Closing on EventBus and hiding the keyboard on
 * background taps are checked too.
 */
package com.taldarix.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ehking.sdk.wepay.interfaces.WalletPay;
import com.ehking.sdk.wepay.net.bean.AuthType;
import com.taldarix.xl.bean.event.EventPaySuccess;
import com.taldarix.xl.ui.me.change.EndingActivity;
import com.taldarix.xl.ui.me.redpacket.RechargeActivity;
import com.taldarix.xl.util.ThemeUtil;

import java.time.Duration;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest extends WalletScreenTest {
    private static final String QUERY = "/wallet/recharge/query";

    /**
     * As in the withdrawal test, the balance reply must be in place before launch, and the await
     * makes sure the first request has arrived before returning.
     */
    private RechargeActivity open(String balanceData) throws InterruptedException {
        replies.put("/wallet/balance", ok(balanceData));
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        await(() -> !requests("/wallet/balance").isEmpty());
        return activity;
    }

    /** Orders 50 yuan; the wallet answers what the test set, the server answers the order as R1. */
    private RechargeActivity recharge50() throws InterruptedException {
        // The order reply must be registered before the tap; its requestId R1 is what the status
        // query has to send back.
        replies.put("/wallet/recharge", ok("{\"token\":\"T\",\"walletId\":\"W\",\"merchantId\":\"M\",\"requestId\":\"R1\"}"));
        RechargeActivity activity = open("{}");
        activity.findViewById(R.id.tv_50).performClick();
        activity.findViewById(R.id.recharge_defult).performClick();
        // Waits until the screen has handed the order to the wallet SDK.
        await(() -> WalletPay.getLastAuthType() != null);
        return activity;
    }

    @Test
    public void opensWithTitleBarAndBalance() throws Exception {
        RechargeActivity activity = open("{\"balance\":\"12345\"}");
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("充值", ((TextView) activity.findViewById(R.id.tv_title_center)).getText().toString());
        TextView balance = activity.findViewById(R.id.tv_balance);
        // 12345 cents show as ￥123.45, and the balance request carries the saved token "tok".
        await(() -> balance.getText().toString().equals("￥123.45"));
        assertEquals("tok", requests("/wallet/balance").get(0).getRequestUrl().queryParameter("access_token"));
        activity.findViewById(R.id.iv_title_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingBalanceShowsDashes() throws Exception {
        // A reply with no balance shows "--" instead of an amount.
        TextView balance = open("{}").findViewById(R.id.tv_balance);
        await(() -> balance.getText().toString().equals("--"));
    }

    @Test
    public void presetTapFillsFieldAndHighlightsItAlone() throws Exception {
        RechargeActivity activity = open("{}");
        // Tapping 200 before 50 checks that the earlier choice is reset, not only that the new one
        // is set.
        activity.findViewById(R.id.tv_200).performClick();
        activity.findViewById(R.id.tv_50).performClick();
        assertEquals("50", ((EditText) activity.findViewById(R.id.tixianmoney)).getText().toString());
        int themeColor = ThemeUtil.getInstance(activity).getThemeColor();
        for (int id : new int[] {R.id.tv_50, R.id.tv_100, R.id.tv_200, R.id.tv_500, R.id.tv_1000, R.id.tv_2000}) {
            Button button = activity.findViewById(id);
            boolean selected = id == R.id.tv_50;
            // The chosen preset gets white text on bg_select_recharge_amount, and every other
            // preset gets the theme colour on bg_select_amount.
            assertEquals(selected ? Color.WHITE : themeColor, button.getCurrentTextColor());
            assertEquals(selected ? R.drawable.bg_select_recharge_amount : R.drawable.bg_select_amount,
                    shadowOf(button.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void amountFieldFilter() throws Exception {
        RechargeActivity activity = open("{}");
        assertAmountFilter(activity.findViewById(R.id.tixianmoney));
        // The filter test leaves ".", which this screen treats as no amount at all, unlike the
        // withdrawal screen's under-minimum message.
        activity.findViewById(R.id.recharge_defult).performClick();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrUnderOneYuanIsRefused() throws Exception {
        RechargeActivity activity = open("{}");
        EditText field = activity.findViewById(R.id.tixianmoney);
        activity.findViewById(R.id.recharge_defult).performClick();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        // 0.99 is refused with the at-least-1-yuan message. settle then shows that neither tap
        // sent an order.
        field.setText("0.99");
        activity.findViewById(R.id.recharge_defult).performClick();
        assertEquals("充值金额至少为1元", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(requests("/wallet/recharge").isEmpty());
    }

    @Test
    public void paidRechargeOpensEndScreenWhichClosesIt() throws Exception {
        // The wallet answer is set before recharge50, since recharge50 pays as soon as the order
        // reply is back.
        WalletPay.answerForTest("SUCCESS");
        replies.put(QUERY, ok("{\"orderStatus\":\"SUCCESS\",\"amount\":\"5000\"}"));
        RechargeActivity activity = recharge50();
        assertEquals(AuthType.RECHARGE, WalletPay.getLastAuthType());
        // 50 yuan is sent as 5000 cents, together with the saved token.
        assertEquals("5000", requests("/wallet/recharge").get(0).getRequestUrl().queryParameter("amount"));
        assertEquals("tok", requests("/wallet/recharge").get(0).getRequestUrl().queryParameter("access_token"));
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals("R1", requests(QUERY).get(0).getRequestUrl().queryParameter("requestId"));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EndingActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("type", 0));
        // The end screen gets type 1 and "50.0", the amount written as a decimal number.
        assertEquals("50.0", started.intent.getStringExtra("amount"));
        // The recharge screen stays open until the end screen returns RESULT_OK.
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void processIsQueriedAgainEveryTwoSecondsFiveTimesInAll() throws Exception {
        // PROCESS from both the wallet and the query keeps the order open.
        WalletPay.answerForTest("PROCESS");
        replies.put(QUERY, ok("{\"orderStatus\":\"PROCESS\",\"amount\":\"5000\"}"));
        RechargeActivity activity = recharge50();
        // In each round the query count reaches n with the processing toast. 1999 ms of
        // main-looper time bring no new query, and one more millisecond, reaching 2000, sends the
        // next one. Polling stops after the fifth query.
        for (int queries = 1; queries <= 5; queries++) {
            int expected = queries;
            await(() -> requests(QUERY).size() == expected && "充值处理中".equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
            settle();
            assertEquals(expected, requests(QUERY).size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        settle();
        // Ten more seconds must bring no sixth query and no end screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        assertEquals(5, requests(QUERY).size());
        assertEquals("充值处理中", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void failedOrUnreachableQueryShowsItsToast() throws Exception {
        WalletPay.answerForTest("SUCCESS");
        // FAIL from the query shows the recharge-failed toast.
        replies.put(QUERY, ok("{\"orderStatus\":\"FAIL\",\"amount\":\"5000\"}"));
        RechargeActivity activity = recharge50();
        await(() -> "充值失败".equals(ShadowToast.getTextOfLatestToast()));
        // With the query reply removed the server answers 404, which this screen reports with the
        // net_error string.
        replies.remove(QUERY);
        WalletPay.answerForTest("SUCCESS");
        activity.findViewById(R.id.recharge_defult).performClick();
        await(() -> activity.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unpaidWalletMakesNoQuery() throws Exception {
        // WalletScreenTest's @Before sets the wallet answer to null, so the wallet does not pay
        // here and no status query may follow.
        recharge50();
        settle();
        assertTrue(requests(QUERY).isEmpty());
    }

    @Test
    public void paySuccessEventClosesAndTapsHideKeyboard() throws Exception {
        RechargeActivity activity = open("{}");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both the root layout and the top area must hide an open soft keyboard when tapped.
        for (int id : new int[] {R.id.lin_root, R.id.rel_top}) {
            imm.showSoftInput(activity.findViewById(R.id.tixianmoney), 0);
            assertTrue(shadowOf(imm).isSoftInputVisible());
            activity.findViewById(id).performClick();
            assertFalse(shadowOf(imm).isSoftInputVisible());
        }
        // The assertion comes straight after the post, so the screen must finish while the post
        // itself runs.
        EventBus.getDefault().post(new EventPaySuccess());
        assertTrue(activity.isFinishing());
    }
}
