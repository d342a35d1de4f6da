/*
 * Drives SignupInAppActivity: the e-mail check that comes before any store purchase, and what a
 * purchase reported by the billing library does with the server's answer. Purchases are fed in by
 * calling onProductPurchased directly with a TransactionDetails built from a JSON string.
 * PaidStatus and Email are read back from the preferences file named by LoginActivity.PREF.
 */
package avs.vpn.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.activities.SignupInAppActivity;
import de.blinkt.openvpn.utils.Utils;

public class SignupInAppActivityTest extends AppTest {

    @Test
    public void addressIsCheckedBeforeTheStoreIsAsked() {
        SignupInAppActivity activity = Robolectric.buildActivity(SignupInAppActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.edittext_email);
        View start = activity.findViewById(R.id.btn_start);

        // An empty field and then a malformed address each stop at a toast, and no alert dialog is
        // created.
        start.performClick();
        assertEquals("Please enter your email address.", ShadowToast.getTextOfLatestToast());
        email.setText("app.example.com");
        start.performClick();
        assertEquals("Please enter your correct email address.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only a valid address opens the confirmation alert that comes before the purchase.
        email.setText("app@example.com");
        start.performClick();
        assertEquals("Once your payment has been successfully processed we will email you your login details.", alertMessage());
        // Continue asks the store, which is not on this machine: nothing follows
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchaseIsSentToTheServerAndItsLoginMailed() {
        // The device is registered first, with the same address the form will hold.
        register("app@example.com");
        SignupInAppActivity activity = Robolectric.buildActivity(SignupInAppActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_email)).setText("app@example.com");
        TransactionDetails purchase = new TransactionDetails(new PurchaseInfo(
                "{\"productId\":\"" + Utils.SKU_MONTHLY_VPN + "\",\"purchaseToken\":\"token-1\"}", "signature"));
        SharedPreferences prefs = activity.getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE);

        // The first purchase arrives while the server refuses charges: PaidStatus is still stored
        // as true, and the refusal shows the retry alert.
        activity.onProductPurchased(Utils.SKU_MONTHLY_VPN, purchase);
        idle();
        assertTrue(prefs.getBoolean("PaidStatus", false));
        assertEquals("Sorry, please try again later.", alertMessage());

        // The same purchase again with charges accepted: the address is saved under Email, and the
        // alert's button leads to LoginActivity.
        server.acceptCharges(true);
        activity.onProductPurchased(Utils.SKU_MONTHLY_VPN, purchase);
        idle();
        assertEquals("We just sent login details to app@example.com.", alertMessage());
        assertEquals("app@example.com", prefs.getString("Email", null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
