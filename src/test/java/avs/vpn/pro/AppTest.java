package avs.vpn.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import avs.vpn.pro.utils.Utils;
import vpnstub.SignupServer;

// Each test is a new device talking to the server stand-in, which the app's folder setting points at.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static SignupServer server = start(0);
    private static int devices;

    static SignupServer start(int port) {
        try {
            SignupServer started = new SignupServer(port);
            System.setProperty("deviceid.folder.url", "http://127.0.0.1:" + started.port() + "/");
            return started;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void newDevice() {
        // requests run in the calling thread; their results wait for idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowBuild.setSerial("device-" + ++devices);
        Utils.MAC_ADDRESS = StartActivity.getUniquePsuedoID();
        Utils.DEVICE_ID = "imei-" + devices;
        Utils.EMAIL_ADDRESS = "";
        Utils.Trial_state = "1";
        server.acceptCharges(false);
    }

    static void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
