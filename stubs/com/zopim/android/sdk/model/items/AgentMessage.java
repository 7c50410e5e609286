// Stand-in for the Zopim chat SDK's agent message (com.zopim.android.sdk.model.items.AgentMessage);
// the SDK is not served by any registry.
package com.zopim.android.sdk.model.items;

public class AgentMessage extends RowItem {
    public AgentMessage(Long timestamp) {
        super(Type.AGENT_MESSAGE, timestamp);
    }
}
