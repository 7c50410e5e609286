/*
 * Watches the message box to animate the send button and show the credit cost. Before each edit it
 * predicts the new length and, only when the box goes from empty to non-empty or back, starts a
 * 200 ms first-stage animation whose listener runs the second stage and sets the button's image
 * level. After each edit it counts the credits the whole text needs and shows them in the hint
 * view, hiding the hint when the box is empty.
 */
package app.norvomex.texting.Activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.norvomex.texting.R;
import common.utils.core.CreditCalculator;

class MessageTextWatcher implements TextWatcher {
    final ConvosActivity activity;

    MessageTextWatcher(ConvosActivity act) {
        activity = act;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        int oldLength = activity.messageEdit.getText().toString().length();
        // Predicted length after the edit, where count characters are replaced by after new ones;
        // typing one character into an empty box gives 0 + 1 - 0 = 1, the empty-to-non-empty case.
        int newTotalLength = oldLength + after - count;
        // >0-chars --> >0-chars
        if (oldLength > 0 && newTotalLength > 0)
            return;// no change, no need to update animation
        else if (oldLength == 0 && newTotalLength == 0)
            return;// no change, no need to update animation
        else if (oldLength == 0 && newTotalLength > 0) {
            // 0-chars --> >0-chars
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.send_button_hide_attach);
            anim.setAnimationListener(new ShowButtonAnimationListener(this));
            anim.setDuration(200);
            activity.sendButton.startAnimation(anim);
        } else if (oldLength > 0 && newTotalLength == 0) {
            // >0 --> 0-chars
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.send_button_hide_send);
            anim.setAnimationListener(new HideButtonAnimationListener(this));
            anim.setDuration(200);
            activity.sendButton.startAnimation(anim);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int newTotalLength = activity.messageEdit.getText().toString().length();
        if (newTotalLength > 0) {
            // something entered, update the credit count
            activity.hintView.setVisibility(View.VISIBLE);
            int credits = CreditCalculator.countCredits(activity.messageEdit.getText().toString());
            // Exactly 1 gets the singular wording; every other value, 0 included, goes through the
            // plural format.
            if (credits == 1)
                activity.hintView.setText("1 credit required");
            else
                activity.hintView.setText(String.format("%d credits required", credits));
        } else {
            // nothing left, reset the credit count
            activity.hintView.setVisibility(View.GONE);
            activity.hintView.setText("1 credit required");
        }
    }
}
