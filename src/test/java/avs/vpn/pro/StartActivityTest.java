/*
 * Drives StartActivity, the first screen, through each of its routes. These are the phone-state
 * permission request, and the device check that keeps the sign-up form, asks for the mailed PIN,
 * opens card sign-up with plan 1 or 2, or logs in. They also include the sign-up form, the
 * VerifyFragment PIN dialog, and the screen's own messages when the server is down. Each route is
 * set up on the server beforehand with register, passPin and payFor, and open idles so the device
 * check's answer is applied.
 */
package avs.vpn.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import avs.vpn.pro.utils.Utils;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupStripeActivity;

public class StartActivityTest extends AppTest {

    private static final String SETTINGS_HINT = "You need to go to Settings to allow Phone permission.";
    /**
     * The only permission the screen asks for, in the array form that onRequestPermissionsResult
     * takes.
     */
    private static final String[] PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};

    /**
     * setup runs the lifecycle through resume; the extra idle delivers the results of requests
     * started on creation.
     */
    private static StartActivity open() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * VerifyFragment is shown under the tag dialog; null means no PIN dialog is up.
     */
    private static VerifyFragment pinDialog(StartActivity activity) {
        return (VerifyFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static String pinDialogText(StartActivity activity) {
        return ((TextView) pinDialog(activity).getView().findViewById(R.id.txt_verify_email)).getText().toString();
    }

    /**
     * Checks that the next started screen is card sign-up and that it carries the given Plan
     * extra.
     */
    private static void assertOpensCardSignUp(StartActivity activity, String plan) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignupStripeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(plan, next.getStringExtra("Plan"));
    }

    @Test
    public void phoneStatePermissionIsAskedForAndItsAnswerTold() {
        register("ann@example.com");
        ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = screen.get();
        idle();
        // Without the permission, an explanation alert comes first, and its positive button
        // triggers the system request.
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Register your device", shadowOf(explanation).getTitle());
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Request code 1 with a denial shows the Settings hint and opens no PIN dialog.
        activity.onRequestPermissionsResult(1, PHONE_STATE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(SETTINGS_HINT, ShadowToast.getTextOfLatestToast());
        assertNull(pinDialog(activity));

        // the system's permission dialog covers the screen; the answer comes before the screen resumes
        grantPhoneState();
        screen.pause();
        activity.onRequestPermissionsResult(1, PHONE_STATE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted!", ShadowToast.getTextOfLatestToast());
        // Only after the resume does the PIN dialog appear, exactly once, for the registered
        // address.
        screen.resume();
        idle();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(pinDialogText(activity).contains("ann@example.com"));

        // With the permission denied again, pressing the explanation's negative button shows the
        // same Settings hint.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PHONE_STATE);
        open();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(SETTINGS_HINT, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceCheckRoutesDevicesWithoutAnAccount() {
        grantPhoneState();
        // An unknown device stays on the form: no new screen, no PIN dialog, and the activity is
        // not finishing.
        StartActivity unknown = open();
        assertNull(shadowOf(unknown).getNextStartedActivity());
        assertNull(pinDialog(unknown));
        assertFalse(unknown.isFinishing());

        // newDevice gives fresh identifiers, so each route below starts clean: a registered device
        // is asked for its PIN, a passed PIN opens plan 1, and two addresses followed by a passed
        // PIN open plan 2.
        newDevice();
        register("pin@example.com");
        assertTrue(pinDialogText(open()).contains("pin@example.com"));

        newDevice();
        register("trial@example.com");
        passPin("trial@example.com");
        assertOpensCardSignUp(open(), "1");

        newDevice();
        register("first@example.com");
        register("second@example.com");
        passPin("second@example.com");
        assertOpensCardSignUp(open(), "2");
    }

    @Test
    public void deviceCheckLogsInADeviceWithAnAccount() {
        grantPhoneState();
        register("paid@example.com");
        passPin("paid@example.com");
        payFor("paid@example.com");
        StartActivity activity = open();
        // A paid device opens MainActivity and saves its address as Username along with a
        // Password.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE);
        assertEquals("paid@example.com", prefs.getString("Username", null));
        assertNotNull(prefs.getString("Password", null));

        // the account was made anew on another device, so this device's password is no longer right
        server.acceptCharges(true);
        post("chargeIAB.php", "EmailAddress", "paid@example.com", "MacAddress", "another-device");
        server.acceptCharges(false);
        // On reopening, the stale password brings the credentials toast and a fall back to card
        // sign-up with plan 2.
        activity = open();
        assertEquals("Username and Password are incorrect.", ShadowToast.getTextOfLatestToast());
        assertOpensCardSignUp(activity, "2");
    }

    @Test
    public void signUpChecksTheAddressThenRegistersTheDeviceAndAsksForItsPin() {
        grantPhoneState();
        StartActivity activity = open();
        EditText email = activity.findViewById(R.id.txt_email);
        View signUp = activity.findViewById(R.id.btn_sign_up);

        // Empty and malformed addresses stop at toasts, and no PIN is mailed for this device.
        signUp.performClick();
        assertEquals("Please enter your email address.", ShadowToast.getTextOfLatestToast());
        email.setText("new.example.com");
        signUp.performClick();
        assertEquals("Please enter valid email address.", ShadowToast.getTextOfLatestToast());
        idle();
        assertNull(server.mailedPin(Utils.MAC_ADDRESS));

        // A valid address registers the device in trial state, mails a PIN and opens the dialog,
        // and the sign-up button is enabled again afterwards.
        email.setText("new@example.com");
        signUp.performClick();
        idle();
        assertNotNull(server.mailedPin(Utils.MAC_ADDRESS));
        String data = post("getUserData.php", "MacAddress", Utils.MAC_ADDRESS);
        assertTrue(data, data.contains("\"Email\":\"new@example.com\"") && data.contains("\"Trial\":\"trial\""));
        assertTrue(pinDialogText(activity).contains("new@example.com"));
        assertTrue(signUp.isEnabled());
    }

    @Test
    public void mailedPinPassesTheDeviceOnToPay() {
        grantPhoneState();
        register("pin@example.com");
        StartActivity activity = open();
        // For a registered device the PIN dialog opens by itself; an empty PIN only toasts, and a
        // wrong one keeps the screen.
        View dialog = pinDialog(activity).getView();
        EditText pin = dialog.findViewById(R.id.txt_pin);

        dialog.findViewById(R.id.btn_verify).performClick();
        assertEquals("Please enter the PIN.", ShadowToast.getTextOfLatestToast());
        pin.setText("12345");
        dialog.findViewById(R.id.btn_verify).performClick();
        idle();
        assertEquals("The PIN is not correct. Please try again.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The mailed PIN closes the dialog and opens card sign-up with plan 1.
        pin.setText(server.mailedPin(Utils.MAC_ADDRESS));
        dialog.findViewById(R.id.btn_verify).performClick();
        idle();
        assertOpensCardSignUp(activity, "1");
        assertNull(pinDialog(activity));
    }

    @Test
    public void afterThePinAnAddressWithAnAccountLogsInAndAnUnknownOneFails() {
        grantPhoneState();
        StartActivity activity = open();
        Utils.EMAIL_ADDRESS = "nobody@example.com";
        // successVerify is called directly, as VerifyFragment would call it after a correct PIN;
        // an address with no account gets the failure toast.
        activity.successVerify();
        idle();
        assertEquals("Failed. Please try again.", ShadowToast.getTextOfLatestToast());

        register("done@example.com");
        passPin("done@example.com");
        payFor("done@example.com");
        // A paid address logs in to MainActivity instead.
        Utils.EMAIL_ADDRESS = "done@example.com";
        activity.successVerify();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidStatusIsStoredAndAPaidDevicesAddressFetched() {
        grantPhoneState();
        StartActivity activity = open();
        SharedPreferences prefs = activity.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE);
        // For an unpaid device, PaidStatus is saved as false and the latest dialog is no longer
        // showing.
        activity.new CheckPaidStatus().execute();
        idle();
        assertFalse(prefs.getBoolean("PaidStatus", true));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        register("paid@example.com");
        passPin("paid@example.com");
        payFor("paid@example.com");
        // For a paid device, PaidStatus becomes true and the paid address is copied into
        // Utils.EMAIL_ADDRESS.
        activity.new CheckPaidStatus().execute();
        idle();
        assertTrue(prefs.getBoolean("PaidStatus", false));
        assertEquals("paid@example.com", Utils.EMAIL_ADDRESS);
    }

    @Test
    public void aServerThatIsDownGetsTheScreensOwnMessages() {
        grantPhoneState();
        StartActivity activity = open();
        int port = server.port();
        // With the server stopped, CheckUser ends in a failure toast and LoginService in the retry
        // alert. The server is restarted on the same port because the app's URL cannot change.
        server.stop();
        try {
            activity.new CheckUser(Utils.MAC_ADDRESS, "x@example.com").execute();
            idle();
            assertEquals("Failed. Please try again.", ShadowToast.getTextOfLatestToast());
            activity.new LoginService("x@example.com", "secret").execute();
            idle();
            assertEquals("Sorry, please try again later.", alertMessage());
        } finally {
            server = start(port);
        }
    }
}
