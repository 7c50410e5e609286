// Stand-in for the Zopim chat SDK's chat log observer
// (com.zopim.android.sdk.data.observers.ChatItemsObserver); the SDK is not served by any registry.
// Subclasses get each delivered chat log on the main looper.
package com.zopim.android.sdk.data.observers;

import android.content.Context;
import android.os.Handler;

import com.zopim.android.sdk.model.items.RowItem;

import java.util.TreeMap;

public abstract class ChatItemsObserver {
    private final Handler handler;

    public ChatItemsObserver(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public final void update(final TreeMap<String, RowItem> chatItems) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateChatItems(chatItems);
            }
        });
    }

    protected abstract void updateChatItems(TreeMap<String, RowItem> chatItems);
}
