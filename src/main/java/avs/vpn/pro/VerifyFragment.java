/*
 * Shows a dialog that asks for the PIN mailed to emailaddress and checks it with the server on a
 * background task. It tells the host activity when the server accepts the PIN. onAttach keeps the
 * host as the listener, and each Verify click starts a CheckPin task that posts the device's
 * MAC_ADDRESS, the address and the PIN to checkPin.php. CheckPin's onPostExecute either dismisses
 * the dialog and calls successVerify, or shows a retry toast. The host must set emailaddress
 * before the view is built, because the prompt copies it only once.
 */
package avs.vpn.pro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import avs.vpn.pro.interfaces.OnFragmentInteractionListener;
import avs.vpn.pro.utils.Utils;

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

// Asks for the PIN that the server mailed to emailaddress and checks it with the server.
public class VerifyFragment extends DialogFragment {

    /**
     * Read when the view is built and again on every click, so a change made after onCreateView
     * reaches the server but not the prompt text.
     */
    public String emailaddress = "";

    private OnFragmentInteractionListener mListener;
    private EditText txt_pin;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; otherwise this cast
        // throws ClassCastException when the dialog attaches.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify, container, false);

        ((TextView) view.findViewById(R.id.txt_verify_email)).setText("Enter the PIN that we sent to " + emailaddress);
        // Kept as a field because the click handler reads the PIN from it later.
        txt_pin = (EditText) view.findViewById(R.id.txt_pin);

        view.findViewById(R.id.btn_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = txt_pin.getText().toString();
                // An empty PIN never reaches the server; the user only sees the toast.
                if (pin.isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter the PIN.", Toast.LENGTH_SHORT).show();
                } else {
                    // Each click starts a new task, so repeated clicks send repeated requests, and
                    // MAC_ADDRESS is read at click time rather than when the dialog opens.
                    new CheckPin(Utils.MAC_ADDRESS, emailaddress, pin).execute();
                }
            }
        });
        return view;
    }

    /**
     * Posts MacAddress, Email and Pin as a URL-encoded form and hands the raw response body to
     * onPostExecute on the main thread; the values come from the constructor, not from execute()'s
     * arguments.
     */
    public class CheckPin extends AsyncTask<String, Void, String> {
        String Mac, Email, Pin;

        public CheckPin(String MacAddress, String email, String pin) {
            Mac = MacAddress;
            Email = email;
            Pin = pin;
        }

        @Override
        protected String doInBackground(String... params) {
            String strRes = "";

            HttpClient httpclient = new DefaultHttpClient();
            // Built from the same folder URL as the app's other requests, so moving
            // DEVICEID_FOLDER_URL through its system property moves this call too.
            HttpPost httppost = new HttpPost(Utils.DEVICEID_FOLDER_URL + "checkPin.php");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // String.valueOf turns a null Mac or Email into the text null instead of failing;
                // Pin comes from getText().toString() and is never null.
                nameValuePairs.add(new BasicNameValuePair("MacAddress", String.valueOf(Mac)));
                nameValuePairs.add(new BasicNameValuePair("Email", String.valueOf(Email)));
                nameValuePairs.add(new BasicNameValuePair("Pin", Pin));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                // The whole body becomes the result and is later compared exactly with "success",
                // so any extra whitespace or text in the answer is treated as a wrong PIN.
                strRes = EntityUtils.toString(response.getEntity());
            } catch (IOException e) { }

            // An IOException leaves strRes empty, so a failed request ends in the same wrong-PIN
            // toast as a refused PIN.
            return strRes;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("success")) {
                // Only an exact success answer closes the dialog and hands control back to the
                // host through successVerify.
                dismiss();
                mListener.successVerify();
            } else {
                Toast.makeText(getActivity(), "The PIN is not correct. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
