package com.fenvatia.health;

import android.content.Context;

/**
 * The signed-in account's bearer token, kept in the app's private storage. Sign-in writes it; that
 * part of the app is not in this project. read() gives "" when there is none, never null.
 */
final class TokenVault {
    private final Context context;
    TokenVault(Context context) { this.context = context; }
    String read() { return context.getSharedPreferences("TokenVault", Context.MODE_PRIVATE).getString("token", ""); }
}
