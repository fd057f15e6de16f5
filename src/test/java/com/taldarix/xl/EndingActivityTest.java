/*
 * Robolectric test of the end screen. It launches the screen with "type" and "amount" extras,
 * checks the result text and the amount, then taps done and expects RESULT_OK and finishing. A
 * second launch with type 2 checks the withdrawal text.
 */
package com.taldarix.xl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.taldarix.xl.ui.me.change.EndingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndingActivityTest {
    private EndingActivity open(int type, String amount) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EndingActivity.class)
                .putExtra("type", type).putExtra("amount", amount);
        // setup() runs create, start and resume, so the views are filled by the time it returns.
        return Robolectric.buildActivity(EndingActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsResultAndAmountAndDoneReturnsOk() {
        EndingActivity recharge = open(1, "50.0");
        assertEquals("充值成功", text(recharge, R.id.tv_result));
        // Uses contains rather than equals because the view puts the yuan sign before the amount.
        assertTrue(text(recharge, R.id.tv_amount).contains("50.0"));
        recharge.findViewById(R.id.btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(recharge).getResultCode());
        assertTrue(recharge.isFinishing());
        // Type 2 must switch the result to the withdraw_success string.
        assertEquals("提现成功", text(open(2, "20.5"), R.id.tv_result));
    }
}
