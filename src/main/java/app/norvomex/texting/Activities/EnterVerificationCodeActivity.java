/*
 * Second step of phone sign-in: the user types the code sent to the number in extra "p", and a
 * background POST checks it. On an "ok" reply the user id, session and phone number are saved to
 * preferences, and the flow moves to ClaimNumberActivity or DashboardActivity depending on
 * "has_claimed". The resend button instead posts a signup request with the phone verification
 * method, and that reply is ignored. Each task is held in a field that is cleared when it ends,
 * and onCreate must read the extra and bind views before any click or task runs.
 */
package app.norvomex.texting.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tapjoy.Tapjoy;

import java.util.HashMap;

import org.json.JSONObject;

import app.norvomex.texting.R;
import app.norvomex.texting.Misc.AppPreferences;
import app.norvomex.texting.Misc.AppUtils;
import shared.app.core.Analytics;
import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

public class EnterVerificationCodeActivity
    extends Activity
    implements View.OnClickListener {

    /**
     * Bound in bindViews; VerifyCodeTask reads its text when it builds the request.
     */
    private EditText codeInput = null;
    private Button changeNumberButton = null;
    Button submitButton = null;
    /**
     * Indeterminate and non-cancelable, created in bindViews; submitCode shows it and
     * VerifyCodeTask closes it when the request ends.
     */
    private ProgressDialog progressDialog = null;
    private Button resendButton = null;
    /**
     * Taken from the "p" extra, which PhoneVerificationActivity fills with its field text as
     * typed, so it may contain formatting characters.
     */
    private String phoneNumber = null;
    /**
     * Non-null while a verification request runs; both onPostExecute and onCancelled reset it.
     */
    private VerifyCodeTask verifyTask = null;
    /**
     * Non-null while a resend request runs; onClick starts a new one only when this is null, so
     * repeated taps send one request at a time.
     */
    private SignupTask signupTask = null;
    
    
    @Override
    public void onClick(View view) {
        if (view == submitButton) {
            submitCode();
        }
        else if (view == changeNumberButton) {
            // The number entry screen finished itself when it opened this one, so a new instance
            // is started and this screen is finished, keeping back from returning here.
            Intent goBack = new Intent(this, PhoneVerificationActivity.class);
            startActivity(goBack);
            finish();
            overridePendingTransition(R.anim.push_out_up,
                                      R.anim.push_in_down);
        }
        else if (view == resendButton) {
            if (signupTask == null) {
                // The request uses the phone verification method, hence the calling message;
                // nothing from the reply is shown.
                Toast.makeText(this, "Calling...", Toast.LENGTH_LONG).show();
                signupTask = new SignupTask();
                signupTask.execute();
            }
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        
        //Start analytics
        Analytics.getInstance().start(this);
        Analytics.getInstance().track("View Enter Verification");
        Analytics.getInstance().logStep("Verification Code");
        
        // Runs before bindViews and before any task, since both tasks send phoneNumber.
        readPhoneExtra();
        bindViews();
    }
    
    
    @Override
    public void onDestroy() {
        //Stop analytics
        Analytics.getInstance().stop(this);
        
        // Dismissing a dialog that is still showing keeps it from outliving this activity's
        // window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        
        super.onDestroy();
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    private void submitCode() {
        // A code shorter than four characters is rejected without a request: "123" shows the
        // warning, while "1234" or longer goes to the server.
        if (codeInput.length() < 4) {
            AppUtils.showAlert(this, getString(R.string.warn_no_verification_code));
            return;
        }
        
        // The user cannot cancel the dialog, so it stays up until VerifyCodeTask cancels it in
        // onPostExecute or onCancelled.
        progressDialog.setMessage(getString(R.string.progress_checking_code));
        progressDialog.show();
        
        verifyTask = new VerifyCodeTask();
        verifyTask.execute();
    }
    
    
    /**
     * Must run before any click is handled, since onClick and submitCode use these fields and fail
     * while they are null.
     */
    public void bindViews() {
        //Get references to the views
        codeInput = (EditText)findViewById(R.id.editVerificationCode);
        changeNumberButton = (Button)findViewById(R.id.changeNumberButton);
        changeNumberButton.setOnClickListener(this);
        submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setOnClickListener(this);
        resendButton = (Button)findViewById(R.id.resendButton);
        resendButton.setOnClickListener(this);
        
        //Add key listener to code input
        codeInput.setOnEditorActionListener(new VerificationCodeEditorListener(this));
        
        //Initialize the progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }
    
    
    public void readPhoneExtra() {
        Intent intent = this.getIntent();
        // phoneNumber stays null when the extra is absent.
        phoneNumber = intent.getStringExtra("p");
    }
    
    
    /**
     * Posts the entered code with phoneNumber and passes the JSON reply to onPostExecute on the UI
     * thread.
     */
    private class VerifyCodeTask
        extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            //Get the request for validating the code
            ApiRequest request = new ApiRequest("https://api.messaging-service.example/auth/verify");
            request.addParam("code", codeInput.getText().toString());
            request.addParam("phone_number", phoneNumber);
            
            try {
                // Any exception while sending yields null, which onPostExecute reports as an
                // unknown error.
                request.send(HttpMethod.POST, EnterVerificationCodeActivity.this);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
            
            return request.getResponse();        
        }
        
        
        @Override
        protected void onCancelled() {
            // The field is reset before the finishing check, so it is cleared even when no UI is
            // updated.
            verifyTask = null;
            if (isFinishing())
                return;
            
            progressDialog.cancel();
            // Cancellation shows the generic error, while a null reply in onPostExecute shows a
            // toast instead.
            AppUtils.showGenericError(EnterVerificationCodeActivity.this);
        }
        
        
        @Override
        protected void onPostExecute(JSONObject response) {
            verifyTask = null;
            if (isFinishing())
                return;
            
            //Dismiss the progress dialog
            progressDialog.cancel();
            
            //Check that the response is valid
            if (response == null) {
                // A null reply, such as after a send exception, only shows the unknown-error
                // toast; the entered code stays in the field, so the user can submit again.
                Log.d("EnterVerificationCode", getString(R.string.unknown_error));
                Toast.makeText(EnterVerificationCodeActivity.this,
                               getString(R.string.unknown_error),
                               Toast.LENGTH_LONG).show();
                return;
            }
            
            //Check status in the response
            if (response.optString("status").equals("ok")) {
                //code was validated, extract user info
                String userIdString = response.optString("user_id");
                // optString and optBoolean fall back to an empty string and false. A missing
                // status therefore takes the error branch, which shows the server's message, and a
                // missing "has_claimed" counts as unclaimed.
                String sessionId = response.optString("session");
                boolean hasClaimedNumber = response.optBoolean("has_claimed");
                
                //Set user id for TJ
                Tapjoy.setUserID(userIdString);
                
                //Store info in app preferences
                Context context = EnterVerificationCodeActivity.this.getApplicationContext();
                // All three values are stored through the application context before the next
                // screen starts; the phone number is stored in the form it had in the extra.
                AppPreferences.setSessionId(context, sessionId);
                AppPreferences.setMyPhoneNo(context, phoneNumber);
                AppPreferences.setUserId(context, userIdString);
                
                //Log analytics event. Claimed may be true/false
                HashMap<String, String> analyticsMap = new HashMap<String, String>();
                // Stored as "yes" or "no" because the analytics property map holds strings.
                analyticsMap.put("has claimed number", hasClaimedNumber ? "yes" : "no");
                Analytics.getInstance().trackWithProperties("Verified phone number", analyticsMap);
                Analytics.getInstance().logStep("Verified phone number");
                
                //Determine what to do next based on response data
                Intent intent;
                // For example, has_claimed true opens DashboardActivity, while false or missing
                // opens ClaimNumberActivity.
                if (!hasClaimedNumber)
                    intent = new Intent(EnterVerificationCodeActivity.this, ClaimNumberActivity.class);
                else
                    intent = new Intent(EnterVerificationCodeActivity.this, DashboardActivity.class);
                
                //Trigger the next activity
                EnterVerificationCodeActivity.this.startActivity(intent);
                // Finishing removes this screen, so back from the next screen does not return to
                // code entry.
                EnterVerificationCodeActivity.this.finish();
                EnterVerificationCodeActivity.this.overridePendingTransition(R.anim.push_out_left,
                                                                             R.anim.push_in_right);
            }
            else {
                //Show message contained in response
                AppUtils.showApiMessage(EnterVerificationCodeActivity.this,
                                        response);
                
                //Log analytics event
                Analytics.getInstance().track("Verify phone number error");
            }
        }
    } //End of VerifyCodeTask

    
    
    /**
     * Requests a new verification by phone call for phoneNumber. It shows no progress, and its
     * reply is dropped whether it succeeds or fails, so only signupTask changes when it ends.
     */
    private class SignupTask
        extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            //Get the request for a verification call to the phone number
            ApiRequest request = new ApiRequest("https://api.messaging-service.example/auth/signup");
            request.addParam("verify_method", "phone");
            request.addParam("phone_number", phoneNumber);
            
            try {
                request.send(HttpMethod.POST, EnterVerificationCodeActivity.this);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return null;
            }
            
            return request.getResponse();        
        }
        
        
        @Override
        protected void onCancelled() {
            // Cancellation gets the same reset, so a cancelled request does not block later
            // resends.
            signupTask = null;
        }
        
        
        @Override
        protected void onPostExecute(JSONObject response) {
            // Resetting the field lets the next tap on resend start a new request.
            signupTask = null;
            
            //Nothing needs to be done
        }
    } //End of SignupTask

}
