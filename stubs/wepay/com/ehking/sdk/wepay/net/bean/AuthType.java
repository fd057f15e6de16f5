// Stand-in for the wallet payment SDK, which cannot be had here: the order kinds that it is evoked with.
package com.ehking.sdk.wepay.net.bean;

public enum AuthType {
    RECHARGE,
    WITHHOLDING
}
