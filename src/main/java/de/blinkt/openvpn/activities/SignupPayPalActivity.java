/*
 * Runs the web-payment signup screen with the same layout sizing as the in-app version. The start
 * button runs CheckTrial, which asks the server whether this device may still take the free trial.
 * On "access" it goes straight to the payment confirmation; otherwise it sets Plan to "2" and
 * warns the user first. The confirmation opens WebPaymentDialog, a WebView page that carries the
 * device identifiers and Plan. Separately, onInitUI starts one background thread that polls the
 * server every second and opens LoginActivity the first time the server answers "success". Plan
 * and isContinueCheck are the state these parts share, and onDestroy interrupts the polling
 * thread.
 */
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class SignupPayPalActivity extends BaseActivity {
	private TextView mTxtTitle;
	private TextView mTxtDescription;
	private TextView mTxtBottomDescription;
	
	private Integer mExpiredMonth;
	private Integer mExpiredYear;
	
	private ImageButton mBtnStart;
	
	private ProgressDialog pg;
	/**
	 * Sent to the payment page as the Trial parameter; it starts as "1" and becomes "2" after any
	 * CheckTrial answer other than "access", and it keeps that value for later taps in the same
	 * activity.
	 */
	private String Plan = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Utils.getDiagonalInche(this) >= 6.5) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		setContentView(R.layout.activity_signup_paypal);
		
		onInitUI();
	}
	
	public void onDestroy() {
		// Interrupting stops the polling loop at its next check and stops updateUI from posting
		// further UI work after the activity is gone.
		if (checkPaidStatus != null && !checkPaidStatus.isInterrupted())
			checkPaidStatus.interrupt();
		
		super.onDestroy();
	}
	
	private void onInitUI() {
		mTxtTitle = (TextView) findViewById(R.id.textview_title);
		mTxtDescription = (TextView) findViewById (R.id.textview_description);
		mTxtBottomDescription = (TextView) findViewById (R.id.textview_bottom_description);

		mBtnStart = (ImageButton) findViewById (R.id.btn_start);
		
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
		// Keeps the button at a 509:111 width-to-height ratio; with DEVICE_HEIGHT 1920 the height
		// is 147 px and the width is 674 px.
		lpBtn.width = lpBtn.height*509/111;
		lpBtn.topMargin = Utils.DEVICE_HEIGHT/13;
		mBtnStart.setLayoutParams(lpBtn);
		
		LinearLayout.LayoutParams lpBottom = (LayoutParams) mTxtBottomDescription.getLayoutParams();
		lpBottom.topMargin = Utils.DEVICE_HEIGHT/20;
		mTxtBottomDescription.setLayoutParams(lpBottom);
		mTxtBottomDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.DEVICE_HEIGHT/38);
		
		mTxtTitle.setText("Sign up to start your free " + Utils.TRIAL_PERIOD + " days trial");
		mTxtBottomDescription.setText("After " + Utils.TRIAL_PERIOD + "days your card will be charged " + Utils.VPN_PRICE + " each month. You can cancel at any time");
		
		mBtnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new CheckTrial is created on every tap, because an AsyncTask instance can only
				// be executed once.
				CheckTrial checkTrial = new CheckTrial();
				checkTrial.execute();
			}
		});
		
		// Polling starts as soon as the screen is built, before the user has tapped anything, and
		// keeps running while the payment dialog is open.
		checkPaid();
	}
	
	public void onSignup() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("We send login details to your e-mail soon after you complete payment.");
		alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			
    			// The payment page is built from the current value of Plan, so it reflects the
    			// most recent CheckTrial answer.
    			new WebPaymentDialog(SignupPayPalActivity.this).show();
    	    }
    	});
		alert.setCancelable(false);
		alert.show();
	}
	
    /**
     * Created at most once per activity by checkPaid and interrupted in onDestroy.
     */
    public Thread checkPaidStatus;
    
	/**
	 * Written only from the UI-thread callback in updateUI and read by the polling loop; setting
	 * it to false ends the loop after the current pass.
	 */
	public boolean isContinueCheck = true;
	
	public void checkPaid() {
		// The null check makes repeated calls start no extra threads.
		if (checkPaidStatus == null) {
			checkPaidStatus = new Thread(new Runnable() {
			    private void updateUI(final String result) {	
			    	// Skips posting to the UI thread once onDestroy has interrupted the thread.
			    	if (!checkPaidStatus.isInterrupted()) {
				    	runOnUiThread(new Runnable() {
			    	         @Override
			    	         public void run() {
				    	     	// On the first "success" the activity opens LoginActivity,
				    	     	// finishes, and clears the flag, so the login screen is launched
				    	     	// only once.
				    	     	if (result.compareTo("success") == 0) {	
				    	     		if (isContinueCheck) {
					    	    	   	Intent intent = new Intent(SignupPayPalActivity.this, LoginActivity.class);
					    	    	   	startActivity(intent);
					    	    	   	finish();
					    	    	   	
					    	    	   	isContinueCheck = false;
				    	     		}
				    	     	} else if (result.compareTo("no success") == 0) {
				    	     		isContinueCheck = true;
				    	     	} else {
				    	     		Toast.makeText(getApplicationContext(), "Server Error. Please try again.", Toast.LENGTH_SHORT).show();
				    	     	}
			    	         }
			    	     });
			    	}
			    }
			    
	            @Override
	            public void run() {
	            	// Poll once a second until paid or the activity is destroyed
	        	    while (isContinueCheck && !Thread.currentThread().isInterrupted()) {
	        		    // The one-second sleep sets the polling rate; the interrupt flag is
	        		    // checked again only when the loop condition comes round.
	        		    SystemClock.sleep(1000);
	        		    String result = sendToServer();
	        	    	updateUI(result);
	            	}
	            }
	            
	        	public String sendToServer() {
	    			String strRes = "";
	    			String regdate = "";
	    			HttpClient httpClient = new DefaultHttpClient();
	    			try {
	    				List<NameValuePair> params = new ArrayList<NameValuePair>();
	    				params.add(new BasicNameValuePair("RegDate", regdate));
	    				params.add(new BasicNameValuePair("MacAddress", Utils.MAC_ADDRESS));
	    				params.add(new BasicNameValuePair("DeviceID", Utils.DEVICE_ID));
	    				
	    				// The parameters are URL-encoded as UTF-8 and appended as a GET query
	    				// string.
	    				String paramString = URLEncodedUtils.format(params, "utf-8");
	    				String url = Utils.DEVICEID_FOLDER_URL + "checkPaid.php?" + paramString;
	    				
	    				HttpGet getRequest = new HttpGet(url);
	    				HttpResponse response = httpClient.execute (getRequest);
	    				strRes = EntityUtils.toString(response.getEntity());
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
			    	return strRes;
	        	    }
	          });
			
			checkPaidStatus.start();
		}
	}
	
	public class WebPaymentDialog extends Dialog {
		public Activity activity;
		public Dialog dialog;
		public WebView mWebView;

		public WebPaymentDialog(Activity activity) {
	        super(activity);
	        this.activity = activity;
	    }

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.fragment_web_payment);
			
			mWebView = (WebView) findViewById(R.id.web_view);

			// The dialog window is sized to 90% of the device in each direction; a 1080 px wide
			// screen gives 1080 - 108 = 972 px.
			getWindow().setLayout(Utils.DEVICE_WIDTH - (Utils.DEVICE_WIDTH/10), Utils.DEVICE_HEIGHT - (Utils.DEVICE_HEIGHT/10));
			
			WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
            // handing it to an outside browser.
            mWebView.setWebViewClient(new WebViewClient());
            
            String mac = Utils.MAC_ADDRESS;
    		String deviceId = Utils.DEVICE_ID;
    		String clientType = Utils.CLIENT;
    		
    		// The query values are joined as they are, without URL encoding.
    		String loadurl = Utils.DEVICEID_FOLDER_URL + "chargeVPN.html?MacAddress=" + mac + "&DeviceId=" + deviceId + "&Client=" + clientType + "&Trial=" + Plan;
			mWebView.loadUrl(loadurl);
		}	
	}
	
  public class CheckTrial extends AsyncTask<String, Void, String> {
		/**
		 * This progress dialog is separate from the activity's pg field and belongs to this one
		 * task.
		 */
		ProgressDialog pg = new ProgressDialog(SignupPayPalActivity.this);
		
		@Override
		protected void onPreExecute() {
			pg.setMessage("Checking...");
			pg.setCancelable(false);
	        pg.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String strRes = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "checkTrial.php");

			BasicNameValuePair pairMacAddress = new BasicNameValuePair("MacAddress",String.valueOf(Utils.MAC_ADDRESS));
			BasicNameValuePair pairDeviceId = new BasicNameValuePair("DeviceID",String.valueOf(Utils.DEVICE_ID));
	
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(pairMacAddress);
				nameValuePairs.add(pairDeviceId);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute (httppost);
				strRes = EntityUtils.toString(response.getEntity());

			} catch (IOException e) {
			}
			return strRes;
		}
		
		protected void onPostExecute(String result) {
			Log.d("result", result);
			pg.dismiss();
		
			// Only the exact reply "access" skips the warning; any other reply, including an empty
			// one, switches Plan to "2" before the same onSignup path.
			if (result.equals("access")) {
				onSignup();
			} else {
				Plan = "2";
				
				AlertDialog.Builder alert = new AlertDialog.Builder(SignupPayPalActivity.this);
				alert.setTitle("Alert");
				alert.setMessage("Your free trial has been used on this device. To continue using the service you will only be charged " + Utils.VPN_PRICE + " per month.");
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();

						onSignup();
					}
				});
				alert.show();
			}
		}
    }
}
