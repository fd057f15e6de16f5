/*
 * Reads the access token and the server address from the app's default preferences at each call,
 * so a value saved after construction is seen by the next getSession or getConfig. Config builds
 * every wallet endpoint by joining the server address and a path as plain strings.
 */
package com.taldarix.xl.ui.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldarix.xl.R;

/**
 * The signed-in session and the server's addresses, read from the app's default preferences:
 * "access_token", saved by sign-in, and "server_url", which falls back to R.string.server_url.
 */
public class CoreManager {
    private final SharedPreferences preferences;
    private final String defaultServerUrl;

    public CoreManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultServerUrl = context.getString(R.string.server_url);
    }

    public Session getSession() {
        // The token is null when nothing has been saved under "access_token"; Session stores it as
        // given.
        return new Session(preferences.getString("access_token", null));
    }

    public Config getConfig() {
        return new Config(preferences.getString("server_url", defaultServerUrl));
    }

    public static class Session {
        public final String accessToken;

        Session(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    public static class Config {
        public final String balanceUrl;
        public final String rechargeUrl;
        public final String rechargeQueryUrl;
        public final String withdrawUrl;
        public final String withdrawQueryUrl;

        /**
         * serverUrl must end with a slash, because nothing is inserted between it and the path: a
         * base "x/" gives "x/wallet/balance", but "x" would give "xwallet/balance".
         */
        Config(String serverUrl) {
            balanceUrl = serverUrl + "wallet/balance";
            rechargeUrl = serverUrl + "wallet/recharge";
            rechargeQueryUrl = serverUrl + "wallet/recharge/query";
            withdrawUrl = serverUrl + "wallet/withdraw";
            withdrawQueryUrl = serverUrl + "wallet/withdraw/query";
        }
    }
}
