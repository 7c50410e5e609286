/*
 * Shows a fixed catalogue of credit packages in a list and hands taps to the billing flow.
 * onCreateView inflates the layout, fills the packages, then binds them to a PackageAdapter, so
 * populatePackages must run before setupList, and both must run after inflation. It then takes the
 * BillingHelper from the host activity and creates a PurchaseFinishedListener.
 * PackageItemClickListener reads adapter, billing and purchaseListener from this fragment when a
 * row is tapped. Analytics is started in onCreateView and stopped in onDestroy, and a view event
 * is tracked on each onStart.
 */
package app.norvomex.texting.buy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.norvomex.texting.Activities.DashboardActivity;
import app.norvomex.texting.R;
import app.norvomex.texting.adapters.CreditPackage;
import app.norvomex.texting.adapters.PackageAdapter;
import app.norvomex.texting.billing.BillingHelper;

import shared.app.core.Analytics;

import java.util.ArrayList;

public class BuyFragment extends Fragment {
    private View rootView = null;
    private ListView listView = null;

    private ArrayList<CreditPackage> packages = null;
    /**
     * Package-visible, like billing and purchaseListener, because PackageItemClickListener reads
     * these fields directly at tap time.
     */
    PackageAdapter adapter = null;

    BillingHelper.OnPurchaseFinishedListener purchaseListener;
    BillingHelper billing;

    public BuyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.getInstance().start(getActivity());

        rootView = inflater.inflate(R.layout.fragment_buy, container, false);

        // Order matters: setupList passes packages to the adapter, so the adapter would get null
        // if populatePackages ran afterwards.
        populatePackages();
        setupList();

        // The host must be a DashboardActivity or this cast throws. These two fields are set after
        // the click listener is attached, but taps are handled only after this method has returned
        // on the main thread.
        billing = ((DashboardActivity) getActivity()).getBillingHelper();
        purchaseListener = new PurchaseFinishedListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        Analytics.getInstance().stop(getActivity());
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.getInstance().track("View Buy Credits");
        Analytics.getInstance().logStep("Buy Credits");
    }

    /**
     * Rebuilds the list on every call. Every package is one-time because isSub stays false. Each
     * SKU ends with its credit count, for example "app.norvomex.25" for 25 credits. Prices are
     * fixed display strings.
     */
    public void populatePackages() {
        // A call after setupList replaces this field but leaves the adapter bound to the previous
        // list object.
        packages = new ArrayList<CreditPackage>();
        boolean isSub = false;

        packages.add(new CreditPackage("Package of 2 credits", "app.norvomex.2", "$0.99", isSub));
        packages.add(new CreditPackage("Package of 5 credits", "app.norvomex.5", "$1.99", isSub));
        packages.add(new CreditPackage("Package of 10 credits", "app.norvomex.10", "$2.99", isSub));
        packages.add(new CreditPackage("Package of 25 credits", "app.norvomex.25", "$6.99", isSub));
        packages.add(new CreditPackage("Package of 50 credits", "app.norvomex.50", "$11.99", isSub));
        packages.add(new CreditPackage("Package of 100 credits", "app.norvomex.100", "$19.99", isSub));
        packages.add(new CreditPackage("Package of 250 credits", "app.norvomex.250","$39.99", isSub));
        packages.add(new CreditPackage("Package of 500 credits", "app.norvomex.500", "$69.99", isSub));
        packages.add(new CreditPackage("Package of 1000 credits", "app.norvomex.1000","$99.99", isSub));
    }

    public void setupList() {
        listView = (ListView) rootView.findViewById(R.id.l_buy_list);

        adapter = new PackageAdapter(getActivity(), packages);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new PackageItemClickListener(this));
    }

}
