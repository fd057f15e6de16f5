// Stand-in for the wallet payment SDK, which cannot be had here. Like a billing service, it
// answers every order unpaid unless a test's own call to answerForTest says otherwise.
package com.ehking.sdk.wepay.interfaces;

import android.content.Context;

import com.ehking.sdk.wepay.net.bean.AuthType;

import java.util.UUID;

public class WalletPay {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private final WalletPay instance = new WalletPay();

        public WalletPay getInstance() {
            return instance;
        }
    }

    public interface WalletPayCallback {
        void callback(String requestId, String orderStatus, String errCode);
    }

    private static String answer;
    private static AuthType lastAuthType;
    private String environment;
    private WalletPayCallback callback;

    /**
     * For tests only: the status that evoke answers from now on (null answers unpaid again); it
     * also forgets the last order's type.
     */
    public static void answerForTest(String orderStatus) {
        answer = orderStatus;
        lastAuthType = null;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /** The stand-in shows no screens of its own, so it has nothing to set up. */
    public void init(Context context) {
    }

    public void setWalletPayCallback(WalletPayCallback callback) {
        this.callback = callback;
    }

    /** Answers the callback at once with the status set by a test, else FAIL with code UNPAID. */
    public void evoke(String merchantId, String walletId, String token, String authType) {
        lastAuthType = AuthType.valueOf(authType);
        String requestId = environment + "-" + UUID.randomUUID();
        callback.callback(requestId, answer == null ? "FAIL" : answer, answer == null ? "UNPAID" : null);
    }

    public static AuthType getLastAuthType() {
        return lastAuthType;
    }

    public void destroy() {
        callback = null;
    }
}
