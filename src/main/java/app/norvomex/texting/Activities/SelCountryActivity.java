/*
 * Shows a fixed list of country names and returns the tapped one to the caller through
 * CountryItemClickListener. Back and the up arrow close the screen without setting a result, so
 * the caller gets the default cancelled result.
 */
package app.norvomex.texting.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.norvomex.texting.R;
import shared.app.core.Analytics;

public class SelCountryActivity
    extends AppCompatActivity {

    /**
     * The adapter and the click listener both read this array, so each row's position maps to the
     * name it shows; for example, position 7 returns "United Kingdom".
     */
    static final String[] countries = {
        "United States",
        "Canada",
        "Belgium",
        "Finland",
        "Poland",
        "Spain",
        "Sweden",
        "United Kingdom",
    };
    
    /**
     * Filled by readFromTag from the "FromTag" extra; null when the intent or the extra is absent.
     */
    private String fromTag = null;
    
    
    /**
     * Finishes without setResult, so no country is returned.
     */
    private void closeScreen() {
        this.finish();
        this.overridePendingTransition(R.anim.push_out_up,
                                       R.anim.push_in_down);
    }
    
    
    public void readFromTag() {
        Intent intent = this.getIntent();
        if (intent == null)
            return;
        
        if (intent.hasExtra("FromTag"))
            fromTag = intent.getStringExtra("FromTag");
    }
    
    
    public void setupList() {
        ListView listView = (ListView)findViewById(R.id.countryListView);
        // simple_list_item_1 shows each string as a single text row, in array order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, countries);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
        //Add a list item listener
        listView.setOnItemClickListener(new CountryItemClickListener(this));
        
        //Initialize the action bar
        setTitle(getString(R.string.title_select_country));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    
    @Override
    public void onBackPressed() {
        closeScreen();
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country);

        // Runs after setContentView because setupList looks up countryListView in that layout.
        readFromTag();
        setupList();
        
        //Start analytics
        Analytics.getInstance().start(this);
        Analytics.getInstance().track("View Select Country");
        Analytics.getInstance().logStep("Select Country");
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
        // The up arrow closes like back, and returning true marks the item handled.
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
    
}
