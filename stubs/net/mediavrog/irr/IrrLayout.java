// Stand-in for the rating library net.mediavrog.irr's prompt view, which is not served by any
// registry: a message with "Later", "No, thanks" and "Rate now" buttons, built in code so a layout
// can inflate it by class name. It is shown while its rule engine says so and hands the user's
// answers to its listeners.
package net.mediavrog.irr;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import rating.rules.engine.SessionInfo;

public class IrrLayout extends LinearLayout implements View.OnClickListener {
    // The user's answer to the prompt.
    public interface OnUserDecisionListener {
        void onAccept(Context context);

        void onDecline(Context context);
    }

    // The user put the prompt off without answering.
    public interface OnUserActionListener {
        void onDismiss(Context context);
    }

    private final Button laterButton;
    private final Button declineButton;
    private final Button acceptButton;
    private SessionInfo engine;
    private OnUserActionListener actionListener;
    private OnUserDecisionListener decisionListener;

    public IrrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        TextView message = new TextView(context);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        message.setText("Enjoying " + appName + "? Please rate it in the Play Store.");
        addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.END);
        laterButton = addButton(buttons, "Later");
        declineButton = addButton(buttons, "No, thanks");
        acceptButton = addButton(buttons, "Rate now");
        addView(buttons);
    }

    private Button addButton(LinearLayout buttons, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        buttons.addView(button);
        return button;
    }

    public void setRuleEngine(SessionInfo ruleEngine) {
        engine = ruleEngine;
        engine.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateVisibility();
            }
        });
        updateVisibility();
    }

    private void updateVisibility() {
        setVisibility(engine.shouldShow() ? VISIBLE : GONE);
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        actionListener = listener;
    }

    public void setOnUserDecisionListener(OnUserDecisionListener listener) {
        decisionListener = listener;
    }

    @Override
    public void onClick(View view) {
        if (view == acceptButton) {
            decisionListener.onAccept(getContext());
        } else if (view == declineButton) {
            decisionListener.onDecline(getContext());
        } else if (view == laterButton) {
            actionListener.onDismiss(getContext());
        }
    }
}
