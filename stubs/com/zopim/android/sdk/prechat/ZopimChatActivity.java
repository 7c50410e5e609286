// Stand-in for the Zopim chat SDK's chat screen (com.zopim.android.sdk.prechat.ZopimChatActivity).
// The SDK is not served by any registry and this build has no chat service, so the screen only
// says so.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ZopimChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Help chat is not available in this build.");
        setContentView(text);
    }
}
