/*
 * Holds a single constant, the environment name, fixed at compile time.
 */
package com.taldarix.xl.ui.me.change;

/**
 * Settings that the wallet screens hand to the wallet payment SDK.
 */
public class PayConfig {
    public static final String ENVIRONMENT = "TEST";
}
