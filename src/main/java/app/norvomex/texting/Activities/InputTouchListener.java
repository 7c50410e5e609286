/*
 * On any touch of its view, hides the activity's list through setListVisible(false) and returns
 * false so the view still handles the event.
 */
package app.norvomex.texting.Activities;

import android.view.MotionEvent;
import android.view.View;

class InputTouchListener implements View.OnTouchListener {
    final ConvosActivity activity;

    InputTouchListener(ConvosActivity act) {
        activity = act;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.setListVisible(false);
        return false;
    }
}
