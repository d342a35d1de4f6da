/*
 * Drives SignupStripeActivity, which is opened with a Plan extra. The tests cover the expiry
 * field's formatting, the order of the form checks before a card token is requested, and the
 * SendToken and CheckTrial tasks. The tests start those tasks directly with a token string. The
 * server's answers are controlled through register, passPin and the charge-acceptance switch.
 */
package avs.vpn.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupStripeActivity;
import de.blinkt.openvpn.utils.Utils;

public class SignupStripeActivityTest extends AppTest {

    /**
     * The alert text expected whenever the server refuses a charge.
     */
    private static final String SORRY = "Sorry, please try again later.";

    /**
     * Plan travels as a string extra; StartActivityTest shows plan 1 for a device still in its
     * trial and plan 2 for one whose trial is used.
     */
    private static SignupStripeActivity open(String plan) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupStripeActivity.class).putExtra("Plan", plan);
        return Robolectric.buildActivity(SignupStripeActivity.class, intent).setup().get();
    }

    @Test
    public void expiryDateIsWrittenAsMonthAndSlash() {
        EditText date = open("1").findViewById(R.id.edittext_date);
        // Typing 1 waits for a second digit, 12 becomes 12/ at once, a lone 3 can only be March
        // and becomes 03/, and 13 is not a month, so the field is cleared with a toast.
        date.append("1");
        assertEquals("1", date.getText().toString());
        date.append("2");
        assertEquals("12/", date.getText().toString());
        date.setText("3");
        assertEquals("03/", date.getText().toString());
        date.setText("1");
        date.append("3");
        assertEquals("", date.getText().toString());
        assertEquals("Enter a valid month", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formChecksEachFieldThenAsksStripeForAToken() throws InterruptedException {
        Utils.EMAIL_ADDRESS = "card@example.com";
        SignupStripeActivity activity = open("1");
        EditText email = activity.findViewById(R.id.edittext_email);
        EditText card = activity.findViewById(R.id.edittext_card);
        EditText date = activity.findViewById(R.id.edittext_date);
        EditText cvc = activity.findViewById(R.id.edittext_cvc);
        View pay = activity.findViewById(R.id.btn_pay_stripe);
        assertEquals("card@example.com", email.getText().toString());

        // Each row holds email, card, expiry, CVC and the expected toast. The rows run in order,
        // so they show which check wins when several fields are wrong: empty fields first, then
        // the address format, then an expiry that is malformed or already past, then the card
        // number itself.
        String[][] steps = {
                {"", "", "", "", "Please enter your email address."},
                {"card@example.com", "", "", "", "Please enter your card number."},
                {"card@example.com", "4242424242424242", "", "", "Please enter expired date."},
                {"card@example.com", "4242424242424242", "12/2030", "", "Please enter CVC."},
                {"card@", "4242424242424242", "12/2030", "123", "Please enter your email address correctly."},
                {"card@example.com", "4242424242424242", "1", "123", "Please enter expired date correctly."},
                {"card@example.com", "4242424242424242", "12/2017", "123", "Please enter expired date correctly."},
                {"card@example.com", "4242424242424241", "12/2030", "123", "The card number that you entered is invalid"},
        };
        for (String[] step : steps) {
            email.setText(step[0]);
            card.setText(step[1]);
            date.setText(step[2]);
            cvc.setText(step[3]);
            pay.performClick();
            assertEquals(step[4], ShadowToast.getTextOfLatestToast());
        }

        // With every field valid, the pay button is disabled while the token request runs.
        card.setText("4242424242424242");
        pay.performClick();
        assertFalse(pay.isEnabled());
        // Stripe's service can't be reached here: its own error is shown
        await(() -> ShadowToast.getTextOfLatestToast().contains("Stripe"));
    }

    @Test
    public void chargedTokenLogsTheNewUserIn() {
        // The device is registered and passes its PIN first, which puts a user for the address on
        // the server.
        register("card@example.com");
        passPin("card@example.com");
        Utils.EMAIL_ADDRESS = "card@example.com";
        SignupStripeActivity activity = open("1");

        // SendToken runs directly: refused first with the retry alert and no new screen, then
        // accepted, after which MainActivity starts.
        activity.new SendToken("tok_test", "card@example.com").execute();
        idle();
        assertEquals(SORRY, alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        server.acceptCharges(true);
        activity.new SendToken("tok_test", "card@example.com").execute();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialCheckSendsAUsedTrialToTheFullPlan() {
        register("trial@example.com");
        passPin("trial@example.com");
        // CheckTrial for a device still in its trial goes straight on to sign-up, which stops at
        // the empty card field.
        SignupStripeActivity activity = open("1");
        activity.new CheckTrial().execute();
        idle();
        // with access it goes on to sign up, here with an empty card
        assertEquals("The card number that you entered is invalid", ShadowToast.getTextOfLatestToast());

        // Registering a second address on the same device marks the trial as used, so CheckTrial
        // now warns about the monthly charge, and after the warning a charged token still leads to
        // MainActivity.
        register("other@example.com");
        passPin("other@example.com");
        Utils.EMAIL_ADDRESS = "other@example.com";
        activity.new CheckTrial().execute();
        idle();
        assertEquals("Your free trial has been used on this device. To continue using the service you will only be charged £2.50 per month.", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        server.acceptCharges(true);
        activity.new SendToken("tok_test", "other@example.com").execute();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
