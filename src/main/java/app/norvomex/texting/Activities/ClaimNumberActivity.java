/*
 * Lets the user pick a country and an optional area code, posts them to the claim endpoint on a
 * background task, and moves to the dashboard when the claim succeeds. The two pickers are started
 * for a result with different request codes, and onActivityResult stores the chosen values in the
 * country and areaCode fields and updates their labels. ClaimTask reads those same fields off the
 * main thread, and its main-thread callbacks clear claimTask and close the shared progress dialog.
 * initViews must run before any click or result arrives, since every handler uses the views and
 * dialog it creates.
 */
package app.norvomex.texting.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.norvomex.texting.R;
import app.norvomex.texting.Misc.AppUtils;
import app.norvomex.texting.Misc.AppPreferences;
import app.norvomex.texting.Misc.ReferralConvertTask;

import shared.app.core.Analytics;
import shared.app.core.ApiRequest;
import shared.app.core.HttpMethod;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;

import org.json.JSONObject;

public class ClaimNumberActivity extends Activity implements View.OnClickListener {

    private RelativeLayout countryLayout = null;
    private RelativeLayout areaCodeLayout = null;
    private TextView countryText = null;
    private TextView areaCodeText = null;
    private Button claimButton = null;
    private ProgressDialog progressDialog = null;

    /**
     * Set to United States in initViews and replaced only when the country picker returns a
     * Country extra.
     */
    private String country = null;
    /**
     * Stays null until the area-code picker returns one; while null, the request carries no
     * area_code and the analytics map stores a null value.
     */
    private String areaCode = null;

    /**
     * Set when a claim starts and cleared by both ClaimTask callbacks; onDestroy uses it to cancel
     * a claim still running.
     */
    private ClaimTask claimTask = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0x1000 is the request code that onClick passes when it opens the area-code picker.
        if(requestCode == 0x1000) {
            // Backing out of a picker can deliver no intent, and the current selection is then
            // kept.
            if(data == null) return;

            if(data.hasExtra("AreaCode")) {
                areaCode = data.getStringExtra("AreaCode");

                // An empty area code puts the label back to its gray prompt, but the field keeps
                // the empty string, so the claim still sends an empty area_code.
                if(areaCode.isEmpty()) {
                    areaCodeText.setText(getString(R.string.claim_number_select_area_code));
                    areaCodeText.setTextColor(getResources().getColor(R.color.default_gray_color));
                } else {
                    areaCodeText.setText(areaCode);
                    areaCodeText.setTextColor(Color.BLACK);
                }
            }
        }
        else if(requestCode == 0x1001) {
            // Country picker result, request code 0x1001; unlike the area code, any returned
            // country, even an empty one, is shown in black.
            if(data == null) return;

            if(data.hasExtra("Country")) {
                country = data.getStringExtra("Country");

                countryText.setText(country);
                countryText.setTextColor(Color.BLACK);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in initViews.
        if(v == countryLayout) {
            // Show SelCountryActivity screen for select country
            Intent intent = new Intent(this, SelCountryActivity.class);
            // The FromTag extra carries this screen's name to the picker.
            intent.putExtra("FromTag", "ClaimNumberActivity");
            startActivityForResult(intent, 0x1001);
            overridePendingTransition(R.anim.slide_left_in_mod, R.anim.slide_right_out_mod);
        }
        else if(v == areaCodeLayout) {
            // Show SelAreaCodeActivity screen for select area code
            Intent intent = new Intent(this, SelAreaCodeActivity.class);
            intent.putExtra("FromTag", "ClaimNumberActivity");
            startActivityForResult(intent, 0x1000);
            overridePendingTransition(R.anim.slide_left_in_mod, R.anim.slide_right_out_mod);
        }
        else if(v == claimButton) {
            // Start to claim number
            progressDialog.show();
            // The dialog, made not cancelable in initViews, stays up until a ClaimTask callback or
            // onDestroy closes it.
            claimTask = new ClaimTask();
            claimTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.claim_number_activity);
        // Analytics is started here and stopped in onDestroy, so the tracking calls below and in
        // ClaimTask fall inside that span.
        Analytics.getInstance().start(this);

        Analytics.getInstance().track("View Claim Number");
        Analytics.getInstance().logStep("Claim Number");

        /**
         *  Initialize all views
         */
        initViews();
    }
    @Override
    public void onDestroy() {
        Analytics.getInstance().stop(this);
        // A claim still running ends with the screen, and its dialog goes with the window.
        if (claimTask != null) {
            // cancel(true) also interrupts the worker thread, and onCancelled then runs instead of
            // onPostExecute.
            claimTask.cancel(true);
        }
        // Dismissed even when no claim ran, because initViews always creates the dialog.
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

    public void initViews() {
        countryLayout = (RelativeLayout)findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(this);

        areaCodeLayout = (RelativeLayout)findViewById(R.id.area_code_layout);
        areaCodeLayout.setOnClickListener(this);

        countryText = (TextView)findViewById(R.id.country_txt);
        areaCodeText = (TextView)findViewById(R.id.area_code_txt);

        claimButton = (Button)findViewById(R.id.claim_now_btn);
        claimButton.setOnClickListener(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.claim_number_claiming));

        // Default country, so a claim can be sent without opening the picker; the area code has no
        // default.
        country = "United States";

        countryText.setText(country);
        countryText.setTextColor(Color.BLACK);
    }

    /**
     *  Internal class for async call
     */
    private class ClaimTask extends AsyncTask<String, Void, JSONObject> {

        /**
         * Runs off the main thread and returns the parsed response, or null when sending threw,
         * which onPostExecute reports as a failed claim.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            /**
             *  Claim the free number using api request library
             */
            ApiRequest apiRequest = new ApiRequest("https://api.messaging-service.example/user/claim");
            apiRequest.addParam("country", country);
            // area_code is sent once the picker has returned any value, including an empty string.
            if(areaCode != null) {
                apiRequest.addParam("area_code", areaCode);
            }

            try
            {
                // The activity is passed as the request's context.
                apiRequest.send(HttpMethod.POST, ClaimNumberActivity.this);
            }
            catch (Exception e)
            {
                Crashlytics.logException(e);
                e.printStackTrace();
                return null;
            }
            return apiRequest.getResponse();
        }

        @Override
        protected void onCancelled() {
            progressDialog.cancel();
            claimTask = null;
            // After cancel(true) in onDestroy, isDestroyed holds, so the error appears only when
            // the task is cancelled while the activity is still alive.
            if (!isDestroyed()) {
                AppUtils.showGenericError(ClaimNumberActivity.this);
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            progressDialog.cancel();
            claimTask = null;

            // A finishing activity gets no toast and no navigation; the dialog and the task
            // reference were already cleared either way.
            if(isFinishing())
            {
                return;
            }
            else if(jsonObject == null) {
                Log.d("ClaimNumberActivity", getString(R.string.claim_number_failed));

                Toast.makeText(ClaimNumberActivity.this, getString(R.string.claim_number_failed), Toast.LENGTH_LONG).show();
                return;
            }

            // optString returns an empty string when status is missing, so any response whose
            // status is not ok goes to showApiMessage.
            if(jsonObject.optString("status").equals("ok")) {
                /**
                 *  Go to Dashboard screen
                 */
                HashMap<String, String> locationMap = new HashMap<String, String>();

                locationMap.put("country", country);
                locationMap.put("area_code", areaCode);

                Analytics.getInstance().trackWithProperties("Claimed Free Number", locationMap);

                String referrer = AppPreferences.getReferrer(getApplicationContext());
                String invitationId = AppPreferences.getInvitationId(getApplicationContext());
                // An empty referrer means no referral is converted.
                if(referrer.length() > 0) {
                    Log.d("ClaimNumberActivity", "Sending referral claim");
                    // Arguments go in the order invitation id, then referrer.
                    new ReferralConvertTask(ClaimNumberActivity.this).execute(invitationId, referrer);
                }

                Intent intent = new Intent(ClaimNumberActivity.this, DashboardActivity.class);
                startActivity(intent);
                // finish after startActivity takes this screen off the back stack, and the
                // overridePendingTransition call that follows sets the animation for the switch.
                finish();

                overridePendingTransition(R.anim.slide_left_in_mod, R.anim.slide_right_out_mod);

            } else {
                AppUtils.showApiMessage(ClaimNumberActivity.this, jsonObject);
            }

        }
    }
}
