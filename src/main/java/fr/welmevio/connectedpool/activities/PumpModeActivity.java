/*
 * Offers the rules a pool program can follow and stores the chosen one in the cached program at
 * programIndex. The list of offered rules is built once in onCreate. Each row shows a checkmark on
 * the rule the cache currently holds, and tapping a different rule writes it, recomputes the
 * micro-filtering values and closes the screen. Device updates refresh the list and show or hide
 * the module update popup, depending on whether the cache differs from the device.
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
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

/**
 * Picks how the filtration follows its auto mode (the program rule): time slots, water
 * temperature, or time slots with their own speeds on a variable speed pump. The choice is written
 * into the cached program only; PoolProgramActivity sends it.
 */
public class PumpModeActivity extends WFBLActivity {

    private CurvesView curvesView;
    private RecyclerView recyclerView;
    private PumpModeRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Index into the cached mPrograms array of the program being edited; defaults to 0.
     */
    private int programIndex;

    /**
     * Row order follows this list: time slots, then temperature, then variable speed when it is
     * offered, so there are 2 or 3 rows.
     */
    private ArrayList<PoolProgramming.PoolProgram.PoolProgramRule> availableRules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pump_mode);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Saved state wins over the intent, so a recreated screen keeps editing the same program.
        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        } else if (getIntent() != null) {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // The screen always works on the pool controller, whatever device the base class set, and
        // closes if there is none.
        device = connectedPool.getPoolController();
        if (device == null) {
            finish();
            return;
        }

        // The variable speed rule is offered only to controllers driving a variable speed pump.
        availableRules.add(PoolProgramming.PoolProgram.PoolProgramRule.timeSlots);
        availableRules.add(PoolProgramming.PoolProgram.PoolProgramRule.temperature);
        if (device.usesVariableSpeedPump()) {
            availableRules.add(PoolProgramming.PoolProgram.PoolProgramRule.variableSpeed);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.mode));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onBackPressed(); }
        });

        recyclerView = findViewById(R.id.recyclerView);
        recyclerViewAdapter = new PumpModeRecyclerViewAdapter((PumpModeActivity) mThisActivity);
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
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void handleDeviceUpdate(Product deviceUpdated) {
        // Only updates for this controller, received while resumed, are handled.
        if (!isResumed || device == null || !device.equals(deviceUpdated)) {
            return;
        }

        // The popup is hidden only when the cache matches the device in both configuration and
        // programming; any difference in either one shows it.
        if (!DataManager.getInstance().getDeviceCache(deviceUpdated).isConfigurationDifferent(deviceUpdated) &&
                !DataManager.getInstance().getDeviceCache(deviceUpdated).isProgrammingDifferent(deviceUpdated)) {
            App.getInstance().hideModuleUpdatePopup();
        } else {
            App.getInstance().showModuleUpdatePopup(mThisActivity);
        }

        updateUI();
    }

    /**
     * A new rule changes which outputs need micro-filtering, so those values are recomputed on the
     * cache before the screen closes.
     */
    private void onRuleSelected(PoolProgramming.PoolProgram.PoolProgramRule rule) {
        PoolProgramming poolProgrammingCache = DataManager.getInstance().getDeviceCache(device).poolProgramming;
        // Tapping the rule already in use does nothing, and the screen stays open.
        if (poolProgrammingCache.mPrograms[programIndex].rule != rule) {
            poolProgrammingCache.mPrograms[programIndex].rule = rule;
            // Must run after the rule is set, since the recomputed values depend on it.
            poolProgrammingCache.setupMicroFilteringValues();
            finish();
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
        }
    }

    private class PumpModeRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public PumpModeRecyclerViewAdapter(PumpModeActivity activity) {
            // A single section with an empty header holds all the rule rows.
            addSection(String.valueOf(0), new RuleSection(activity, "", 0));
        }
    }

    static class RuleSection extends Section {

        PumpModeActivity activity;
        String title;
        int index;

        public RuleSection(PumpModeActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() { return activity.availableRules.size(); }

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
            return new RuleViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            RuleViewHolder viewHolder = (RuleViewHolder) holder;

            // The position indexes availableRules directly, so rows and rules share one order.
            final PoolProgramming.PoolProgram.PoolProgramRule rule = activity.availableRules.get(position);
            // Read from the cache at each bind, so the checkmark follows whatever rule the cache
            // holds when the list is refreshed.
            PoolProgramming.PoolProgram programCache = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            viewHolder.tvTitle.setText(rule.toString());
            // INVISIBLE rather than GONE keeps the checkmark's space, so the titles stay aligned.
            viewHolder.ivAlert.setVisibility(programCache.rule == rule ? View.VISIBLE : View.INVISIBLE);

            viewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onRuleSelected(rule);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int index) { return 0; }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class RuleViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public RuleViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                // mutate() gives this holder its own drawable, so tinting it does not change the
                // checkmark wherever else it is used.
                Drawable checkmark = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                checkmark.mutate();
                checkmark.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(checkmark);

                // The product image and status text are never shown here; the checkmark starts
                // hidden and the bind decides whether it appears.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
