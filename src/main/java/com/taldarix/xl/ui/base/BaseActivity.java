/*
 * Every subclass gets a CoreManager in onCreate, so coreManager stays null until super.onCreate
 * has run; subclasses reach the session and server addresses through it.
 */
package com.taldarix.xl.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: gives each one the signed-in session and the server addresses.
 */
public class BaseActivity extends AppCompatActivity {
    protected CoreManager coreManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coreManager = new CoreManager(this);
    }
}
