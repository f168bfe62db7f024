/*
 * Edits the output mask of one action of one input on the current device. onCreate calls
 * readIndexes and closes the screen when either index is out of range. It then takes the mask from
 * saved state or from the cache action. Each output row flips its bit in outputs and redraws the
 * list. readIndexes, getScreenTitle, addSections, getOutputsCount, getOutputName, getCacheInput
 * and onValidate are protected, so a subclass can replace any of them.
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
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Chooses the outputs one action of an input drives (bit n of the action's mask for output n).
 * Done writes the mask into the device cache; the screen that opened this one sends it.
 */
public class InputOutputsActionActivity extends WFBLActivity {

    private CurvesView curvesView;
    private TextView mOptionTextView;
    private RecyclerView recyclerView;
    protected SectionedRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Index into the cache's mInputs and into that input's inputOutputsActions. onCreate checks
     * both ranges before either is used.
     */
    protected int inputIndex;
    protected int actionIndex;
    /**
     * The mask being edited; it reaches the cache on Done.
     */
    protected int outputs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_outputs_action);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // This must run before the range check below, which reads both indexes.
        readIndexes(savedInstanceState);

        // The order of the || terms matters: getCacheInput indexes mInputs, so inputIndex is
        // checked before actionIndex reads that input's actions array.
        if (device == null
                || inputIndex < 0 || inputIndex >= DataManager.getInstance().getDeviceCache(device).inputsData.mInputs.length
                || actionIndex < 0 || actionIndex >= getCacheInput().inputOutputsActions.length) {
            finish();
            return;
        }

        // A recreated screen keeps the mask not yet validated; a fresh screen starts from the
        // action's stored outputs.
        if (savedInstanceState != null) {
            outputs = savedInstanceState.getInt("outputs", 0);
        } else {
            outputs = getCacheInput().inputOutputsActions[actionIndex].outputs;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getScreenTitle());

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidate();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewAdapter = new ActionRecyclerViewAdapter();
        // Sections are added before the adapter is attached to the list.
        addSections(recyclerViewAdapter);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    /**
     * Saved state wins over the intent. A missing key gives 0, which the range check in onCreate
     * then tests.
     */
    protected void readIndexes(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            inputIndex = savedInstanceState.getInt("inputIndex", 0);
            actionIndex = savedInstanceState.getInt("actionIndex", 0);
        } else if (getIntent() != null) {
            inputIndex = getIntent().getIntExtra("inputIndex", 0);
            actionIndex = getIntent().getIntExtra("actionIndex", 0);
        }
    }

    protected String getScreenTitle() {
        return getString(R.string.action);
    }

    /**
     * One section under the key "Outputs", titled with the input's name.
     */
    protected void addSections(SectionedRecyclerViewAdapter adapter) {
        adapter.addSection("Outputs", new OutputsSection(this, getInputName(), 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("inputIndex", inputIndex);
        outState.putInt("actionIndex", actionIndex);
        // The mask is saved with the indexes, so edits not yet validated survive recreation.
        outState.putInt("outputs", outputs);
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

    /**
     * There is no bounds check here; callers rely on the ranges onCreate already checked.
     */
    protected Input getCacheInput() {
        return DataManager.getInstance().getDeviceCache(device).inputsData.mInputs[inputIndex];
    }

    /**
     * The input's own name, else its equipment label, else its sensor type label.
     */
    private String getInputName() {
        Input input = getCacheInput();
        if (input.getName() != null && !input.getName().isEmpty())
            return input.getName();
        return getString(input.metadata.equipmentType != InputMetaData.EquipmentType.undefined ? input.metadata.equipmentType.getLabel() : input.getType().getLabel());
    }

    /**
     * Lighting products drive their relay lines, pool controllers their programs' outputs.
     */
    protected int getOutputsCount() {
        // Taking the smaller of the declared output count and the array length keeps getOutputName
        // inside the array: with 4 declared outputs and 6 lines, 4 rows show. Any other kind of
        // product gets 0 rows.
        Product cache = DataManager.getInstance().getDeviceCache(device);
        if (device.isLightingProduct())
            return Math.min(cache.manufacturerData.getNbOut(), cache.lightingData.mLines.length);
        if (device.isPoolProgrammingProduct())
            return Math.min(cache.manufacturerData.getNbOut(), cache.poolProgramming.mPrograms.length);
        return 0;
    }

    protected String getOutputName(int index) {
        Product cache = DataManager.getInstance().getDeviceCache(device);
        // The name starts empty, so a product of neither kind, or a null or empty name, falls back
        // to the output label with a 1-based number: index 2 gives that label followed by 3.
        String name = "";
        if (device.isLightingProduct()) {
            RelayLine line = cache.lightingData.mLines[index];
            name = line.getName();
        } else if (device.isPoolProgrammingProduct()) {
            PoolProgramming.PoolProgram program = cache.poolProgramming.mPrograms[index];
            // An unnamed program that is not reset shows its default name; a reset program with no
            // name takes the numbered label below.
            name = program.mName.isEmpty() && !program.isReset() ? program.getDefaultName() : program.mName;
        }
        if (name == null || name.isEmpty())
            name = getString(R.string.output) + " " + (index + 1);
        return name;
    }

    private void onOutputClick(int index) {
        // XOR flips one bit: outputs 5 (binary 101) with index 1 becomes 7 (111), and index 2 then
        // gives 3 (011).
        outputs ^= (1 << index);
        updateUI();
    }

    protected void onValidate() {
        // This is the only place in this class where the mask is written to the cache action.
        getCacheInput().inputOutputsActions[actionIndex].outputs = outputs;
        finish();
        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }

    /**
     * Holds no sections of its own; addSections supplies them.
     */
    private class ActionRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
    }

    /**
     * One row per output, checked when the action drives it.
     */
    static class OutputsSection extends Section {

        InputOutputsActionActivity activity;
        String title;
        int index;

        public OutputsSection(InputOutputsActionActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.custom_half_listitem);
            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // The row count comes from getOutputsCount, so a product that is neither a lighting
            // nor a pool programming product shows an empty card.
            return activity.getOutputsCount();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new OutputViewHolder(view);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            OutputViewHolder itemHolder = (OutputViewHolder) holder;
            itemHolder.tvTitle.setText(activity.getOutputName(position));
            // The check mark shows when the bit for this position is set: outputs 5 checks rows 0
            // and 2.
            itemHolder.ivAlert.setVisibility(((activity.outputs >> position) & 1) != 0 ? View.VISIBLE : View.INVISIBLE);
            // The position is captured on each bind, so a recycled row toggles the output it now
            // shows.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onOutputClick(position);
                }
            });
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        class OutputViewHolder extends RecyclerView.ViewHolder {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final LinearLayout container;

            public OutputViewHolder(View view) {
                super(view);

                ivProduct = view.findViewById(R.id.productImageView);
                ivAlert = view.findViewById(R.id.alertImageView);
                tvTitle = view.findViewById(R.id.titleTextView);
                tvStatus = view.findViewById(R.id.infoTextView);
                container = view.findViewById(R.id.container);

                // mutate keeps the primary-color tint on this drawable rather than on other uses
                // of the checkmark resource.
                Drawable checkmark = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                checkmark.mutate();
                checkmark.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(checkmark);
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                // The check mark stays hidden until binding shows it for a set bit.
                ivAlert.setVisibility(View.INVISIBLE);
            }
        }
    }
}
