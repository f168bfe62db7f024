/*
 * Lists the temperature schedule presets that DataManager reports as available for one program,
 * and opens the schedule editor on the one picked. The program and schedule indexes come from the
 * intent or the saved state and are passed on unchanged. The chosen preset goes along as a JSON
 * string in the "selectedPreset" extra. Each resume requests presets through Networking and
 * redraws at once and again from the request's callbacks. updateUI rebuilds presetsList, which the
 * single section reads for its row count and titles.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.json.JSONObject;

public class TemperatureSchedulePresetsListActivity extends WFBLActivity {
    private Product device;
    private int programIndex;
    private int scheduleIndex;

    private JSONObject selectedPreset;
    /**
     * The presets for the current program, replaced on each updateUI; CustomSection reads it
     * directly, so it must not be null when the adapter binds.
     */
    private ArrayList<JSONObject> presetsList;
    private RecyclerView recyclerView;
    private TemperatureSchedulesListRecyclerViewAdapter recyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.temperature_schedule_presets_list_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.addASchedule));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        device = connectedPool.getPoolController();

        if (savedInstanceState != null) {
            programIndex = savedInstanceState.getInt("programIndex", 0);
            scheduleIndex = savedInstanceState.getInt("scheduleIndex", 0);
        } else {
            if (getIntent() != null) {
                programIndex = getIntent().getIntExtra("programIndex", 0);
                scheduleIndex = getIntent().getIntExtra("scheduleIndex", 0);
            }
        }

        // It is set to an empty list before the adapter is attached, so the first layout pass
        // counts zero rows instead of reading null.
        presetsList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new TemperatureSchedulesListRecyclerViewAdapter(DataManager.getInstance().getDeviceCache(device));
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        initRunnableStatusDetect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both callbacks redraw, so the list is refreshed whichever of them the request runs.
        Networking.getTemperatureSchedulesPresets(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });

        // An immediate redraw shows the presets already held in DataManager while the request is
        // still pending.
        updateUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the indexes are saved; the list is rebuilt by updateUI when onResume runs.
        outState.putInt("programIndex", programIndex);
        outState.putInt("scheduleIndex", scheduleIndex);
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        // The list is recomputed from DataManager on every redraw instead of being patched, so the
        // positions given to click listeners match the list bound in the same pass.
        presetsList = DataManager.getInstance().getAvailableTemperatureSchedulePresetsFor(DataManager.getInstance().getDeviceCache(device).poolProgramming.mPrograms[programIndex]);

        recyclerViewAdapter.update();
    }

    /**
     * index is the row's position within the section, which follows the order of presetsList.
     */
    private void onClickPreset(int index) {
        selectedPreset = presetsList.get(index);

        Intent i = new Intent(mThisActivity, TemperatureScheduleActivity.class);
        i.putExtra("programIndex", programIndex);
        i.putExtra("scheduleIndex", scheduleIndex);
        // The preset travels as JSON text, and TemperatureScheduleActivity parses it back into a
        // JSONObject.
        i.putExtra("selectedPreset", selectedPreset.toString());
        startActivity(i);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private class TemperatureSchedulesListRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        /**
         * Holds one section, keyed "0" and titled with the select-a-schedule string.
         */
        public TemperatureSchedulesListRecyclerViewAdapter(Product device) {
            this.addSection(String.valueOf(0), new CustomSection(((TemperatureSchedulePresetsListActivity) mThisActivity), getString(R.string.selectASchedule), 0));
        }

        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Header, preset rows and footer; only a section with index 0 has rows, one per entry of the
     * activity's presetsList.
     */
    static class CustomSection extends Section {
        TemperatureSchedulePresetsListActivity activity;
        String title;
        int index;

        public CustomSection(TemperatureSchedulePresetsListActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;

        }

        @Override
        public int getContentItemsTotal() {
            switch (index) {
                case 0:
                    // The row count follows presetsList; any other index gives no rows.
                    return activity.presetsList.size();
                default:
                    return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CenteredViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            CenteredViewHolder mHolder = (CenteredViewHolder) holder;

            if (index == 0) {
                // A preset without a name shows an empty title instead of failing.
                mHolder.tvTitle.setText(activity.presetsList.get(position).optString("name", ""));
                mHolder.tvInfo.setVisibility(View.GONE);

                mHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is fixed at bind time; updateUI always reports a full data
                        // change, so rows are rebound whenever the list is replaced.
                        activity.onClickPreset(position);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder mHolder = (HeaderViewHolder) holder;
            mHolder.tvTitle.setText(title);
            mHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            FooterViewHolder mHolder = (FooterViewHolder) holder;

        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public FooterViewHolder(View v) {
                super(v);
                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            }
        }

        class CenteredViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final View container;

            public CenteredViewHolder(View v) {
                super(v);

                // The rows reuse the pool programming list item with its image, switch and alert
                // hidden, which leaves only the title and the info text.
                v.findViewById(R.id.productImageView).setVisibility(View.GONE);
                v.findViewById(R.id.infoSwitch).setVisibility(View.GONE);
                v.findViewById(R.id.alertImageView).setVisibility(View.GONE);

                tvTitle = (TextView) v.findViewById(R.id.titleTextView);
                tvInfo = (TextView) v.findViewById(R.id.infoTextView);
                container = v.findViewById(R.id.container);
            }
        }
    }
}
