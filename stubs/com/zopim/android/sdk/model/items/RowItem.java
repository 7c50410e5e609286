// Stand-in for the Zopim chat SDK's chat log item (com.zopim.android.sdk.model.items.RowItem); the
// SDK is not served by any registry. Only the two kinds of message are here.
package com.zopim.android.sdk.model.items;

public abstract class RowItem {
    public enum Type {
        VISITOR_MESSAGE,
        AGENT_MESSAGE
    }

    private final Type type;
    private final Long timestamp;

    protected RowItem(Type type, Long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public Type getType() {
        return type;
    }

    // Milliseconds since the epoch.
    public Long getTimestamp() {
        return timestamp;
    }
}
