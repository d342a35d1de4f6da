/*
 * Runs the first screen that registers a device and sends the user to the right next screen. Each
 * resume checks the READ_PHONE_STATE permission, picks a device id and stores it with a pseudo id
 * in the static fields of both Utils classes, then runs GetUserData, whose JSON reply leads to the
 * verify dialog, an automatic LoginService, or SignupStripeActivity with a "Plan" extra. The
 * sign-up button posts SendDeviceId with the typed email and then shows the verify dialog.
 * successVerify runs CheckUser, which either opens signup or runs GetUserData again. All tasks are
 * AsyncTasks that share the one ProgressDialog pg and the plan field.
 */
package avs.vpn.pro;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import avs.vpn.pro.interfaces.OnFragmentInteractionListener;
import avs.vpn.pro.utils.Utils;
import avs.vpn.pro.utils.WaitDialog;

import com.crashlytics.android.Crashlytics;

import de.blinkt.openvpn.activities.LoginActivity;
import de.blinkt.openvpn.activities.MainActivity;
import de.blinkt.openvpn.activities.SignupStripeActivity;
import de.blinkt.openvpn.utils.SharePrefUtil;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFragmentInteractionListener so that code holding this activity as a listener can
 * report a finished verification through successVerify.
 */
public class StartActivity extends FragmentActivity implements OnFragmentInteractionListener{

    private ImageButton mBtnSignUp;
    /**
     * One dialog serves every task: startProgress sets its message and shows it, finishProgress
     * dismisses it, so two tasks running at once share the same indicator.
     */
    private ProgressDialog pg;
    /**
     * Endpoints under Utils.DEVICEID_FOLDER_URL, one per task: deviceId.php for SendDeviceId,
     * checkUser.php for CheckUser, getUserData.php for GetUserData and checkVPN.php for
     * LoginService.
     */
    private static String url_deviceid = Utils.DEVICEID_FOLDER_URL + "deviceId.php";
    private static String url_checkuser = Utils.DEVICEID_FOLDER_URL + "checkUser.php";
    private static String url_getuserdata = Utils.DEVICEID_FOLDER_URL + "getUserData.php";
    private static String url_checkVPN = Utils.DEVICEID_FOLDER_URL + "checkVPN.php";
    private TextView txt_header, txt_description;
    private EditText txt_email;
    /**
     * Holds the last GetUserData started by setAllData, so a resume while it is still running does
     * not start a second one.
     */
    private GetUserData userData;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int PERMISSION_READ_STATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Crash reporting is set up before any other setup, so failures in the rest of onCreate
        // are covered.
        Fabric.with(this, new Crashlytics());

        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Screens of 6.5 inches diagonal or more are locked to landscape here and get the larger
        // text sizes further down.
        double size = Utils.getDiagonalInche(this);
        if (size >= 6.5) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }


        setContentView(R.layout.activity_start);

        pg = new ProgressDialog(this);

        // The MAC_ADDRESS fields hold the UUID string from getUniquePsuedoID, not a hardware
        // address; every request sends it as the MacAddress parameter.
        Utils.MAC_ADDRESS = getUniquePsuedoID();
        de.blinkt.openvpn.utils.Utils.MAC_ADDRESS = getUniquePsuedoID();

        mBtnSignUp = (ImageButton) findViewById(R.id.btn_sign_up);
        txt_header = (TextView) findViewById(R.id.txt_header);
        txt_email = (EditText) findViewById(R.id.txt_email);
        txt_description = (TextView) findViewById(R.id.txt_desc);

        // Sizes are raw pixels taken as fractions of Utils.DEVICE_HEIGHT; for a height of 1920
        // that is about 77, 55 and 48 px for header, email and description.
        txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 25);
        txt_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);
        txt_description.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 40);

        // Larger screens override the sizes above with smaller divisors; the same 1920 height
        // gives 128, about 77 and 64 px.
        if (size >= 6.5) {
            txt_header.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 15);
            txt_email.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 25);
            txt_description.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 30);
        }

        // Must follow the findViewById calls, because initUI attaches its listener to mBtnSignUp.
        initUI();

    }

    /* test */
    private void showTestAlert(String str_size) {
        new AlertDialog.Builder(StartActivity.this)
                .setMessage(str_size)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Runs again every time the activity comes back to the foreground, including after the system
     * permission dialog closes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setAllData();
    }

    /**
     * Without the phone permission this only shows the explanation dialog. With it, it sets
     * DEVICE_ID in both Utils classes and starts the server lookup.
     */
    private void setAllData() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            showPermissionExplanation();
        }else{
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // A non-null telephony id is preferred; otherwise Settings.Secure.ANDROID_ID is used.
            // Both Utils classes get the same value so both packages send the same id.
            if(telephonyManager.getDeviceId() != null){
                Utils.DEVICE_ID = telephonyManager.getDeviceId();
                de.blinkt.openvpn.utils.Utils.DEVICE_ID = telephonyManager.getDeviceId();
            } else {
                Utils.DEVICE_ID = android_id;
                de.blinkt.openvpn.utils.Utils.DEVICE_ID = android_id;
            }


            // a grant answered from the permission dialog is followed by onResume: check the device once
            if (userData == null || userData.getStatus() != AsyncTask.Status.RUNNING) {
                // A new task is made each time because an AsyncTask can execute only once; calling
                // execute again on a finished one throws.
                userData = new GetUserData(Utils.MAC_ADDRESS, Utils.DEVICE_ID);
                userData.execute();
            }
        }
    }

    /**
     * Only the READ_PHONE_STATE request code is acted on. A grant calls setAllData right away, and
     * the running-task guard there keeps the following onResume from starting a second
     * GetUserData.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
                    setAllData();
                } else {
                    Toast.makeText(this, "You need to go to Settings to allow Phone permission.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * OK starts the system permission request, whose answer arrives in onRequestPermissionsResult.
     * CANCEL only shows a toast, so the permission stays missing and the next resume shows this
     * dialog again.
     */
    private void showPermissionExplanation() {
        new AlertDialog.Builder(StartActivity.this)
                .setTitle("Register your device")
                .setMessage("AVS VPN needs permission to access the phone manager for it to function correctly")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        ActivityCompat.requestPermissions(StartActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                PERMISSION_READ_STATE);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Toast.makeText(StartActivity.this, "You need to go to Settings to allow Phone permission.", Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Same Build values always give the same UUID, so the id is stable across runs. The high 64
     * bits come from the hash of the digit string, where each Build field adds its length mod 10
     * (a BRAND of length 7 adds the digit 7). The low 64 bits come from the serial's hash.
     */
    public static String getUniquePsuedoID()
    {
        // Short id built from the lengths of several Build fields
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial = null;
        try
        {
            // Read by reflection. Any exception, such as a missing field or a null value on
            // toString, falls to the catch, which uses the literal "serial" instead.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();

            // Returning inside the try means the final return is reached only when the catch has
            // set the literal serial.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
        catch (Exception e)
        {
            // Fallback value when the serial can't be read
            serial = "serial";
        }

        // Combine the values into a UUID-based identifier
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    /**
     * A valid email disables the button until SendDeviceId's onPostExecute enables it again, so
     * repeated taps cannot post several registrations.
     */
    public void initUI() {

        mBtnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(checkEmail()) {

                    mBtnSignUp.setEnabled(false);
                    // The typed email is stored in both Utils classes before the request, so
                    // successVerify and CheckUser can use it later.
                    Utils.EMAIL_ADDRESS = txt_email.getText().toString();
                    de.blinkt.openvpn.utils.Utils.EMAIL_ADDRESS = txt_email.getText().toString();
                    // RegDate is the current local time and EndTrial is 30 days later, both as
                    // "yyyy-MM-dd HH:mm:ss" strings.
                    new SendDeviceId(Utils.DEVICE_ID, Utils.MAC_ADDRESS, getDateTime(), getEndTrialTime(), Utils.EMAIL_ADDRESS).execute();
                }
            }
        });
    }

    /**
     * Returns true only for a non-empty string containing '@'. An empty field gets the first
     * toast, and "ab" gets the second; both return false.
     */
    private boolean checkEmail() {

        boolean flag = false;

        if(txt_email.getText().toString().isEmpty()) { // email is empty

            Toast.makeText(StartActivity.this, "Please enter your email address.", Toast.LENGTH_SHORT).show();

        } else {  // email is not empty

            String email = txt_email.getText().toString();

            if(isEmailValid(email)) {
                flag = true;
            } else {
                Toast.makeText(StartActivity.this, "Please enter valid email address.", Toast.LENGTH_SHORT).show();
            }
        }

        return flag;
    }

    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Uses the label resource when labelRes is set, otherwise the plain nonLocalizedLabel text.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Listener callback. Checks the stored pseudo id and email with the server through CheckUser.
     */
    @Override
    public void successVerify() {

        new CheckUser(Utils.MAC_ADDRESS, Utils.EMAIL_ADDRESS).execute();
    }

    //LoginService
    public class LoginService extends AsyncTask<String, Void, String> {
        String Username = "";
        String Password = "";

        public LoginService(String username, String password) {
            Username = username;
            Password = password;

        }

        @Override
        protected void onPreExecute() {

            startProgress("Logging in...");
        }

        @Override
        protected String doInBackground(String... params) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_checkVPN);
            BasicNameValuePair usernameBasicNameValuePair = new BasicNameValuePair("Username", Username);
            BasicNameValuePair passwordBasicNameValuePair = new BasicNameValuePair("Password", Password);
            BasicNameValuePair clientBasicNameValuePair = new BasicNameValuePair("Client", Utils.CLIENT);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(usernameBasicNameValuePair);
                nameValuePairs.add(passwordBasicNameValuePair);
                nameValuePairs.add(clientBasicNameValuePair);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());

                finishProgress();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // If the request fails, strRes stays empty; new JSONObject then throws in
            // onPostExecute, which shows the error dialog.
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {

            finishProgress();

            Log.e("VPN Login Result--->", result);
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("status");

                if (status.equals("success")) {
                    SharePrefUtil.saveString(StartActivity.this, "Username", Username);
                    SharePrefUtil.saveString(StartActivity.this, "Password", Password);
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(intent);

                    finish();
                } else {
                    Toast.makeText(StartActivity.this, "Username and Password are incorrect.", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                    // plan is read when the result arrives; GetUserData sets it to "2" before
                    // starting this task.
                    intent.putExtra("Plan", plan);
                    startActivity(intent);

                    finish();
                }

            }catch (Exception e){

                // Any exception, including a JSONException from an empty or non-JSON body or a
                // missing "status" key, ends here. The dialog cannot be cancelled, and the user
                // stays on this screen.
                final AlertDialog.Builder builder = new AlertDialog.Builder(
                        StartActivity.this);
                builder.setTitle("Error");
                builder.setMessage("Sorry, please try again later.");
                builder.setCancelable(false);
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    final DialogInterface dialogInterface,
                                    final int i) {

                                dialogInterface.dismiss();
                            }
                        });
                builder.show();
            }


        }
    }

    /**
     * Posts the pseudo id and device id to getUserData.php and reads the JSON keys PinPassed,
     * Email, Username, Password and Trial to choose the next screen.
     */
    public class GetUserData extends AsyncTask<String, Void, String> {
        String mac="";
        String deviceID="";

        public GetUserData(String MacAddress, String DeviceID) {
            mac = MacAddress;
            deviceID = DeviceID;

        }

        @Override
        protected void onPreExecute() {

            startProgress("Checking...");
        }

        @Override
        protected String doInBackground(String... params) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_getuserdata);
            BasicNameValuePair macBasicNameValuePair = new BasicNameValuePair("MacAddress", String.valueOf(mac));
            BasicNameValuePair deviceIDBasicNameValuePair = new BasicNameValuePair("DeviceID", String.valueOf(deviceID));
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(macBasicNameValuePair);
                nameValuePairs.add(deviceIDBasicNameValuePair);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) { }

            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismissed before parsing, so the dialog closes on every branch, including the
            // exception.
            finishProgress();

            try {
                JSONObject jsonResult = new JSONObject(result);

                String pin = jsonResult.getString("PinPassed");
                String email = jsonResult.getString("Email");
                // The email from the server replaces any email typed earlier, in both Utils
                // classes.
                Utils.EMAIL_ADDRESS = email;
                de.blinkt.openvpn.utils.Utils.EMAIL_ADDRESS = email;

                // "required" opens the verify dialog and nothing else; any other PinPassed value
                // goes on to the credential check.
                if(pin.equals("required")) {
                    showVerify(email);
                } else {

                    String UserName = jsonResult.getString("Username");
                    String Password = jsonResult.getString("Password");
                    // With both credentials present, plan becomes "2" and login is automatic. The
                    // following else-if is the exact complement, so it is always true when
                    // reached.
                    if(!UserName.isEmpty() && !Password.isEmpty()){
                        plan = "2";
                        new LoginService(UserName, Password).execute();

                    }else if(UserName.isEmpty() || Password.isEmpty()){

                        // Example: PinPassed "passed", Username "" and Trial "trial" give plan "1"
                        // and open SignupStripeActivity. With Trial "trial" and any other
                        // PinPassed, plan is set but the screen does not change. A Trial value
                        // other than these two also leaves the screen as it is.
                        String trial = jsonResult.getString("Trial");
                        if(trial.equals("trial")) {
                            plan = "1";

                            if(pin.equals("passed")) {
                                Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                                intent.putExtra("Plan", plan);
                                startActivity(intent);

                                finish();
                            }

                        } else if(trial.equals("no trial")) {
                            plan = "2";

                            Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                            intent.putExtra("Plan", plan);
                            startActivity(intent);

                            finish();
                        }


                    }


                }

            } catch (JSONException e) {
                e.printStackTrace();
                // getString throws on a missing key as well as on a bad body; either way plan
                // falls back to "1" and the user stays on this screen.
                plan = "1";
            }
        }
    }

    /**
     * Posts the pseudo id and email to checkUser.php. The reply is plain text, not JSON: "pay"
     * opens signup with plan "1", "done" runs GetUserData again to choose the route, and anything
     * else, including the empty string after a failed request, shows a toast.
     */
    public class CheckUser extends AsyncTask<String, Void, String> {
        String Mac = "";
        String email = "";

        public CheckUser(String MacAddress, String email) {
            Mac = MacAddress;
            this.email = email;

        }

        @Override
        protected void onPreExecute() {

            startProgress("Checking...");
        }

        @Override
        protected String doInBackground(String... params) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_checkuser);
            BasicNameValuePair macBasicNameValuePair = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
            BasicNameValuePair emailBasicNameValuePair = new BasicNameValuePair("Email", String.valueOf(email));
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(macBasicNameValuePair);
                nameValuePairs.add(emailBasicNameValuePair);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {

            }

            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {

            Log.e("Result--->", result);

            finishProgress();

            if (result.equals("pay")) {

                Log.e("Pay--->", "You have to pay for VPN");
                plan = "1";
                Intent intent = new Intent(StartActivity.this, SignupStripeActivity.class);
                intent.putExtra("Plan", plan);
                startActivity(intent);

                finish();

            } else if (result.equals("done")) {

                Log.e("done--->", "You already paid for VPN");
                // This fresh task is not stored in userData, so the guard in setAllData does not
                // see it.
                new GetUserData(Utils.MAC_ADDRESS, Utils.DEVICE_ID).execute();
            } else {

                Toast.makeText(StartActivity.this, "Failed. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills the fragment's public emailaddress field before showing it as a dialog under the tag
     * "dialog".
     */
    private void showVerify(String emailaddress) {

        VerifyFragment verifyFragment = new VerifyFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        verifyFragment.emailaddress = emailaddress;
        verifyFragment.show(ft, "dialog");
    }

    /**
     * Either "1" or "2". GetUserData and CheckUser set it before opening SignupStripeActivity, and
     * LoginService reads it when login fails; it starts as "1".
     */
    private String plan = "1";

    // register user data
    public class SendDeviceId extends AsyncTask<String, Void, String> {
        String DeviceId = "";
        String RegDate1 ;
        String EndTrial1 ;
        String Mac ;
        String Emailaddress;

        public SendDeviceId(String DeviceID, String MacAddress, String RegDate, String EndTrial, String Email) {
            DeviceId = DeviceID;
            Mac = MacAddress;
            RegDate1 = RegDate;
            EndTrial1 = EndTrial;
            Emailaddress = Email;
        }

        @Override
        protected String doInBackground(String... params) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_deviceid);
            BasicNameValuePair DeviceID = new BasicNameValuePair("DeviceID", String.valueOf(DeviceId));
            BasicNameValuePair MacAddress = new BasicNameValuePair("MacAddress", String.valueOf(Mac));
            BasicNameValuePair RegDate = new BasicNameValuePair("RegDate", String.valueOf(RegDate1));
            BasicNameValuePair EndTrial = new BasicNameValuePair("EndTrial", String.valueOf(EndTrial1));
            BasicNameValuePair Email = new BasicNameValuePair("Email", String.valueOf(Emailaddress));
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(DeviceID);
                nameValuePairs.add(MacAddress);
                nameValuePairs.add(RegDate);
                nameValuePairs.add(EndTrial);
                nameValuePairs.add(Email);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                return null;
            }

            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {

            // Enabled again before the result is checked, so the user can retry after a failure.
            mBtnSignUp.setEnabled(true);

            if (result == null) {
                handleError("Failed. Please try again.");
                return;
            }

            Log.e("Register Result--->", result);

            // Any non-null body, even an empty one, leads to the verify dialog; the response is
            // logged but not parsed. The email is read from the text field again at this point.
            showVerify(txt_email.getText().toString());
        }
    }

    /**
     * Formats the current moment in the default time zone with the default locale.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Adds 30 to the day of the month. The default lenient Calendar carries overflow into the next
     * month, so day 20 of a 30-day month becomes day 50, which is day 20 of the next month, at the
     * same time of day.
     */
    private String getEndTrialTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DATE);
        cal.set(Calendar.DATE, day + 30);
        Date date = cal.getTime();

        return dateFormat.format(date);
    }

    /**
     * Not cancelable, so the back button cannot close it; only finishProgress does.
     */
    private void startProgress(String message) {
        pg.setMessage(message);
        pg.setCancelable(false);
        pg.show();
    }

    private void finishProgress() {
        pg.dismiss();
    }

    private void handleError(String str) {
        Toast.makeText(StartActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * GETs checkPaid.php with DeviceID and MacAddress. A body of "success" stores PaidStatus true
     * in the LoginActivity.PREF preferences and chains SelectEmail; anything else, including the
     * empty string after a failure, stores false.
     */
    public class CheckPaidStatus extends AsyncTask<String, Void, String> {
        WaitDialog spinner;

        @Override
        protected void onPreExecute() {

                spinner = new WaitDialog(getBaseContext());
                spinner.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("DeviceID", Utils.DEVICE_ID));
                params.add(new BasicNameValuePair("MacAddress", Utils.MAC_ADDRESS));
                // Builds a UTF-8 URL-encoded query of the form DeviceID=...&MacAddress=..., which
                // is appended after the '?'.
                String paramString = URLEncodedUtils.format(params, "utf-8");

                String js_link = Utils.DEVICEID_FOLDER_URL + "checkPaid.php?" + paramString;
                HttpGet httpGet = new HttpGet(js_link);
                HttpResponse response = httpclient.execute(httpGet);

                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) { }

            return strRes;
        }

        @Override
        protected void onPostExecute(String strRes) {
            spinner.dismiss();

            SharedPreferences pre = getSharedPreferences(LoginActivity.PREF, Context.MODE_PRIVATE);

            if (strRes.equals("success")) {
                pre.edit().putBoolean("PaidStatus", true).apply();

                new SelectEmail().execute();
            } else {
                pre.edit().putBoolean("PaidStatus", false).apply();
            }
        }
    }

    /**
     * GETs selectEmail.php and stores the raw, unparsed body in this package's Utils.EMAIL_ADDRESS
     * only, not in the other Utils class. The assignment runs only when the request succeeds, and
     * onPostExecute does nothing further.
     */
    public class SelectEmail extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("DeviceID", Utils.DEVICE_ID));
                params.add(new BasicNameValuePair("MacAddress", Utils.MAC_ADDRESS));
                String paramString = URLEncodedUtils.format(params, "utf-8");

                String js_link = Utils.DEVICEID_FOLDER_URL + "selectEmail.php?" + paramString;
                HttpGet httpGet = new HttpGet(js_link);
                HttpResponse response = httpclient.execute(httpGet);
                strRes = EntityUtils.toString(response.getEntity());
                Utils.EMAIL_ADDRESS = strRes;
            } catch (IOException e) { }

            return strRes;
        }

        @Override
        protected void onPostExecute(String email) {
        }
    }
}
