/*
 * Hides the activity's list on any touch of its view, returning false so the list keeps its own
 * scrolling and clicks.
 */
package app.norvomex.texting.Activities;

import android.view.MotionEvent;
import android.view.View;

class ListTouchListener implements View.OnTouchListener {
    final ConvosActivity activity;

    ListTouchListener(ConvosActivity act) {
        activity = act;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        activity.setListVisible(false);
        return false;
    }
}
