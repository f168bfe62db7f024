/*
 * Lets the user start a timed boost on the pool controller, or a shock chlorination when the
 * chosen program is a treatment program, or stop it, and sends this as a manual command. onCreate
 * resolves the program index and the controller, then builds a sectioned list: a pump-speed radio
 * row when the pump has variable speed, then one row per boost duration and a final stop row.
 * Tapping a row stores selectedIndex and refreshes the list and the send button, and
 * onClickTransmit builds the JSON command from selectedIndex and selectedSpeed. In treatment mode,
 * a type 4 product event triggers a second request that offsets the redox sensor thresholds before
 * the busy state ends.
 */
package fr.welmevio.connectedpool.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualBoostActivity extends WFBLActivity
{
    /**
     * Durations in seconds offered as rows. List index i is row position i, and the position one
     * past the end is the stop row.
     */
    private ArrayList<Integer> availableBoostDurations;

    private CurvesView curvesView;
    private FloatingActionButton mSendButton;

    private RecyclerView recyclerView;
    private ManualBoostRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Position of the chosen row in the boost section. It is -1 while nothing is chosen, which
     * keeps the send button hidden.
     */
    private int selectedIndex = -1;
    private boolean shockChlorinationMode = false;

    private Product device;
    /**
     * Index into poolProgramming.mPrograms of the program this screen acts on. It comes from saved
     * state first, then from the intent extra, and defaults to 0.
     */
    private int programIndex;
    /**
     * Pump speed 1, 2 or 3. It is sent with a boost only when the pump has variable speed, and
     * starts at 2.
     */
    private int selectedSpeed = 2;

    @Override
    protected void onCreate(Bundle inState)
    {
        super.onCreate(inState);

        // Setup activity
        setContentView(R.layout.manual_boost_activity);

        // Toolbar initialisation
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        mSendButton = (FloatingActionButton) findViewById(R.id.sendButton);

        // Retrieve parameters
        if (inState != null)
        {
            // Saved state is read before the intent, so a recreated activity keeps the same
            // program.
            programIndex = inState.getInt("programIndex", 0);
        }
        else if (getIntent() != null)
        {
            programIndex = getIntent().getIntExtra("programIndex", 0);
        }

        // Retrieve product
        device = connectedPool.getPoolController();
        // With no controller the screen has nothing to command, so it closes. The adapter built
        // below reads device, so this return must come before it.
        if (device == null)
        {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        // The program type only chooses the header text here. The list rows and onProductEvent
        // repeat the same test on their own.
        if(device.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
            shockChlorinationMode = true;
            mEnteteTextView.setText(getString(R.string.shockChlorination));

        }else
            mEnteteTextView.setText(getString(R.string.boost));

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Boost durations in seconds: 24 h and 48 h
        availableBoostDurations = new ArrayList<Integer>(Arrays.asList(24 * 60 * 60, 48 * 60 * 60));
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // The adapter constructor reads device.usesVariableSpeedPump, so it must be built after
        // device is resolved.
        recyclerViewAdapter = new ManualBoostRecyclerViewAdapter(((ManualBoostActivity) mThisActivity));
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        recyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
    }

    // *********************************************************************************************
    // ** State change management
    // *********************************************************************************************

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Stores programIndex so that onCreate reads it back from inState after recreation.
        bundle.putInt("programIndex", programIndex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();
        // The adapter is null when onCreate closed early. update() rebinds every row, so the
        // checkmark follows selectedIndex.
        if(recyclerViewAdapter != null)
            recyclerViewAdapter.update();
        updateSendButton();
    }

    protected void updateSendButton()
    {
        // The button is enabled only while the controller reports itself online. It is shown only
        // once a row has been picked.
        if (device.communicationData.isOnline())
        {
            enableView(mSendButton, true);
        }
        else
        {
            enableView(mSendButton, false);
        }

        if(selectedIndex != -1 ){
            mSendButton.setVisibility(View.VISIBLE);
        }else
            mSendButton.setVisibility(View.GONE);
    }

    // *********************************************************************************************
    // ** Actions
    // *********************************************************************************************

    @Override
    public void onClickTransmit(View view)
    {
        JSONObject data = new JSONObject();
        // Falls back to output 0 when no program of type poolPump exists.
        int pumpProgramID = 0;

        // The command targets the first pump program, not programIndex, so a shock chlorination
        // also drives the pump output.
        if(device != null) {
            for (int i = 0; i < device.poolProgramming.mPrograms.length; i++) {
                if(device.poolProgramming.mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump){
                    pumpProgramID = i;
                    break;
                }
            }
        }

        try
        {
            // Positions below the list size are durations, and the stop row sits at position size.
            // With two durations, selectedIndex 1 sends boost with boostDuration 172800, and
            // selectedIndex 2 sends stopManualCommand.
            if (selectedIndex < availableBoostDurations.size())
            {
                data.put("command", "boost");
                data.put("boostDuration", availableBoostDurations.get(selectedIndex));
                // Speed is added only for variable-speed pumps, matching the adapter, which shows
                // the speed row only in that case.
                if(device.usesVariableSpeedPump()){
                    data.put("speed", selectedSpeed);
                }
            }
            else
            {
                data.put("command", "stopManualCommand");
            }
            data.put("outputIndex", pumpProgramID);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The busy state lasts until onProductEvent receives a type 1 or type 4 event for this
        // device.
        showBusy(true);
        device.sendManualCommand(data);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        // Events that arrive while the screen is paused, or that concern another product, are
        // ignored. Busy state and sounds therefore react only to this controller.
        if (isResumed && (event.product != null))
        {
            if (!event.product.equals(device))
            {
                return;
            }

            switch (event.type)
            {
                // Type 1 clears the busy state, plays playSound(false) and refreshes.
                case 1:
                {
                    showBusy(false);
                    SoundPlayer.getInstance().playSound(false);
                    updateUI();
                    break;
                }

                // Type 4 outside treatment mode only clears the busy state. In treatment mode it
                // first sends a redox threshold update and clears the busy state in that request's
                // callbacks.
                case 4:
                {
                    // In shock chlorination mode, also offset the redox sensor thresholds
                    if(device.poolProgramming.mPrograms[programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {

                        // With no pool sensor, or no redox input on it, the threshold step is
                        // skipped. The screen then finishes as in the non-treatment branch, and
                        // break leaves this case.
                        if(connectedPool.getPoolSensor() == null) {
                            showBusy(false);
                            SoundPlayer.getInstance().playSound(true);
                            updateUI();
                            break;
                        }

                        Input redoxInput = null;

                        // The first input of type redoxSensor is the one used.
                        for (Input input : connectedPool.getPoolSensor().inputsData.mInputs) {
                            if (input.getType() == Input.SensorType.redoxSensor) {
                                redoxInput = input;
                                break;
                            }
                        }
                        if (redoxInput == null) {
                            showBusy(false);
                            SoundPlayer.getInstance().playSound(true);
                            updateUI();
                            break;
                        }

                        JSONObject data = new JSONObject();
                        JSONObject inputData = new JSONObject();
                        try {
                            JSONObject highThresholdData = new JSONObject();
                            JSONObject lowThresholdData = new JSONObject();
                            // Uses the same position rule as onClickTransmit: a duration row sets
                            // offsets with an expiry, and the stop row clears them.
                            if(selectedIndex < availableBoostDurations.size()) {
                                int duration = availableBoostDurations.get(selectedIndex);
                                // Expiry is now plus the duration in milliseconds. 24 h gives
                                // 86400 * 1000 = 86,400,000 ms and 48 h gives 172,800,000 ms, both
                                // within int range before the sum widens to long.
                                long expiryDateMs = WFBLUtils.getDateMillis(WFBLUtils.getTimeRepresentation()) + duration * 1000;
                                // High and low offsets both get value 50 and the same expiry date.
                                highThresholdData.put("value", 50);
                                highThresholdData.put("expiryDate", WFBLUtils.getTimeRepresentation(expiryDateMs));
                                lowThresholdData.put("value", 50);
                                lowThresholdData.put("expiryDate", WFBLUtils.getTimeRepresentation(expiryDateMs));
                            }else{
                                // For the stop row both offsets go back to 0, with no expiryDate
                                // key.
                                highThresholdData.put("value", 0);
                                lowThresholdData.put("value", 0);
                            }
                            inputData.put("highThresholdOffset", highThresholdData);
                            inputData.put("lowThresholdOffset", lowThresholdData);
                            // The id ties the offsets to the redox input found above.
                            inputData.put("id", redoxInput.getId());

                            data.put("input", inputData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Updating input

                        Networking.updateIJCInput(data, new Runnable()
                        {
                            @Override
                            public void run() {
                                // The success and failure callbacks act the same way: clear busy,
                                // play playSound(true), then refresh.
                                showBusy(false);
                                SoundPlayer.getInstance().playSound(true);
                                updateUI();
                            }
                        }, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showBusy(false);
                                SoundPlayer.getInstance().playSound(true);
                                updateUI();
                            }
                        });

                    }else {
                        showBusy(false);
                        SoundPlayer.getInstance().playSound(true);
                        updateUI();
                    }

                    break;
                }
            }
        }
    }

    // *********************************************************************************************
    // ** Handle device updates
    // *********************************************************************************************

    @Override
    protected void handleDeviceUpdate(Product deviceWhichChanged)
    {
        if (isResumed)
        {
            // Only updates to this screen's controller matter.
            if ((device != null) && (device.equals(deviceWhichChanged)))
            {
                // When the cached copy matches the device in both configuration and programming,
                // the update popup is hidden; otherwise it is shown. In either case the screen
                // then refreshes.
                if (!DataManager.getInstance().getDeviceCache(deviceWhichChanged).isConfigurationDifferent(deviceWhichChanged) &&
                        (!DataManager.getInstance().getDeviceCache(deviceWhichChanged).isProgrammingDifferent(deviceWhichChanged)))
                {
                    App.getInstance().hideModuleUpdatePopup();
                }
                else
                {
                    App.getInstance().showModuleUpdatePopup(mThisActivity);
                }
                updateUI();
            }
        }
    }

    /**
     * Holds up to two sections in this order: the speed radio row under key "0", added only for
     * variable-speed pumps, then the boost rows under key "2". It reads the outer device field
     * when constructed.
     */
    private class ManualBoostRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public ManualBoostRecyclerViewAdapter(ManualBoostActivity activity){
            if(device.usesVariableSpeedPump())
                addSection(String.valueOf(0), new RadioGroupSection(activity,0));
            addSection(String.valueOf(2), new ManualBoostSection(activity, "", 0));
        }

        public void update(){
            // Calls the outer field, which holds this same adapter instance.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows one row per duration plus a trailing stop row, with a checkmark on the row equal to
     * activity.selectedIndex. The adapter passes an empty title.
     */
    static class ManualBoostSection extends Section {

        String title;
        ManualBoostActivity activity;
        int index;

        public ManualBoostSection(ManualBoostActivity activity, String title, int index){
            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // Two durations give 3 rows. A missing device gives none, so the bind code below never
            // runs without a device.
            if(activity.device != null)
                return activity.availableBoostDurations.size() + 1;
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setAllCaps(true);
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView tvTitle;

            public HeaderViewHolder(View itemView)
            {
                super(itemView);

                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ManualBoostViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position){
            ManualBoostViewHolder holder = (ManualBoostViewHolder) viewHolder;

            // Example title: 86400 / 3600 = 24, so the first row reads the boost or shock
            // chlorination label, a space, 24, then the compact hour suffix.
            if (position < activity.availableBoostDurations.size())
            {
                if(activity.device.poolProgramming.mPrograms[activity.programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment) {
                    holder.tvTitle.setText(activity.getString(R.string.shockChlorination) + " " + activity.availableBoostDurations.get(position) / 3600 + activity.getString(R.string.compactHour));
                }else
                    holder.tvTitle.setText(activity.getString(R.string.boost) + " " + activity.availableBoostDurations.get(position) / 3600 + activity.getString(R.string.compactHour));
            }
            else
            {
                // The stop row's label also depends on whether the program is a treatment program.
                if(activity.device.poolProgramming.mPrograms[activity.programIndex].programType == PoolProgramming.PoolProgram.PoolProgramType.poolTreatment)
                    holder.tvTitle.setText(activity.getString(R.string.stop) + " " + activity.getString(R.string.shockChlorination));
                else
                    holder.tvTitle.setText(activity.getString(R.string.stopBoost));
            }

            // position counts within this section only, which is the same numbering that
            // onClickTransmit checks against the durations list.
            holder.container.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // updateUI rebinds all rows, which moves the checkmark, and it shows the send
                    // button now that a row is chosen.
                    activity.selectedIndex = position;

                    activity.updateUI();
                }
            });

            // Both states are set explicitly, so a recycled view does not keep an old checkmark.
            if (activity.selectedIndex == position)
            {
                holder.ivAlert.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.ivAlert.setVisibility(View.GONE);
            }
        }


        class ManualBoostViewHolder extends RecyclerView.ViewHolder
        {
            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;
            private final LinearLayout container;

            public ManualBoostViewHolder(View itemView)
            {
                super(itemView);

                ivProduct = (ImageView) itemView.findViewById(R.id.productImageView);
                ivAlert = (ImageView) itemView.findViewById(R.id.alertImageView);
                tvTitle = (TextView) itemView.findViewById(R.id.titleTextView);
                tvStatus = (TextView) itemView.findViewById(R.id.infoTextView);
                onOffSwitch = (Switch) itemView.findViewById(R.id.infoSwitch);
                container = (LinearLayout) itemView.findViewById(R.id.container);

                // mutate gives this drawable its own state, so the primary-color filter does not
                // tint other uses of the same checkmark resource.
                Drawable d = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                d.mutate();
                d.setColorFilter(ContextCompat.getColor(activity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                ivAlert.setImageDrawable(d);

                // These list-item views are hidden because boost rows show only a title and a
                // checkmark.
                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);
                ivAlert.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single row of three speed radio buttons bound to activity.selectedSpeed.
     */
    static class RadioGroupSection extends Section{

        ManualBoostActivity activity;
        int index;

        public RadioGroupSection(ManualBoostActivity activity, int index){
            super(R.layout.custom_radiogroup_listitem);

            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        @Override
        public int getContentItemsTotal() {
            // There is always exactly one row, so only position 0 is ever bound.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new RadioGroupSectionHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            RadioGroupSectionHolder holder = (RadioGroupSectionHolder) viewHolder;

            PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(activity.device).poolProgramming.mPrograms[activity.programIndex];

            switch (position){
                case 0:
                    holder.speed1Button.setText(activity.getString(R.string.speed, "1").toUpperCase());
                    holder.speed2Button.setText(activity.getString(R.string.speed, "2").toUpperCase());
                    holder.speed3Button.setText(activity.getString(R.string.speed, "3").toUpperCase());

                    // The listener is removed while the current speed is checked from code.
                    // Otherwise setChecked would fire it, call updateUI and rebind the list in the
                    // middle of a bind.
                    holder.speedRadioGroup.setOnCheckedChangeListener(null);
                    // A selectedSpeed outside 1 to 3 leaves the buttons as they are.
                    switch (activity.selectedSpeed){
                        case 1:
                            holder.speed1Button.setChecked(true);
                            break;
                        case 2:
                            holder.speed2Button.setChecked(true);
                            break;
                        case 3:
                            holder.speed3Button.setChecked(true);
                            break;
                    }

                    holder.speedRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            // Button ids map to speeds 1, 2 and 3. The refresh then reruns
                            // updateSendButton and rebinds the rows.
                            switch (checkedId){
                                case R.id.speed1RadioButton:
                                    activity.selectedSpeed = 1;
                                    break;
                                case R.id.speed2RadioButton:
                                    activity.selectedSpeed = 2;
                                    break;
                                case R.id.speed3RadioButton:
                                    activity.selectedSpeed = 3;
                                    break;
                            }
                            activity.updateUI();
                        }
                    });
                    break;
            }
        }

        class RadioGroupSectionHolder extends RecyclerView.ViewHolder{

            private RadioGroup speedRadioGroup;
            private RadioButton speed1Button;
            private RadioButton speed2Button;
            private RadioButton speed3Button;

            public RadioGroupSectionHolder(View itemView) {
                super(itemView);

                speedRadioGroup = (RadioGroup) itemView.findViewById(R.id.speedRadioGroup);
                speed1Button = (RadioButton) itemView.findViewById(R.id.speed1RadioButton);
                speed2Button = (RadioButton) itemView.findViewById(R.id.speed2RadioButton);
                speed3Button = (RadioButton) itemView.findViewById(R.id.speed3RadioButton);

            }
        }
    }
}
