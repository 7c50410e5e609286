/*
 * Immutable pair of a country name and its calling-code digits, as the new-conversation country
 * list shows them.
 */
package app.norvomex.texting.data.model;

/**
 * A country of the new-conversation list and its calling code (digits, no "+").
 */
public class ConversationItem {
    private final String name;
    private final String number;

    public ConversationItem(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
