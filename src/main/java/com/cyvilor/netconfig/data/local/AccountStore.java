package com.cyvilor.netconfig.data.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last account and password that logged in, kept in the app's SharedPreferences.
 */
public class AccountStore {
    private static final String PREFS_NAME = "account_store";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_PASSWORD = "password";

    private final SharedPreferences preferences;

    private AccountStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The platform keeps one SharedPreferences per name, so each call reads the same store.
     */
    public static AccountStore getInstance(Context context) {
        return new AccountStore(context);
    }

    public String getAccount() {
        return preferences.getString(KEY_ACCOUNT, "");
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, "");
    }

    public void setAccount(String account) {
        preferences.edit().putString(KEY_ACCOUNT, account).apply();
    }

    public void setPassword(String password) {
        preferences.edit().putString(KEY_PASSWORD, password).apply();
    }
}
