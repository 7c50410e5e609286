/*
 * First screen: it loads preferences, connects Tapjoy and starts analytics, then routes by
 * session. With a stored session id it opens DashboardActivity and finishes at once. Without one
 * it logs the first view and stays, and a tap on the verify button or its layout opens
 * PhoneVerificationActivity and finishes this screen. onCreate sets the layout, starts analytics
 * and chat, routes, and then wires the views, in that order.
 */
package app.norvomex.texting.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.tapjoy.Tapjoy;
import com.zopim.android.sdk.api.ZopimChat;

import java.util.Hashtable;

import app.norvomex.texting.Misc.AppPreferences;
import app.norvomex.texting.R;
import shared.app.core.Analytics;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {
    private Button verifyButton = null;
    private RelativeLayout verifyLayout = null;

    private void initServices() {
        AppPreferences.loadPreferences(this);

    }

    public void initAndRoute() {
        initServices();

        // Connect to Tapjoy
        Hashtable connectFlags = new Hashtable();
        // Disable Tapjoy persistent identifiers
        connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
        Tapjoy.connect(this.getApplicationContext(), "", connectFlags);

        Analytics.init(this.getApplicationContext());

        // Any non-null session id counts as a valid session; its value is not checked here.
        if (AppPreferences.getSessionId() != null) {
            //session is valid, go to dashboard
            Intent myIntent = new Intent(this, DashboardActivity.class);
            startActivity(myIntent);
            finish();
            // Called right after startActivity and finish so the fade replaces the default
            // activity transition.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            Analytics.getInstance().track("View First View");
            Analytics.getInstance().logStep("Welcome");
        }
    }

    public void initViews() {
        getSupportActionBar().hide();

        //setup button modes
        this.verifyButton = (Button) findViewById(R.id.verify_button);
        this.verifyButton.setOnClickListener(this);

        this.verifyLayout = (RelativeLayout) findViewById(R.id.verify_layout);
        // The whole layout takes the same listener, so tapping around the button also works.
        this.verifyLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The button and its surrounding layout lead to the same place; clicks from any other view
        // do nothing.
        if (view == this.verifyButton || view == this.verifyLayout) {
            Intent myIntent = new Intent(this, PhoneVerificationActivity.class);
            this.startActivity(myIntent);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        Log.d("MainActivity", "onCreate");

        // This start is paired with the stop in onDestroy. Keep both calls if either one moves.
        Analytics.getInstance().start(this);

        ZopimChat.init("YOUR_ZOPIM_ACCOUNT_KEY");

        //routes to first screen
        initAndRoute();

        // initialize view elements
        initViews();
    }

    @Override
    public void onDestroy() {
        Analytics.getInstance().stop(this);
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
}
