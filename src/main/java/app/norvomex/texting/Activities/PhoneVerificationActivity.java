package app.norvomex.texting.Activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

import app.norvomex.texting.R;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.Misc.TermsPrivacyTask;
import shared.app.core.Analytics;
import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

/**
 * First sign-up screen. It collects and confirms the phone number, then asks the server to text a
 * code. It then opens code entry with the number in extra "p". It also shows the terms and privacy
 * text.
 */
public class PhoneVerificationActivity
        extends AppCompatActivity
        implements View.OnClickListener {

    private EditText phoneInput = null;
    Button nextButton = null;
    private TextView privacyLink;
    private TextView termsLink;
    private ProgressDialog progressDialog = null;
    private SendSmsTask sendTask = null;
    private TermsPrivacyTask privacyTask;
    private TermsPrivacyTask termsTask;
    
    
    /**
     * Back leaves for the welcome screen rather than the previous activity.
     */
    @Override
    public void onBackPressed() {
        goToWelcome();
    }
    
    
    @Override
    public void onClick(View view) {
        if (nextButton == view) {
            validatePhone();
        }
        else if (privacyLink == view) {
            //Determine if privacy policy needs to load
            if (TermsPrivacyTask.privacyContent == null) {
                //Better be loading, otherwise we risk a second task
                if (privacyTask != null)
                    return;

                // The listener opens the dialog when this load finishes.
                privacyTask = new TermsPrivacyTask();
                privacyTask.setListener(new PrivacyLoadListener(this));
                privacyTask.execute("https://api.messaging-service.example/api/privacy");
            }
            else {
                //Content is already loaded
                showPrivacyPolicy();
            }
        }
        else if (termsLink == view) {
            //Determine if terms needs to load
            if (TermsPrivacyTask.termsContent == null) {
                //Better be loading, otherwise we risk a second task
                if (termsTask != null)
                    return;

                // The listener opens the dialog when this load finishes.
                termsTask = new TermsPrivacyTask();
                termsTask.setListener(new TermsLoadListener(this));
                termsTask.execute("https://api.messaging-service.example/api/terms");
            }
            else {
                //Content is already loaded
                showTerms();
            }
        }

    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        
        bindViews();
        
        //Start analytics
        Analytics.getInstance().start(this);
        Analytics.getInstance().track("View Phone Verification");
        Analytics.getInstance().logStep("Phone Verification");
    }
    
    
    @Override
    public void onDestroy() {
        //Stop analytics
        Analytics.getInstance().stop(this);
        
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        
        super.onDestroy();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, home included, leads back to the welcome screen.
        goToWelcome();
        return false;
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    /**
     * Finishes this screen so the sign-up step is not left on the back stack.
     */
    private void goToWelcome() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_out_up,
                                  R.anim.push_in_down);
    }
    
    
    private void validatePhone() {
        // Only digits are counted, so spaces, dashes and brackets from the formatting watcher do
        // not affect the length check. A null result stops silently.
        String phone = AppUtils.stripNonDigits(phoneInput.getText().toString());
        if (phone == null)
            return;
        
        //Hide the soft keyboard in case open
        AppUtils.hideKeyboard(this);
        
        //Determine if the phone number should be sent to the API
        if (phone.length() != 10 && phone.length() != 11) {
            //Log analytics
            HashMap<String, String> map = new HashMap<String, String>();
            // The rejected digits are logged as the "input" property.
            map.put("input", phone);
            Analytics.getInstance().trackWithProperties("Enter Invalid Phone Number", map);
            
            //Show message and return
            String message = getString(R.string.warn_invalid_number);
            AppUtils.showAlert(this, message);
            return;
        }
        
        //Setup the message for the confirmation alert
        String title = getString(R.string.title_activity_phone_verification);
        // The formatted number is for display only. The request sends the raw field text.
        String message = String.format(getString(R.string.msg_confirm_number),
                                       AppUtils.formatPhoneNumber(phone));
        
        //Create an alert box asking the user to verify their phone number
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        
        //Setup the alert box
        alertBuilder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes,
                               new ConfirmNumberListener(this))
            .setNegativeButton(android.R.string.no,
                               null);
        
        //Show the alert box
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
    
    
    /**
     * Called from the confirm dialog's Yes button.
     */
    final void sendCode() {
        //If a task is already sending a text, stop
        if (sendTask != null)
            return;
        
        //Show progress dialog
        String progressMessage = String.format(getString(R.string.progress_send_code),
                                               phoneInput.getText().toString());
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
        
        //Start the async task to send the sms text
        sendTask = new SendSmsTask();
        // Posts the raw field text, separators included, not the stripped digits.
        sendTask.execute(phoneInput.getText().toString());
    }
    
    
    /**
     * Called by the load listener or directly when cached. The check keeps an empty dialog from
     * opening when no content exists.
     */
    final void showPrivacyPolicy() {
        //Be sure task is finished, just in case it was called erroneously
        if (TermsPrivacyTask.privacyContent == null)
            return;

        //Create an alert box showing the privacy policy
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        //Setup the alert box
        alertBuilder.setTitle("Privacy Policy");
        WebView webView = new WebView(this);
        // Rendered as HTML in a WebView inside the dialog.
        webView.loadData(TermsPrivacyTask.privacyContent, "text/html", "UTF-8");
        alertBuilder.setView(webView);
        alertBuilder.setNegativeButton("Close",
                new ClosePrivacyListener(this));

        //Show the alert box
        alertBuilder.show();
    }
    
    
    final void showTerms() {
        //Be sure task is finished, just in case it was called erroneously
        if (TermsPrivacyTask.termsContent == null)
            return;

        //Create an alert box showing the terms of service
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        //Setup the alert box
        alertBuilder.setTitle("Terms of Service");
        WebView webView = new WebView(this);
        // Rendered as HTML in a WebView inside the dialog.
        webView.loadData(TermsPrivacyTask.termsContent, "text/html", "UTF-8");
        alertBuilder.setView(webView);
        alertBuilder.setNegativeButton("Close",
                new CloseTermsListener(this));

        //Show the alert box
        alertBuilder.show();
    }
    
    
    public void bindViews() {
        //Get references to the views
        phoneInput = (EditText)findViewById(R.id.editPhoneNumber);
        nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        privacyLink = (TextView)findViewById(R.id.privacyPolicy);
        privacyLink.setOnClickListener(this);
        termsLink = (TextView)findViewById(R.id.termsOfService);
        termsLink.setOnClickListener(this);
        
        //Add key listener to phone number field
        phoneInput.setOnEditorActionListener(new PhoneEnterKeyListener(this));
        //Add listener that formats the phone number as it is typed
        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        
        //Initialize the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        
        //Setup the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    
    /**
     * Asks the server to send the code by SMS to params[0]. Any send exception yields null.
     */
    private class SendSmsTask
            extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            //Get the request for sending the code to the phone number
            ApiRequest request = new ApiRequest("https://api.messaging-service.example/auth/signup");
            request.addParam("verify_method", "sms");
            request.addParam("phone_number", params[0]);

            try {
                request.send(HttpMethod.POST, PhoneVerificationActivity.this);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }

            return request.getResponse();        
        }


        @Override
        protected void onCancelled() {
            // Cleared before the finishing check so the user can send again.
            sendTask = null;
            
            //Check if still alive
            if (isFinishing())
                return;

            //Dismiss the progress dialog
            progressDialog.cancel();

            //Display error message
            AppUtils.showGenericError(PhoneVerificationActivity.this);
        }


        @Override
        protected void onPostExecute(JSONObject response) {
            sendTask = null;
            if (isFinishing())
                return;

            //Dismiss the progress dialog
            progressDialog.cancel();

            //Check that the response is valid
            if (response == null) {
                Log.d("PhoneVerification", getString(R.string.unknown_error));
                Toast.makeText(PhoneVerificationActivity.this,
                               getString(R.string.unknown_error),
                               Toast.LENGTH_LONG).show();
                return;
            }

            //Check status in the response
            if (response.optString("status").equals("ok")) {
                //Log free credits to analytics
                Analytics.getInstance().setProperty("free_credits", 
                        String.valueOf(response.optInt("free_credits", 3)));
                // Only a response flagged "signup" records a creation time and a signup event.
                if (response.optBoolean("signup", false)) {
                    Analytics.getInstance().setProperty("$created", (new Date()).toString());
                    Analytics.getInstance().track("$signup");
                }

                //log analytics event
                Analytics.getInstance().track("Sent Verification SMS");
                
                //Display the next screen
                Intent intent = new Intent(PhoneVerificationActivity.this,
                                           EnterVerificationCodeActivity.class);
                // Code entry reads the number from "p"; it is the unstripped field text.
                intent.putExtra("p",
                                phoneInput.getText().toString());
                PhoneVerificationActivity.this.startActivity(intent);
                // Finished so Back from code entry does not return here. Change number reopens
                // this screen instead.
                PhoneVerificationActivity.this.finish();
                PhoneVerificationActivity.this.overridePendingTransition(R.anim.push_out_left,
                                                                         R.anim.push_in_right);
            }
            else {
                //Show message contained in response
                AppUtils.showApiMessage(PhoneVerificationActivity.this,
                                        response);

                //Log error to analytics
                HashMap<String, String> analyticsMap = new HashMap<String, String>();
                // A missing "message" is logged as an empty string.
                analyticsMap.put("message", response.optString("message"));
                Analytics.getInstance().trackWithProperties("Send verification error", analyticsMap);

            }
        }
    } //End of SendSmsTask

    
}
