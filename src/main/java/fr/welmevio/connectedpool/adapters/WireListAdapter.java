/*
 * Lists the time slots of a fixed RelaySlot array. getCount counts the slots that are not reset
 * and adds one trailing row while a reset slot remains. getView indexes the array directly by
 * position. A used slot shows its time and days in black, and a reset slot shows as the add row in
 * the primary color.
 */
package fr.welmevio.connectedpool.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;

/**
 * The time slots of a lighting line: one row per slot in use (times and days), then one row to add
 * a slot while a free one remains. The slots are expected sorted, used ones first, so that a row's
 * position is also its slot index.
 */
public class WireListAdapter extends ArrayAdapter<RelaySlot> {

    private final Context mContext;
    private final int mLayoutResourceId;
    private final RelaySlot[] mSlots;

    public WireListAdapter(Context context, int layoutResourceId, RelaySlot[] slots) {
        super(context, layoutResourceId, slots);
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mSlots = slots;
    }

    private int usedSlots() {
        int used = 0;
        for (RelaySlot slot : mSlots) {
            // Counts every non-reset slot wherever it sits in the array, not only a leading run.
            if (!slot.isReset()) used++;
        }
        return used;
    }

    @Override
    public int getCount() {
        int used = usedSlots();
        // For example, 3 used slots out of 4 give 4 rows, and the fourth lands on the reset slot
        // at index 3. With all 4 used, no add row is shown.
        return used < mSlots.length ? used + 1 : used;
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
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // The position maps straight to the array. With unsorted slots, a reset slot at index 1
        // would appear as an add row between used ones, and a used slot past the count would not
        // appear.
        RelaySlot slot = mSlots[position];
        if (!slot.isReset()) {
            if (holder.tvTitle != null) {
                holder.tvTitle.setText(slot.getTimeStringRepresentation(mContext));
                // Color and visibility are set in both branches because a recycled row can move
                // between a slot row and the add row.
                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.blackcolor));
            }
            if (holder.tvInfo != null) {
                holder.tvInfo.setText(slot.getDaysStringMediumRepresentation(mContext));
                holder.tvInfo.setVisibility(View.VISIBLE);
            }
        } else {
            if (holder.tvTitle != null) {
                holder.tvTitle.setText(mContext.getString(R.string.addATimeSlot));
                holder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
            }
            if (holder.tvInfo != null) holder.tvInfo.setVisibility(View.GONE);
        }
        return row;
    }

    private static class Holder {
        TextView tvTitle;
        TextView tvInfo;
    }
}
