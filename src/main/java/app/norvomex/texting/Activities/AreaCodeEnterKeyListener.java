/*
 * Routes the keyboard Done action on the area code field into the activity's done-button click, so
 * both submit the code the same way.
 */
package app.norvomex.texting.Activities;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class AreaCodeEnterKeyListener
    implements TextView.OnEditorActionListener {

    final SelAreaCodeActivity activity;
    
    
    AreaCodeEnterKeyListener(SelAreaCodeActivity act) {
        activity = act;
    }
    
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.onClick(activity.doneButton);
        }
                
        // Returning false leaves the action unconsumed, so the field's default Done handling also
        // runs.
        return false;
    }
}
