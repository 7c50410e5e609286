// Stand-in for the Zopim chat SDK's chat data source; the SDK is not served by any registry. It
// keeps the chat log observers and hands them each chat log that deliver() is given. With no chat
// service in this build nothing else delivers one, so no agent messages arrive on their own.
package com.zopim.android.sdk.data;

import com.zopim.android.sdk.data.observers.ChatItemsObserver;
import com.zopim.android.sdk.model.items.RowItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class DataSource {
    private final List<ChatItemsObserver> chatLogObservers = new ArrayList<>();

    public synchronized void addChatLogObserver(ChatItemsObserver observer) {
        chatLogObservers.add(observer);
    }

    public synchronized void deleteChatLogObserver(ChatItemsObserver observer) {
        chatLogObservers.remove(observer);
    }

    // Each observer gets the log on its main looper.
    public synchronized void deliver(TreeMap<String, RowItem> chatLog) {
        for (ChatItemsObserver observer : chatLogObservers) {
            observer.update(chatLog);
        }
    }
}
