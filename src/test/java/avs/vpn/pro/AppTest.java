/*
 * Base class for the screen tests. JUnit runs newDevice before every test, which gives the app
 * fresh device identifiers and makes the server refuse charges by default. The static helpers let
 * a test build server-side history over real HTTP, supply mailed PINs and payments, read dialogs
 * and drive the main looper. One SignupServer lives in the static field server for the whole run,
 * and every restart goes through start, which also points the app's folder URL at it.
 */
package avs.vpn.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import avs.vpn.pro.utils.Utils;
import vpnstub.SignupServer;

// Each test is a new device talking to the server stand-in, which the app's folder setting points at.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared by every test and replaced when a test restarts it, so a test that stops the server
     * must start it again before it ends.
     */
    static SignupServer server = start(0);
    private static int devices;

    static SignupServer start(int port) {
        try {
            SignupServer started = new SignupServer(port);
            // Uses the port the server reports, not the requested one. DEVICEID_FOLDER_URL reads
            // this property only in its static initializer, so a server restarted later must take
            // the same port to stay reachable at the app's URL.
            System.setProperty("deviceid.folder.url", "http://127.0.0.1:" + started.port() + "/");
            return started;
        } catch (IOException e) {
            // Wrapped as an unchecked exception so the static initializer and the finally blocks
            // can call start without declaring IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void newDevice() {
        // requests run in the calling thread; their results wait for idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A growing counter gives each test serial device-N and IMEI imei-N, so records that
        // earlier tests left on the shared server belong to other devices.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "device-" + ++devices);
        Utils.MAC_ADDRESS = StartActivity.getUniquePsuedoID();
        Utils.DEVICE_ID = "imei-" + devices;
        Utils.EMAIL_ADDRESS = "";
        Utils.Trial_state = "1";
        // Charges are refused by default; a test that needs a paid account calls payFor or
        // switches acceptance on itself.
        server.acceptCharges(false);
    }

    // What another client of the server (or an earlier visit of this device) did before the test.
    static String post(String file, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            // pairs alternates names and values, and an odd count throws
            // ArrayIndexOutOfBoundsException. Only values are URL-encoded, so post("f", "A", "1",
            // "B", "a b") sends A=1&B=a+b.
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(Utils.DEVICEID_FOLDER_URL + file).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            // The \A delimiter makes the whole response one token; an empty body has no token, so
            // the method returns "".
            try (Scanner answer = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return answer.hasNext() ? answer.next() : "";
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void register(String email) {
        // Posts the same fields the app sends when it registers a device, with fixed registration
        // and trial-end values. The tests register a second address on the same device to mark the
        // trial as used.
        post("deviceId.php", "DeviceID", Utils.DEVICE_ID, "MacAddress", Utils.MAC_ADDRESS,
                "RegDate", "2026-01-01 00:00:00", "EndTrial", "2099-01-01 00:00:00", "Email", email);
    }

    static void passPin(String email) {
        // Sends the PIN the server recorded for this device, with the same three fields that
        // VerifyFragment's CheckPin posts.
        post("checkPin.php", "MacAddress", Utils.MAC_ADDRESS, "Email", email, "Pin", server.mailedPin(Utils.MAC_ADDRESS));
    }

    // A paid account for the device, its e-mail as user name.
    static void payFor(String email) {
        // Acceptance is on for this one request only, so later charges in the same test are
        // refused again.
        server.acceptCharges(true);
        post("chargeIAB.php", "EmailAddress", email, "MacAddress", Utils.MAC_ADDRESS);
        server.acceptCharges(false);
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    // For work on threads of its own: idles the screen until done, ten seconds at most.
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the ten-second limit. Each round idles the main looper so that
        // results posted from other threads are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more, so a condition that is still false after the limit fails the test.
        assertTrue(done.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
