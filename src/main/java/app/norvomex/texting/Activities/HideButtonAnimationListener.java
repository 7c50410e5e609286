/*
 * Second stage of the send button's hide transition, started by MessageTextWatcher when the box
 * becomes empty: when the first animation ends, it runs the show-attach animation for 200 ms and
 * sets image level 0.
 */
package app.norvomex.texting.Activities;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.norvomex.texting.R;

class HideButtonAnimationListener implements Animation.AnimationListener {
    final MessageTextWatcher listener;

    HideButtonAnimationListener(MessageTextWatcher l) {
        listener = l;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation anim = AnimationUtils.loadAnimation(listener.activity.getApplicationContext(), R.anim.send_button_show_attach);
        anim.setDuration(200);
        listener.activity.sendButton.setAnimation(anim);
        anim.start();
        // Level 0 is the image for an empty box; ShowButtonAnimationListener sets level 1 for a
        // non-empty one.
        listener.activity.sendButton.setImageLevel(0);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
