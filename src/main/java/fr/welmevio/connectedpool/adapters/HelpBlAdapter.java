/*
 * Builds a filtered, sorted copy of the nearby product list and renders each entry as a row with
 * its name, its type or category, and a signal icon. filterDevices rebuilds mShownDevices from
 * mNearbyDevices at construction and on every notifyDataSetChanged. It keeps the wanted
 * manufacturer types, drops the device being replaced, and sorts by RSSI level, highest first.
 * getCount, getItem and getView read only the filtered list, and a tap hands the row's Product to
 * HelpBlActivity.handleListClick.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * The devices found nearby over Bluetooth that can be set up here: those of the wanted types,
 * nearest first, without the device being replaced. Tapping one starts its setup.
 * The list follows the nearby list it was given; notifyDataSetChanged refreshes it.
 */
public class HelpBlAdapter extends BaseAdapter {

    private final Context mContext;
    private final int mLayoutResourceId;
    /**
     * Read under its own lock during filtering. The lock only helps against writers that
     * synchronize on this same list object.
     */
    private final ArrayList<Product> mNearbyDevices;
    private final ArrayList<Integer> mTypes;
    private final boolean mReplacingDevice;
    /** The category being set up, when the screen was opened for one. */
    private final Product.ProductCategory mProductCategory;

    private final ArrayList<Product> mShownDevices = new ArrayList<>();

    public HelpBlAdapter(Context context, int layoutResourceId, ArrayList<Product> nearbyDevices, ArrayList<Integer> types, boolean replacingDevice, Product.ProductCategory productCategory) {
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mNearbyDevices = nearbyDevices;
        // A null types list becomes empty, so every device is filtered out instead of throwing.
        mTypes = types != null ? types : new ArrayList<Integer>();
        mReplacingDevice = replacingDevice;
        mProductCategory = productCategory;
        filterDevices();
    }

    @Override
    public void notifyDataSetChanged() {
        // Refiltering before the base call makes the ListView read counts and items from the
        // refreshed list. Without it, devices found later would never appear.
        filterDevices();
        super.notifyDataSetChanged();
    }

    private void filterDevices() {
        mShownDevices.clear();
        // A serial number is excluded only when replacing and the context is a BaseActivity. In
        // any other case no device is hidden.
        Product replacedDevice = (mReplacingDevice && mContext instanceof BaseActivity) ? ((BaseActivity) mContext).deviceToReplace : null;

        synchronized (mNearbyDevices) {
            for (Product product : mNearbyDevices) {
                int type = product.manufacturerData.getType();
                if (!mTypes.contains(type)) continue;
                // Matched by serial number, so the replaced device is hidden even when the scan
                // produced a different Product object for it.
                if (replacedDevice != null && replacedDevice.manufacturerData.getSN().equals(product.manufacturerData.getSN())) continue;
                mShownDevices.add(product);
            }
        }
        // Nearest first.
        Collections.sort(mShownDevices, new Comparator<Product>() {
            @Override
            public int compare(Product first, Product second) {
                // The arguments are swapped to sort in descending order. For example, first at
                // level 1 and second at level 3 gives Integer.compare(3, 1) = 1, so the level 3
                // device comes first.
                return Integer.compare(second.generalData.getRssi(), first.generalData.getRssi());
            }
        });
    }

    @Override
    public int getCount() {
        return mShownDevices.size();
    }

    @Override
    public Product getItem(int position) {
        return mShownDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever refiltering reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Holder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
            holder = new Holder();
            holder.tvTitle = row.findViewById(R.id.titleTextView);
            holder.tvInfo = row.findViewById(R.id.infoTextView);
            holder.ivRssi = row.findViewById(R.id.productImageView);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        final Product product = mShownDevices.get(position);

        // A device already known by the app shows the name given to it.
        String name = product.generalData.getName();
        // Uses the app's stored copy of this device. The advertised name stays when there is no
        // stored copy or its name is null or empty.
        Product known = DataManager.getInstance().getDevice(product);
        if (known != null && known.generalData.getName() != null && !known.generalData.getName().isEmpty()) {
            name = known.generalData.getName();
        }
        if (holder.tvTitle != null) holder.tvTitle.setText(name);

        if (holder.tvInfo != null) {
            // A device set up as part of a category (e.g. the controller of a distribution board)
            // is shown as that category.
            String info = mProductCategory != null ? mProductCategory.getDisplayName() : Product.getDisplayName(product.manufacturerData.getType());
            if (product.communicationData.communicationMode == CommunicationData.CommunicationMode.DFU) {
                info += " - " + mContext.getString(R.string.ui_updateMode);
            }
            holder.tvInfo.setText(info);
        }

        if (holder.ivRssi != null) {
            // The drawable is resolved by name at run time: a level of 3 looks up "rssi3", and
            // Locale.US keeps the digits ASCII. A level with no drawable gives 0, so the icon
            // turns invisible but keeps its space.
            int rssiDrawable = mContext.getResources().getIdentifier(String.format(Locale.US, "rssi%d", product.generalData.getRssi()), "drawable", mContext.getPackageName());
            if (rssiDrawable != 0) {
                holder.ivRssi.setImageResource(rssiDrawable);
                holder.ivRssi.setVisibility(View.VISIBLE);
            } else {
                holder.ivRssi.setVisibility(View.INVISIBLE);
            }
        }

        // A new listener is made on each bind and captures this position's product, so a recycled
        // row never acts on the device it showed before. Taps do nothing when the context is not a
        // HelpBlActivity.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext instanceof HelpBlActivity) {
                    ((HelpBlActivity) mContext).handleListClick(product);
                }
            }
        });
        return row;
    }

    private static class Holder {
        TextView tvTitle;
        TextView tvInfo;
        ImageView ivRssi;
    }
}
