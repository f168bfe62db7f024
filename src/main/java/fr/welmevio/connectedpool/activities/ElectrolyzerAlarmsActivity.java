/*
 * Shows a list of alarm names passed in as a JSON array string. The array comes from saved state
 * if present, otherwise from the intent extra "alarms". It is written back as a string in
 * onSaveInstanceState so it survives recreation. A single card-style section turns each array
 * entry into one row with only its title visible.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class ElectrolyzerAlarmsActivity extends WFBLActivity {

    /**
     * Parsed once in onCreate; a parse failure is caught silently and leaves the field unset.
     */
    private JSONArray alarms;
    private RecyclerView recyclerView;
    private CurvesView curvesView;
    private AdaptModeRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.electrolyzer_alarms_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //displays the return arrow
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Saved state takes precedence over the intent extra.
        if (savedInstanceState != null) {
            try {
                alarms = new JSONArray(savedInstanceState.getString("alarms"));
            } catch (JSONException e) {}
        } else {
            if (getIntent() != null) {
                try {
                    alarms = new JSONArray(getIntent().getStringExtra("alarms"));
                } catch (JSONException e) {}
            }
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.alarms));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new AdaptModeRecyclerViewAdapter((ElectrolyzerAlarmsActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // Switches the adapter's sections to its cardview mode once the adapter is attached.
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as the array's JSON text, so onCreate parses it back the same way as the intent
        // extra.
        outState.putString("alarms", alarms.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the list each time the screen comes back to the foreground.
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    /**
     * Holds one AlarmsSection under key "0". update refreshes through the activity's field, which
     * is this same adapter.
     */
    private class AdaptModeRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public AdaptModeRecyclerViewAdapter(ElectrolyzerAlarmsActivity activity) {
            // Add your Sections
            addSection(String.valueOf(0), new AlarmsSection(activity, "", 0));
        }

        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    static class AlarmsSection extends Section {
        ElectrolyzerAlarmsActivity activity;
        String title;
        int index;

        public AlarmsSection(ElectrolyzerAlarmsActivity activity, String title, int index) {
            // Header and row layouts are given separately; the header shows the empty title.
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One row per array entry, so an empty array gives an empty section.
            return activity.alarms.length();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type_view) {
            return new AlarmsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AlarmsViewHolder itemHolder = (AlarmsViewHolder) holder;

            try {
                // Android's org.json getString turns a non-string entry into its text. If the read
                // throws, the recycled row keeps its previous title.
                String name = activity.alarms.getString(position);
                itemHolder.tvTitle.setText(name);
            } catch (JSONException e) {}

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        class AlarmsViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;
            private final TextView tvStatus;
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final LinearLayout container;

            public AlarmsViewHolder(View itemView) {
                super(itemView);
                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // mutate gives this holder its own drawable state, so the tint does not spread to
                // other uses of the checkmark resource.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(drawable);

                // The product image, status text and alert icon are all hidden, so each row shows
                // only the alarm title.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
