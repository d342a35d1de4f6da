/*
 * Runs the in-app subscription signup: the user enters an email, confirms a dialog, and buys the
 * monthly subscription through the billing library's purchase flow. When the library reports a
 * purchase, the activity saves a paid flag and shows a progress dialog. SendToken then posts the
 * email, device identifiers and purchase token to the server, and opens LoginActivity once the
 * server replies with status "success". The billing processor is created in onCreate, must receive
 * every onActivityResult, and is released in onDestroy.
 */
package de.blinkt.openvpn.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.utils.SharePrefUtil;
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
import org.json.JSONObject;

public class SignupInAppActivity extends BaseActivity implements BillingProcessor.IBillingHandler {
	/**
	 * Created in onCreate and released in onDestroy; subscribe, onActivityResult and
	 * onBillingInitialized all use this one instance.
	 */
	private BillingProcessor bp;

	private TransactionDetails transactionDetails;
	
	public static String PREF = "user";
	
	private EditText mTxtEmail;
	
	private ProgressDialog pg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, because the platform
		// rejects feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Devices whose diagonal is at least 6.5 inches are locked to landscape; smaller devices
		// keep the default orientation.
		if (Utils.getDiagonalInche(this) >= 6.5) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		setContentView(R.layout.activity_signup_inapp);
		
		onInitUI();
		
		// The activity is passed as the handler, so purchase results, billing errors and
		// initialization arrive in the callbacks below.
		bp = new BillingProcessor(this, Utils.BASE64ENCODEDPUBLICKEY, this);	
		// This load runs before onBillingInitialized may have fired, and onBillingInitialized runs
		// the same load again.
		bp.loadOwnedPurchasesFromGoogle();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void onDestroy() {
		if (bp != null) 
			bp.release();
		
		super.onDestroy();
	}
	
	private void onInitUI() {
		TextView mTxtTitle;
		TextView mTxtDescription;
		TextView mTxtBottomDescription;
		
		ImageButton mBtnStart;
		
		mTxtTitle = (TextView) findViewById(R.id.textview_title);
		mTxtDescription = (TextView) findViewById (R.id.textview_description);
		mTxtBottomDescription = (TextView) findViewById (R.id.textview_bottom_description);
		
		mTxtEmail = (EditText) findViewById (R.id.edittext_email);

		mBtnStart = (ImageButton) findViewById (R.id.btn_start);
		
		// Margins and text sizes are raw pixels derived from Utils.DEVICE_HEIGHT with integer
		// division; for a height of 1920 the title gets a 64 px top margin and 87 px text (1920/22
		// rounds down).
		LinearLayout.LayoutParams lpTitle = (LayoutParams) mTxtTitle.getLayoutParams();
		lpTitle.topMargin = Utils.DEVICE_HEIGHT/30;
		mTxtTitle.setLayoutParams(lpTitle);
		mTxtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/22);
		
		LinearLayout.LayoutParams lpDescription = (LayoutParams) mTxtDescription.getLayoutParams();
		lpDescription.topMargin = Utils.DEVICE_HEIGHT/30;
		mTxtDescription.setLayoutParams(lpDescription);
		mTxtDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/35);
		
		LinearLayout.LayoutParams lpBtn = (LayoutParams) mBtnStart.getLayoutParams();
		lpBtn.height = Utils.DEVICE_HEIGHT/13;
		// The width follows from the height so the button keeps a 509:111 ratio; a height of 147
		// px gives 147*509/111 = 674 px.
		lpBtn.width = lpBtn.height*509/111;
		lpBtn.topMargin = Utils.DEVICE_HEIGHT/13;
		mBtnStart.setLayoutParams(lpBtn);
		
		LinearLayout.LayoutParams lpBottom = (LayoutParams) mTxtBottomDescription.getLayoutParams();
		lpBottom.topMargin = Utils.DEVICE_HEIGHT/20;
		mTxtBottomDescription.setLayoutParams(lpBottom);
		mTxtBottomDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/38);
		
		mTxtTitle.setText("Sign up to start your free " + Utils.TRIAL_PERIOD + " days trial");
		// There is no space between the trial period and "days", so a period of 7 renders as
		// "7days".
		mTxtBottomDescription.setText("After " + Utils.TRIAL_PERIOD + "days your card will be charged " + Utils.VPN_PRICE + " each month. You can cancel at any time");
		
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The purchase flow only starts when the email field passes isValidate.
				if(isValidate()) {
					onSignup();
				}
			}
		});
	}
	
	/**
	 * The dialog cannot be dismissed by Back or an outside tap, so the subscription flow starts
	 * only through Continue.
	 */
	public void onSignup() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Once your payment has been successfully processed we will email you your login details.");
		alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			
    			subscriptionForAccess();
    	    }
    	});
		alert.setCancelable(false);
		alert.show();
	}
	
	private void subscriptionForAccess() {
		// Opens the billing library's purchase screen; its result comes back through
		// onActivityResult and then onProductPurchased or onBillingError.
		bp.subscribe(this, Utils.SKU_MONTHLY_VPN);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor consumes results for its own purchase request; any other result
        // falls through to the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
    	// The paid flag is saved before the server is told about the token, so it is set even if
    	// SendToken later fails.
    	SharePrefUtil.saveBoolean(this, "PaidStatus", true);
    	
    	startProgress();
 
    	// The email is read from the field again at purchase time, so it is whatever the field
    	// holds when the purchase completes.
    	String strEmail = mTxtEmail.getText().toString();
    	String strToken = details.purchaseInfo.purchaseData.purchaseToken;
    	
    	// The progress dialog started just above is dismissed from inside SendToken once the
    	// server response has been read.
    	SendToken sendToken = new SendToken(strEmail, strToken);
    	sendToken.execute();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        bp.loadOwnedPurchasesFromGoogle();
    }
    
    private void showTestAlert(String strTitle) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle("Test");
    	alert.setMessage(strTitle);
    	alert.setCancelable(false);
    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    	    }
    	});
    	alert.show();
    }
    
    private void startProgress() {
        pg = new ProgressDialog(this);
        pg.setMessage("Please wait...");
        pg.setCancelable(false);
        pg.show();
    }
    
    private void finishProgress(){
    	pg.dismiss();
    }
    
    /**
     * Only two checks are made: the field must not be empty and must contain an "@"; "abc" fails
     * the second check, while "a@" passes both.
     */
    private boolean isValidate() {
        if(mTxtEmail.getText().toString().isEmpty()) {
        	Toast.makeText(this, "Please enter your email address.", Toast.LENGTH_SHORT).show();
        	return false;
        }
        
        if(!mTxtEmail.getText().toString().contains("@")) {
        	Toast.makeText(this, "Please enter your correct email address.", Toast.LENGTH_SHORT).show();
        	return false;
        }
    	
    	return true;
    }
  
    
    /**
     * Holds the email and purchase token given to the constructor; execute is called without
     * arguments and doInBackground ignores its varargs.
     */
    public class SendToken extends AsyncTask<String, Void, String> {
    	String purchaseToken = "";
    	String Emailaddress = "";
		
    	public SendToken(String email, String token) {
            this.Emailaddress = email;
            this.purchaseToken = token;
    	}

		@Override
		protected String  doInBackground(String... arg0) {
			// The result stays empty when the request throws IOException, which makes the JSON
			// parsing in onPostExecute fail and show the error dialog.
			String strRes = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "chargeIAB.php");
			
			BasicNameValuePair pairEmailaddress = new BasicNameValuePair("EmailAddress",String.valueOf(Emailaddress));
			BasicNameValuePair pairMacAddress = new BasicNameValuePair("MacAddress",String.valueOf(Utils.MAC_ADDRESS));
			BasicNameValuePair pairDeviceId = new BasicNameValuePair("DeviceID",String.valueOf(Utils.DEVICE_ID));
			BasicNameValuePair pairClient = new BasicNameValuePair("Client",String.valueOf(Utils.CLIENT));
			BasicNameValuePair pairPurchaseToken = new BasicNameValuePair("PurchaseToken",String.valueOf(purchaseToken));
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(pairEmailaddress);
				nameValuePairs.add(pairMacAddress);
				nameValuePairs.add(pairDeviceId);
				nameValuePairs.add(pairClient);
				nameValuePairs.add(pairPurchaseToken);
				// The five pairs are sent as a URL-encoded form body in the order they were added.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute (httppost);
				strRes = EntityUtils.toString(response.getEntity());
				
				finishProgress();
				
				// Utils.EMAIL_ADDRESS is set only after a response body has been read, and the
				// success dialog reads it from there.
				Utils.EMAIL_ADDRESS = Emailaddress;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return strRes;
		}
		
		/**
		 * Runs on the UI thread with the raw response body, which must be a JSON object with a
		 * string "status" field.
		 */
		protected void onPostExecute(String result) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(result);
				String status = jObj.getString("status");
				// Only the exact value "success" counts; any other status shows the generic error
				// dialog, and the activity stays open so the user can try again.
				if (status.equals("success")) {
					AlertDialog.Builder alert = new AlertDialog.Builder(SignupInAppActivity.this);
					alert.setTitle("Success");
					alert.setMessage("We just sent login details to " + Utils.EMAIL_ADDRESS + ".");
					alert.setCancelable(false);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    	    @Override
			    	    public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							Intent intent = new Intent(SignupInAppActivity.this, LoginActivity.class);
							startActivity(intent);
							// Finishing after starting LoginActivity removes the signup screen
							// from the back stack.
							finish();
			    	    }
			    	});
					alert.show();
					
					// The email is saved to preferences right after the dialog is shown, without
					// waiting for the Ok tap.
					SharePrefUtil.saveString(SignupInAppActivity.this, "Email", Emailaddress);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(SignupInAppActivity.this);
					alert.setTitle("Error");
					alert.setMessage("Sorry, please try again later.");
					alert.setCancelable(false);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			    	    @Override
			    	    public void onClick(DialogInterface dialog, int which) {
			    			dialog.dismiss();
			    	    }
			    	});
					alert.show();
				}				
			} catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(SignupInAppActivity.this);
				alert.setTitle("Error");
				alert.setMessage("Sorry, please try again later.");
				alert.setCancelable(false);
				alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    	    }
		    	});
				alert.show();
			}
		}
    }
}
