/*
 * Charts the history of one pool sensor input, chosen through intent extras, over a day, week or
 * month window, or a week or twelve months for water-level regulators. Picking a tab runs
 * onClickTab, which computes the window bounds into oldestTimestamp and nextTimeStamp, resets the
 * data sets and calls retrieveData. retrieveData either generates demo data or requests computed
 * sensor data from the server, then chains a second request for output activation (filtration or
 * filling) history. Every path ends in updateData, which puts the line and bar sets into the
 * CombinedChart and sets axis ranges and threshold lines. Each entry's x value is a slot index
 * that the axis formatter and the marker turn back into a date, so the slot steps there and in
 * retrieveData must agree. A menu action exports a year of CSV data through a share chooser.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.com.web.WebRequest;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomXAxisRenderer;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.InputMeasure;
import fr.welmevio.connectedpool.data_model.models.InputMetaData;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;
import fr.welmevio.connectedpool.extensions.ContextExtensionKt;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses state inherited from WFBLActivity (device, connectedPool, mThisActivity, mEnteteTextView,
 * mWarningTold, showBusy), and reads device before any other business step in onCreate.
 */
public class SensorHistoryActivity extends WFBLActivity {

    private CurvesView curvesView;
    protected CombinedChart mChart;
    private RadioGroup radioGroup;
    private Input input;
    /**
     * Index of the chosen period. It means week (0) or month (1) for water-level regulators, and
     * day (0), week (1) or month (2) otherwise, the same numbering used by onClickTab,
     * getNumberOfBar and the x-axis formatter.
     */
    private int selectedTab = 0;
    /**
     * Starts as the input type's chart type and is forced to barChart for water-level regulators;
     * initChart reads it to set bar spacing and the right axis label position.
     */
    private Input.ChartType currentChartType;

    /**
     * End of the current window, stored as a string from WFBLUtils.getTimeRepresentation; every
     * reader turns it back into milliseconds with getDateMillis.
     */
    private String nextTimeStamp;
    /**
     * Start of the current window: x slot 0 of the chart is this instant.
     */
    private String oldestTimestamp;

    /**
     * Line sets drawn by updateData: the sensor line and, while the switch is checked, the
     * filtration line. A new list is made on each tab change.
     */
    private ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
    /**
     * Bar sets drawn by updateData; only water-level regulators fill it, with one set of filling
     * durations.
     */
    private ArrayList<IBarDataSet> barDataSets = new ArrayList<>();
    /**
     * Static, so it is shared by every instance of this activity; holds the sensor measures parsed
     * from the last server reply.
     */
    private static ArrayList<InputMeasure> history;


    /**
     * Static like history; holds the output activation measures parsed by
     * retrieveOutputActivationHistory.
     */
    private static ArrayList<InputMeasure> outputActivationHistory;
    private TextView outputActivationHistoryText;
    private Switch outputActivationHistorySwitch;
    /**
     * Filtration line built from the activation history. It stays out of lineDataSets until the
     * user checks the switch.
     */
    private LineDataSet filtrationDataSet;
    /**
     * Bar set of filling durations for water-level regulators; reset to null on each tab change.
     */
    private BarDataSet waterLevelDataSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_history);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        getSupportActionBar().setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        //BUSINESS
        if (device == null) {
            // Without a device nothing can be charted, and the return keeps the rest of the setup
            // from reading device.
            finish();
            return;
        }


        if (getIntent() != null && getIntent().getExtras() != null) {

            // récupération input
            int inputIndex = getIntent().getIntExtra("inputIndex", -1);
            int sensorIndex = getIntent().getIntExtra("sensorIndex", -1);

            // A missing extra gives -1, so it fails this range check like an index past mInputs
            // does, and the activity finishes.
            if (inputIndex >= 0 && inputIndex < device.inputsData.mInputs.length) {

                // On bus-connected devices sensorIndex picks a sub sensor of the input. An
                // out-of-range sensorIndex falls back to the input itself instead of finishing.
                if (device.usesBusConnectedSensor() &&
                        sensorIndex >= 0 && sensorIndex < device.inputsData.mInputs[inputIndex].getSensors().size()) {
                    input = device.inputsData.mInputs[inputIndex].getSensors().get(sensorIndex);
                } else {
                    input = device.inputsData.mInputs[inputIndex];
                }
            } else {
                // finish() does not stop this method, so the input null check below makes it
                // return.
                finish();
            }
        }
        // Also covers a launch with no extras at all, where input stays null.
        if (input == null) {
            finish();
            return;
        }

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mChart = (CombinedChart) findViewById(R.id.chart);
        outputActivationHistoryText = (TextView) findViewById(R.id.itemTitle);
        outputActivationHistorySwitch = (Switch) findViewById(R.id.itemSwitch);

        mWarningTold = false;
        // history is static, so it is emptied here so the previous screen's measures are not kept.
        history = new ArrayList<>();

        currentChartType = input.getType().getChartType();
        // Water-level regulators always chart bars and have no day tab. Removing the day button
        // leaves week and month, which the listener below maps to positions 0 and 1.
        if (device.isWaterLevelRegulator()) {
            currentChartType = Input.ChartType.barChart;
            radioGroup.removeView(findViewById(R.id.dayButton));
        }

        // Both must run after input and currentChartType are set: initGUID reads the input type
        // and initChart reads the chart type.
        initGUID();
        initChart();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Tab positions follow the removed day button: for regulators week is 0 and month
                // is 1, while other devices keep day 0, week 1 and month 2.
                if (device.isWaterLevelRegulator()) {
                    switch (checkedId) {
                        case R.id.weekButton:
                            onClickTab(0);
                            break;
                        case R.id.monthButton:
                            onClickTab(1);
                            break;
                    }
                } else {
                    switch (checkedId) {
                        case R.id.dayButton:
                            onClickTab(0);
                            break;
                        case R.id.weekButton:
                            onClickTab(1);
                            break;
                        case R.id.monthButton:
                            onClickTab(2);
                            break;
                    }
                }
            }
        });

        outputActivationHistorySwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking adds the already built filtration line and redraws. Unchecking removes
                // it and clears the chart first so the removed line is not left drawn.
                if (isChecked) {
                    lineDataSets.add(filtrationDataSet);
                    updateData();
                } else {
                    lineDataSets.remove(filtrationDataSet);
                    mChart.clear();
                    updateData();
                }
            }
        });


        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));

        // Loads the first window right away, with selectedTab still at its initial 0.
        onClickTab(selectedTab);
    }

    @Override
    public void onResume() {
        super.onResume();

        // RadioGroup.check fires the listener only when the checked button changes, so a resume on
        // the default tab does not reload it.
        if (device.isWaterLevelRegulator()) {
            radioGroup.check(R.id.weekButton);
        } else {
            radioGroup.check(R.id.dayButton);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only pressure sensors inflate the settings menu, with its icon tinted to the toolbar
        // color; every type returns true so the menu is shown.
        switch (input.getType()) {
            case pressureSensor:
                getMenuInflater().inflate(R.menu.menu_settings, menu);
                Drawable drawable = menu.findItem(R.id.item_settings).getIcon();
                drawable = DrawableCompat.wrap(drawable);
                int color = ContextCompat.getColor(this, R.color.toolbar_items_color);
                DrawableCompat.setTint(drawable, color);
                menu.findItem(R.id.item_settings).setIcon(drawable);

                return true;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Settings and CSV export are handled here; any other item, such as home, goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.item_settings:
                onClickSettings(null);
                break;
            case R.id.exportCSV:
                onClickExportCSV(null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Computes the window for a tab so that its length matches the slot count in getNumberOfBar,
     * then resets chart state and starts loading.
     */
    private void onClickTab(int position) {

        GregorianCalendar oldestCal = new GregorianCalendar();
        GregorianCalendar nextCal = new GregorianCalendar();

        if (device.isWaterLevelRegulator()) {

            switch (position) {

                // Seven whole days: from midnight six days ago to next midnight. At 15:20 on the
                // 10th the window runs from the 4th 00:00 to the 11th 00:00, which gives 7 daily
                // bars.
                case 0: // Week

                    oldestCal.set(oldestCal.get(Calendar.YEAR), oldestCal.get(Calendar.MONTH), oldestCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    oldestCal.set(Calendar.MILLISECOND, 0);
                    oldestCal.add(Calendar.DAY_OF_YEAR, -6);

                    nextCal.set(nextCal.get(Calendar.YEAR), nextCal.get(Calendar.MONTH), nextCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    nextCal.set(Calendar.MILLISECOND, 0);
                    nextCal.add(Calendar.DAY_OF_YEAR, 1);
                    break;

                // Twelve whole months: from the first of the month eleven months back to the first
                // of next month, which gives 12 monthly bars.
                case 1: // Month

                    oldestCal.set(oldestCal.get(Calendar.YEAR), oldestCal.get(Calendar.MONTH), 1, 0, 0, 0);
                    oldestCal.set(Calendar.MILLISECOND, 0);
                    oldestCal.add(Calendar.MONTH, -11);

                    nextCal.set(nextCal.get(Calendar.YEAR), nextCal.get(Calendar.MONTH), 1, 0, 0, 0);
                    nextCal.set(Calendar.MILLISECOND, 0);
                    nextCal.add(Calendar.MONTH, 1);
                    break;
            }

        } else {

            switch (position) {

                // 1440 minutes ending at the current minute. At 14:37:25 the window runs from
                // yesterday 14:38:00 to today 14:37:59, one slot per minute.
                case 0: // Day

                    oldestCal.set(oldestCal.get(Calendar.YEAR), oldestCal.get(Calendar.MONTH), oldestCal.get(Calendar.DAY_OF_MONTH), oldestCal.get(Calendar.HOUR_OF_DAY), oldestCal.get(Calendar.MINUTE), 0);
                    oldestCal.set(Calendar.MILLISECOND, 0);
                    oldestCal.add(Calendar.HOUR, -24);
                    oldestCal.add(Calendar.MINUTE, 1);

                    nextCal.set(nextCal.get(Calendar.YEAR), nextCal.get(Calendar.MONTH), nextCal.get(Calendar.DAY_OF_MONTH), nextCal.get(Calendar.HOUR_OF_DAY), nextCal.get(Calendar.MINUTE), 59);
                    nextCal.set(Calendar.MILLISECOND, 0);
                    break;

                // 168 hours ending with the current hour. At 14:37 the start is 14:00 minus 167
                // hours, that is 15:00 seven days earlier, and the end is 14:59:59 today.
                case 1: // Week

                    oldestCal.set(oldestCal.get(Calendar.YEAR), oldestCal.get(Calendar.MONTH), oldestCal.get(Calendar.DAY_OF_MONTH), oldestCal.get(Calendar.HOUR_OF_DAY), 0, 0);
                    oldestCal.set(Calendar.MILLISECOND, 0);
                    oldestCal.add(Calendar.HOUR, -167);

                    nextCal.set(nextCal.get(Calendar.YEAR), nextCal.get(Calendar.MONTH), nextCal.get(Calendar.DAY_OF_MONTH), nextCal.get(Calendar.HOUR_OF_DAY), 59, 59);
                    nextCal.set(Calendar.MILLISECOND, 0);
                    break;

                // Same as the week tab with 671 hours back, so the window spans 672 hours, that is
                // 28 days.
                case 2: //Month

                    oldestCal.set(oldestCal.get(Calendar.YEAR), oldestCal.get(Calendar.MONTH), oldestCal.get(Calendar.DAY_OF_MONTH), oldestCal.get(Calendar.HOUR_OF_DAY), 0, 0);
                    oldestCal.set(Calendar.MILLISECOND, 0);
                    oldestCal.add(Calendar.HOUR, -671);

                    nextCal.set(nextCal.get(Calendar.YEAR), nextCal.get(Calendar.MONTH), nextCal.get(Calendar.DAY_OF_MONTH), nextCal.get(Calendar.HOUR_OF_DAY), 59, 59);
                    nextCal.set(Calendar.MILLISECOND, 0);
                    break;
            }
        }

        // Kept as strings; every use later parses them back with WFBLUtils.getDateMillis.
        oldestTimestamp = WFBLUtils.getTimeRepresentation(oldestCal.getTimeInMillis());
        nextTimeStamp = WFBLUtils.getTimeRepresentation(nextCal.getTimeInMillis());


        selectedTab = position;

        // Filtration data and the lists are reset before setChecked(false). If unchecking fires
        // the switch listener, it removes nothing and redraws an empty chart instead of bringing
        // back the old filtration line.
        lineDataSets = new ArrayList<>();
        barDataSets = new ArrayList<>();
        filtrationDataSet = null;
        waterLevelDataSet = null;
        outputActivationHistorySwitch.setVisibility(View.GONE);
        outputActivationHistoryText.setVisibility(View.GONE);
        outputActivationHistorySwitch.setEnabled(false);
        outputActivationHistorySwitch.setChecked(false);
        mChart.clear();

        // Loading is asynchronous for real devices; the chart keeps its no-data state until
        // updateData runs.
        retrieveData();
    }

    private void retrieveData() {

        // Demo devices generate random data locally for the same window, so no request is sent.
        // The generated measures become the sensor line, as the received values do below: entry
        // x is the slot index. Water-level devices get no line, as they chart only bars.
        if (device.isDemo()) {
            showBusy(true);
            input.setupRandomDataCollection(WFBLUtils.getDateMillis(oldestTimestamp), WFBLUtils.getDateMillis(nextTimeStamp), selectedTab);
            final ArrayList<Entry> values = new ArrayList<>();
            for (InputMeasure inputMeasure : input.getDataCollection()) {
                values.add(new Entry(inputMeasure.getIndex(), (float) inputMeasure.getValue()));
            }
            // Bars come only from the activation history, which this demo branch never requests,
            // so demo regulators end with an empty chart.
            if (values.size() != 0 && !device.isWaterLevelRegulator()) {
                lineDataSets.add(createSensorLineDataSet(values, input));
            }
            showBusy(false);
            updateData();
        } else {
            showBusy(true);
            // The numeric id selects the request in WebConstants. Only the listeners end the busy
            // state, and every path through them ends with showBusy(false).
            WebRequest request = WebConstants.createWebRequest(33, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // A reply with an err key draws what the data sets already hold, which after a
                    // tab change is nothing, so the no-data text appears.
                    Object errObject = response.opt("err");
                    if (errObject != null) {
                        showBusy(false);
                        updateData();
                        return;
                    }

                    // Walks forward one slot per measure from the window start to stamp each
                    // measure with its time.
                    final GregorianCalendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));
                    // The slot count sent with the request; the reply array is used only if it has
                    // exactly this length.
                    final int numberOfBar = getNumberOfBar(input, selectedTab);

                    ArrayList<InputMeasure> inputMeasures = new ArrayList<>();
                    ArrayList<Integer> slots = new ArrayList<>();
                    Input receivedInput = new Input();
                    // The decoded input supplies the type and interval that choose the slot step
                    // and the line's label.
                    receivedInput.jsonIJCDecode(response);
                    JSONArray computedSensorData = response.optJSONArray("computedSensorData");
                    // Any other array length, or no array, leaves no measures, so no sensor line
                    // is drawn.
                    if (computedSensorData != null && computedSensorData.length() == numberOfBar) {

                        for (int i = 0; i < numberOfBar; i++) {

                            InputMeasure inputMeasure = new InputMeasure();
                            inputMeasure.setIndex(i);
                            inputMeasure.setTimestamp(WFBLUtils.getTimeRepresentation(cal.getTimeInMillis()));

                            // A value that does not parse, such as an empty string for a missing
                            // value, is skipped. The calendar still advances, so later measures
                            // keep their real slot.
                            try {
                                inputMeasure.setValue(Float.parseFloat(((JSONObject) computedSensorData.get(i)).optString("value")));
                                inputMeasures.add(inputMeasure);
                                slots.add(i);
                            } catch (Exception ignore) {
                            }

                            // For regulators one slot is one day on the week tab and one month on
                            // the month tab, matching the 7 and 12 slots.
                            if (device.isWaterLevelRegulator()) {
                                switch (selectedTab) {
                                    case 0:  // Week:
                                        cal.add(Calendar.DAY_OF_YEAR, 1);
                                        break;

                                    case 1:  // Month
                                        cal.add(Calendar.MONTH, 1);
                                        break;
                                }
                            } else {
                                // The day tab always steps one minute to match its 1440 slots.
                                // Other tabs step an hour for non-cumulative types and a day or a
                                // week for cumulative ones, mirroring the x-axis formatter.
                                if (selectedTab == 0) {
                                    cal.add(Calendar.MINUTE, 1);
                                } else if (!Input.isCumulative(receivedInput.getType())) {
                                    switch (selectedTab) {
                                        case 0:  // Day
                                            cal.add(Calendar.MINUTE, receivedInput.getInterval() != 0 ? receivedInput.getInterval() : 1);
                                            break;
                                        case 1:  // Week
                                            cal.add(Calendar.HOUR, 1);
                                            break;
                                        case 2:  // Month
                                            cal.add(Calendar.HOUR, 1);
                                            break;
                                    }
                                } else {
                                    switch (selectedTab) {
                                        case 0: // Day
                                            cal.add(Calendar.HOUR, 1);
                                            break;
                                        case 1:  // Week:
                                            cal.add(Calendar.DAY_OF_YEAR, 1);
                                            break;
                                        case 2:  // Month
                                            cal.add(Calendar.WEEK_OF_YEAR, 1);
                                            break;
                                        case 3:  //6 Month
                                            cal.add(Calendar.MONTH, 1);
                                            break;
                                        case 4: //Year
                                            cal.add(Calendar.YEAR, 1);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // Entry x is the slot index of each measure. MyCustomXAxisValueFormatter turns
                    // that index back into a date by counting slots from oldestTimestamp.
                    history = inputMeasures;

                    //Computed Sensor Data
                    final ArrayList<Entry> values = new ArrayList<>();
                    // The x value comes from slots, not from the position in history, so a skipped
                    // slot leaves a gap. If slot 2 failed to parse, history entry 2 is plotted at
                    // x = 3.
                    for (int i = 0; i < history.size(); i++) {
                        values.add(new Entry(slots.get(i), (float) history.get(i).getValue()));
                    }

                    // On/off sensors get a picto at the first point and at each change of value,
                    // but never at the last point and never on a zero value. For values 0,0,1,1,0
                    // only the point at index 2 gets one.
                    if (receivedInput.getType().getChartType() == Input.ChartType.torChart) {

                        for (int i = 0; i < values.size(); i++) {
                            Entry e = values.get(i);

                            if (i == 0 || (values.get(i - 1).getY() != e.getY() && i < values.size() - 1)) {
                                if (e.getY() != 0) {
                                    e.setIcon(new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(),
                                            receivedInput.getType().getTypePicto(), (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(20))));
                                }
                            }
                        }
                    }

                    // An empty reply adds no line, so updateData may see only the filtration data
                    // or nothing at all.
                    if (values.size() != 0) {
                        lineDataSets.add(createSensorLineDataSet(values, receivedInput));
                    }

                    // Regulators chart bars only, so the sensor line is dropped. Filling durations
                    // for output 0 are requested for the same window and slot count with the
                    // duration aggregation.
                    if (device.isWaterLevelRegulator()) {

                        lineDataSets.clear();
                        // demande historique des filtration
                        retrieveOutputActivationHistory(device,
                                0,
                                WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)),
                                WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)),
                                getNumberOfBar(receivedInput, selectedTab),
                                "duration");
                    } else {

                        // The pump output is the index of the pool program of type poolPump. If
                        // several match, the last one wins; if none match, output 0 is used.
                        if (connectedPool.getPoolController() != null) {

                            int pumpIndex = 0;
                            for (int i = 0; i < connectedPool.getPoolController().poolProgramming.mPrograms.length; i++) {
                                if (connectedPool.getPoolController().poolProgramming.mPrograms[i].programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump) {
                                    pumpIndex = i;
                                }
                            }

                            // demande historique des filtration
                            retrieveOutputActivationHistory(connectedPool.getPoolController(),
                                    pumpIndex,
                                    WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)),
                                    WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)),
                                    getNumberOfBar(receivedInput, selectedTab),
                                    "");
                        } else {
                            // With no pool controller there is no filtration history, so only the
                            // sensor line is drawn.
                            showBusy(false);
                            updateData();
                        }
                    }
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure draws whatever the data sets already hold, just as
                            // an err reply does.
                            showBusy(false);
                            updateData();
                        }
                    });
            // The dates are sent in the form WFBLUtils produces; numberOfBar is computed from the
            // activity's input, while the reply parser computes it from the same input and tab.
            JSONObject json = new JSONObject();
            try {
                json.put("inputId", input.getId());
                json.put("startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(oldestTimestamp)));
                json.put("endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(nextTimeStamp)));
                json.put("numberOfBar", getNumberOfBar(input, selectedTab));
                json.put("locale", "fr");
            } catch (JSONException ignored) {
            }
            request.addParams(json);

            HashMap<String, String> headers = new HashMap<>();
            // Each request sends the user's token as the Authorization header.
            headers.put("Authorization", App.getInstance().getUserToken());
            request.addHeaders(headers);

            // Queued on the app's request queue; the method returns at once with the busy
            // indicator still showing.
            App.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * Requests the activation history of one output of the given product over the same window and
     * slot count. The device parameter hides the activity's field, so the regulator check below is
     * made on the product passed in: the device itself for regulators, the pool controller
     * otherwise.
     */
    private void retrieveOutputActivationHistory(Product device, final int index, String startDate, String endDate, final int numberOfBar, String aggregationMethod) {

        WebRequest request = WebConstants.createWebRequest(73, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Object errObject = response.opt("err");

                // An error reply still ends the busy state and redraws, keeping the sensor line
                // built by the first request.
                if (errObject != null) {
                    showBusy(false);
                    updateData();
                    return;
                } else {
                    ArrayList<InputMeasure> inputMeasures = new ArrayList<>();

                    JSONArray computedOutputData = response.optJSONArray("values");
                    // As with sensor data, the values are used only when their count equals the
                    // slot count; otherwise nothing is added and the chart is redrawn as it is.
                    if (computedOutputData != null && (computedOutputData.length() == numberOfBar)) {

                        for (int i = 0; i < numberOfBar; i++) {

                            // A null slot or an unparseable value is skipped, but the index stays
                            // i, so the later bars and points keep their slots.
                            JSONObject measurement = computedOutputData.optJSONObject(i);
                            if (measurement != null) {

                                InputMeasure inputMeasure = new InputMeasure();
                                inputMeasure.setIndex(i);

                                try {
                                    inputMeasure.setValue(Float.parseFloat(measurement.optString("value")));
                                    inputMeasures.add(inputMeasure);
                                } catch (Exception ignore) {

                                }
                            }
                        }

                        outputActivationHistory = inputMeasures;

                        // This is the product passed in, not the activity's device field.
                        if (device.isWaterLevelRegulator()) {
                            //Computed Sensor Data
                            final ArrayList<Entry> values = new ArrayList<>();
                            for (int i = 0; i < outputActivationHistory.size(); i++) {
                                values.add(new Entry(outputActivationHistory.get(i).getIndex(), (float) outputActivationHistory.get(i).getValue()));
                            }

                            for (int i = 0; i < values.size(); i++) {
                                Entry e = values.get(i);
                                // Same picto rule as the on/off sensor line: the first point and
                                // each change of value, except the last point and zero values.
                                if (i == 0 || (values.get(i - 1).getY() != e.getY() && i < values.size() - 1)) {
                                    if (e.getY() != 0) {

                                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(),
                                                R.drawable.picto_filling, (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(20)));
                                        bitmapDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.filtration_history_color), PorterDuff.Mode.SRC_ATOP);

                                        e.setIcon(bitmapDrawable);
                                    }
                                }
                            }

                            // The bar set holds only the filling durations, in the seconds that
                            // the duration formatters read. createBarDataSet does not carry the
                            // icons set above into its bar entries.
                            String label = getString(R.string.fillingTime);
                            barDataSets.clear();
                            waterLevelDataSet = createBarDataSet(values, label, R.color.filtration_history_color, YAxis.AxisDependency.LEFT);
                            barDataSets.add(waterLevelDataSet);

                            // Regulators have no line to toggle, so the switch stays hidden.
                            outputActivationHistorySwitch.setEnabled(false);
                            outputActivationHistorySwitch.setVisibility(View.GONE);
                            outputActivationHistoryText.setVisibility(View.GONE);

                        } else {

                            //Computed Sensor Data
                            final ArrayList<Entry> values = new ArrayList<>();
                            for (int i = 0; i < outputActivationHistory.size(); i++) {
                                values.add(new Entry(outputActivationHistory.get(i).getIndex(), (float) outputActivationHistory.get(i).getValue()));
                            }

                            for (int i = 0; i < values.size(); i++) {
                                Entry e = values.get(i);


                                if (i == 0 || (values.get(i - 1).getY() != e.getY() && i < values.size() - 1)) {
                                    if (e.getY() != 0) {

                                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), Utilitaires.decodeSampledBitmapFromResource(getResources(),
                                                R.drawable.picto_filtration, (int) Utils.convertDpToPixel(20), (int) Utils.convertDpToPixel(20)));
                                        bitmapDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.filtration_history_color), PorterDuff.Mode.SRC_ATOP);

                                        e.setIcon(bitmapDrawable);

                                    }
                                }
                            }

                            String label = getString(R.string.filtering);
                            // A stepped line with pictos on the left axis and no fill. It is kept
                            // aside until the user turns the switch on.
                            filtrationDataSet = createLineDataSet(values, label, R.color.filtration_history_color, true, YAxis.AxisDependency.LEFT, false);


                            // The switch is enabled and shown only once a filtration line exists
                            // to toggle.
                            outputActivationHistorySwitch.setEnabled(true);
                            outputActivationHistoryText.setText(label);
                            outputActivationHistorySwitch.setVisibility(View.VISIBLE);
                            outputActivationHistoryText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Both branches, including a reply whose count did not match, end by hiding
                    // the busy indicator and redrawing.
                    showBusy(false);
                    updateData();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showBusy(false);
                updateData();
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject jsonsTable = new JSONObject();
        try {
            // The module is identified by its manufacturer data id, and the output by the index
            // passed in.
            jsonsTable.put("moduleId", device.manufacturerData.getIdIJC());
            jsonsTable.put("outputIndex", index);

            jsonsTable.put("startDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(startDate)));
            jsonsTable.put("endDate", WFBLUtils.getTimeRepresentation(WFBLUtils.getDateMillis(endDate)));

            jsonsTable.put("numberOfBar", numberOfBar);
            // An empty aggregation method is left out of the request: regulators send "duration"
            // and the pump request sends none.
            if (!Objects.equals(aggregationMethod, "")) {
                jsonsTable.put("aggregationMethod", aggregationMethod);
            }

        } catch (JSONException e) {
        }

        request.addParams(jsonsTable);
        App.getInstance().addToRequestQueue(request);


    }


    /**
     * Formats values with grouping and one decimal, dropping a zero decimal. 7.04 becomes "7.0"
     * and then "7"; 1234.5 stays "1,234.5" in an English locale. The ",0" check covers locales
     * with a decimal comma.
     */
    private static class MyValueFormatter implements IValueFormatter {

        DecimalFormat mFormat = new DecimalFormat("###,###,###,##0.0");
        CombinedChart mChart;

        public MyValueFormatter(CombinedChart chart) {
            this.mChart = chart;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            String format = mFormat.format(value);
            if (format.endsWith(".0") || format.endsWith(",0")) {
                format = format.substring(0, format.length() - 2);
            }

            return format;
        }
    }

    @SuppressWarnings("ConstantConditions")
    public class MyMarkerView extends MarkerView {
        private IValueFormatter numberFormatter;
        /**
         * Field initializers run after the MarkerView constructor has inflated the layout, so
         * these lookups find the layout's views.
         */
        private TextView tvContent = (TextView) findViewById(R.id.tvContent);
        private TextView tvValue = (TextView) findViewById(R.id.tvValue);
        private CardView cardView = (CardView) findViewById(R.id.cardView);
        private Context context;
        private View stick = (View) findViewById(R.id.stick);
        private View circle = (View) findViewById(R.id.circle);

        /**
         * Constructor. Sets up the MarkerView with a custom layout resource.
         *
         * @param context
         * @param layoutResource the layout resource to use for the MarkerView
         */
        public MyMarkerView(Context context, int layoutResource, IValueFormatter numberFormatter) {
            super(context, layoutResource);
            this.numberFormatter = numberFormatter;
            this.context = context;
        }

        /**
         * Lets initChart switch the marker to durations for water-level regulators after building
         * it.
         */
        public void setNumberFormatter(IValueFormatter numberFormatter) {
            this.numberFormatter = numberFormatter;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {

            // The date line reuses the x-axis formatter, so the marker shows the same date as the
            // slot's label, read from the activity's chart.
            tvContent.setText(new MyCustomXAxisValueFormatter().getFormattedValueForMarker(e.getX(), mChart.getXAxis()));
            tvValue.setText(numberFormatter.getFormattedValue(e.getY(), e, 0, null));

            // this will perform necessary layouting
            super.refreshContent(e, highlight);
        }

        @Override
        public MPPointF getOffset() {
            // Centers the marker over the touched point and raises it by its height less 3 dp, so
            // its bottom edge sits 3 dp below the point.
            return new MPPointF(-(getWidth() / 2), -(getHeight() - Utilitaires.convertDpToPixel(3, context)));
        }
    }


    /**
     * The sensor's line. The equipment type label takes precedence when it is defined. The unit
     * is appended in parentheses only when it is non-empty.
     */
    private LineDataSet createSensorLineDataSet(ArrayList<Entry> values, Input sensorInput) {
        int title = sensorInput.metadata.equipmentType != InputMetaData.EquipmentType.undefined ? sensorInput.metadata.equipmentType.getLabel() : sensorInput.getType().getLabel();
        // The sensor line is blue, filled and tied to the right axis; it is stepped with pictos
        // only for on/off chart types.
        return createLineDataSet(values, getString(title) + (!Objects.equals(sensorInput.getUnitType().toString(), "") ? " (" + sensorInput.getUnitType().toString() + ")" : ""), R.color.item_blue, sensorInput.getType().getChartType() == Input.ChartType.torChart, YAxis.AxisDependency.RIGHT, true);
    }

    /**
     * Builds a line set. imbricate picks a stepped line with pictos shifted off the point, or a
     * smooth horizontal bezier without pictos.
     */
    private LineDataSet createLineDataSet(ArrayList<Entry> values, String label, int labelColor, boolean imbricate, YAxis.AxisDependency axisDependency, boolean lineFill) {

        LineDataSet set1;
        set1 = new LineDataSet(values, label);

        set1.setValueFormatter(new MyValueFormatter(mChart));
        set1.setValueTextSize(12);

        if (imbricate) {
            set1.setMode(LineDataSet.Mode.STEPPED);
            set1.setDrawIcons(true);
            set1.setIconsOffset(new MPPointF(20, -20));

        } else {
            set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            set1.setDrawIcons(false);
        }

        set1.setDrawFilled(lineFill);
        set1.setDrawCircles(false);
        // Values and circles are hidden and highlight lines are off, so a tap shows only the
        // marker view.
        set1.setDrawValues(false);
        set1.setHighlightEnabled(true);
        set1.setDrawVerticalHighlightIndicator(false);
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setAxisDependency(axisDependency);
        set1.setLineWidth(2);
        set1.setColor(ContextCompat.getColor(mThisActivity, labelColor));

        // The gradient fill drawable is set only above API 18; on older versions it is not set.
        if (Utils.getSDKInt() > 18 /*Build.VERSION_CODES.JELLY_BEAN_MR2*/) {
            set1.setFillDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.fade_primary));
        }

        return set1;
    }

    private BarDataSet createBarDataSet(ArrayList<Entry> entries, String label, int labelColor, YAxis.AxisDependency axisDependency) {

        // Copies each entry's x slot and y value into a BarEntry; nothing else of the entry is
        // kept.
        ArrayList<BarEntry> values = new ArrayList<>();

        for (Entry entry : entries) {
            values.add(new BarEntry(entry.getX(), entry.getY()));
        }

        BarDataSet set1 = new BarDataSet(values, label);
        set1.setValueFormatter(new MyValueFormatter(mChart));
        set1.setValueTextSize(12);
        set1.setDrawIcons(false);
        set1.setDrawValues(false);
        set1.setHighlightEnabled(true);
        set1.setAxisDependency(axisDependency);
        set1.setColor(ContextCompat.getColor(mThisActivity, labelColor));
        return set1;
    }

    /**
     * Rebuilds the chart from lineDataSets and barDataSets and then sets the axis ranges,
     * granularity and threshold lines for the device and sensor type.
     */
    private void updateData() {

        GregorianCalendar firstMeasureCal = new GregorianCalendar();
        firstMeasureCal.setTimeZone(TimeZone.getTimeZone("GMT"));

        GregorianCalendar latestMeasureCal = new GregorianCalendar();
        latestMeasureCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        firstMeasureCal.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));
        latestMeasureCal.setTimeInMillis(WFBLUtils.getDateMillis(nextTimeStamp));

        YAxis axisRight = mChart.getAxisRight();
        YAxis axisLeft = mChart.getAxisLeft();

        CombinedData data = new CombinedData();
        // With no sets at all the chart gets null data and shows its no-data text.
        if (lineDataSets.isEmpty() && barDataSets.isEmpty()) {
            mChart.setData(null);
        } else {
            if (!lineDataSets.isEmpty()) {
                LineData lineData = new LineData(lineDataSets);
                data.setData(lineData);
            }

            if (!barDataSets.isEmpty()) {
                BarData barData = new BarData(barDataSets);
                data.setData(barData);
            }
            mChart.setData(data);
        }

        if (device.isWaterLevelRegulator()) {

            // For regulators lineDataSets is emptied before any bars exist, so non-null data here
            // means the bar set is present.
            if (mChart.getData() != null) {

                // The top is the longest filling plus one hour, at least 3.5 hours. A 5400 s
                // maximum gives 9000, raised to 12600; 14400 gives 18000. Both axes share it so
                // the bars line up.
                float maxValue = barDataSets.get(0).getYMax() + 60 * 60;
                if (maxValue < (60 * 60 * 3.5)) {
                    maxValue = (float) (60 * 60 * 3.5);
                }

                axisRight.setAxisMinimum(0);
                axisLeft.setAxisMinimum(0);
                axisRight.setAxisMaximum((float) maxValue);
                axisLeft.setAxisMaximum((float) maxValue);

            }

            // At most one label per slot, that is per day or per month.
            mChart.getXAxis().setGranularity(1f);


        } else {
            if (mChart.getData() != null) {

                float voltageMinValue = 0f;
                float voltageMaxValue = 1.4f;

                // Two line sets means the filtration line is shown, so the hidden left axis gets a
                // fixed 0 to 1.4 scale for it.
                if (lineDataSets.size() == 2) {

                    axisLeft.setAxisMinimum(voltageMinValue);
                    axisLeft.setAxisMaximum(voltageMaxValue);
                }

                // The right axis range is chosen by sensor type; types not listed keep the chart's
                // automatic range.
                switch (input.getType()) {

                    case pressureSensor: {
                        axisRight.setAxisMinimum(0f);
                        axisRight.setAxisMaximum(3f);
                        break;
                    }

                    case thermometer_PT100:
                    case thermometer_PT100_external: {
                        float yMinOffset = 5f;
                        // The sensor line is padded by 5 degrees on each side: values from 24 to
                        // 28 give an axis from 19 to 33.
                        axisRight.setAxisMinimum(lineDataSets.get(0).getYMin() - yMinOffset);
                        axisRight.setAxisMaximum(lineDataSets.get(0).getYMax() + yMinOffset);
                        break;
                    }

                    case pHSensor: {
                        // The range is only widened to reach 5.4 to 9.0: data from 7.0 to 7.6
                        // shows 5.4 to 9.0, while data down to 5.0 keeps the automatic minimum.
                        if (mChart.getYMin() > 5.4f)
                            axisRight.setAxisMinimum(5.4f);

                        if (mChart.getYMax() < 9.0f)
                            axisRight.setAxisMaximum(9.0f);

                        break;
                    }

                    case redoxSensor: {

                        axisRight.setAxisMinimum(300);
                        // Starts at 300 and reaches at least 800, or the data maximum plus 50 when
                        // that is higher: a 760 peak gives 810.
                        axisRight.setAxisMaximum(Math.max(lineDataSets.get(0).getYMax() + 50, 800));
                        break;

                    }

                    case flowswitch_NO:
                    case flowswitch_NC:
                        axisRight.setAxisMinimum(voltageMinValue);
                        axisRight.setAxisMaximum(voltageMaxValue);

                        break;
                    case genericTor_NC:
                    case genericTor_NO:
                        // The margin around 0 and 1 keeps the steps off the chart's edges, and the
                        // labels are hidden because only the two states matter.
                        axisRight.setAxisMinimum(-0.2f);
                        axisRight.setAxisMaximum(1.2f);
                        axisRight.setDrawLabels(false);
                        break;

                }
            }

            // With hourly slots a granularity of 24 gives at most one label per day; on the
            // minute-based day tab 15 gives at most one every 15 minutes.
            switch (selectedTab) {
                case 1:
                case 2:
                    mChart.getXAxis().setGranularity(24f);
                    break;
                default:
                    mChart.getXAxis().setGranularity(15f);
                    break;
            }

            String msgHighThreshold = getString(R.string.highThreshold);
            String msgLowThreshold = getString(R.string.lowThreshold);

            // On/off water-level sensors label their thresholds as water level OK and water level
            // low.
            if (input.getType() == Input.SensorType.genericTor_NC || input.getType() == Input.SensorType.genericTor_NO) {
                msgHighThreshold = getString(R.string.waterLevel) + " " + getString(R.string.ok);
                msgLowThreshold = getString(R.string.thresholdPercentageWaterLevelLow);
            }


            //HIGH THRESHOLD LIMIT
            if (input.getHighThreshold() != Integer.MAX_VALUE) {
                // Integer.MAX_VALUE means no threshold is set. The value is converted to the
                // display unit before it is drawn.
                LimitLine highLimitLine = new LimitLine((float) input.getUnitType().applyUnitSystemConversionIfNeeded(input.getHighThreshold()), msgHighThreshold);
                highLimitLine.setLineWidth(2);
                highLimitLine.enableDashedLine(10, 10, 0);
                highLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                highLimitLine.setTextSize(10);
                axisRight.addLimitLine(highLimitLine);
                // The axis top is raised to the threshold so the dashed line stays inside the
                // chart.
                if (axisRight.getAxisMaximum() <= highLimitLine.getLimit()) {
                    axisRight.setAxisMaximum(highLimitLine.getLimit());
                }
            }

            //LOW THRESHOLD LIMIT
            if (input.getLowThreshold() != Integer.MAX_VALUE) {
                LimitLine lowLimitLine = new LimitLine((float) input.getUnitType().applyUnitSystemConversionIfNeeded(input.getLowThreshold()), msgLowThreshold);
                lowLimitLine.setLineWidth(2);
                lowLimitLine.enableDashedLine(10, 10, 0);
                lowLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                lowLimitLine.setTextSize(10);
                axisRight.addLimitLine(lowLimitLine);
                // Likewise the bottom is lowered so the low threshold stays visible.
                if (axisRight.getAxisMinimum() >= lowLimitLine.getLimit()) {
                    axisRight.setAxisMinimum(lowLimitLine.getLimit());
                }
            }

        }

        // Resets any zoom and recomputes the chart from the new data before the vertical
        // animation.
        mChart.fitScreen();
        mChart.notifyDataSetChanged();
        mChart.animateY(1000);
    }


    /**
     * Turns a slot index into a date label by adding index times the slot length to
     * oldestTimestamp, in the default time zone, using the same steps that retrieveData uses to
     * stamp measures.
     */
    private class MyCustomXAxisValueFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // Fractional x values, which can occur between slots, are truncated to their slot.
            int iValue = (int) value;

            final GregorianCalendar firstDateCalendar = new GregorianCalendar();
            firstDateCalendar.setTimeInMillis(WFBLUtils.getDateMillis(oldestTimestamp));
            String strDate = "";


            // On the regulator week tab x = 3 from a start on the 4th reads "7" and the month; on
            // the month tab it reads the month name.
            if (device.isWaterLevelRegulator()) {
                switch (selectedTab) {

                    case 0: //Week
                        firstDateCalendar.add(Calendar.DAY_OF_WEEK, iValue);
                        DateFormat df = new SimpleDateFormat("d MMM", Locale.getDefault());
                        strDate = df.format(firstDateCalendar.getTime());
                        break;
                    case 1: //Month
                        firstDateCalendar.add(Calendar.MONTH, iValue);
                        df = new SimpleDateFormat("MMM", Locale.getDefault());
                        strDate = df.format(firstDateCalendar.getTime());
                        break;
                }
            } else {

                if (selectedTab == 0) {
                    // The day tab has one slot per minute: x = 90 from a 14:38 start reads
                    // "16:08".
                    firstDateCalendar.add(Calendar.MINUTE, iValue);
                    DateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    strDate = df.format(firstDateCalendar.getTime());
                } else if (!Input.isCumulative(input.getType())) {
                    switch (selectedTab) {
                        case 0: //Day
                            firstDateCalendar.add(Calendar.MINUTE, iValue * (input.getInterval() != 0 ? input.getInterval() : 1));
                            DateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            strDate = df.format(firstDateCalendar.getTime());
                            break;

                        case 1: //Week
                            firstDateCalendar.add(Calendar.HOUR, iValue);
                            DateFormat dfb = new SimpleDateFormat("d MMM", Locale.getDefault());
                            strDate = dfb.format(firstDateCalendar.getTime());
                            break;

                        case 2: //Month
                            firstDateCalendar.add(Calendar.HOUR, iValue);
                            DateFormat dfc = new SimpleDateFormat("d MMM", Locale.getDefault());
                            strDate = dfc.format(firstDateCalendar.getTime());
                            break;
                    }
                } else {
                    switch (selectedTab) {

                        case 0: //Day
                            // Cumulative types on the day tab label hours, with the compactHour
                            // string as suffix.
                            firstDateCalendar.add(Calendar.HOUR, iValue);
                            DateFormat df = new SimpleDateFormat("H", Locale.getDefault());
                            strDate = df.format(firstDateCalendar.getTime()) + getString(R.string.compactHour);
                            break;

                        case 1: //Week
                            firstDateCalendar.add(Calendar.DAY_OF_WEEK, iValue);
                            DateFormat dfb = new SimpleDateFormat("d MMM", Locale.getDefault());
                            strDate = dfb.format(firstDateCalendar.getTime());
                            break;

                        case 2: //Month
                            // Month-tab slots of cumulative types are weeks, labeled with the
                            // week-of-year number.
                            firstDateCalendar.add(Calendar.WEEK_OF_YEAR, iValue);
                            DateFormat dfc = new SimpleDateFormat("w", Locale.getDefault());
                            strDate = dfc.format(firstDateCalendar.getTime());
                            break;

                        case 3: //Semester
                            firstDateCalendar.add(Calendar.MONTH, iValue);
                            DateFormat dfd = new SimpleDateFormat("MMM", Locale.getDefault());
                            strDate = dfd.format(firstDateCalendar.getTime());
                            break;
                        case 4: //Year
                            firstDateCalendar.add(Calendar.YEAR, iValue);
                            DateFormat dfe = new SimpleDateFormat("yyyy", Locale.getDefault());
                            strDate = dfe.format(firstDateCalendar.getTime());
                            break;
                    }
                }
            }
            return strDate;


        }

        /**
         * Gives the marker the same label as the axis for the touched slot.
         */
        public String getFormattedValueForMarker(float value, AxisBase axis) {
            return getFormattedValue(value, axis);
        }
    }

    /**
     * Labels the regulator's duration axis in whole hours: 9000 seconds reads "2" followed by the
     * compactHour string.
     */
    private class MyCustomYAxisDurationFormatter implements IAxisValueFormatter {

        public MyCustomYAxisDurationFormatter() {
            super();
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            int hours = (int) value / 3600;

            return String.format("%1d" + getString(R.string.compactHour), hours);
        }
    }

    /**
     * Shows a duration in seconds as hours and minutes: 5430 gives "01:30". The fixed locale keeps
     * the digits the same whatever the device language.
     */
    private static class MyDurationValueFormatter implements IValueFormatter {

        public MyDurationValueFormatter() {
            super();
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {

            String format = String.format(Locale.FRANCE, "%02d:" + "%02d", (int) (value / 3600), (int) ((value % 3600) / 60));

            return format;
        }

    }

    /**
     * Replaces the y-axis entries computed by the library with ticks on whole hours, from 0 up.
     */
    private static class MyCustomYAvisRendererDurationFormatter extends YAxisRenderer {


        public MyCustomYAvisRendererDurationFormatter(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
            super(viewPortHandler, yAxis, trans);
        }

        @Override
        public void computeAxis(float min, float max, boolean inverted) {
            // calculate the starting and entry point of the y-labels (depending on
            // zoom / contentrect bounds)
            super.computeAxis(min, max, inverted);
            mYAxis.setGranularityEnabled(true);
            mYAxis.setGranularity(3600);
            // One tick per full hour below max, at least four: a 12600 s max gives 3, raised to 4,
            // so ticks at 0, 1, 2 and 3 hours; 18000 gives ticks up to 4 hours.
            int step = (int) max / 3600;
            if (step < 4) {
                step = 4;
            }

            mYAxis.mEntries = new float[step];
            for (int i = 0; i < step; i++) {
                mYAxis.mEntries[i] = 3600 * i;
            }
        }
    }

    /**
     * Opens alert settings for the same input by forwarding the index extras; Bundle.getInt gives
     * 0 for a missing extra.
     */
    private void onClickSettings(View v) {
        Intent intent = new Intent(this, SensorAlertsSettingsActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            int inputIndex = getIntent().getExtras().getInt("inputIndex");
            int sensorIndex = getIntent().getExtras().getInt("sensorIndex");
            intent.putExtra("inputIndex", inputIndex);
            intent.putExtra("sensorIndex", sensorIndex);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    /**
     * Requests CSV data for the input over the past year, ending now. A non-empty reply is saved,
     * reloaded as a file and offered through the share chooser.
     */
    private void onClickExportCSV(View v) {

        showBusy(true);
        WebRequest request = WebConstants.createWebRequest(50, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Object errObject = response.opt("err");

                if (errObject != null) {
                    // An err reply shows the no-internet popup and stops with nothing exported.
                    App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
                    showBusy(false);
                    return;
                }

                showBusy(false);
                // An empty or missing value ends the export silently, with no file and no message.
                String csvData = response.optString("value", "");
                if (!csvData.isEmpty()) {

                    DataManager.saveCSVFile(input.getId(), csvData);

                    File file = DataManager.loadCSVFile(input.getId());
                    if (file != null) {

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/csv");
                        // The file is shared as a content URI from the FileProvider, and the read
                        // grant flag lets the receiving app open it.
                        Uri uriFile = FileProvider.getUriForFile(mThisActivity, "pt.cudell.bluezone", file);

                        intent.putExtra(Intent.EXTRA_STREAM, uriFile);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Up to API 19 read permission on the URI is also granted explicitly to
                        // every package that can handle the send intent.
                        if (Build.VERSION.SDK_INT <= 19) {
                            List<ResolveInfo> resInfoList = mThisActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                mThisActivity.grantUriPermission(packageName, uriFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }

                        // The chooser opens only if some app can handle the intent; otherwise
                        // nothing happens.
                        if (intent.resolveActivity(mThisActivity.getPackageManager()) != null) {
                            mThisActivity.startActivity(Intent.createChooser(intent, ""));
                        }
                    }
                }

            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });


        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", App.getInstance().getUserToken());
        request.addHeaders(headers);

        JSONObject json = new JSONObject();
        try {
            // Dates are sent as UTC timestamps with millisecond precision and a literal Z suffix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Calendar calendar = Calendar.getInstance();
            Date present = calendar.getTime();
            calendar.add(Calendar.YEAR, -1);
            // today holds the date one year before present and becomes startDate.
            Date today = calendar.getTime();

            json.put("inputId", input.getId());
            json.put("startDate", sdf.format(today));
            json.put("endDate", sdf.format(present));
        } catch (JSONException ignored) {
        }
        request.addParams(json);

        App.getInstance().addToRequestQueue(request);
    }


    /**
     * Sets the header to the history title and the measured quantity; types not listed use their
     * own label.
     */
    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        String ENTETE_CONSTANT = getString(R.string.history);

        String ENTETE = ENTETE_CONSTANT + " - ";

        switch (input.getType()) {
            case pressureSensor:

                ENTETE += getString(R.string.pressure);
                break;

            case thermometer_PT100:
            case thermometer_PT100_external:

                ENTETE += getString(R.string.temperature);
                break;


            case pHSensor:

                ENTETE += getString(R.string.pH);
                break;

            case redoxSensor:

                ENTETE += getString(R.string.orp);
                break;

            case flowswitch_NO:
            case flowswitch_NC:

                ENTETE += getString(R.string.filtering);
                break;

            case genericTor_NC:
            case genericTor_NO:

                ENTETE += getString(R.string.waterLevel);
                break;

            default:
                ENTETE += getString(input.getType().getLabel());
                break;

        }

        mEnteteTextView.setText(ENTETE);
    }


    /**
     * Slot count shared by the request and the reply check: 7 days or 12 months for regulators,
     * 1440 minutes on the day tab, and otherwise what the input gives for the tab.
     */
    private int getNumberOfBar(Input input, int selectedTab) {

        if (device.isWaterLevelRegulator()) {

            switch (selectedTab) {
                case 0:
                    return 7;
                default:
                    return 12;
            }

        } else {
            if (selectedTab == 0) {
                return 1440;
            } else return input.getBarNumberForTab(selectedTab);
        }
    }

    /**
     * Sets up the chart once: horizontal zoom and drag only, highlight by tap, the custom marker,
     * the x-axis formatter, and right-axis styling that depends on the chart type.
     */
    private void initChart() {
        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        // Only the x axis scales, so zooming never changes the y ranges set in updateData.
        mChart.setScaleYEnabled(false);

        mChart.setPinchZoom(true);
        mChart.setHighlightPerTapEnabled(true);
        mChart.setHighlightPerDragEnabled(false);
        mChart.getDescription().setEnabled(false);
        mChart.setNoDataText(getString(R.string.waitingForData));
        mChart.setNoDataTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_dark));
        mChart.setNoDataTextTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mChart.setDrawGridBackground(false);

        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view, new MyValueFormatter(mChart));
        // Regulator values are durations in seconds, so the marker shows them as hours and
        // minutes.
        if (device.isWaterLevelRegulator())
            mv.setNumberFormatter(new MyDurationValueFormatter());

        mv.setChartView(mChart);
        mChart.setMarker(mv);

        mChart.setMinOffset(0f);

        // The custom x-axis renderer uses the left axis transformer; both axes share the x scale.
        mChart.setXAxisRenderer(new CustomXAxisRenderer(mChart.getViewPortHandler(), mChart.getXAxis(), mChart.getTransformer(mChart.getAxisLeft().getAxisDependency())));
        XAxis xAxis = mChart.getXAxis();
        xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());

        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(12);
        xAxis.setTextColor(ContextExtensionKt.getColorResCompat(mThisActivity, android.R.attr.textColorPrimary));
        xAxis.setAvoidFirstLastClipping(true);


        if (currentChartType == Input.ChartType.barChart) {

            // Half a slot of space on each side keeps the first and last bars whole, so edge
            // clipping avoidance is turned off for bars.
            xAxis.setSpaceMin(0.5f);
            xAxis.setSpaceMax(0.5f);
            xAxis.setAvoidFirstLastClipping(false);
        }

        YAxis rightAxis = mChart.getAxisRight();

        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(true);
        rightAxis.setYOffset(-8);
        rightAxis.setTextSize(12);

        rightAxis.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_blue));

        if (currentChartType == Input.ChartType.barChart) {

            rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            mChart.setDrawValueAboveBar(false);


            if (device.isWaterLevelRegulator()) {


                // Regulator bars get the hour formatter and the renderer with hourly ticks on the
                // right axis.
                rightAxis.setGranularity(60f * 60f);
                rightAxis.setValueFormatter(new MyCustomYAxisDurationFormatter());
                mChart.setRendererRightYAxis(new MyCustomYAvisRendererDurationFormatter(mChart.getViewPortHandler(), rightAxis, mChart.getTransformer(YAxis.AxisDependency.RIGHT)));
            }
        } else {
            rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        }


        YAxis axisLeft = mChart.getAxisLeft();
        // The left axis is disabled, so its labels and grid are not drawn; it only scales the
        // filtration line.
        axisLeft.setEnabled(false);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setDrawGridLines(false);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        axisLeft.setYOffset(-8);
        axisLeft.setTextSize(12);
    }

}
