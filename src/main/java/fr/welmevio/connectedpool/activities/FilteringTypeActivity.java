/*
 * Lets the user pick a daily adjustment for one pool program of the pool controller, kept as
 * adaptOffset in that program's cached programming. onCreate reads the program index from saved
 * state or the launching intent, resolves the controller and builds a one-section list of the nine
 * adjustment values. Each row shows a checkmark when its value equals the cached adaptOffset.
 * Tapping a different value writes it into the cache and closes the screen. Updates from the
 * controller refresh the list and show or hide the module update popup depending on whether the
 * cache still differs from the device.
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

public class FilteringTypeActivity extends WFBLActivity {

    private CurvesView curvesView;
    private FloatingActionButton mSendButton;
    private RecyclerView recyclerView;
    private AdaptOffsetRecyclerViewAdapter recyclerViewAdapter;
    private int programIndex;
    private Product device;

    /**
     * Row position indexes this array directly, in this order. The label divides each value by 60,
     * so -180 shows as -3 followed by the compactHour string, and 0 shows the none string instead.
     */
    private int availableAjustments[] = new int[] {
            - 240,
            - 180,
            - 120,
            -  60,
            0,
            60,
            120,
            180,
            240
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filtering_type_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = findViewById(R.id.sendButton);
        // The send button stays hidden here because a choice is applied to the cache on tap, and
        // onClickTransmit does nothing.
        mSendButton.setVisibility(View.GONE);

        // Saved state wins over the intent so the chosen program survives recreation, and both
        // fall back to 0. The value must be a valid index into the cached mPrograms array, since
        // binding reads mPrograms[programIndex] without a check.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // Without a pool controller there is no device cache to read, so the activity closes
        // before the list is built, and recyclerViewAdapter stays null.
        device = connectedPool.getPoolController();
        if (device == null) {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.dailyAjust));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onBackPressed(); }
        });

        recyclerView = findViewById(R.id.recyclerView);

        // Created only after device is known to be non-null, because every row bind reads the
        // device cache for that device.
        recyclerViewAdapter = new AdaptOffsetRecyclerViewAdapter((FilteringTypeActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // Covers the case where onCreate returned early and no adapter was created.
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    @Override
    protected void handleDeviceUpdate(Product deviceUpdated) {

        if (!isResumed) {
            // No need to update if this activity is not resumed.
            return;
        }

        if (device == null || !device.equals(deviceUpdated)) {
            // No need to update if the updated device does not correspond to the one we are interested in.
            return;
        }

        // The popup is hidden only when neither the configuration nor the programming in the cache
        // differs from the updated device; any difference shows it.
        if (!DataManager.getInstance().getDeviceCache(deviceUpdated).isConfigurationDifferent(deviceUpdated) &&
                !DataManager.getInstance().getDeviceCache(deviceUpdated).isProgrammingDifferent(deviceUpdated)) {
            App.getInstance().hideModuleUpdatePopup();
        } else {
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        }

        // Rebinds the rows so the checkmark follows the current cached adaptOffset.
        updateUI();
    }

    private class AdaptOffsetRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public AdaptOffsetRecyclerViewAdapter(FilteringTypeActivity activity) {

            // A single section keyed "0" with an empty header title holds every row.
            addSection(String.valueOf(0), new AdaptOffsetSection(activity, "", 0));
        }

        public void update() {
            // Rebinds every row; each row is rebuilt from availableAjustments and the cache, so no
            // per-item change tracking is needed.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Declared static, so it reaches the activity's private device, programIndex and
     * availableAjustments through the activity reference passed to it.
     */
    static class AdaptOffsetSection extends Section {

        FilteringTypeActivity activity;
        String title;
        int index;

        public AdaptOffsetSection(FilteringTypeActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        /**
         * One row per entry of availableAjustments, nine in all.
         */
        @Override
        public int getContentItemsTotal() { return activity.availableAjustments.length; }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) { return new HeaderViewHolder(view); }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemViewType) {
            return new AdaptOffsetViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            AdaptOffsetViewHolder viewHolder = (AdaptOffsetViewHolder) holder;

            // Fetched again at each bind, so a row reflects the cache as it is now; the click
            // listener below keeps this program object and this row's value.
            PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];
            int ajustment = activity.availableAjustments[position];

            if(ajustment == 0) {
                viewHolder.tvTitle.setText(activity.getString(R.string.none));
            } else {
                viewHolder.tvTitle.setText(String.valueOf(ajustment / 60) + activity.getString(R.string.compactHour));
            }

            // Marks the cached value: exactly one row shows the checkmark when adaptOffset is one
            // of the nine values, and none does otherwise.
            if (ajustment == programCache.adaptOffset) {
                viewHolder.ivAlert.setVisibility(View.VISIBLE);
            }else{
                viewHolder.ivAlert.setVisibility(View.INVISIBLE);
            }

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the value already selected does nothing and leaves the screen open.
                    // A new value is written only into the cached program, and the activity then
                    // finishes with the reverse transition.
                    if (programCache.adaptOffset != ajustment) {
                        programCache.adaptOffset = ajustment;
                        activity.finish();
                        activity.overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                    }
                }
            });
        }

        /**
         * Every row uses the same item layout, so one view type is enough.
         */
        @Override
        public int getItemViewTypeForPosition(int index) { return 0; }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        /**
         * An inner, non-static class of the section, so its constructor can use the section's
         * activity field to load and tint the checkmark.
         */
        class AdaptOffsetViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public AdaptOffsetViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                // mutate gives this drawable its own state, so the primary-color tint stays on
                // this row's checkmark and does not carry over to other users of the same
                // resource.
                Drawable checkmark = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                checkmark.mutate();
                checkmark.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(checkmark);

                // The product image and status text of the list item layout are not used here;
                // only the title and checkmark show.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);

                // Starts hidden; onBindItemViewHolder then sets it to VISIBLE or INVISIBLE.
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Left empty because a selection is applied on tap and the send button is hidden.
     */
    @Override
    public void onClickTransmit(View v) { }
}
