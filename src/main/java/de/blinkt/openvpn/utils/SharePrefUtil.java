/*
 * Writes single values into the private preferences file named by LoginActivity.PREF. Each save
 * opens a fresh editor and commits it with apply, which writes to disk asynchronously.
 */
package de.blinkt.openvpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.activities.LoginActivity;

public class SharePrefUtil {

    private static SharedPreferences.Editor edit(Context context) {
        return context.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE).edit();
    }

    public static void saveString(Context context, String key, String value) {
        edit(context).putString(key, value).apply();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        edit(context).putBoolean(key, value).apply();
    }
}
