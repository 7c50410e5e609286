/*
 * Maps each JSON object of the array onto a new ConversationRequest, one per entry and in the same
 * order. Missing fields take the opt methods' defaults. Names come from ContactLookup only when
 * lookUpNames is set, and each lookup queries the contacts provider, so a long array means one
 * query per entry.
 */
package app.norvomex.texting.Messages;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.norvomex.texting.Contacts.ContactLookup;
import app.norvomex.texting.Misc.AppUtils;

/**
 * Turns the "convos" array of a server reply into message objects, in the server's order.
 */
public class MessageParser {

    public static ArrayList<ConversationRequest> parse(JSONArray array, boolean lookUpNames) {
        // A null array gives null rather than an empty list, so callers must check.
        if (array == null) {
            return null;
        }

        ArrayList<ConversationRequest> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            ConversationRequest message = new ConversationRequest();
            message.setId(item.optString("id"));
            String otherNumber = item.optString("other_number");
            message.setOtherNumber(otherNumber);
            // without the contacts permission no name is looked up; the formatted number stands in
            String otherName = lookUpNames ? ContactLookup.findName(otherNumber) : null;
            message.setOtherName(otherName != null ? otherName : AppUtils.formatPhoneNumber(otherNumber));
            message.setText(item.optString("text"));
            message.setIncoming(item.optBoolean("incoming"));
            message.setStatus(item.optString("status"));
            message.setDate(AppUtils.parseDate(item.optString("created_at")));

            // The images field is optional; each entry becomes a URL, in order.
            JSONArray images = item.optJSONArray("images");
            if (images != null) {
                for (int j = 0; j < images.length(); j++) {
                    message.addImageUrl(images.optString(j));
                }
            }
            result.add(message);
        }
        return result;
    }
}
