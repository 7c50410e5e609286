/*
 * Collects purchases added from within the package and hands out copies, so callers can never
 * change the list held here.
 */
package app.norvomex.texting.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store reports as owned whose signatures passed the check.
 */
public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
