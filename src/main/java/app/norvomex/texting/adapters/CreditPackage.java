/*
 * Immutable value for one package: all four fields are set once in the constructor. PackageAdapter
 * shows the title and price, and the price is a ready-made display string rather than an amount.
 */
package app.norvomex.texting.adapters;

/**
 * A credit package offered on the Buy Credits screen: its title, store SKU, display price and
 * whether it is a subscription.
 */
public class CreditPackage {
    private final String title;
    private final String sku;
    private final String price;
    private final boolean isSub;

    public CreditPackage(String title, String sku, String price, boolean isSub) {
        this.title = title;
        this.sku = sku;
        this.price = price;
        this.isSub = isSub;
    }

    public String getTitle() {
        return title;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public boolean isSubscription() {
        return isSub;
    }
}
