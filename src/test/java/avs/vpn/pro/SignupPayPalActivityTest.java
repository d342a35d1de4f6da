/*
 * Drives SignupPayPalActivity, which sends the user to a web payment page and watches for payment
 * on its own thread, checkPaidStatus. The tests cover the page URL built for a first and a used
 * trial, a poller that survives a server outage and starts login once the device is paid, and a
 * poller that ends when the screen is destroyed.
 */
package avs.vpn.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.activities.SignupPayPalActivity;
import de.blinkt.openvpn.utils.Utils;

public class SignupPayPalActivityTest extends AppTest {

    /**
     * Asserts the latest alert's text, presses its positive button and idles, so whatever the
     * button starts gets run.
     */
    private static void clickAlert(String message) {
        assertEquals(message, alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The payment page is shown in the web_view of the latest dialog; this reads the URL last
     * loaded there.
     */
    private static String paymentPage() {
        Dialog payment = ShadowDialog.getLatestDialog();
        return shadowOf((WebView) payment.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void startOpensThePaymentPageForTheDevicesPlan() {
        register("web@example.com");
        ActivityController<SignupPayPalActivity> controller = Robolectric.buildActivity(SignupPayPalActivity.class).setup();
        SignupPayPalActivity activity = controller.get();
        // The texts match TRIAL_PERIOD and VPN_PRICE in Utils.
        assertEquals("Sign up to start your free 30 days trial", ((TextView) activity.findViewById(R.id.textview_title)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textview_bottom_description)).getText().toString().contains("£2.50"));

        activity.findViewById(R.id.btn_start).performClick();
        idle();
        clickAlert("We send login details to your e-mail soon after you complete payment.");
        // The query carries MAC_ADDRESS, DEVICE_ID, the CLIENT value and a Trial flag. The flag is
        // 1 for a device's first address and 2 once a second address is registered, in which case
        // the trial warning is shown first.
        String query = "chargeVPN.html?MacAddress=" + Utils.MAC_ADDRESS + "&DeviceId=" + Utils.DEVICE_ID + "&Client=Fiss&Trial=";
        assertEquals(Utils.DEVICEID_FOLDER_URL + query + "1", paymentPage());

        register("other@example.com");
        activity.findViewById(R.id.btn_start).performClick();
        idle();
        clickAlert("Your free trial has been used on this device. To continue using the service you will only be charged £2.50 per month.");
        clickAlert("We send login details to your e-mail soon after you complete payment.");
        assertEquals(Utils.DEVICEID_FOLDER_URL + query + "2", paymentPage());
        controller.destroy();
    }

    @Test
    public void pollingOpensLoginOnceTheDeviceHasPaid() throws InterruptedException {
        register("web@example.com");
        ActivityController<SignupPayPalActivity> controller = Robolectric.buildActivity(SignupPayPalActivity.class).setup();
        SignupPayPalActivity activity = controller.get();
        // A short wait while the device is unpaid: no screen starts, and the poller is still
        // running.
        Thread.sleep(100);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.checkPaidStatus.isAlive());

        int port = server.port();
        // Stopping the server must produce the error toast without ending the polling. The server
        // comes back on the same port because the app's folder URL cannot change.
        server.stop();
        try {
            await(() -> "Server Error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server = start(port);
        }

        // Once the device is paid, the poller finishes the activity and starts LoginActivity;
        // after the thread ends, no second start follows.
        payFor("web@example.com");
        await(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.checkPaidStatus.join(2000);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.destroy();
    }

    @Test
    public void destroyingTheScreenStopsPolling() throws InterruptedException {
        ActivityController<SignupPayPalActivity> controller = Robolectric.buildActivity(SignupPayPalActivity.class).setup();
        Thread polling = controller.get().checkPaidStatus;
        // Destroying the activity must end the polling thread within two seconds.
        controller.destroy();
        polling.join(2000);
        assertFalse(polling.isAlive());
    }
}
