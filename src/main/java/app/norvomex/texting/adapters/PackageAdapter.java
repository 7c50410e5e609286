/*
 * Binds each CreditPackage of the given list to a package_list_item row that shows its title and
 * price.
 */
package app.norvomex.texting.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.norvomex.texting.R;

import java.util.List;

/**
 * Credit package rows from R.layout.package_list_item: the title and the price.
 */
public class PackageAdapter extends ArrayAdapter<CreditPackage> {
    private final LayoutInflater inflater;

    public PackageAdapter(Context context, List<CreditPackage> packages) {
        // Resource 0 is unused because getView inflates its own layout; ArrayAdapter keeps the
        // passed list as its data.
        super(context, 0, packages);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both texts are set on every bind, so no old values
        // stay.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.package_list_item, parent, false);

        CreditPackage item = getItem(position);
        ((TextView) convertView.findViewById(R.id.package_title)).setText(item.getTitle());
        ((TextView) convertView.findViewById(R.id.package_price)).setText(item.getPrice());
        return convertView;
    }
}
