/*
 * Lets the user type an area code and returns it to the launching screen as the "AreaCode" extra
 * with result code 4096. An optional "FromTag" extra picks the intro message, so it is read before
 * the views are bound. The Done button and the keyboard Done action share onClick, while back and
 * the up arrow close without setting a result.
 */
package app.norvomex.texting.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.norvomex.texting.R;
import shared.app.core.Analytics;

public class SelAreaCodeActivity
    extends AppCompatActivity
    implements View.OnClickListener {
    
    private TextView messageView = null;
    private EditText areaCodeInput = null;
    /**
     * Package-visible so AreaCodeEnterKeyListener can pass it to onClick as the clicked view.
     */
    Button doneButton = null;
    
    /**
     * Filled by readFromTag from the "FromTag" extra; stays null when that extra is absent.
     */
    private String fromTag = null;
    
    
    /**
     * Closes without setResult, so the caller gets the default cancelled result and no area code.
     */
    private void closeScreen() {
        this.finish();
        this.overridePendingTransition(R.anim.push_out_up,
                                       R.anim.push_in_down);
    }
    
    
    public void bindViews() {
        //Get references to buttons
        doneButton = (Button)findViewById(R.id.doneButton);
        doneButton.setOnClickListener(this);
        
        //Get reference to view
        messageView = (TextView)findViewById(R.id.messageTextView);
        
        //Get reference to area code input
        areaCodeInput = (EditText)findViewById(R.id.editAreaCode);
        
        //Set message based on what screen is open
        if (fromTag != null) {
            // Only these two tags change the message; a null or other tag leaves the text from the
            // layout.
            if (fromTag.equals("ClaimNumberActivity"))
                messageView.setText(getString(R.string.msg_area_code_intro));
            else if (fromTag.equals("NewNumberFragment"))
                messageView.setText(getString(R.string.msg_change_area_code));
        }
        
        //Add listener to input view
        areaCodeInput.setOnEditorActionListener(new AreaCodeEnterKeyListener(this));
        
        //Setup the action bar
        setTitle(getString(R.string.title_select_area_code));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
    
    
    @Override
    public void onBackPressed() {
        closeScreen();
    }
    
    
    @Override
    public void onClick(View view) {
        if (view == doneButton) {
            //Set result of screen
            Intent intent = new Intent();
            // The text is returned as typed, with no length or digit check, so an empty field
            // returns an empty string.
            intent.putExtra("AreaCode", areaCodeInput.getText().toString());
            this.setResult(4096, intent);
            
            //Close the screen
            finish();
            this.overridePendingTransition(R.anim.push_out_up,
                                           R.anim.push_in_down);
        }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_area_code);
        
        // The order matters because bindViews reads fromTag to choose the message.
        readFromTag();
        bindViews();
        
        //Start analytics
        Analytics.getInstance().start(this);
        Analytics.getInstance().track("View Select Area Code");
        Analytics.getInstance().logStep("Select Area Code");
    }
    
    
    @Override
    public void onDestroy() {
        //Stop analytics
        Analytics.getInstance().stop(this);
        
        super.onDestroy();
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The up arrow closes like back; returning true marks the item handled, and other items go
        // to the superclass.
        case android.R.id.home:
            closeScreen();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    
    public void readFromTag() {
        Intent intent = this.getIntent();
        // A null intent or a missing extra leaves fromTag null.
        if (intent == null)
            return;
        
        if (intent.hasExtra("FromTag"))
            fromTag = intent.getStringExtra("FromTag");
    }
    
}
