package avs.vpn.pro;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.blinkt.openvpn.activities.SignupInAppActivity;
import de.blinkt.openvpn.activities.SignupPayPalActivity;
import de.blinkt.openvpn.activities.SignupStripeActivity;

public class ScreensTest extends AppTest {

    @Test
    public void eachScreenOpensWithItsViews() {
        grantPhoneState();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertNotNull(start.findViewById(R.id.btn_sign_up));
        assertNotNull(start.findViewById(R.id.txt_email));

        VerifyFragment verify = new VerifyFragment();
        verify.show(start.getSupportFragmentManager(), "dialog");
        idle();
        assertNotNull(verify.getDialog().findViewById(R.id.txt_pin));

        Intent plan = new Intent(RuntimeEnvironment.getApplication(), SignupStripeActivity.class).putExtra("Plan", "1");
        Activity stripe = Robolectric.buildActivity(SignupStripeActivity.class, plan).setup().get();
        assertNotNull(stripe.findViewById(de.blinkt.openvpn.R.id.edittext_cvc));

        ActivityController<SignupPayPalActivity> payPal = Robolectric.buildActivity(SignupPayPalActivity.class).setup();
        assertNotNull(payPal.get().findViewById(de.blinkt.openvpn.R.id.btn_start));
        payPal.destroy();

        Activity inApp = Robolectric.buildActivity(SignupInAppActivity.class).setup().get();
        assertNotNull(inApp.findViewById(de.blinkt.openvpn.R.id.edittext_email));
    }
}
