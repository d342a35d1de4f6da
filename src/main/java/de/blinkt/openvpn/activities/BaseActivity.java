/*
 * A plain Activity base class that LoginActivity and MainActivity extend.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;

public class BaseActivity extends Activity {
}
