// Stand-in for the Zopim chat SDK's visitor message
// (com.zopim.android.sdk.model.items.VisitorMessage); the SDK is not served by any registry.
package com.zopim.android.sdk.model.items;

public class VisitorMessage extends RowItem {
    public VisitorMessage(Long timestamp) {
        super(Type.VISITOR_MESSAGE, timestamp);
    }
}
