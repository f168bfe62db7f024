/*
 * Shows the latest readings of a pool's devices as a vertical list of dial gauges, and refreshes
 * them on request. configureSensors flattens the inherited connectedPool into SensorRow entries.
 * IndicatorsRecyclerViewAdapter then builds one section per row, plus optional sections for the
 * pressure analyzer, the water level regulator and the two-wire power controller. Each section's
 * bind method formats a value, picks a dial image and turns a needle. A swipe starts a status
 * request whose callback calls updateUI, which rebuilds the rows and redraws; an event of type 2
 * rebuilds the adapter. Tapping a row stores the device on the fragment and opens the history
 * screen.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.ManualWaterAnalysisActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lifecycle order matters: onCreateView finds the views and starts an empty sensors list,
 * onActivityCreated fills it and only then builds the adapter, and onResume runs updateUI so every
 * return to the screen recomputes rows and gauges from the current connectedPool.
 */
public class IndicatorsFragment extends WFBLFragment {

    /**
     * Kept in a static field until clearInstance() runs, so every getInstance() call in between
     * returns the same fragment object, with its views and sensors list.
     */
    private static IndicatorsFragment instance;

    /**
     * holder and its picture replace the list through showHolderView(true) when update() finds no
     * usable reading; holderPicto gets a tinted clock drawable in onActivityCreated.
     */
    protected ImageView         holderPicto;
    public RelativeLayout       holder;
    /**
     * Drives both the pull-to-refresh gesture and the busy indicator; showBusy toggles its
     * refreshing state rather than showing a separate progress view.
     */
    protected SwipeRefreshLayout swipeLayout;
    private CurvesView curvesView;
    /**
     * Either hidden or made taller by the status bar height in onActivityCreated, depending on
     * which activity hosts the fragment.
     */
    private View appBarBackground;
    private RecyclerView recyclerView;
    /**
     * Rebuilt whenever an event of type 2 arrives, because its list of sections is fixed when the
     * adapter is constructed; update() only redraws the sections that already exist.
     */
    private IndicatorsRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Flattened list of the inputs worth showing, replaced by a new list on every
     * configureSensors() call. Its positions are the indexes given to IndicatorsSection and
     * handleListClick, so the section built with index i always reads sensors.get(i).
     */
    private ArrayList<SensorRow> sensors;

    /**
     * Lazily creates the single instance on first call and then keeps returning it until
     * clearInstance() drops it.
     */
    public static IndicatorsFragment getInstance() {
        if(instance == null)
        {
            instance = new IndicatorsFragment();
        }
        return instance;
    }

    /**
     * Dropping the static reference makes the next getInstance() call build a new fragment with
     * fresh views and an empty sensors list.
     */
    public static void clearInstance() {
        if(instance != null)
        {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching to container; the fragment framework adds the returned root
        // itself.
        View root = inflater.inflate(R.layout.indicators_fragment, container, false);
        // Needed for the framework to call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        holder = (RelativeLayout) root.findViewById(R.id.holder);
        holderPicto = (ImageView) root.findViewById(R.id.holder_imageView);

        // The blue curves graphic at the top of the screen; its look is chosen only through the
        // CurvesType given to setType.
        curvesView = root.findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        appBarBackground = root.findViewById(R.id.appBarBackground);

        // Starts empty so that any section reading fragment.sensors before configureSensors() sees
        // no rows instead of a null list.
        sensors = new ArrayList<>();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates through the activity's MenuInflater rather than the one passed in; the result
        // is the same menu resource added to the given menu.
        getActivity().getMenuInflater().inflate(R.menu.menu_analyzer_analysis, menu);

        // The analyzer shortcut shows only when a pool sensor exists and reports
        // isLoRaWANProduct() as true; a null connectedPool or a missing pool sensor hides it.
        if (connectedPool == null || (connectedPool.getPoolSensor() == null) || !connectedPool.getPoolSensor().isLoRaWANProduct()) {
            menu.findItem(R.id.floatPicto).setVisible(false);
        }
        else {
            menu.findItem(R.id.floatPicto).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
            // The only item handled here; it returns true to mark the event as consumed, and every
            // other item falls through to the base class.
            case R.id.floatPicto:
                onClickAnalyzer();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClickAnalyzer() {

        // Does nothing without a pool sensor, so a tap that reaches here before the pool is known
        // is silently ignored.
        if (connectedPool != null && connectedPool.getPoolSensor() != null) {

            Intent i = new Intent(mActivity,  ManualWaterAnalysisActivity.class);
            startActivity(i);
            // overridePendingTransition must follow startActivity to replace the default animation
            // with the slide pair.
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Must run before the adapter constructor, which adds one IndicatorsSection per entry in
        // sensors; building the adapter first would give it no sensor sections.
        configureSensors();

        recyclerViewAdapter = new IndicatorsRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        // Plain vertical list; every section supplies at most one content item.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));


        // In the garden and demo activities the app bar background is hidden; elsewhere its height
        // grows by the status bar height so it also fills the area behind the status bar.
        if (mActivity instanceof GardenMainActivity || mActivity instanceof DemoFragmentActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
            // Adds to the height of the current layout params, which come from the view inflated
            // in this onCreateView call.
            layoutParams.height += Utilitaires.getStatusBarHeight(mActivity);
            appBarBackground.setLayoutParams(layoutParams);
        }

        // A swipe goes through onClickRefresh, so it is ignored while the fragment is not resumed.
        swipeLayout.setOnRefreshListener(() -> onClickRefresh(null));

        // Configure the refreshing colors
        swipeLayout.setColorSchemeResources(R.color.primary,
                R.color.primary_dark);

        // The demo activity turns off the swipe gesture, so no status request can be started from
        // there.
        if (mActivity instanceof DemoFragmentActivity) {
            swipeLayout.setEnabled(false);
        }

        // mutate() gives this drawable its own state, so the color filter set next does not change
        // other users of the same drawable resource.
        Drawable pictoS = ContextCompat.getDrawable(mActivity, R.drawable.passing_time_clock);
        pictoS.mutate();
        pictoS.setColorFilter(0xFFF5F6F6, PorterDuff.Mode.SRC_ATOP);
        holderPicto.setImageDrawable(pictoS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes rows and gauges each time the screen comes back to the foreground, without
        // starting a network request.
        updateUI();
    }

    /**
     * With a pool, shows the spinner and asks Networking for a fresh status; the callback stops
     * the spinner and calls updateUI. Without a pool it only redraws from the current state.
     */
    private void updateData() {

        if (connectedPool != null) {
            showBusy( true );
            // The second argument is passed as null; the lambda is the completion callback, and it
            // is the only place in this path that stops the spinner again.
            Networking.getConnectedPoolStatus(connectedPool, null, () -> {
                showBusy( false );
                updateUI();
            });
        } else {
            updateUI();
        }
    }

    @Override
    public void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * Index into sensors, as given by IndicatorsSection (its own index) and by
     * SmallIndicatorsSection (1 or 2).
     */
    public void handleListClick(int index) {
        handleListClick(sensors.get(index).device, index);
    }

    public void handleListClick(Product device, int index) {
        // Sets the inherited device field to the row's device before the history activity starts.
        this.device = sensors.get(index).device;
        Intent intent = new Intent(mActivity, SensorHistoryActivity.class);
        // The index pair comes from SensorRow.getIndex(): first is the input's position in the
        // device, second the sensor's position within that input for bus-connected devices. For a
        // plain input, second is null; for a sensor that is not found, both are null.
        intent.putExtra("inputIndex", (Integer) sensors.get(index).getIndex().first);
        intent.putExtra("sensorIndex", (Integer) sensors.get(index).getIndex().second);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Used by the sections built around a single device; it sends only inputIndex, and no
     * sensorIndex extra.
     */
    public void handleSensorClick(Product product, int index) {
        this.device = product;
        Intent intent = new Intent(mActivity, SensorHistoryActivity.class);
        intent.putExtra("inputIndex", index);
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void onClickRefresh( View view ) {
        // Skips refreshes that arrive while the fragment is not in the resumed state, such as a
        // late swipe callback.
        if (!isResumed()) return;
        updateData();
    }

    @Override
    public void updateUI() {

        super.updateUI();

        configureSensors();

        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.update();
        }
    }

    private void configureSensors() {
        // A new list replaces the old one, so inputs that have since been reset drop out. If
        // connectedPool is null the list stays empty, and every IndicatorsSection then reports
        // zero items.
        sensors = new ArrayList<>();

        if (connectedPool == null) {
            return;
        }

        // A pool sensor takes precedence: when one exists the controller branch below is never
        // checked, even if a controller is present too.
        if (connectedPool.getPoolSensor() != null) {
            for (Input mInput : connectedPool.getPoolSensor().inputsData.mInputs) {
                if (!mInput.isReset()) {
                    // For bus-connected sensors each non-reset input is a group, and only its
                    // non-reset child sensors become rows. For example, an input with three
                    // sensors, one of them reset, adds two rows.
                    if (connectedPool.getPoolSensor().usesBusConnectedSensor()) {
                        for (Input sensor : mInput.getSensors()) {
                            if (!sensor.isReset()) sensors.add(new SensorRow(connectedPool.getPoolSensor(), sensor));
                        }
                    } else {
                        // Without a bus, each non-reset input is itself one row.
                        sensors.add(new SensorRow(connectedPool.getPoolSensor(), mInput));
                    }
                }
            }
        } else if (connectedPool.getPoolController() != null) {
            // On the controller only its first input is listed directly, and only when it is not
            // reset.
            if (!connectedPool.getPoolController().inputsData.mInputs[0].isReset()) {
                sensors.add(new SensorRow(connectedPool.getPoolController(), connectedPool.getPoolController().inputsData.mInputs[0]));
            }

            if (connectedPool.getPoolController().ipxData.getIpxModules().size() > 0) {
                // Each extra module is looked up by address in DataManager, and that module's
                // non-reset inputs are appended after the controller's own input, in module order.
                for (String addr : connectedPool.getPoolController().ipxData.getIpxModules()) {
                    Product device = DataManager.getInstance().getDevice(addr);

                    // A module whose whole inputsData reports reset adds no rows at all.
                    if (!device.inputsData.isReset()) {
                        for (Input input : device.inputsData.mInputs) {
                            if (!input.isReset()) sensors.add(new SensorRow(device, input));
                        }
                    }
                }
            }
        }
    }

    /**
     * Exactly one of the list and the placeholder is visible: true shows the placeholder, false
     * shows the list.
     */
    public void showHolderView(boolean state) {
        if (state) {
            recyclerView.setVisibility(View.GONE);
            holder.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            holder.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(ConnectedPoolEvent connectedPoolEvent) {
        // The base handler always runs first; the rest of this method is skipped when the fragment
        // is not resumed.
        super.onConnectedPoolEvent(connectedPoolEvent);

        if (!isResumed) return;

        // For events of type 2 the spinner stops and a new adapter replaces the old one, so the
        // set of sections reflects the devices and rows known at that moment.
        if(connectedPoolEvent.type == 2) {
            showBusy( false );

            recyclerViewAdapter = new IndicatorsRecyclerViewAdapter(this);
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        }
    }

    @Override
    protected void showBusy(boolean busy) {
        if (busy) {
            if (!swipeLayout.isRefreshing()) {
                swipeLayout.setRefreshing(true);
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Resolved through the application context, so it works even when the fragment is not
     * attached.
     */
    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.indicators);
    }

    @Override
    public int getPositionInActivity() {
        return 1;
    }

    /**
     * A double-gauge row showing pH and chlorine side by side, each with its own needle. It reads
     * inputs 1 and 2 of the pool sensor directly rather than going through sensors.
     */
    static class SmallIndicatorsSection extends Section {

        /**
         * Last angles drawn for the pH needle (1) and the chlorine needle (2). They belong to the
         * section, not to a view holder, so each rebind animates from the previous angle.
         */
        float           oldRotation1 = 0f, oldRotation2 = 0f;
        IndicatorsFragment fragment;
        int                 index = 0;

        public SmallIndicatorsSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.small_indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One item whenever the sensors list has any row, and none when it is empty.
            return !fragment.sensors.isEmpty() ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new SmallInputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final SmallInputsViewHolder myHolder = (SmallInputsViewHolder) holder;

            // Even section indexes get a white background; odd ones keep the layout's own
            // background.
            if (index % 2 == 0) {
                myHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            // Index 2 shows the centered title and hides the bottom one; any other index does the
            // reverse.
            if (index != 2) {
                myHolder.centeredTitleView.setVisibility(View.GONE);
                myHolder.bottomTitleView.setVisibility(View.VISIBLE);
            } else {
                myHolder.bottomTitleView.setVisibility(View.GONE);
                myHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            // The pH value comes from input 1 of the pool sensor. The chlorine rate comes from
            // connectedPool.getChlorineRate() instead of a sensor input.
            float ph = (float) fragment.connectedPool.getPoolSensor().inputsData.mInputs[1].getCalculatedCurrentValue();
            float chlorineRate = fragment.connectedPool.getChlorineRate();

            // A timestamp of 0 hides the matching date label; any other value is shown through
            // WFBLUtils.getRepresentation.
            long pHTimestamp = WFBLUtils.getDateMillis(fragment.connectedPool.getPoolSensor().inputsData.mInputs[1].getLastMeasureDate());
            long chlorineTimestamp = WFBLUtils.getDateMillis(fragment.connectedPool.getPoolSensor().inputsData.mInputs[2].getLastMeasureDate());

            if (pHTimestamp == 0) {
                myHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                myHolder.statusDateTextView.setText(WFBLUtils.getRepresentation(pHTimestamp));
                myHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            if (chlorineTimestamp == 0) {
                myHolder.statusDateTextView2.setVisibility(View.GONE);
            } else {
                myHolder.statusDateTextView2.setText(WFBLUtils.getRepresentation(chlorineTimestamp));
                myHolder.statusDateTextView2.setVisibility(View.VISIBLE);
            }

            // Only index 1 fills in the titles and the pH value; the chlorine big value is made
            // INVISIBLE, which keeps its space in the layout.
            if (index == 1) {
                myHolder.centeredTitleView.setVisibility(View.GONE);
                myHolder.bottomTitleView.setText(fragment.getString(R.string.pH));
                myHolder.bottomTitleView.setVisibility(View.VISIBLE);

                // Integer.MAX_VALUE marks a missing reading. Comparing it with a float widens the
                // int to float, and the double sentinel cast to float gives the same number, so
                // the check still matches.
                if (ph == Integer.MAX_VALUE) {
                    myHolder.bigValueTextView.setText("--");
                } else {
                    // String.format without a Locale uses the device's default locale, so the
                    // decimal separator follows the phone settings; for example, 7.25 can show as
                    // 7,3.
                    myHolder.bigValueTextView.setText(String.format("%.1f", ph));
                }
                myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                myHolder.centeredTitleView2.setVisibility(View.GONE);
                myHolder.bottomTitleView2.setText(fragment.getString(R.string.chlorine));
                myHolder.bottomTitleView2.setVisibility(View.VISIBLE);
                myHolder.bigValueTextView2.setVisibility(View.INVISIBLE);
            }

            //            manometer pH
            myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_ph));
            // pH is clamped to the dial range 4 to 9 before conversion, so any value outside it
            // pins the needle at an end.
            float rotateToAngle;
            if (ph < 4f) {
                rotateToAngle = 4f;
            } else if (ph > 9f) {
                rotateToAngle = 9f;
            } else {
                rotateToAngle = ph;
            }

            // Centers the dial on pH 6.5 at 40 degrees per unit, giving -100 to +100 degrees.
            // Example: pH 7.2 gives (7.2 - 6.5) * 40 = 28 degrees.
            rotateToAngle = (rotateToAngle - 6.5f) * 40;

//            manometer Chlore
            myHolder.manometerImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_chlorine));

            float minimum;
            // The two Easy treatment types use a lower threshold of 0.05; every other type uses
            // 0.3.
            switch (fragment.connectedPool.getWaterTreatmentType()) {
                case ChlorineEasyPool2:
                case ChlorineEasyQuattro:
                    minimum = 0.05f;
                    break;
                default:
                    minimum = 0.3f;
                    break;
            }

            float max = 3f;
            float rotateToAngle2;
            // Below the threshold the needle moves linearly from -90; for example, rate 0.15 with
            // threshold 0.3 gives -80. Above 3 it pins at 80. In between, rate 1.3 with threshold
            // 0.3 gives (1.0 / 3) * 2.7 = 0.9, exp(-0.9) ≈ 0.407, and -60 + 140 * 0.593 ≈ 23
            // degrees.
            if (chlorineRate < minimum) {
                // PARTIE LINEAIRE
                rotateToAngle2 = -90 + ( 20 * (chlorineRate ) / (minimum));
            }
            else if (chlorineRate > max) {
                // VALEUR MAX ATTEINTE
                rotateToAngle2 = 80f;
            }
            else {
                // LIMITATION EXPONENTIELLE
                rotateToAngle2 =  -60 + (140 * (1 - (float) Math.exp(-(chlorineRate - minimum) / max * (max-minimum))));
            }

            // PH
            if (ph == Integer.MAX_VALUE) {        // Si on a pas de valeur
                myHolder.arrowImageView.setVisibility(View.INVISIBLE);
            } else {

                // A missing pH reading only hides the needle; the dial image stays.
                myHolder.arrowImageView.setVisibility(View.VISIBLE);

                // When the angle changed, the needle is reset to the last stored angle and then
                // animated by the difference over one second. An unchanged angle is set at once,
                // so rebinding with the same value does not replay the animation.
                if (oldRotation1 != rotateToAngle) {
                    myHolder.arrowImageView.setRotation(oldRotation1);
                    myHolder.arrowImageView.animate().rotationBy(rotateToAngle - oldRotation1).setDuration(1000).start();
                    oldRotation1 = rotateToAngle;
                }
                else {
                    myHolder.arrowImageView.setRotation(rotateToAngle);
                }
            }

            // CHLORE
            if (chlorineRate == Integer.MAX_VALUE) {        // Si on a pas de valeur
                myHolder.arrowImageView2.setVisibility(View.INVISIBLE);
            } else {

                myHolder.arrowImageView2.setVisibility(View.VISIBLE);

                // Same rule for the chlorine needle, tracked through oldRotation2.
                if (oldRotation2 != rotateToAngle2) {
                    myHolder.arrowImageView2.setRotation(oldRotation2);
                    myHolder.arrowImageView2.animate().rotationBy(rotateToAngle2 - oldRotation2).setDuration(1000).start();
                    oldRotation2 = rotateToAngle2;
                }
                else {
                    myHolder.arrowImageView2.setRotation(rotateToAngle2);
                }
            }

            // The left dial opens the history for sensors row 1 and the right dial for row 2;
            // these are positions in the sensors list.
            myHolder.manometerContainer1.setOnClickListener(view -> fragment.handleListClick(1));
            myHolder.manometerContainer2.setOnClickListener(view -> fragment.handleListClick(2));
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder myHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int sectionedPosition) {
            return 0;
        }

        /**
         * Looks up every view once per holder. Both needles get the same small arrow drawable; the
         * dial backgrounds are set again on each bind.
         */
        class SmallInputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container, manometerContainer1, manometerContainer2;
            private final ImageView manometerImageView, manometerImageView2, arrowImageView, arrowImageView2;
            private final TextView bigValueTextView, bigValueTextView2,
                    centeredTitleView, centeredTitleView2, bottomTitleView, bottomTitleView2,
                    statusDateTextView, statusDateTextView2;

            public SmallInputsViewHolder(View view) {
                super(view);

                container              = (ConstraintLayout)    view.findViewById(R.id.container);
                manometerContainer1    = (ConstraintLayout)    view.findViewById(R.id.manometerContainer1);
                manometerContainer2    = (ConstraintLayout)    view.findViewById(R.id.manometerContainer2);
                manometerImageView     = (ImageView)           view.findViewById(R.id.manometerImageView);
                manometerImageView2    = (ImageView)           view.findViewById(R.id.manometerImageView2);
                arrowImageView         = (ImageView)           view.findViewById(R.id.rightIndicatorImageView);
                arrowImageView2        = (ImageView)           view.findViewById(R.id.arrowImageView2);
                bigValueTextView       = (TextView)            view.findViewById(R.id.bigValueTextView);
                bigValueTextView2      = (TextView)            view.findViewById(R.id.bigValueTextView2);
                centeredTitleView      = (TextView)            view.findViewById(R.id.centeredTitleTextView);
                centeredTitleView2     = (TextView)            view.findViewById(R.id.centeredTitleTextView2);
                bottomTitleView        = (TextView)            view.findViewById(R.id.bottomTitleTextView);
                bottomTitleView2       = (TextView)            view.findViewById(R.id.bottomTitleTextView2);
                statusDateTextView     = (TextView)            view.findViewById(R.id.statusDateTextView);
                statusDateTextView2 = (TextView) view.findViewById(R.id.statusDateTextView2);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_arrow));
                arrowImageView2.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_small_arrow));
            }
        }

        /**
         * The footer's curves alternate between white-to-grey and grey-to-white based on the
         * enclosing section's index parity. This matches the background rule, where even indexes
         * are white.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView                          = view.findViewById(R.id.curvesView);

                curvesView.setType((index % 2 == 0)
                        ? CurvesView.CurvesType.indicators_white_grey
                        : CurvesView.CurvesType.indicators_grey_white);
            }
        }
    }

    /**
     * A single-gauge row for the pressure analyzer. It is built by the adapter with index 0, so it
     * reads the analyzer's first input.
     */
    static class PressureSensorSection extends Section {

        /**
         * Last needle angle drawn; each bind animates from here to the new angle, even when the
         * two are equal.
         */
        float           oldRotation = 0f;
        IndicatorsFragment fragment;
        int                 index = 0;

        public PressureSensorSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Shows an item only when a pool and a pressure analyzer both exist; otherwise the
            // section is empty.
            return fragment.connectedPool != null && fragment.connectedPool.getPressureAnalyzer() != null ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final InputsViewHolder myHolder = (InputsViewHolder) holder;
            // index picks the analyzer input; the adapter only ever passes 0 here.
            Input input                     =  fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[index];
            int nbOthers = 0;

            // Counts the pool sensor's inputs ahead of this row so the white and grey backgrounds
            // keep alternating. Example: 3 pool-sensor inputs and index 0 give 3, which is odd, so
            // the white background is not applied.
            if (fragment.connectedPool.getPoolSensor() != null) nbOthers += fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();

            if ((index + nbOthers) % 2 == 0) {
                myHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            myHolder.centeredTitleView.setVisibility(View.GONE);
            myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            double valueSensor = input.getCalculatedCurrentValue();
            long timestamp = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            if (timestamp == 0) {
                myHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                myHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(timestamp));
                myHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            if (index == 0) {
                myHolder.centeredTitleView.setVisibility(View.GONE);
                myHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                if (valueSensor == Integer.MAX_VALUE) {
                    myHolder.bigValueTextView.setText("--");
                } else {
                    try {
                        // The pressure is shown relative to the atmosphere with one decimal and
                        // the compact bar unit. If the conversion or the formatting throws, the
                        // label keeps whatever text it already had.
                        myHolder.bigValueTextView.setText(String.format("%.1f", input.calculatedPressureRelativeToAtmospheric(valueSensor)) + " " + fragment.getString(R.string.compactBar));
                    } catch (Exception ignored) {}
                }
                myHolder.bigValueTextView.setVisibility(View.VISIBLE);
            }

            float rotateToAngle = 0;
            if (index == 0) {
                //            Pressure (manometer in bar)
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                // Converts the relative pressure in bar to a needle angle on the mano_03 dial.
                rotateToAngle = (float) input.calculatedPressureRelativeToAtmospheric(valueSensor);

                if (rotateToAngle < 0f) {
                    rotateToAngle = 0f;
                } else if (rotateToAngle > 3) {
                    rotateToAngle = 3f;
                }
                // Clamped to 0 to 3 bar, then centered on 1.5 at 60 degrees per bar, giving -90 to
                // +90. Example: 2.1 bar gives (2.1 - 1.5) * 60 = 36 degrees.
                rotateToAngle = (rotateToAngle - 1.5f) * 60;
            }

            // si on a pas de valeur
            if (valueSensor == Integer.MAX_VALUE) {
                myHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else {

                myHolder.arrowImageView.setVisibility(View.VISIBLE);
                // The needle always starts from the last stored angle and turns by the difference
                // over one second.
                myHolder.arrowImageView.setRotation(oldRotation);
                myHolder.arrowImageView.animate().rotationBy(rotateToAngle - oldRotation).setDuration(1000).start();
                oldRotation = rotateToAngle;
            }

            // Opens the history for the analyzer's input 0 through handleSensorClick, which sends
            // no sensor index.
            myHolder.itemView.setOnClickListener(view -> fragment.handleSensorClick(fragment.connectedPool.getPressureAnalyzer(), 0));
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder myHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int sectionedPosition) {
            return 0;
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;
            private final ImageView manometerImageView, arrowImageView;
            private final TextView bigValueTextView,
                    centeredTitleView, descriptionTitleView, statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);

                container              = (ConstraintLayout)    view.findViewById(R.id.container);
                manometerImageView     = (ImageView)           view.findViewById(R.id.manometerImageView);
                arrowImageView         = (ImageView)           view.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView       = (TextView)            view.findViewById(R.id.bigValueTextView);
                centeredTitleView      = (TextView)            view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView   = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                // This gauge type sets its big value to 30sp in code, overriding the size given in
                // the layout.
                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView                          = view.findViewById(R.id.curvesView);

                curvesView.setType((index % 2 == 0)
                        ? CurvesView.CurvesType.indicators_white_grey
                        : CurvesView.CurvesType.indicators_grey_white);
            }
        }
    }

    /**
     * A row for the water level regulator that shows a status image and a fault notice instead of
     * a needle.
     */
    static class WaterLevelSensorSection extends Section {

        IndicatorsFragment fragment;
        int index = 0;

        public WaterLevelSensorSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.large_indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One item only when the pool has a water level regulator.
            return fragment.connectedPool != null && (fragment.connectedPool.getWaterLevelRegulator() != null) ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new waterLevelRegulatorInputViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final waterLevelRegulatorInputViewHolder myHolder = (waterLevelRegulatorInputViewHolder) holder;
            // Reads the regulator input chosen by index, which the adapter always sets to 0; only
            // that input's last measure date is used here.
            Input input                     =  fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[index];

            int nbOthers = 0;

            if (fragment.connectedPool.getPoolSensor() != null) nbOthers += fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            // The offset counts the pool sensor's inputs plus one for a pressure analyzer, so the
            // background alternation continues after the rows above.
            if (fragment.connectedPool.getPressureAnalyzer() != null) nbOthers += 1;

            if ((index + nbOthers) % 2 == 0) {
                myHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            myHolder.descriptionTitleView.setText(fragment.getString(R.string.waterLevel));
            myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            long timestamp = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            if (timestamp == 0) {
                myHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                myHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(timestamp));
                myHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // The filling state is read from the hosting BaseActivity's connectedPool, not from
            // the fragment's. A state of exactly 0 shows the red warning, the fillingFault text
            // and the fill image; null or any other value shows the green check and the normal
            // level image.
            if (((BaseActivity) fragment.mActivity).connectedPool.getWaterFillingState() != null && ((BaseActivity) fragment.mActivity).connectedPool.getWaterFillingState() == 0) {
                myHolder.leftImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.surronded_warning));
                myHolder.leftImageView.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.redcolor), PorterDuff.Mode.SRC_ATOP);

                myHolder.leftDescriptionTextView.setText(fragment.mActivity.getString(R.string.fillingFault));
                myHolder.leftDescriptionTextView.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.redcolor));
                myHolder.leftDescriptionTextView.setVisibility(View.VISIBLE);

                myHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.water_level_fill));
            } else {
                myHolder.leftImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.surronded_checkmark));
                myHolder.leftImageView.getDrawable().setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);

                // The text is cleared and its color reset to green in the normal case, because a
                // reused holder may still carry the fault text and red color.
                myHolder.leftDescriptionTextView.setText("");
                myHolder.leftDescriptionTextView.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.item_green));
                myHolder.leftDescriptionTextView.setVisibility(View.GONE);

                myHolder.mainImageView.setImageDrawable(ContextCompat.getDrawable(App.getInstance(), R.drawable.water_level_ok));
            }

            // Opens the history for the regulator's input 0.
            myHolder.itemView.setOnClickListener(view -> fragment.handleSensorClick(fragment.connectedPool.getWaterLevelRegulator(), 0));

        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder myHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int sectionedPosition) {
            return 0;
        }

        class waterLevelRegulatorInputViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;
            private final ImageView leftImageView, mainImageView;
            private final TextView descriptionTitleView, statusDateTextView, leftDescriptionTextView;


            public waterLevelRegulatorInputViewHolder(View view) {
                super(view);

                container = (ConstraintLayout) view.findViewById(R.id.container);
                leftImageView = (ImageView) view.findViewById(R.id.leftImageView);
                mainImageView = (ImageView) view.findViewById(R.id.mainImageView);
                descriptionTitleView = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);
                leftDescriptionTextView = (TextView) view.findViewById(R.id.leftImageDescriptionTextView);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView                          = view.findViewById(R.id.curvesView);

                curvesView.setType((index % 2 == 0)
                        ? CurvesView.CurvesType.indicators_white_grey
                        : CurvesView.CurvesType.indicators_grey_white);
            }
        }
    }

    /**
     * A power gauge for the two-wire controller. The adapter creates one for input 0, and a second
     * for input 1 only when that input's type is powerImport.
     */
    static class TwoWirePowerMonitoringSensorSection extends Section {

        float           oldRotation = 0f;
        IndicatorsFragment fragment;
        int                 index = 0;

        public TwoWirePowerMonitoringSensorSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // One item only when a two-wire power controller exists.
            return fragment.connectedPool != null && fragment.connectedPool.getTwoWirePowerMonitoringController() != null ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final InputsViewHolder myHolder = (InputsViewHolder) holder;
            Input input                     =  fragment.connectedPool.getTwoWirePowerMonitoringController().inputsData.mInputs[index];
            int nbOthers = 0;

            if (fragment.connectedPool.getPoolSensor() != null) nbOthers += fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn();
            if (fragment.connectedPool.getPressureAnalyzer() != null) nbOthers += 1;
            // The offset counts the pool sensor's inputs, plus one each for a pressure analyzer
            // and a water level regulator. This keeps the background alternation going after the
            // rows above.
            if (fragment.connectedPool.getWaterLevelRegulator() != null) nbOthers += 1;

            if ((index + nbOthers) % 2 == 0) {
                myHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            myHolder.centeredTitleView.setVisibility(View.GONE);
            myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

            double valueSensor = input.getCalculatedCurrentValue();
            long timestamp = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            if (timestamp == 0) {
                myHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                myHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(timestamp));
                myHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Both possible indexes take their title from the input type's own label.
            if (index == 0 || index == 1) {
                myHolder.centeredTitleView.setVisibility(View.GONE);
                myHolder.descriptionTitleView.setText(input.getType().getLabel());
                myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                if (valueSensor == Integer.MAX_VALUE) {
                    myHolder.bigValueTextView.setText("--");
                } else {
                    try {
                        // Shown as whole watts followed by the compact watt unit; for example,
                        // 374.6 becomes 375 plus the unit. If formatting throws, the previous text
                        // stays.
                        myHolder.bigValueTextView.setText(String.format("%.0f%s", valueSensor, App.getInstance().getString(R.string.compactWatt)));
                    } catch (Exception ignored) {}
                }
                myHolder.bigValueTextView.setVisibility(View.VISIBLE);
            }

            // si on a pas de valeur
            if (valueSensor == Integer.MAX_VALUE) {
                myHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else {

                //            Power
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                // Clamped to 0 to 500, then centered on 250 at 0.44 degrees per unit, giving -110
                // to +110. Example: 375 gives (375 - 250) * 0.44 = 55 degrees.
                float rotateToAngle = (float) valueSensor;

                if (rotateToAngle < 0f) {
                    rotateToAngle = 0f;
                } else if (rotateToAngle > 500) {
                    rotateToAngle = 500f;
                }

                rotateToAngle = (rotateToAngle - 250) * 0.44f;

                myHolder.arrowImageView.setVisibility(View.VISIBLE);
                myHolder.arrowImageView.setRotation(oldRotation);
                myHolder.arrowImageView.animate().rotationBy(rotateToAngle - oldRotation).setDuration(1000).start();
                oldRotation = rotateToAngle;
            }

            // Unlike the other single-device sections, this passes its own index, so the second
            // power section opens input 1.
            myHolder.itemView.setOnClickListener(view -> fragment.handleSensorClick(fragment.connectedPool.getTwoWirePowerMonitoringController(), index));
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder myHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int sectionedPosition) {
            return 0;
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;
            private final ImageView manometerImageView, arrowImageView;
            private final TextView bigValueTextView,
                    centeredTitleView, descriptionTitleView, statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);

                container              = (ConstraintLayout)    view.findViewById(R.id.container);
                manometerImageView     = (ImageView)           view.findViewById(R.id.manometerImageView);
                arrowImageView         = (ImageView)           view.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView       = (TextView)            view.findViewById(R.id.bigValueTextView);
                centeredTitleView      = (TextView)            view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView   = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                bigValueTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);

                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView                          = view.findViewById(R.id.curvesView);

                curvesView.setType((index % 2 == 0)
                        ? CurvesView.CurvesType.indicators_white_grey
                        : CurvesView.CurvesType.indicators_grey_white);
            }
        }
    }

    /**
     * Generic row for one entry of sensors. It chooses title, value text, dial image and needle
     * angle from the input's sensor type.
     */
    static class IndicatorsSection extends Section {

        /**
         * Last needle angle drawn for this section; each bind animates from it.
         */
        float           oldRotation = 0f;
        IndicatorsFragment fragment;
        int                 index = 0;

        public IndicatorsSection(IndicatorsFragment fragment, int index) {
            super(R.layout.custom_header, R.layout.indicators_footer, R.layout.indicators_listitem);
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // Returns 0 once sensors has shrunk below this index, so sections created for a longer
            // list show nothing until the adapter is rebuilt.
            return index < fragment.sensors.size() ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int itemType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final InputsViewHolder myHolder = (InputsViewHolder) holder;
            // Only safe while index is below sensors.size(); getContentItemsTotal returns 0
            // otherwise, so no item is bound then.
            Input input                     = fragment.sensors.get(index).sensor;

            if (index % 2 == 0) {
                myHolder.container.setBackgroundColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
            }

            // This only sets defaults: index 2 starts with the centered title. Every type handled
            // in the switch below hides it again and shows the description title.
            if (index != 2) {
                myHolder.centeredTitleView.setVisibility(View.GONE);
                myHolder.descriptionTitleView.setVisibility(View.VISIBLE);
            } else {
                myHolder.descriptionTitleView.setVisibility(View.GONE);
                myHolder.centeredTitleView.setVisibility(View.VISIBLE);
            }

            double valueSensor = input.getCalculatedCurrentValue();
            long timestamp = WFBLUtils.getDateMillis(input.getLastMeasureDate());

            if (timestamp == 0) {
                myHolder.statusDateTextView.setVisibility(View.GONE);
            } else {
                myHolder.statusDateTextView.setText(fragment.getString(R.string.lastMeasureOn) + " " + WFBLUtils.getRepresentation(timestamp));
                myHolder.statusDateTextView.setVisibility(View.VISIBLE);
            }

            // Each listed type sets its own title and value format. Any other type keeps the
            // layout's or reused holder's text, and its needle stays at angle 0.
            switch (input.getType()) {
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.compactWaterTemperature));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    // Temperatures show one decimal and a degree sign; a missing reading shows
                    // "--°".
                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--°");
                    } else {
                        myHolder.bigValueTextView.setText(String.format("%.1f", valueSensor) + "°");
                    }
                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case chlorine:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.chlorine));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        // Chlorine is shown with no decimals followed by the ppm string, so 1.6
                        // becomes 2.
                        myHolder.bigValueTextView.setText(String.format("%.0f", valueSensor) + fragment.getString(R.string.ppm));
                    }
                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case pHSensor:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.pH));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        myHolder.bigValueTextView.setText(String.format("%.1f", valueSensor));
                    }

                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case redoxSensor:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.orp));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        myHolder.bigValueTextView.setText(String.format("%.0f", valueSensor));
                    }
                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case pressureSensor:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.pressure));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        // The value is converted to pressure relative to the atmosphere before
                        // display, with one decimal.
                        myHolder.bigValueTextView.setText(String.format("%.1f", input.calculatedPressureRelativeToAtmospheric(valueSensor)) + fragment.getString(R.string.compactBar));
                    }
                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case flowswitch_NC:
                case flowswitch_NO:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(R.string.filtering);
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        // The value is truncated to int: any non-zero reading shows active, zero
                        // shows inactive. For example, 0.4 becomes 0 and shows inactive.
                        myHolder.bigValueTextView.setText((int)valueSensor != 0 ? fragment.getString(R.string.active) : fragment.getString(R.string.inactive));
                    }

                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);
                    break;
                case moistureSensor_active:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.moistureSensor));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        // Moisture is shown as a whole percentage, for example 42.6 becomes 43%.
                        myHolder.bigValueTextView.setText(String.format("%.0f", valueSensor) + "%");
                    }
                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case soilSensor:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.soilSensor));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        myHolder.bigValueTextView.setText(String.format("%.0f", valueSensor));
                    }
                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                case conductivitySensor:
                    myHolder.centeredTitleView.setVisibility(View.GONE);
                    myHolder.descriptionTitleView.setText(fragment.getString(R.string.conductivity));
                    myHolder.descriptionTitleView.setVisibility(View.VISIBLE);

                    if (valueSensor == Integer.MAX_VALUE) {
                        myHolder.bigValueTextView.setText("--");
                    } else {
                        myHolder.bigValueTextView.setText(String.format("%.0f", valueSensor));
                    }
                    myHolder.bigValueTextView.setVisibility(View.VISIBLE);

                    break;
                default:
                    break;
            }

            // Types without a dial branch below keep this 0, so their needle points to the center
            // when it is shown.
            float rotateToAngle = 0;

            if (input.getType() == Input.SensorType.thermometer_analog ||
                    input.getType() == Input.SensorType.thermometer_PT100 ||
                    input.getType() == Input.SensorType.thermometer_PT100_external) {
                //            Temperature (manometer in °C)
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                // The reading is passed through Utilitaires.roundToDecimal with 1 before it is
                // clamped to the dial range.
                rotateToAngle = (float) Utilitaires.roundToDecimal(valueSensor, 1);

                if (rotateToAngle < 0f) {
                    rotateToAngle = 0f;
                } else if (rotateToAngle > 35) {
                    rotateToAngle = 35f;
                }
                // Clamped to 0 to 35, then centered on 17.5 at about 6.29 degrees per unit, giving
                // -110 to +110. Example: 28 gives 10.5 * 6.285714 ≈ 66 degrees.
                rotateToAngle = (rotateToAngle - 17.5f) * 6.285714f;
            }

            else if (input.getType() == Input.SensorType.pHSensor) {
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_02));
                rotateToAngle = (float) Utilitaires.roundToDecimal(valueSensor, 1);
                if (rotateToAngle < 6.1f) {
                    rotateToAngle = 6.1f;
                } else if (rotateToAngle > 8.3f) {
                    rotateToAngle = 8.3f;
                }

                // Clamped to 6.1 to 8.3, then centered on 7.2 at 100 degrees per unit, giving -110
                // to +110. Example: 7.4 gives 20 degrees.
                rotateToAngle = (rotateToAngle - 7.2f) * 100;
            }

            else if (input.getType() == Input.SensorType.redoxSensor) {
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                rotateToAngle = (float) Utilitaires.roundToDecimal(valueSensor, 0);
                if (rotateToAngle < 300f) {
                    rotateToAngle = 300f;
                } else if (rotateToAngle > 900) {
                    rotateToAngle = 900f;
                }

                // Passed through roundToDecimal with 0, clamped to 300 to 900, then centered on
                // 600 at about 0.367 degrees per unit, giving -110 to +110. Example: 750 gives 150
                // * 0.36666667 = 55 degrees.
                rotateToAngle = (rotateToAngle - 600) * 0.36666667f;
            }

            else if (input.getType() == Input.SensorType.pressureSensor) {
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_03));
                rotateToAngle = (float) input.calculatedPressureRelativeToAtmospheric(valueSensor);

                if (rotateToAngle < 0f) {
                    rotateToAngle = 0f;
                } else if (rotateToAngle > 3) {
                    rotateToAngle = 3f;
                }
                // Same scale as the pressure analyzer: 0 to 3 bar mapped to -90 to +90. Example:
                // 1.2 bar gives -18 degrees.
                rotateToAngle = (rotateToAngle - 1.5f) * 60;
            }

            else if (input.getType() == Input.SensorType.flowswitch_NC ||
                    input.getType() == Input.SensorType.flowswitch_NO) {

                // Flow switches get no dial image, and the needle keeps angle 0.
                myHolder.manometerImageView.setImageDrawable(null);
            }

            else if (input.getType() == Input.SensorType.chlorine) {
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                rotateToAngle = (float) valueSensor;
                if (rotateToAngle < 0.1f) {
                    rotateToAngle = 0.1f;
                } else if (rotateToAngle > 5.5f) {
                    rotateToAngle = 5.5f;
                }

                // Clamped to 0.1 to 5.5, then mapped from an origin of 0.5: 0.1 gives about -103
                // degrees, 5.5 gives about 77, and 1.5 gives -90 + 180 * (1 / 5.4) ≈ -57.
                rotateToAngle = (float) (-90 + 180 * ((rotateToAngle - 0.5) / 5.4));
            }

            else if (input.getType() == Input.SensorType.moistureSensor_active) {
                // Moisture, soil and conductivity reuse exactly the chlorine clamp and formula, so
                // their needles follow the same 0.1 to 5.5 scale.
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                rotateToAngle = (float) valueSensor;
                if (rotateToAngle < 0.1f) {
                    rotateToAngle = 0.1f;
                } else if (rotateToAngle > 5.5f) {
                    rotateToAngle = 5.5f;
                }

                rotateToAngle = (float) (-90 + 180 * ((rotateToAngle - 0.5) / 5.4));
            }

            else if (input.getType() == Input.SensorType.soilSensor) {
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                rotateToAngle = (float) valueSensor;
                if (rotateToAngle < 0.1f) {
                    rotateToAngle = 0.1f;
                } else if (rotateToAngle > 5.5f) {
                    rotateToAngle = 5.5f;
                }

                rotateToAngle = (float) (-90 + 180 * ((rotateToAngle - 0.5) / 5.4));
            }

            else if (input.getType() == Input.SensorType.conductivitySensor) {
                myHolder.manometerImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_01));
                rotateToAngle = (float) valueSensor;
                if (rotateToAngle < 0.1f) {
                    rotateToAngle = 0.1f;
                } else if (rotateToAngle > 5.5f) {
                    rotateToAngle = 5.5f;
                }

                rotateToAngle = (float) (-90 + 180 * ((rotateToAngle - 0.5) / 5.4));
            }



            // si on a pas de valeur
            if (valueSensor == Integer.MAX_VALUE ||
                    (index == 3 && input.getType() != Input.SensorType.pressureSensor)) {

                // The needle is hidden for a missing reading, and also for the row at index 3
                // unless that row is a pressure sensor.
                myHolder.arrowImageView.setVisibility(View.INVISIBLE);
            }
            else {

                myHolder.arrowImageView.setVisibility(View.VISIBLE);
                // Starts from the last stored angle and turns by the difference over one second,
                // then stores the new angle for the next bind.
                myHolder.arrowImageView.setRotation(oldRotation);
                myHolder.arrowImageView.animate().rotationBy(rotateToAngle - oldRotation).setDuration(1000).start();
                oldRotation = rotateToAngle;
            }

            // The click passes this section's index, which handleListClick uses to pick the same
            // sensors row for the history screen.
            myHolder.itemView.setOnClickListener(view -> fragment.handleListClick(index));
        }

        @Override
        public RecyclerView.ViewHolder getFooterViewHolder(View view) {
            return new FooterViewHolder(view);
        }

        @Override
        public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
            final FooterViewHolder myHolder = (FooterViewHolder) holder;
        }

        @Override
        public int getItemViewTypeForPosition(int sectionedPosition) {
            return 0;
        }

        class InputsViewHolder extends RecyclerView.ViewHolder {

            private final ConstraintLayout container;
            private final ImageView manometerImageView, arrowImageView;
            private final TextView bigValueTextView,
                    centeredTitleView, descriptionTitleView, statusDateTextView;

            public InputsViewHolder(View view) {
                super(view);

                container              = (ConstraintLayout)    view.findViewById(R.id.container);
                manometerImageView     = (ImageView)           view.findViewById(R.id.manometerImageView);
                arrowImageView         = (ImageView)           view.findViewById(R.id.rightIndicatorImageView);
                bigValueTextView       = (TextView)            view.findViewById(R.id.bigValueTextView);
                centeredTitleView      = (TextView)            view.findViewById(R.id.centeredTitleTextView);
                descriptionTitleView   = (TextView) view.findViewById(R.id.descriptionTitleTextView);
                statusDateTextView = (TextView) view.findViewById(R.id.statusDateTextView);

                // Only the needle drawable is set here; the dial image changes per sensor type on
                // every bind.
                arrowImageView.setImageDrawable(ContextCompat.getDrawable(fragment.mActivity, R.drawable.mano_arrow_small));
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final CurvesView curvesView;

            public FooterViewHolder(View view) {
                super(view);
                curvesView                          = view.findViewById(R.id.curvesView);

                curvesView.setType((index % 2 == 0)
                        ? CurvesView.CurvesType.indicators_white_grey
                        : CurvesView.CurvesType.indicators_grey_white);
            }
        }
    }

    /**
     * Non-static, so it reads the fragment's own connectedPool and sensors directly. Sections are
     * keyed "0", "1", and so on in the order added: sensor rows first, then pressure, water level
     * and power.
     */
    private class IndicatorsRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        IndicatorsFragment  fragment;

        public IndicatorsRecyclerViewAdapter(IndicatorsFragment fragment) {
            this.fragment = fragment;

            // With no pool, no section is added and the list is empty.
            if (connectedPool != null) {
                int i = 0;
                for (SensorRow sensor : sensors) {
                    // One IndicatorsSection per current row, so a list of 4 rows takes keys "0" to
                    // "3", and the pressure section, if any, takes "4".
                    addSection(String.valueOf(i), new IndicatorsSection(this.fragment, i));
                    i++;
                }

//                Pressure Section
                if (connectedPool.getPressureAnalyzer() != null) {
                    addSection(String.valueOf(i), new PressureSensorSection(this.fragment, 0));
                    i++;
                }

//                Water Regulator Section
                if (connectedPool.getWaterLevelRegulator() != null) {
                    addSection(String.valueOf(i), new WaterLevelSensorSection(this.fragment, 0));
                    i++;
                }

//                Two Wire Power Section
                if (connectedPool.getTwoWirePowerMonitoringController() != null) {
                    addSection(String.valueOf(i), new TwoWirePowerMonitoringSensorSection(this.fragment, 0));
                    i++;

                    // The second power section is added only when input 1 of the controller has
                    // type powerImport; it reuses the next key and is the last section added.
                    if (fragment.connectedPool.getTwoWirePowerMonitoringController().inputsData.mInputs[1].getType() == Input.SensorType.powerImport) {
                        addSection(String.valueOf(i), new TwoWirePowerMonitoringSensorSection(this.fragment, 1));
                    }
                }

            }

            // Headers and footers are switched off for every section added above, so each section
            // contributes only its content item.
            for (Section section : getSectionsMap().values()) {
                section.setHasHeader(false);
                section.setHasFooter(false);
            }
        }

        /**
         * Redraws every section, then decides between the list and the placeholder from whether
         * any device has a usable reading.
         */
        public void update() {

            // Calls the fragment's current adapter field; in the usual flow that is this same
            // object.
            recyclerViewAdapter.notifyDataSetChanged();

            // With no pool the list is redrawn, but the visibility of the placeholder and the list
            // is left as it was.
            if (fragment.connectedPool == null) {
                return;
            }

            boolean hasData = false;

            // For the pool sensor, the first getNbIn() inputs are checked, and one with a reading
            // and a defined type is enough. A pool controller without a pool sensor counts as
            // having data right away.
            if (fragment.connectedPool.getPoolSensor() != null) {
                for(int i=0; i<fragment.connectedPool.getPoolSensor().manufacturerData.getNbIn(); i++) {
                    Input input = fragment.connectedPool.getPoolSensor().inputsData.mInputs[i];

                    if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                        hasData = true;
                        break;
                    }
                }
            } else if (fragment.connectedPool.getPoolController() != null) {
                hasData = true;
            }

            // The analyzer, regulator and power controller are checked the same way; any one of
            // them with a usable input sets hasData, which later checks never clear.
            if (fragment.connectedPool.getPressureAnalyzer() != null) {
                for(int i=0; i<fragment.connectedPool.getPressureAnalyzer().manufacturerData.getNbIn(); i++) {
                    Input input = fragment.connectedPool.getPressureAnalyzer().inputsData.mInputs[i];

                    if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                        hasData = true;
                        break;
                    }
                }
            }

            if (fragment.connectedPool.getWaterLevelRegulator() != null) {
                for(int i=0; i<fragment.connectedPool.getWaterLevelRegulator().manufacturerData.getNbIn(); i++) {
                    Input input = fragment.connectedPool.getWaterLevelRegulator().inputsData.mInputs[i];

                    if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                        hasData = true;
                        break;
                    }
                }
            }

            if (fragment.connectedPool.getTwoWirePowerMonitoringController() != null) {
                for(int i=0; i<fragment.connectedPool.getTwoWirePowerMonitoringController().manufacturerData.getNbIn(); i++) {
                    Input input = fragment.connectedPool.getTwoWirePowerMonitoringController().inputsData.mInputs[i];

                    if (input.getCalculatedCurrentValue() != Integer.MAX_VALUE && input.getType() != Input.SensorType.undefined) {
                        hasData = true;
                        break;
                    }
                }
            }

            // No usable reading on any device shows the placeholder; otherwise the list is shown.
            if (!hasData) {
                showHolderView(true);
            } else {
                showHolderView(false);
            }
        }

    }

    /**
     * Pairs one displayed input with the device it was found on, so a tap can open that device's
     * history at the right position.
     */
    class SensorRow {

        Product     device;
        Input       sensor;

        public SensorRow(Product device, Input sensor) {
            this.device = device;
            this.sensor = sensor;
        }

        /**
         * Searches the device's non-reset inputs for this row's input and returns its position.
         * The result is (input index, sensor index) for bus devices, (input index, null) for plain
         * inputs, and (null, null) when nothing matches. Example: the second sensor of input 1
         * gives (1, 1).
         */
        public Pair getIndex() {
            for (int i = 0; i < device.inputsData.mInputs.length; i++) {
                if (!device.inputsData.mInputs[i].isReset()) {
                    if (device.usesBusConnectedSensor()) {
                        for (int x = 0; x < device.inputsData.mInputs[i].getSensors().size(); x++) {
                            // Matches by object identity, not by equals, so it finds the exact
                            // Input object that configureSensors stored in this row.
                            if (device.inputsData.mInputs[i].getSensors().get(x) == sensor)
                                return new Pair<>(i, x);
                        }
                    } else if (device.inputsData.mInputs[i] == sensor) {
                        // For devices without a bus the input itself is compared, and no sensor
                        // index is returned.
                        return new Pair<>(i, null);
                    }
                }
            }

            // Reached when the input was not found among the non-reset inputs, for example after
            // the device's data was replaced since the row was built.
            return new Pair<Integer, Integer>(null, null);
        }



    }

}
