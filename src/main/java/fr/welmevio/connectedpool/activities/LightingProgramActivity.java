/*
 * Screen for viewing and editing one lighting output's program, chosen by programIndex, where
 * every edit is written to the DataManager device cache and not to the live device object.
 * updateUI copies the cached RelayLine mode into the off/auto radio group and refreshes a
 * sectioned list of time slots, a forced-on entry, inputs and a change-color entry. It then runs
 * checkDifferences, which saves the cache and pushes it through Networking when it differs from
 * the device it is compared against. The send button writes the cached configuration to the device
 * through configRequest. onProductEvent reacts to the device's events by ending the busy state,
 * saving and reporting the sent data, or chaining a color-change command.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.CommunicationData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.models.RelaySlot;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LightingProgramActivity extends WFBLActivity
{
    /**
     * Its visibility and enabled state are recomputed by updateSendButton on every updateUI, and
     * onClickTransmit disables it before each write so one tap cannot start a second write.
     */
    private FloatingActionButton mSendButton;
    private RadioGroup onOffAutoRadioGroup;
    private RadioButton onButton;
    private RadioButton offButton;
    private RadioButton progButton;
    private RadioButton autoButton;
    private CardView offOnAutoRadioGroupWrapper;
    private CurvesView curvesView;
    private RecyclerView recyclerView;
    /**
     * Index into lightingData.mLines of the program on screen. Every section, title lookup and
     * click handler indexes both the device cache and the live device with it, so it must be valid
     * in both arrays.
     */
    private int programIndex;
    private LightingProgramRecyclerViewAdapter recyclerViewAdapter;
    /**
     * When true, the type 6 product event chains changeColorRequest instead of ending the busy
     * state; the type 4 event sets it back to false.
     */
    private Boolean colorChangeCommand = false;
    /**
     * Kept as a field so updateUI can remove the previous instance before adding a new one.
     * Without this, each refresh in limited access mode would stack one more blocking listener on
     * the list.
     */
    private RecyclerView.OnItemTouchListener limitedAccessTouchListener;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lighting_program_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() !=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Saved state takes priority over the intent, so a recreated activity keeps the same
        // program. A missing key in either source falls back to program 0.
        if (savedInstanceState != null)
        {
            programIndex = savedInstanceState.getInt("programIndex", 0);
        }
        else
        if (getIntent() != null)
        {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // Leaves before anything dereferences device. The title, the adapter constructor and every
        // refresh read device.lightingData or device.manufacturerData.
        if (device==null)
        {
            finish();
            return;
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);
        // The heading prefers the name stored in the cache and falls back to the live device's
        // name when the cached one is empty.
        RelayLine programCache = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex];
        String programTitle = programCache.getName();
        if (programTitle.isEmpty())
            programTitle = device.lightingData.mLines[programIndex].getName();
        // For a pool extender the auxiliary type's default name is appended. A program named
        // "Spot" with an auxiliary default name "Light" is shown as "Spot - Light".
        if (device.isLRPoolExtender())
            mEnteteTextView.setText(programTitle + " - " + device.lightingData.mLines[programIndex].poolAuxiliaryType.getDefaultName());
        else
            mEnteteTextView.setText(programTitle);

        mSendButton = findViewById(R.id.sendButton);
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickTransmit(v);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        onOffAutoRadioGroup = findViewById(R.id.offOnAutoRadioGroup);
        onButton = findViewById(R.id.onRadioButton);
        offButton = findViewById(R.id.offRadioButton);
        progButton = findViewById(R.id.progRadioButton);
        autoButton = findViewById(R.id.autoRadioButton);
        // Only the off and auto buttons stay visible, which matches the two modes the change
        // listener in updateUI can write.
        onButton.setText(getString(R.string.on).toUpperCase());
        offButton.setText(getString(R.string.off).toUpperCase());
        autoButton.setText(getString(R.string.auto).toUpperCase());
        onButton.setVisibility(View.GONE);
        progButton.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);
        // The adapter constructor reads device.manufacturerData to decide which sections exist, so
        // it must be built after the null device check above.
        recyclerViewAdapter = new LightingProgramRecyclerViewAdapter((LightingProgramActivity)mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);

        this.offOnAutoRadioGroupWrapper = findViewById(R.id.offOnAutoRadioGroupWrapper);
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back, so the program survives recreation.
        outState.putInt("programIndex", programIndex);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // ensureBleIsAvailable runs first; updateUI then reloads the screen from the cache each
        // time the activity returns to the foreground.
        ensureBleIsAvailable();

        updateUI();
    }


    @Override
    protected void updateUI()
    {
        super.updateUI();

        // The listener is detached before setChecked, so restoring the radio state from the cache
        // does not fire a mode write, a difference check and a save on each refresh.
        onOffAutoRadioGroup.setOnCheckedChangeListener(null);
        final RelayLine programCache = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex];
        // Only off and auto are mirrored. Any other cached mode leaves the radio group as it was.
        switch (programCache.getMode())
        {
            case off:
                offButton.setChecked(true);
                break;

            case auto:
                autoButton.setChecked(true);
                break;

            default:
                break;
        }

        // programCache is captured when this listener is created, so a tap writes the mode into
        // the cache entry read during this refresh. The adapter update then shows or hides the
        // time slot section, checkDifferences saves and pushes the change, and updateSendButton
        // recomputes the button.
        onOffAutoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId)
                {
                    case R.id.autoRadioButton:
                        programCache.setMode(RelayLine.LightingMode.auto);
                        break;

                    case R.id.offRadioButton:
                        programCache.setMode(RelayLine.LightingMode.off);
                        break;
                }

                if (recyclerViewAdapter !=null)
                {
                    recyclerViewAdapter.update();
                }

                checkDifferences();
                updateSendButton();
            }
        });

        // The same refresh steps run here for changes that did not come from the radio group, such
        // as a device update or a product event.
        if (recyclerViewAdapter !=null)
        {
            recyclerViewAdapter.update();
        }

        checkDifferences();
        updateSendButton();

        // In limited access mode nothing on the screen can edit the program. The radio buttons are
        // disabled, list touches are blocked, and updateSendButton hides the send button.
        if (connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
        {
            onButton.setEnabled(false);
            offButton.setEnabled(false);
            progButton.setEnabled(false);
            autoButton.setEnabled(false);

            // Block every touch on the list in limited access mode
            if (limitedAccessTouchListener != null)
                recyclerView.removeOnItemTouchListener(limitedAccessTouchListener);
            limitedAccessTouchListener = new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                    // Returning true claims every gesture for this listener, so rows never receive
                    // taps. The empty onTouchEvent then discards the rest of each gesture.
                    return true;
                }

                @Override
                public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e)
                {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }
            };
            recyclerView.addOnItemTouchListener(limitedAccessTouchListener);
        }
    }


    /**
     * Section of the cached program's set time slots, followed by an extra row for adding a slot.
     * Rows are read live from the DataManager cache on every bind, so the adapter needs only
     * notifyDataSetChanged to reflect edits.
     */
    static class WindowsSection extends Section
    {
        String title;
        int index;
        LightingProgramActivity activity;

        public WindowsSection(LightingProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal()
        {
            int res = 0;

            if (activity.device !=null)
            {
                // Worked count: three set slots give 3 + 1 = 4 rows, the last being the add row.
                // Eight set slots give 8 rows and no add row. With no device the section is empty.
                final RelayLine deviceProgram = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
                final int setSlotsCount = deviceProgram.getSetSlots().size();
                res = setSlotsCount;
                // One extra row to add a time slot while fewer than 8 are set
                if (setSlotsCount < 8)
                    res += 1;
            }

            return res;
        }


        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            // An empty title hides the header text; the adapter passes "" for every section.
            if (title.isEmpty())
            {
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }


        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // Footers of this section always stay hidden.
            footerHolder.tvTitle.setText("");
            footerHolder.tvTitle.setVisibility(View.GONE);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new WindowsSection.WindowsViewHolder(view);
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            WindowsSection.WindowsViewHolder itemHolder = (WindowsSection.WindowsViewHolder) holder;

            final RelayLine deviceProgram = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
            // Positions below the set slot count are slot rows; the single position after them is
            // the add row.
            if (position < deviceProgram.getSetSlots().size())
            {
                // mSlots is indexed by the row position directly, so this relies on the set slots
                // being the leading entries of mSlots.
                final RelaySlot deviceSlot = deviceProgram.mSlots[position];
                itemHolder.tvTitle.setText(deviceSlot.getTimeStringRepresentation(activity));
                // Text color and status visibility are set again in both branches because recycled
                // holders may still carry the other branch's styling.
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));
                itemHolder.tvStatus.setText(deviceSlot.getDaysStringMediumRepresentation(activity));
                itemHolder.tvStatus.setVisibility(View.VISIBLE);
            }
            else
            {
                itemHolder.tvTitle.setText(activity.getString(R.string.addATimeSlot));
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                itemHolder.tvStatus.setVisibility(View.GONE);
            }

            // The row position is passed as the window index. For the add row it equals the set
            // slot count, so with three slots LightingProgramWindowActivity receives windowIndex
            // 3.
            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.onClickWindow(position);
                }
            });
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;

            public FooterViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Holder for a row of pool_programming_listitem. Only the title, the status text and the
         * arrow image are used; the product image, status and switch start hidden.
         */
        class WindowsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;


            public WindowsViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                Drawable arrowDrawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                // mutate gives this drawable its own state, so the gray color filter does not tint
                // every other use of the same arrow resource.
                arrowDrawable.mutate();
                arrowDrawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowDrawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Section holding a change-color action row that is greyed out and not clickable while the
     * device is communicating.
     */
    static class ColorChangeSection extends Section
    {
        String title;
        int index;
        LightingProgramActivity activity;

        public ColorChangeSection(LightingProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.home_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal()
        {
            // Reports zero content rows.
            int res = 0;

            return res;
        }


        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty())
            {
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }


        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            footerHolder.tvTitle.setText("");
            footerHolder.tvTitle.setVisibility(View.GONE);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ColorChangeSection.ColorChangeViewHolder(view);
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ColorChangeSection.ColorChangeViewHolder itemHolder = (ColorChangeSection.ColorChangeViewHolder) holder;

            final RelayLine deviceProgram = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
            final RelayLine currentProgram = activity.device.lightingData.mLines[activity.programIndex];
            boolean communicating = CommunicationData.isCommunicating(this.activity.device);
            // Only position 0 is bound. Its title becomes the primary color and gets a click
            // listener only when CommunicationData reports the device is not communicating.
            if (position == 0)
            {
                itemHolder.tvTitle.setText(activity.getString(R.string.changeColor));
                if (!CommunicationData.isCommunicating(this.activity.device))
                {
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.primary));
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            activity.onClickChangeColor();
                        }
                    });
                }
                else
                {
                    // The listener is cleared explicitly because a recycled holder may still hold
                    // the listener from an earlier bind.
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                    itemHolder.itemView.setOnClickListener(null);
                }
            }
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;


            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;


            public FooterViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Uses home_listitem with the product and alert images hidden and the title centered.
         */
        class ColorChangeViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;


            public ColorChangeViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);

                ivProduct.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
                tvTitle.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Section listing the device's set inputs. Each row opens either the sensor settings or the
     * input actions screen for that input.
     */
    static class InputsSection extends Section
    {
        String title;
        int index;
        LightingProgramActivity activity;

        public InputsSection(LightingProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal()
        {
            int res = 0;

            // With no device or no inputsData the section has zero rows.
            if (activity.device !=null && activity.device.inputsData !=null)
            {
                res = activity.device.inputsData.getSettedSensorsCount();
            }

            return res;
        }


        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty())
            {
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }


        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            footerHolder.tvTitle.setText("");
            footerHolder.tvTitle.setVisibility(View.GONE);
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new InputsSection.WindowsViewHolder(view);
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            InputsSection.WindowsViewHolder itemHolder = (InputsSection.WindowsViewHolder) holder;

            // Rows are looked up by position in getSetSensors, so this relies on
            // getSettedSensorsCount matching that list's size.
            final Input setInput = activity.device.inputsData.getSetSensors().get(position);

            // The title falls back in three steps: the input's own name, then the equipment type
            // label when the type is not undefined, then the input type label. An unnamed input
            // with undefined equipment therefore shows its input type label.
            final String title = !setInput.getName().isEmpty() ? setInput.getName() : activity.getString(setInput.metadata.equipmentType!=InputMetaData.EquipmentType.undefined ? setInput.metadata.equipmentType.getLabel() : setInput.getType().getLabel());
            itemHolder.tvTitle.setText(title);
            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

            itemHolder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row position indexes the set-sensor list, but onClickInput expects an
                    // index into mInputs, so the raw index is found by equality. onClickInput is
                    // called for every matching entry.
                    for (int i=0; i<activity.device.inputsData.mInputs.length; ++i)
                    {
                        if (activity.device.inputsData.mInputs[i].equals(setInput))
                        {
                            activity.onClickInput(i);
                        }
                    }
                }
            });
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;


            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;


            public FooterViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Same layout handling as the time slot holder: only the title and the grey-tinted arrow
         * are shown.
         */
        class WindowsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;


            public WindowsViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                Drawable arrowDrawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrowDrawable.mutate();
                arrowDrawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowDrawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Section with a single forced-on row that opens the manual commands screen. The row is
     * disabled while the cached mode differs from the device's mode.
     */
    static class ManualCommandsSection extends Section
    {
        String title;
        int index;
        LightingProgramActivity activity;

        public ManualCommandsSection(LightingProgramActivity activity, String title, int index)
        {
            super(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal()
        {
            int res = 0;

            // One row whenever a device is present, whatever the program's mode.
            if (activity.device !=null)
                res = 1;

            return res;
        }


        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new HeaderViewHolder(view);
        }


        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
            if (title.isEmpty())
            {
                headerHolder.tvTitle.setVisibility(View.GONE);
            }
            else
            {
                headerHolder.tvTitle.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view)
        {
            return new FooterViewHolder(view);
        }


        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder)
        {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            RelayLine deviceProgram = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
            RelayLine currentProgram = activity.device.lightingData.mLines[activity.programIndex];
            // The mode has changed when the cache and the live device disagree. This is the same
            // test the item row uses, so the explanation text appears exactly when the row is
            // disabled.
            boolean modeWasChanged = currentProgram.getMode() != deviceProgram.getMode();

            {
                if (modeWasChanged)
                {
                    footerHolder.tvTitle.setText(activity.getString(R.string.featureAvailableAfterTransmissionDescription));
                    footerHolder.tvTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    // The text is cleared and hidden in the else branch because footer holders are
                    // recycled and may still hold the explanation.
                    footerHolder.tvTitle.setText("");
                    footerHolder.tvTitle.setVisibility(View.GONE);
                }
            }
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType)
        {
            return new ManualCommandsSection.ManualCommandsViewHolder(view);
        }


        @Override
        public int getItemViewTypeForPosition(int position)
        {
            return 0;
        }


        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ManualCommandsSection.ManualCommandsViewHolder itemHolder = (ManualCommandsSection.ManualCommandsViewHolder) holder;

            RelayLine deviceProgram = DataManager.getInstance().getDeviceCache(activity.device).lightingData.mLines[activity.programIndex];
            RelayLine currentProgram = activity.device.lightingData.mLines[activity.programIndex];
            boolean modeWasChanged = currentProgram.getMode() != deviceProgram.getMode();

            // The forced-on row is first bound as enabled, with black text, a click listener and a
            // visible arrow. The check below may then override all three.
            if (position == 0)
            {
                {
                    String manualTitle = "";
                    manualTitle = activity.getString(R.string.forcedOn);
                    itemHolder.tvTitle.setText(manualTitle);
                    itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.blackcolor));

                    itemHolder.container.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            activity.onClickManualCommands();
                        }
                    });
                    itemHolder.ivAlert.setVisibility(View.VISIBLE);
                }
            }

            // Runs after the enabling block, so a pending mode change always wins. Tapping the row
            // stays disabled until the new mode has been sent and the two modes match again.
            if (modeWasChanged)
            {
                itemHolder.tvTitle.setTextColor(ContextCompat.getColor(activity, android.R.color.darker_gray));
                itemHolder.container.setOnClickListener(null);
                itemHolder.ivAlert.setVisibility(View.GONE);
            }
        }


        class HeaderViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;


            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }


        class FooterViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView tvTitle;


            public FooterViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Same layout handling as the other list holders, with the unused status text also
         * pre-colored gray.
         */
        class ManualCommandsViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;


            public ManualCommandsViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = itemView.findViewById(R.id.productImageView);
                ivAlert = itemView.findViewById(R.id.alertImageView);
                tvTitle = itemView.findViewById(R.id.titleTextView);
                tvStatus = itemView.findViewById(R.id.infoTextView);
                onOffSwitch = itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                Drawable arrowDrawable = ContextCompat.getDrawable(activity, R.drawable.action_arrow);
                arrowDrawable.mutate();
                arrowDrawable.setColorFilter(ContextCompat.getColor(activity, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(arrowDrawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                tvStatus.setTextColor(ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
                onOffSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the list from up to four sections registered under the string keys "0" to "3"; update
     * looks sections up by those keys. It is an inner class because the constructor and update
     * read the activity's device, programIndex and recyclerViewAdapter.
     */
    private class LightingProgramRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public LightingProgramRecyclerViewAdapter(final LightingProgramActivity activity)
        {
            super();

            // Keys: "0" time slots, "1" forced-on row, "2" inputs (only for some manufacturer
            // types), "3" change color.
            Section section0 = new WindowsSection(activity, "", 0);
            addSection(String.valueOf(0), section0);

            Section section1 = new ManualCommandsSection(activity, "", 0);
            addSection(String.valueOf(1), section1);

            // Manufacturer types 87 and 89 have no inputs section
            if (device.manufacturerData.getType() != 87 && device.manufacturerData.getType() != 89)
            {
                Section section2 = new InputsSection(activity, "", 0);
                addSection(String.valueOf(2), section2);
            }

            Section section3 = new ColorChangeSection(activity, "", 0);
            addSection(String.valueOf(3), section3);
        }


        /**
         * Shows the time slot section only when the cached mode is auto; the forced-on section is
         * visible in every mode. It then rebinds the whole list, because every row reads its data
         * from the cache at bind time.
         */
        public void update()
        {
            final RelayLine deviceProgram = DataManager.getInstance().getDeviceCache(device).lightingData.mLines[programIndex];

            if (deviceProgram.getMode() == RelayLine.LightingMode.auto)
            {
                // Goes through the activity's recyclerViewAdapter field and not this, so it must
                // run only after onCreate has stored the adapter; the callers in updateUI check
                // the field for null.
                recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(true);
                recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
            }
            else
            {
                recyclerViewAdapter.getSection(String.valueOf(0)).setVisible(false);
                recyclerViewAdapter.getSection(String.valueOf(1)).setVisible(true);
            }
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Opens the slot editor for this program. windowIndex is either an existing slot position or
     * the next free one from the add row.
     */
    private void onClickWindow(int windowIndex)
    {
        Intent intent = new Intent(mThisActivity, LightingProgramWindowActivity.class);
        intent.putExtra("programIndex", programIndex);
        intent.putExtra("windowIndex", windowIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * input is an index into device.inputsData.mInputs. Inputs whose equipment type is a pulse
     * type open the sensor settings screen; all others open the input actions screen at action 0.
     */
    private void onClickInput(int input)
    {
        if (device.inputsData.mInputs[input].metadata.equipmentType.isPulse())
        {
            Intent intent = new Intent(mThisActivity, SensorInputSettingsActivity.class);
            intent.putExtra("fr.welmevio.connectedpool.input", input);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        else
        {
            Intent intent = new Intent(mThisActivity, InputOutputsActionActivity.class);
            intent.putExtra("inputIndex", input);
            intent.putExtra("actionIndex", 0);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }


    /**
     * Opens the manual commands screen for the same program index.
     */
    private void onClickManualCommands()
    {
        Intent intent = new Intent(mThisActivity, LightingManualCommandsActivity.class);
        intent.putExtra("programIndex", programIndex);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Ignores updates while paused and updates about other devices. For this device, the module
     * update popup is shown when DataManager has a last-device copy and hidden when it does not,
     * and the screen is then redrawn.
     */
    @Override
    protected void handleDeviceUpdate(Product device)
    {
        if (isResumed && this.device!=null)
        {
            if (this.device.equals(device))
            {
                final Product lastDevice = DataManager.getInstance().getLastDevice(device);
                if (lastDevice != null)
                {
                    App.getInstance().showModuleUpdatePopup(mThisActivity);
                }
                else
                {
                    App.getInstance().hideModuleUpdatePopup();
                }

                updateUI();
            }
        }
    }


    /**
     * Enters the busy state, then writes the cached configuration to the device. The busy state is
     * ended by the product event handler.
     */
    protected void configRequest()
    {
        showBusy(true);
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }


    /**
     * Builds a command object with "command" set to "colorChange" and "outputIndex" set to the
     * program index, then sends it as a manual command. If building it throws, the stack trace is
     * printed and the object is sent with whatever fields were already put.
     */
    private void changeColorRequest()
    {
        JSONObject command = new JSONObject();

        try
        {
            command.put("command", "colorChange");
            command.put("outputIndex", programIndex);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Busy is entered before sending. The type 4 product event then shows a confirmation popup
        // and plays a sound.
        showBusy(true);
        device.sendManualCommand(command);
    }


    @Override
    public void onClickTransmit(View v)
    {
        // The button is disabled first so a second tap cannot start another write. Any pending
        // mStatusDetectRunnable is then cancelled before the configuration is written.
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        configRequest();
    }


    protected void updateSendButton()
    {
        {
            // The button is visible only when there is a device, DataManager has a last-device
            // copy of it, and the device is online. Otherwise it is made invisible, keeping its
            // layout space.
            int vis = device!=null && DataManager.getInstance().getLastDevice(device)!=null && device.communicationData.isOnline() ? View.VISIBLE : View.INVISIBLE;
            mSendButton.setVisibility(vis);
            if (vis == View.VISIBLE)
            {
                if (device!=null && device.communicationData.isOnline())
                    enableView(mSendButton, true);
                else
                    enableView(mSendButton, false);
            }
            // Limited access hides the button even when the checks above made it visible, so
            // transmission is not offered in that mode.
            if (connectedPool != null && Boolean.TRUE.equals(connectedPool.getLimitedAccess()))
            {
                mSendButton.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Compares the edited cache with DataManager's last-device copy when one exists, otherwise
     * with the live device. Configuration and programming differences are checked separately.
     */
    @Override
    protected void checkDifferences()
    {
        super.checkDifferences();

        Product currentProduct = this.device;
        Product toolboxCopy = DataManager.getInstance().getLastDevice(this.device);
        if (toolboxCopy !=null)
        {
            currentProduct = toolboxCopy;
        }

        boolean configDifferences = DataManager.getInstance().getDeviceCache(this.device).isConfigurationDifferent(currentProduct);
        boolean programmingDifferences = DataManager.getInstance().getDeviceCache(this.device).isProgrammingDifferent(currentProduct);

        boolean isChanged = false;

        if (programmingDifferences || configDifferences)
        {
            isChanged = true;
        }

        // Any difference saves the cache, and each kind of difference is pushed on its own. If
        // only the programming differs, the cache is saved and only updateIJCPrograms runs.
        if (isChanged)
        {
            DataManager.getInstance().saveCurrent(DataManager.getInstance().getDeviceCache(this.device));
        }

        if (configDifferences)
        {
            Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(this.device));
        }

        if (programmingDifferences)
        {
            Networking.updateIJCPrograms(DataManager.getInstance().getDeviceCache(this.device));
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event)
    {
        // Events are handled only while resumed, and only when they concern the device shown;
        // events with no product are dropped.
        if (!isResumed)
            return;

        if (event.product==null)
        {
            return;
        }

        //events sur autre module
        if (!event.product.equals(device))
        {
            return;
        }

        // Type 1 ends the busy state and redraws. Type 6 saves the device and reports both module
        // and program data as sent, then either chains the color-change command (staying busy) or
        // redraws and ends the busy state. Type 4 resets the color-change flag, shows a
        // confirmation popup with an empty message, plays a sound and redraws.
        switch (event.type)
        {
            case 1:
                showBusy(false);
                updateUI();
                break;

            case 6:
                DataManager.getInstance().saveProduct(device);

                Networking.IJCReportModuleDatasSent(device);
                Networking.IJCReportProgramsDatasSent(device);

                // When colorChangeCommand is set, the color change is sent only after this type 6
                // event, so it follows the configuration data in order.
                if (this.colorChangeCommand)
                {
                    changeColorRequest();
                }
                else
                {
                    updateUI();
                    showBusy(false);
                }
                break;

            case 4:
                colorChangeCommand = false;
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);
                updateUI();
                break;
        }
    }


    /**
     * Called by ColorChangeSection when its row is tapped while the device is not communicating.
     */
    private void onClickChangeColor()
    {
    }
}
