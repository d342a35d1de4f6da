/*
 * Drives one launch of StartActivity under Robolectric and prints what a user would see. It grants
 * READ_PHONE_STATE through the shadow application and builds the activity from a launcher intent.
 * It then waits for the first dialog to close by sleeping and idling the main looper. Last, it
 * prints the server URL, the visible view tree, any other open dialog, the latest toast and the
 * next started activity.
 */
package avs.vpn.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The app's start here, where Robolectric plays the phone (not part of the test run; see README):
// the user allows the phone permission, the launcher opens StartActivity, and once the server has
// answered the device check, what the screen shows is printed.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        Dialog checking = ShadowDialog.getLatestDialog();
        // Polls at most 600 times at 50 ms, so about 30 seconds. Each idle runs whatever has been
        // posted to the main looper, so work queued from other threads gets done. If no dialog was
        // shown, checking is null and the loop is skipped.
        for (int i = 0; i < 600 && checking != null && checking.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== Server: " + avs.vpn.pro.utils.Utils.DEVICEID_FOLDER_URL);
        System.out.println("== Screen");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The identity check keeps a check dialog that is still open after the wait from being
        // printed as a second dialog.
        if (dialog != null && dialog.isShowing() && dialog != checking) {
            System.out.println("== Dialog");
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("== Next screen: " + next.getComponent().getClassName() + " " + next.getExtras());
        }
    }

    private static void print(View view) {
        // Returning before the recursion drops the whole subtree of a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView with a hint prints the hint in parentheses: an empty EditText hinted
        // Email gives "EditText: (Email)". A TextView with neither text nor hint falls through to
        // its content description.
        if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + (text.length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        } else if (view.getContentDescription() != null) {
            System.out.println(view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
