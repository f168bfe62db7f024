/*
 * Renders each Hotspot held by the ArrayAdapter as a row with its SSID, a security text and a lock
 * icon. isOpen decides both what the info line says and whether the lock is shown.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.http.Hotspot;

/**
 * The Wi-Fi networks seen by a relay: name, and whether a password is needed. The list follows
 * the hotspot list it was given; notifyDataSetChanged refreshes it.
 */
public class SSIDAdapter extends ArrayAdapter<Hotspot> {

    private final Context mContext;
    private final int mLayoutResourceId;

    public SSIDAdapter(Context context, int layoutResourceId, ArrayList<Hotspot> hotspots) {
        super(context, layoutResourceId, hotspots);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
    }

    /**
     * Networks whose security is "SANS" or "NONE" need no password.
     */
    private static boolean isOpen(Hotspot hotspot) {
        // This is a substring match. Any security text containing SANS or NONE counts as open,
        // while a null security counts as needing a password.
        return hotspot.mSecurite != null && (hotspot.mSecurite.contains("SANS") || hotspot.mSecurite.contains("NONE"));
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
            holder.ivLock = row.findViewById(R.id.productImageView);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        Hotspot hotspot = getItem(position);
        // A null item returns the row without binding it, so a recycled row keeps the content it
        // had.
        if (hotspot == null) return row;

        if (holder.tvTitle != null) holder.tvTitle.setText(hotspot.mSSID);
        boolean open = isOpen(hotspot);
        if (holder.tvInfo != null) {
            // A secured network shows its raw security string, or an empty text when that string
            // is null.
            holder.tvInfo.setText(open ? mContext.getString(R.string.ui_openNetwork) : (hotspot.mSecurite != null ? hotspot.mSecurite : ""));
        }
        if (holder.ivLock != null) {
            // The icon is set on every bind because the same image view is shared by recycled
            // rows.
            holder.ivLock.setImageResource(android.R.drawable.ic_lock_lock);
            // INVISIBLE rather than GONE keeps the icon's space in the row on open networks.
            holder.ivLock.setVisibility(open ? View.INVISIBLE : View.VISIBLE);
        }
        return row;
    }

    private static class Holder {
        TextView tvTitle;
        TextView tvInfo;
        ImageView ivLock;
    }
}
