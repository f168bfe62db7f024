/*
 * Shows a one-row list whose row carries the localized demo text in the primary color, with the
 * info text and both images hidden. getCount and getItem fix the content, so anything held by the
 * underlying ArrayAdapter list is never shown, and taps are left to the screen that owns the list.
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

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;

/**
 * The single row that starts a demonstration of the product being set up, for users without the
 * device at hand. The screen handles the tap.
 */
public class DemoListAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    private final int mLayoutResourceId;

    public DemoListAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
    }

    @Override
    public int getCount() {
        // Fixed at one row whatever the ArrayAdapter list holds, which is never read.
        return 1;
    }

    @Override
    public String getItem(int position) {
        // Position is ignored, since the single row always shows the same string.
        return mContext.getString(R.string.ui_tryDemo);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            // The context must be an Activity, or the first inflation throws ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(mLayoutResourceId, parent, false);
        }
        TextView title = row.findViewById(R.id.titleTextView);
        if (title != null) {
            title.setText(getItem(position));
            title.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
        }
        // Only the title is used in this row.
        hide(row.findViewById(R.id.infoTextView));
        hide(row.findViewById(R.id.productImageView));
        hide(row.findViewById(R.id.alertImageView));
        return row;
    }

    /**
     * The null check lets the same layout be used even when it lacks one of these views.
     */
    private static void hide(View view) {
        if (view != null) view.setVisibility(View.GONE);
    }
}
