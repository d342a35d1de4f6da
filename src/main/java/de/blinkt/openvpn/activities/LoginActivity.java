/*
 * Exposes PREF, the preferences file name copied from SignupInAppActivity.PREF.
 */
package de.blinkt.openvpn.activities;

public class LoginActivity extends BaseActivity {

    public static String PREF = SignupInAppActivity.PREF;
}
