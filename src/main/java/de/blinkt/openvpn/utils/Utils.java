/*
 * Holds the app's shared static settings and per-device state, which other classes read and
 * overwrite directly. It also has two helpers: an e-mail address check, and a screen measurement
 * that records the pixel size as a side effect.
 */
package de.blinkt.openvpn.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Patterns;

public class Utils {

    // The server folder of the sign-up service; the system property points it at another server.
    public static String DEVICEID_FOLDER_URL = System.getProperty("deviceid.folder.url",
            "https://vpn-api.example/DeviceID/DeviceIDVPN/");

    public static String CLIENT = "Fiss";
    public static int TRIAL_PERIOD = 30;
    public static String VPN_PRICE = "£2.50";
    public static String SKU_MONTHLY_VPN = "monthly_vpn";

    // Placeholders for the maker's keys, which are not part of this code: neither verifies anything.
    public static String VPN_STRIPE_PUBLISHABLE_KEY = "pk_placeholder";
    public static String BASE64ENCODEDPUBLICKEY = "placeholder";

    /**
     * These start empty and are filled in at run time; the tests reset MAC_ADDRESS, DEVICE_ID,
     * EMAIL_ADDRESS and Trial_state for every simulated device.
     */
    public static String MAC_ADDRESS = "";
    public static String DEVICE_ID = "";
    public static String EMAIL_ADDRESS = "";
    public static String Trial_state = "1";

    public static int DEVICE_WIDTH;
    public static int DEVICE_HEIGHT;

    public static boolean isValidEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // Reads the screen's size in pixels into DEVICE_WIDTH and DEVICE_HEIGHT; returns its diagonal in inches.
    public static double getDiagonalInche(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DEVICE_WIDTH = metrics.widthPixels;
        DEVICE_HEIGHT = metrics.heightPixels;
        // Pixels divided by dots per inch give inches per side. For example, 1080 px at 480 dpi is
        // 2.25 in and 1920 px at 480 dpi is 4.0 in, which gives a diagonal of sqrt(5.0625 + 16),
        // about 4.59 in.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }
}
