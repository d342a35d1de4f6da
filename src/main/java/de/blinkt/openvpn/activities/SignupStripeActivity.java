/*
 * Collects an email address and card details, turns the card into a Stripe token, then runs a
 * chain of background HTTP posts that charge the card and log the device in. A click runs
 * isValidate, which also parses the expiry into mExpiredMonth and mExpiredYear. onSignup then
 * builds a Card from those fields and asks Stripe for a token. The token goes to SendToken; its
 * exact "success" reply starts GetUserData, whose Username and Password feed LoginService, which
 * opens MainActivity when the status is "success". The three chained tasks share one
 * ProgressDialog through startProgress and finishProgress, and the plan sent with the charge comes
 * from Utils.Trial_state, which onCreate sets from the "Plan" intent extra.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every size on this screen is set in code as a fraction of Utils.DEVICE_HEIGHT, and every server
 * call is an AsyncTask inner class that reads and writes this activity's fields.
 */
public class SignupStripeActivity extends BaseActivity {

    private ImageView mImgEmail, mImgCard, mImgDate, mImgCVC;
    private TextView mTxtTitle, mTxtDescription, mTxtBottomDescription;
    private EditText mTxtEmail, mTxtCard, mTxtDate, mTxtCVC;
    private ImageButton mBtnStart;
    private LinearLayout mLayoutEmail, mLayoutCard, mLayoutDate;

    /**
     * Set by isValidate once both parts of the date parse, and read by onSignup to build the Card,
     * so they stay null until isValidate has got that far.
     */
    private Integer mExpiredMonth, mExpiredYear;
    /**
     * Shared progress dialog created in onCreate. startProgress and finishProgress show and
     * dismiss it for LoginService, GetUserData and SendToken, while CheckTrial keeps a dialog of
     * its own.
     */
    private ProgressDialog pg;

    /**
     * Endpoints built once from Utils.DEVICEID_FOLDER_URL; CheckTrial and SendToken build their
     * URLs inline from the same base.
     */
    private static String url_getuserdata = Utils.DEVICEID_FOLDER_URL + "getUserData.php";
    private static String url_checkVPN = Utils.DEVICEID_FOLDER_URL + "checkVPN.php";

    /**
     * Starts as "1", but onCreate overwrites it with the "Plan" extra, which is null when the
     * intent has none; CheckTrial and GetUserData may later set it to "1" or "2".
     */
    private String Plan = "1";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // When Utils.getDiagonalInche returns 6.5 or more the screen is locked to landscape;
        // onInitUI widens the input rows whenever the current configuration reports landscape.
        if(Utils.getDiagonalInche(this) >= 6.5){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_signup_stripe);

        // Utils.Trial_state is overwritten only when the extra is present, so a missing extra
        // keeps whatever value Utils already held; SendToken posts Utils.Trial_state, not this
        // field.
        Plan = getIntent().getStringExtra("Plan");
        if(Plan != null){
            Utils.Trial_state = Plan;
        }
        // Must exist before any task calls startProgress or finishProgress.
        pg = new ProgressDialog(this);
        onInitUI();


    }

    /**
     * Looks up every view from activity_signup_stripe, so it must run after setContentView. It
     * then sizes the views from Utils.DEVICE_HEIGHT and wires the pay button and the date
     * formatter.
     */
    private void onInitUI(){

        mTxtTitle = (TextView)findViewById(R.id.textview_title);
        mTxtDescription = (TextView)findViewById(R.id.textview_description);
        mTxtBottomDescription = (TextView)findViewById(R.id.textview_bottom_description);

        mImgEmail = (ImageView)findViewById(R.id.imageview_email);
        mImgCard = (ImageView)findViewById(R.id.imageview_card);
        mImgDate = (ImageView)findViewById(R.id.imageview_date);
        mImgCVC = (ImageView)findViewById(R.id.imageview_cvc);

        mTxtEmail = (EditText)findViewById(R.id.edittext_email);
        mTxtCard = (EditText)findViewById(R.id.edittext_card);
        mTxtDate = (EditText)findViewById(R.id.edittext_date);
        mTxtCVC = (EditText)findViewById(R.id.edittext_cvc);

        mLayoutEmail = (LinearLayout)findViewById(R.id.linearlayout_emailaddress);
        mLayoutCard = (LinearLayout)findViewById(R.id.linearlayout_card);
        mLayoutDate = (LinearLayout)findViewById(R.id.linearlayout_date);

        // The user may edit this prefilled address; SendToken posts the edited text as PayEmail
        // but still posts Utils.EMAIL_ADDRESS as EmailAddress.
        mTxtEmail.setText(Utils.EMAIL_ADDRESS);

        mBtnStart = (ImageButton)findViewById(R.id.btn_pay_stripe);

        // The casts assume each view's parent is a LinearLayout. Sizes are pixels from integer
        // division: a DEVICE_HEIGHT of 1080 gives a top margin of 36 and a title text size of 49
        // px.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mTxtTitle.getLayoutParams();
        layoutParams.topMargin = Utils.DEVICE_HEIGHT / 30;
        mTxtTitle.setLayoutParams(layoutParams);
        mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 22);

        layoutParams = (LinearLayout.LayoutParams)mTxtDescription.getLayoutParams();
        layoutParams.topMargin = Utils.DEVICE_HEIGHT / 30;
        mTxtDescription.setLayoutParams(layoutParams);
        mTxtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 35);

        layoutParams = (LinearLayout.LayoutParams)mLayoutEmail.getLayoutParams();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // In landscape the row width becomes DEVICE_HEIGHT / 2.2 truncated to int, so 1080
            // gives 490 px; in portrait the width from the layout file is kept.
            layoutParams.width = (int)(Utils.DEVICE_HEIGHT / 2.2);
        }
        layoutParams.topMargin = Utils.DEVICE_HEIGHT / 19;
        mLayoutEmail.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mLayoutCard.getLayoutParams();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            layoutParams.width = (int)(Utils.DEVICE_HEIGHT / 2.2);
        }
        layoutParams.topMargin = Utils.DEVICE_HEIGHT / 50;
        mLayoutCard.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mLayoutDate.getLayoutParams();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            layoutParams.width = (int)(Utils.DEVICE_HEIGHT / 2.2);
        }
        layoutParams.topMargin = Utils.DEVICE_HEIGHT / 50;
        mLayoutDate.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mImgEmail.getLayoutParams();
        layoutParams.height = Utils.DEVICE_HEIGHT / 15;
        // Division runs before multiplication and each step truncates: a DEVICE_HEIGHT of 1920
        // gives a height of 128 and a width of 128 * 135 / 84 = 205.
        layoutParams.width = Utils.DEVICE_HEIGHT / 15 * 135 / 84;
        mImgEmail.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mImgCard.getLayoutParams();
        layoutParams.height = Utils.DEVICE_HEIGHT / 15;
        layoutParams.width = Utils.DEVICE_HEIGHT / 15 * 135 / 84;
        mImgCard.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mImgDate.getLayoutParams();
        layoutParams.height = Utils.DEVICE_HEIGHT / 15;
        layoutParams.width = Utils.DEVICE_HEIGHT / 15 * 135 / 84;
        mImgDate.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mImgCVC.getLayoutParams();
        layoutParams.height = Utils.DEVICE_HEIGHT / 15;
        // The CVC icon uses its own ratio, so with DEVICE_HEIGHT 1920 its width is 128 * 98 / 109
        // = 115.
        layoutParams.width = Utils.DEVICE_HEIGHT / 15 * 98 / 109;
        mImgCVC.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mBtnStart.getLayoutParams();
        layoutParams.height = Utils.DEVICE_HEIGHT / 13;
        // With DEVICE_HEIGHT 1920 the button is 147 px high and 147 * 509 / 111 = 674 px wide,
        // with a 147 px top margin.
        layoutParams.width = Utils.DEVICE_HEIGHT / 13 * 509 / 111;
        layoutParams.topMargin = Utils.DEVICE_HEIGHT / 13;
        mBtnStart.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams)mTxtBottomDescription.getLayoutParams();
        layoutParams.topMargin = Utils.DEVICE_HEIGHT / 20;
        mTxtBottomDescription.setLayoutParams(layoutParams);

        // All four inputs share one text size, for example 1080 / 33 = 32 px.
        mTxtEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);
        mTxtCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);
        mTxtDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);
        mTxtCVC.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 33);


        mTxtBottomDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT / 38);

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // onSignup reads the expiry fields that isValidate fills, so the check must run
                // first; an invalid form only shows a toast and no request starts.
                if(isValidate()) {
                    onSignup();
                }
            }
        });

        // Formats the expiry date input as MM/ while the user types
        mTxtDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Calling setText here fires this watcher again with the new text. Each rewrite lands
            // on text that no branch changes, so the recursion ends after one extra pass: "05"
            // becomes "05/", and the re-entry at length 3 does nothing.
            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Two digits without a slash: a month up to 12 gets the slash appended, so "12"
                // becomes "12/". "13" clears the field and shows a toast, and text that does not
                // parse, such as "1a", clears it with no message.
                if(s.length() == 2 && !str.endsWith("/")) {
                    try {
                        int month = Integer.parseInt(str);
                        if (month <= 12) {
                            mTxtDate.setText(mTxtDate.getText().toString() + "/");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                        } else {
                            mTxtDate.setText("");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            Toast.makeText(getApplicationContext(), "Enter a valid month", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        mTxtDate.setText("");
                        mTxtDate.setSelection(mTxtDate.getText().toString().length());
                    }
                } else  if(s.length() == 2 && str.endsWith("/")) {
                    try{
                        int month = Integer.parseInt(str.split("/")[0]);
                        if(month <= 12) {
                            // "1/" becomes "01/". "0/" goes to the else branch and is cut back to
                            // "0", which the re-entry at length 1 leaves alone.
                            if(month == 1){
                                mTxtDate.setText("0" + mTxtDate.getText().toString());
                                mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            } else {
                                mTxtDate.setText(mTxtDate.getText().toString().substring(0, 1));
                                mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            }
                        } else {
                            mTxtDate.setText("");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                            Toast.makeText(getApplicationContext(), "Enter a valid month", Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e) {
                        mTxtDate.setText("");
                        mTxtDate.setSelection(mTxtDate.getText().toString().length());
                    }
                } else if(s.length() == 1) {
                    try {
                        int month = Integer.parseInt(str);
                        if(month > 1) {
                            mTxtDate.setText("0" + mTxtDate.getText().toString() + "/");
                            mTxtDate.setSelection(mTxtDate.getText().toString().length());
                        }
                    } catch(Exception e) {
                        mTxtDate.setText("");
                        mTxtDate.setSelection(mTxtDate.getText().toString().length());
                    }
                }

            }
        });
    }



    /**
     * Returns true only when every field is non-empty, the email passes Utils.isValidEmailAddress,
     * the date contains "/" and both parts parse with the year at or above the fixed threshold.
     * Otherwise it shows the toast for the first failing check, in that order, and returns false.
     */
    private boolean isValidate() {
        boolean result = false;
        if(mTxtEmail.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter your email address.", Toast.LENGTH_SHORT).show();
        } else if(mTxtCard.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter your card number.", Toast.LENGTH_SHORT).show();
        } else if(mTxtDate.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter expired date.", Toast.LENGTH_SHORT).show();
        } else if(mTxtCVC.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter CVC.", Toast.LENGTH_SHORT).show();
        } else if(!Utils.isValidEmailAddress(mTxtEmail.getText().toString())) {
            Toast.makeText(this, "Please enter your email address correctly.", Toast.LENGTH_SHORT).show();
        } else if(!mTxtDate.getText().toString().contains("/")) {
            Toast.makeText(this, "Please enter expired date correctly.", Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                // Both fields are stored even when the year check then fails. Text with nothing
                // after the slash, such as "05/", gives split a one-element array, so index 1
                // throws and the catch shows the toast.
                mExpiredMonth = Integer.parseInt(mTxtDate.getText().toString().split("/")[0]);
                mExpiredYear = Integer.parseInt(mTxtDate.getText().toString().split("/")[1]);
                if(mExpiredYear < 2018) {
                    Toast.makeText(this, "Please enter expired date correctly.", Toast.LENGTH_SHORT).show();
                } else {
                    result = true;
                }
            } catch(Exception e) {
                Toast.makeText(this, "Please enter expired date correctly.", Toast.LENGTH_SHORT).show();
            }
        }

        return result;
    }


    /**
     * Card details are checked locally by the Stripe Card model before any network call. Only when
     * the card and the email both pass does it disable the button and request a token. Otherwise
     * it reports the first failing field in the order number, expiry, email, CVC.
     */
    public void onSignup() {

        Card card = new Card(mTxtCard.getText().toString(), mExpiredMonth, mExpiredYear,
                mTxtCVC.getText().toString());

        Log.d("cardform", "cardform");
        boolean validation = card.validateCard();
        boolean emailValidation = Utils.isValidEmailAddress(mTxtEmail.getText().toString());
        if (validation && emailValidation) {
            // Disabled so a second tap cannot start another token request; SendToken enables it
            // again once the server replies.
            mBtnStart.setEnabled(false);
            // Only the token id from the callback, not the card number or CVC, is passed on to the
            // server.
            new Stripe().createToken(
                    card,
                    Utils.VPN_STRIPE_PUBLISHABLE_KEY,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            // Send token to your server
                            String payEmail = mTxtEmail.getText().toString();
                            SendToken sendToken = new SendToken(token.getId(), payEmail);
                            sendToken.execute();
                        }
                        public void onError(Exception error) {
                            handleError(error.getLocalizedMessage());

                            finishProgress();
                        }
                    }
            );
        } else if (!card.validateNumber()) {
            handleError("The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            handleError("The expiration date that you entered is invalid");
        } else if (!emailValidation) {
            handleError("The Email address that you entered is invalid");
        } else if (!card.validateCVC()) {
            handleError("The CVC code that you entered is invalid");
        } else {
            handleError("The card details that you entered are invalid");
        }

    }

    /**
     * Non-cancelable so the user cannot dismiss it while a request runs. The same dialog object is
     * shown again by each chained task after the previous one dismissed it.
     */
    private void startProgress(String str_message){
        pg.setMessage(str_message);
        pg.setCancelable(false);
        pg.show();
    }

    /**
     * Called by the tasks and by the Stripe error callback.
     */
    private void finishProgress(){
        pg.dismiss();
    }

    /**
     * Short toast used for local validation failures, Stripe errors and a rejected login.
     */
    private void handleError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }


    /**
     * Asks the server whether this device, identified by Utils.MAC_ADDRESS and Utils.DEVICE_ID,
     * still has a trial. The exact reply "access" goes straight to onSignup. Any other reply,
     * including the empty string left by a network failure, switches the plan to "2" and calls
     * onSignup after the user confirms an alert.
     */
    public class CheckTrial extends AsyncTask<String, Void, String> {
        /**
         * Shadows the activity's pg, so this task's dialog is separate from the one startProgress
         * and finishProgress manage.
         */
        ProgressDialog pg;

        public CheckTrial() {
            pg = new ProgressDialog(SignupStripeActivity.this);
        }

        @Override
        protected void onPreExecute() {
            pg.setMessage("Checking...");
            pg.setCancelable(false);
            pg.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Stays empty when the request throws IOException, which is swallowed, so
            // onPostExecute gets "" rather than null.
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "checkTrial.php");

            BasicNameValuePair macbasicNameValuePair = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
            BasicNameValuePair deviceIDbasicNameValuePair = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(macbasicNameValuePair);
                nameValuePairs.add(deviceIDbasicNameValuePair);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
            }


            return strRes;
        }

        @Override
        protected void onPostExecute(String s) {

            Log.d("result", s);
            pg.dismiss();
            // Exact, case-sensitive match: a reply with extra whitespace or other text goes to the
            // else branch.
            if(s.equals("access")){
                onSignup();

            } else {
                // Both the field and Utils.Trial_state change, so the charge that follows posts
                // plan "2".
                Plan = "2";
                Utils.Trial_state = Plan;
                AlertDialog.Builder alert = new AlertDialog.Builder(SignupStripeActivity.this);
                alert.setTitle("Alert");
                alert.setMessage("Your free trial has been used on this device. To continue using the service you will only be charged £2.50 per month.");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onSignup();

                    }
                });
                alert.show();

            }
        }
    }

    /**
     * Logs in with the credentials GetUserData received. It posts Username, Password and
     * Utils.CLIENT to url_checkVPN and opens MainActivity when the JSON reply has status
     * "success".
     */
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
        protected String doInBackground(String... strings) {
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_checkVPN);

            BasicNameValuePair usernamebasicNameValuePair = new BasicNameValuePair("Username", Username);
            BasicNameValuePair passwordbasicNameValuePair = new BasicNameValuePair("Password", Password);
            BasicNameValuePair clientbasicNameValuePair = new BasicNameValuePair("Client", Utils.CLIENT);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(usernamebasicNameValuePair);
                nameValuePairs.add(passwordbasicNameValuePair);
                nameValuePairs.add(clientbasicNameValuePair);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
                finishProgress();

            } catch (IOException e) {
                e.printStackTrace();
            }


            return strRes;
        }

        @Override
        protected void onPostExecute(String s) {

            // A reply that is not JSON or lacks "status", including "" from a failed request,
            // throws from the JSONObject calls and shows the retry dialog rather than the
            // credentials message.
            finishProgress();

            Log.e("VPN Login Result--->", s);

            try {

                JSONObject jsonObject = new JSONObject(s);
                String loginSuccess = jsonObject.getString("status");

                if (loginSuccess.equals("success")) {
                    Intent intent = new Intent(SignupStripeActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes this activity from the back stack, so going back from
                    // MainActivity does not return to the payment form.
                    finish();
                } else {
                    // A well-formed reply with any other status is reported as wrong credentials.
                    handleError("Username and Password are incorrect.");
                }

            } catch (Exception e) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignupStripeActivity.this);
                alertDialog.setTitle("Error");
                // Setting Dialog Message
                alertDialog.setMessage("Sorry, please try again later.");
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Showing Alert Message
                alertDialog.show();

            }
        }
    }

    /**
     * Fetches the account tied to this device. It posts the MAC address and device ID given to the
     * constructor to url_getuserdata and expects JSON with Username and Password, plus Trial when
     * either of them is empty.
     */
    public class GetUserData extends AsyncTask<String, Void, String> {
        String mac = "", deviceID = "";

        public GetUserData(String MacAddress, String DeviceID) {
            mac = MacAddress;
            deviceID = DeviceID;

        }

        @Override
        protected void onPreExecute() {
            // Pairs with finishProgress in onPostExecute to show the shared dialog for the
            // duration of the request.
            startProgress("Checking...");
        }


        @Override
        protected String doInBackground(String... strings) {

            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url_getuserdata);

            BasicNameValuePair macbasicNameValuePair = new BasicNameValuePair("MacAddress", String.valueOf(mac));
            BasicNameValuePair deviceIDbasicNameValuePair = new BasicNameValuePair("DeviceID", String.valueOf(deviceID));

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(macbasicNameValuePair);
                nameValuePairs.add(deviceIDbasicNameValuePair);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
            }


            return strRes;
        }

        @Override
        protected void onPostExecute(String s) {

            finishProgress();

            // The response holds the account credentials, so only its size is logged
            Log.e("GetUserData--->", "response length " + s.length());
            JSONObject jsonObject = null;

            // A reply that is not JSON or lacks Username or Password only prints the stack trace,
            // leaving the user on this screen with the dialog dismissed.
            try {
                jsonObject = new JSONObject(s);
                String username = jsonObject.getString("Username");
                String password = jsonObject.getString("Password");

                // With both credentials present the chain continues into LoginService, which shows
                // the shared dialog again.
                if (!username.isEmpty() && !password.isEmpty()) {
                    LoginService loginService = new LoginService(username, password);
                    loginService.execute();
                } else if(username.isEmpty() || password.isEmpty()) {
                    String trial = jsonObject.getString("Trial");
                    if(trial.equals("trial")){
                        Plan = "1";
                    } else if(trial.equals("no trial")){
                        Plan = "2";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the Stripe token id to chargeVPN.php together with the account email from Utils, the
     * email typed on this form, the device identifiers, Utils.CLIENT and Utils.Trial_state as the
     * plan. Only the exact reply "success" moves on to GetUserData.
     */
    public class SendToken extends AsyncTask<String, Void, String> {
        String token = "";
        String payEmail = "";

        public SendToken(String Token, String payEmail) {
            token = Token;
            this.payEmail = payEmail;
        }

        @Override
        protected void onPreExecute() {
            startProgress("Please wait...");
        }

        @Override
        protected String doInBackground(String... strings) {
            String strRes = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "chargeVPN.php");

            // String.valueOf turns a null value into the text "null", so the pair is still sent
            // rather than left out.
            BasicNameValuePair tokenbasicNameValuePair = new BasicNameValuePair("stripeToken", String.valueOf(token));
            BasicNameValuePair emailbasicNameValuePair = new BasicNameValuePair("EmailAddress", String.valueOf(Utils.EMAIL_ADDRESS));
            BasicNameValuePair payemailbasicNameValuePair = new BasicNameValuePair("PayEmail", String.valueOf(payEmail));
            BasicNameValuePair macbasicNameValuePair = new BasicNameValuePair("MacAddress", String.valueOf(Utils.MAC_ADDRESS));
            BasicNameValuePair deviceidbasicNameValuePair = new BasicNameValuePair("DeviceID", String.valueOf(Utils.DEVICE_ID));
            BasicNameValuePair clientbasicNameValuePair = new BasicNameValuePair("Client", String.valueOf(Utils.CLIENT));
            // The plan comes from Utils.Trial_state, set in onCreate or by CheckTrial, not from
            // the Plan field that GetUserData updates.
            BasicNameValuePair planbasicNameValuePair = new BasicNameValuePair("Plan", String.valueOf(Utils.Trial_state));
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(tokenbasicNameValuePair);
                nameValuePairs.add(emailbasicNameValuePair);
                nameValuePairs.add(payemailbasicNameValuePair);
                nameValuePairs.add(macbasicNameValuePair);
                nameValuePairs.add(deviceidbasicNameValuePair);
                nameValuePairs.add(clientbasicNameValuePair);
                nameValuePairs.add(planbasicNameValuePair);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                strRes = EntityUtils.toString(response.getEntity());
                finishProgress();

            } catch (IOException e) {
                e.printStackTrace();
            }


            return strRes;
        }

        @Override
        protected void onPostExecute(String s) {

            // Enabled again on every reply, success or not, so a failed charge can be retried from
            // the same form.
            mBtnStart.setEnabled(true);

            finishProgress();

            Log.e("VPN Result--->", s);

            // Any other reply, including "" after an IOException, shows the retry dialog and
            // leaves the user on this screen.
            if (s.equals("success")) {

                // Looks up the account with the same MAC address and device ID that were posted
                // with the charge.
                GetUserData getUserData = new GetUserData(Utils.MAC_ADDRESS, Utils.DEVICE_ID);
                getUserData.execute();
            } else {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignupStripeActivity.this);
                alertDialog.setTitle("Error");
                // Setting Dialog Message
                alertDialog.setMessage("Sorry, please try again later.");
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Showing Alert Message
                alertDialog.show();
            }
        }
    }

}
