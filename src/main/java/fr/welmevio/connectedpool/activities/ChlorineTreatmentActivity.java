/*
 * Asks the user whether to do the regular chlorine treatment today and sends the answer to the
 * server. The two answers appear as buttons in a one-section recycler list. Tapping one calls back
 * into the activity, which builds a JSON body with the pool's remote identifier and the answer,
 * shows a busy state and posts it through Networking. On success a check popup is shown and the
 * screen closes once it is dismissed; on failure a cross popup reports that the internet is
 * unavailable. Each resume refreshes the header with the pool's water treatment type.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChlorineTreatmentActivity extends WFBLActivity {
    private Button button;
    private LottieAnimationView imageView;
    private AutofitTextView titleTextView;
    private RecyclerView recyclerView;
    private ChlorineTreatmentRecyclerViewAdapter recyclerViewAdapter;
    private CurvesView curvesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chlorine_treatment_activity);
        this.titleTextView = findViewById(R.id.titleTextView);
        this.imageView = findViewById(R.id.imageView);
        this.button = findViewById(R.id.button);
        this.recyclerView = findViewById(R.id.recyclerView);
        // The adapter keeps this activity so each answer row can call handleAnwerClick; the cast
        // throws ClassCastException if mThisActivity is not this activity type.
        this.recyclerViewAdapter = new ChlorineTreatmentRecyclerViewAdapter((ChlorineTreatmentActivity) this.mThisActivity);
        this.recyclerView.setAdapter(this.recyclerViewAdapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // The layout's own button and animation stay hidden; the answers are offered only through
        // the recycler list.
        this.button.setVisibility(View.GONE);
        this.imageView.setVisibility(View.GONE);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        this.curvesView = findViewById(R.id.blueCurves);
        this.curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        this.mEnteteTextView = findViewById(R.id.enteteTextView);
        // Generic header; updateUI replaces it with the treatment type once a pool is known.
        this.mEnteteTextView.setText(getString(R.string.waterTreatment));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChlorineTreatmentActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the header and list reflect the current pool each time the
        // screen returns.
        this.updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        // With no pool the header keeps the generic text set in onCreate.
        if (this.connectedPool != null) {
            this.mEnteteTextView.setText(getString(R.string.yourXTreatment, this.connectedPool.getWaterTreatmentType().toString()));
        }
        this.titleTextView.setText(getString(R.string.doYouWantToDoYourRegularTreatmentToday));
        // The answer rows are fixed, so this only rebinds the two buttons.
        this.recyclerViewAdapter.update();
    }

    /**
     * index is the row position in the answers section: 0 sends "yes" and 1 sends "no"; any other
     * value sends only the pool key.
     */
    public void handleAnwerClick(final int index) {
        // Without a pool there is no identifier to send, so the tap is ignored.
        if (this.connectedPool == null) {
            return;
        }
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("pool", this.connectedPool.getRemoteIdentifier());
            switch (index) {
                case 0:
                    jsonData.put("answer", "yes");
                    break;
                case 1:
                    jsonData.put("answer", "no");
                    break;
            }
        } catch (JSONException e) {
        }
        // Busy is shown before the request, and each callback clears it before showing its popup.
        showBusy(true);
        Networking.reinitChlorineRegularTreatment(jsonData, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                // The activity finishes only when the popup runs its completion runnable, so the
                // user sees the confirmation first.
                App.getInstance().getInfoManager().showPopupCheck(ChlorineTreatmentActivity.this.mThisActivity, "", new Runnable() {
                    @Override
                    public void run() {
                        ChlorineTreatmentActivity.this.finish();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(ChlorineTreatmentActivity.this.mThisActivity, ChlorineTreatmentActivity.this.getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Holds a single answers section registered under the key "1".
     */
    private class ChlorineTreatmentRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        ChlorineTreatmentActivity activity;

        public ChlorineTreatmentRecyclerViewAdapter(ChlorineTreatmentActivity activity) {
            this.activity = activity;
            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Section of button rows whose clicks are forwarded to the owning activity.
     */
    static class AnswersSection extends Section {
        ChlorineTreatmentActivity activity;

        int index;

        public AnswersSection(ChlorineTreatmentActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Fixed two rows: yes and no.
            return 2;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // Both rows share one view type and the step_by_step_button_listitem layout.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder itemHolder = (AnswersViewHolder) holder;
            // Row position doubles as the answer index, so this order must match the switch in
            // handleAnwerClick.
            switch (position) {
                case 0:
                    itemHolder.tvTitle.setText(R.string.yes);
                    break;
                case 1:
                    itemHolder.tvTitle.setText(R.string.no);
                    break;
            }
            // The listener is set again on every bind, so a recycled holder always reports the
            // position of the row it now shows.
            itemHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button tvTitle;

            public AnswersViewHolder(View itemView) {
                super(itemView);
                // tvTitle holds the Button with id button from the item layout; its text is the
                // answer label.
                this.tvTitle = itemView.findViewById(R.id.button);
            }
        }
    }
}
