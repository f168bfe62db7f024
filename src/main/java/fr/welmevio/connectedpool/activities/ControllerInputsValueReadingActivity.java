/*
 * Shows a device's sensor inputs and lets the user read one input's value or run a sensor pre-feed
 * across every input. The device is looked up by the serial number taken from saved state or the
 * launching intent, and the activity closes if none matches. Pre-feed start and stop are chained:
 * each command goes to one input, and the device's acknowledgement in onProductEvent advances
 * inputIndex and sends the next command until all inputs are done. A per-input CountDown list,
 * sized to the input count, drives each row's timer text and enabled state. The list adapter is
 * refreshed whenever a countdown calls back or a reply arrives.
 */
package fr.welmevio.connectedpool.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.Input;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ControllerInputsValueReadingActivity extends WFBLActivity {
    private String deviceSerialNumber;
    private TextView bigValueTextView;
    private RecyclerView recyclerView;
    private CurvesView curvesView;
    private SensorsValuesRecyclerViewAdapter recyclerViewAdapter;
    private Handler readHandler;
    /**
     * Input whose value is shown in bigValueTextView; it is set when a row in the inputs section
     * is tapped.
     */
    private int selectedInputIndex;
    /**
     * Cursor of the pre-feed walk: the next input to receive a start or stop command. Reaching the
     * input count ends the walk.
     */
    private int inputIndex;
    /**
     * One CountDown per input, indexed like the device inputs; row binding reads each entry's
     * countDown value.
     */
    private ArrayList<CountDown> countDownList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_inputs_value_reading_activity);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //displays the return arrow
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        inputIndex = 0;

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        // Saved state wins over the intent, so a recreated activity keeps the same device.
        if (savedInstanceState != null) {
            this.deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        } else {
            if (getIntent() != null) {
                this.deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
            }
        }

        if(deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }

        // Nothing below can be built without a device, since both the countdown list and the
        // adapter read it.
        if (device == null) {
            finish();
            return;
        }

        // Must be filled before the adapter is attached, because binding a row indexes this list
        // by position.
        countDownList = new ArrayList<>();
        for (int i = 0; i < device.manufacturerData.getNbIn(); i++) {
            CountDown countDown = new CountDown();
            countDownList.add(countDown);
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.sensorsReading));
        bigValueTextView = (TextView) findViewById(R.id.bigValueTextView);


        // The back arrow first sends a stop to the current inputIndex. cancelPrefeed then resets
        // the cursor to 0 and clears the countdowns before the activity closes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //stop values reading
                stopPrefeed();

                cancelPrefeed();
                //and quit the activity
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // mThisActivity is cast back to this class because the sections call its private helpers
        // and fields.
        recyclerViewAdapter = new SensorsValuesRecyclerViewAdapter((ControllerInputsValueReadingActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the serial number is kept; the device, countdowns and adapter are rebuilt in
        // onCreate.
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    public void onResume() {
        super.onResume();

        // init handler before processing
        this.readHandler = new Handler();

        updateUI();
        ensureBleIsAvailable();
    }

    @Override
    protected void onPause() {
        // Pending handler callbacks are dropped and the handler is released; onResume creates a
        // new one. cancelPrefeed runs before stopPrefeed, so the stop walk starts again from input
        // 0. Its acknowledgements still get through while paused because of the filter in
        // onProductEvent.
        readHandler.removeCallbacksAndMessages(null);
        readHandler = null;
        cancelPrefeed();
        stopPrefeed();

        super.onPause();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
        updateValue();
    }

    /**
     * Shows the last read value of the selected input once hasBeenRead is set; otherwise it clears
     * the text.
     */
    private void updateValue() {

        if (hasBeenRead) {
            Input input = device.inputsData.mInputs[selectedInputIndex];
            float currentValue = (float) input.getCalculatedCurrentValue();
            String inputString = input.getUnitType().toString();

            // The sentinel is compared as a float, so the int 0x7FFFFFFF becomes 2147483648.0
            // before the test. Otherwise, 7.34 formats to "7.3" followed by the unit text, with
            // the decimal separator taken from the default locale.
            if (currentValue == (float) 0x7FFFFFFF) {
                //if the value is error, dont show value
                bigValueTextView.setText("--" + inputString);
            } else {
                //otherwise, show it
                bigValueTextView.setText(String.format("%.1f", currentValue) + inputString);
            }
        } else {
            //erase the value
            bigValueTextView.setText("");
        }
    }

    /**
     * Resets the walk to the first input and clears every countdown. It sends nothing to the
     * device.
     */
    private void cancelPrefeed() {
        inputIndex = 0;
        for (CountDown countDown : countDownList) {
            countDown.clear();
        }
    }

    /**
     * Shows a progress message and requests the selected input's value. onProductEvent treats a
     * type 4 event without the pre-feed key as the reply, sets hasBeenRead and refreshes the big
     * value.
     */
    private void readSensorValue() {
        App.getInstance().getInfoManager().showProgress(mThisActivity, getString(R.string.readingInProgress));
        device.readSensorValue(selectedInputIndex);
    }

    /**
     * Sends a start to inputIndex. Once inputIndex reaches the input count, the walk ends: the
     * busy indicator is hidden and hasBeenRead is reset, so the big value clears. With 3 inputs,
     * starts go to 0, 1 and 2, and the acknowledgement for input 2 raises inputIndex to 3 and ends
     * it.
     */
    private void startPrefeed() {
        if (inputIndex < device.manufacturerData.getNbIn()) {
            device.sensorPreFeed(inputIndex, true);
        } else {
            showBusy(false);
            hasBeenRead = false;
            updateUI();
        }
    }

    /**
     * Same walk as startPrefeed but with stop commands. Each stop acknowledgement increments
     * inputIndex and calls back here.
     */
    private void stopPrefeed() {
        if (inputIndex < device.manufacturerData.getNbIn()) { device.sensorPreFeed(inputIndex, false); }
        else {
            showBusy(false);
            hasBeenRead = false;
            updateUI();
        }
    }

    /**
     * Two sections: section 0 holds the pre-feed toggle button, and section 1 holds one read
     * button per input.
     */
    private class SensorsValuesRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        public SensorsValuesRecyclerViewAdapter(ControllerInputsValueReadingActivity activity) {
            // Add your Sections
            addSection(String.valueOf(0), new SensorsSection(activity, "", 0));
            addSection(String.valueOf(1), new SensorsSection(activity, "", 1));
        }

        /**
         * Calls through the activity's field, which holds this same adapter.
         */
        public void update() {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The index chooses which rows the section shows. prefeedIsStarted is the toggle state and
     * lives only in this object, so a recreated activity starts as not started.
     */
    static class SensorsSection extends Section {
        ControllerInputsValueReadingActivity activity;
        String title;
        int index;
        boolean prefeedIsStarted = false;

        public SensorsSection(ControllerInputsValueReadingActivity activity, String title, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;

            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {

            // Section 0 has a single row and section 1 has one row per input; any other index
            // gives an empty section.
            int total = 0;
            switch (index) {
                case 0:
                    return 1;
                case 1:
                    return activity.device.manufacturerData.getNbIn();
            }
            return total;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(title);
            headerHolder.tvTitle.setAllCaps(true);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type_view) {
            return new ControllerInformationViewHolder(view);
        }

        /**
         * Takes milliseconds and returns minutes:seconds without capping the minutes: 125000 gives
         * 02:05 and 3725000 gives 62:05.
         */
        private String convertToStringHours(long l) {
            // On devide par 1000 pour avoir un résultat en secondes
            l /= 1000;
            int minutes = (int) (l / 60);
            int seconds = (int) (l % 60);
            return String.format("%02d:%02d", minutes, seconds);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ControllerInformationViewHolder itemHolder = (ControllerInformationViewHolder) holder;
            String label;
            // Every bind hides the busy indicator.
            activity.showBusy(false);

            // When this countdown is above zero it is appended as (mm:ss) after the label. The
            // button is enabled only when it equals -1, which onProductEvent sets when the device
            // reports no delay. Section 0 reads entry 0 too, but sets its button enabled below.
            long time = activity.countDownList.get(position).countDown;
            String text = "";
            if (time > 0) {
                text = " (" + convertToStringHours(time) + ")";
            }
            itemHolder.button.setEnabled(time == -1);

            switch (index) {
                case 0:
                    itemHolder.button.setEnabled(true);
                    itemHolder.button.setText(activity.getString(prefeedIsStarted ? R.string.stopPrefeed : R.string.startPrefeed));
                    itemHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both branches reset the walk with cancelPrefeed and then send only
                            // the first command; the rest follows from the device's
                            // acknowledgements.
                            if (!prefeedIsStarted) {
                                itemHolder.button.setText(activity.getString(R.string.stopPrefeed));
                                activity.showBusy(true);
                                prefeedIsStarted = true;
                                activity.cancelPrefeed();
                                activity.startPrefeed();
                            } else {
                                itemHolder.button.setText(activity.getString(R.string.startPrefeed));
                                activity.showBusy(true);
                                prefeedIsStarted = false;
                                activity.cancelPrefeed();
                                activity.stopPrefeed();
                            }
                        }
                    });
                    break;
                case 1:
                        // product types 148 and 55 have fixed inputs: temperature, pH, chlorine
                        if ((activity.device.manufacturerData.getType() == 148) || (activity.device.manufacturerData.getType() == 55)) {
                            switch (position) {
                                case 0:
                                    label = activity.getString(R.string.compactWaterTemperature);
                                    break;
                                case 1:
                                    label = activity.getString(R.string.pH);
                                    break;
                                case 2:
                                    label = activity.getString(R.string.chlorine);
                                    break;
                                default:
                                    label = "";
                            }
                        } else {
                            // check if current type is pressureSensor
                            if (activity.device.inputsData.mInputs[position].getType() == Input.SensorType.pressureSensor) {
                                label = activity.getString(R.string.absolutePressure);
                            } else {
                                label = activity.device.inputsData.mInputs[position].getType().toString();
                            }
                        }
                        itemHolder.button.setText(label + text);
                        itemHolder.button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // position equals the input index here because section 1 lists the
                                // inputs in order.
                                activity.selectedInputIndex = position;
                                activity.readSensorValue();
                            }
                        });
                        break;
                default:
                    break;
            }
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

        class ControllerInformationViewHolder extends RecyclerView.ViewHolder {

            private final Button button;

            public ControllerInformationViewHolder(View itemView) {
                super(itemView);
                button = (Button) itemView.findViewById(R.id.button);
                // Buttons start disabled; binding decides when they become enabled.
                button.setEnabled(false);

            }
        }
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Events arriving while paused are dropped, except stop acknowledgements, so a stop walk
        // begun in onPause still reaches every input.
        if (!isResumed && !(event.type == 4 && event.body != null
                && event.body.containsKey("sensorPreFeedStarted")
                && !event.body.getBoolean("sensorPreFeedStarted", true))) {
            return;
        }

        // Only events for this activity's device are handled.
        if (event.product != null && event.product.equals(device)) {
            switch (event.type) {
                case 4:
                    // A type 4 event that carries sensorPreFeedStarted is a pre-feed
                    // acknowledgement. Without that key, it is taken as the reply to
                    // readSensorValue.
                    if (event.body != null && event.body.containsKey("sensorPreFeedStarted")) {
                        if (event.body.getBoolean("sensorPreFeedStarted", false)) {
                            // The countdown goes to the input index sent in the event (default 0),
                            // while inputIndex alone drives the walk.
                            int i = event.body.getInt("inputIndex", 0);
                            Log.d("inputIndex --> ", String.valueOf(inputIndex));
                                // The delay arrives in seconds: 30 becomes 30000 ms and shows as
                                // (00:30) on that input's row.
                                int delay = event.body.getInt("sensorPreFeedDelay", 0) * 1000;
                                if (delay > 0) {
                                    countDownList.get(i).launchCountDown(delay, new Runnable() {
                                        @Override
                                        public void run() {
                                            recyclerViewAdapter.update();
                                        }
                                    });
                                } else {
                                    // -1 marks the input as ready, which enables its read button
                                    // on the next bind.
                                    countDownList.get(i).countDown = -1;
                                    recyclerViewAdapter.update();
                                }

                            inputIndex++;
                            startPrefeed();

                        } else {
                            // Stop acknowledgement: advance the cursor and send a stop to the next
                            // input.
                            inputIndex++;
                            stopPrefeed();
                            break;
                        }
                    } else {
                        //show the value that has been read
                        showBusy(false);
                        hasBeenRead = true;
                        updateUI();
                    }
                    break;
                case 1:
                    // Type 1 plays a sound, ends the BLE connection, and asks to turn Bluetooth
                    // back on if it is off.
                    SoundPlayer.getInstance().playSound(false);

                    // stop the connection
                    BleManager.getInstance().endConnection();
                    showBusy(false);

                    //if after having found the device, the BT is shut down
                    if (!App.getInstance().isBluetoothLEStarted()) {
                        //show the really shut down dialog box
                        askBTActivation();
                    }

                    recyclerViewAdapter.update();
                    break;
            }
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        // The base class handles the event first, even while paused; the list refresh below runs
        // only while resumed.
        super.onBluetoothEvent(event);
        if (!isResumed) {
            return;
        }

        if (event.product != null && event.product.equals(device)) {
            switch (event.type) {
                case 1:
                    if (recyclerViewAdapter != null) {
                        //update the UI
                        recyclerViewAdapter.update();
                    }
                    break;
            }
        }
    }
}
