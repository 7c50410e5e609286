/*
 * Turns a tap in the country list into the screen's result. The tapped position indexes the same
 * static array the list adapter was built from, and the screen then closes.
 */
package app.norvomex.texting.Activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.norvomex.texting.R;

class CountryItemClickListener
    implements AdapterView.OnItemClickListener {

    final SelCountryActivity activity;
    
    
    CountryItemClickListener(SelCountryActivity act) {
        activity = act;
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //Set the data for the result
        if (position < SelCountryActivity.countries.length) {
            // For example, tapping row 1 returns Country "Canada" with result code 4097; an
            // out-of-range position sets no result but still closes the screen.
            String country = SelCountryActivity.countries[position];
            Intent intent = new Intent();
            intent.putExtra("Country", country);
            activity.setResult(4097, intent);
        }

        //Close the screen
        activity.finish();
        activity.overridePendingTransition(R.anim.push_out_up,
                                           R.anim.push_in_down);
    }
    
}
