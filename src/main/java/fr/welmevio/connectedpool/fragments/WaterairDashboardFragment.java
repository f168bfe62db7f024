/*
 * Shows the pool dashboard as a RecyclerView of three sections: a pool picture with the water
 * temperature and a status headline, a weather card, and a list of actions built from the pool's
 * notifications and correction protocol. updateUI runs on resume, after a status fetch and on a
 * matching ConnectedPoolEvent, and asks the adapter for a full rebind. During that rebind
 * ActionsSection rebuilds the shared actions list while its item count is read, and its header,
 * its rows and PoolStatusSection's headline all read that list. Pull-to-refresh and most action
 * callbacks go through updateData, which fetches the pool status and ends with showBusy(false) and
 * updateUI. The sections reach the fragment's connectedPool, hasBeenRead and mActivity fields
 * directly, and the fragment is kept as a lazily created static instance.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.ImageLoader;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ChlorineTreatmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.MapActivity;
import fr.welmevio.connectedpool.activities.SensorCalibrationActivity;
import fr.welmevio.connectedpool.activities.SensorHistoryActivity;
import fr.welmevio.connectedpool.activities.StepByStepBackIntoOperationActivity;
import fr.welmevio.connectedpool.activities.StepByStepWinteringActivity;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/** Dashboard of the connected pool: water temperature, weather and actions to take **/
public class WaterairDashboardFragment extends WFBLFragment {

    /**
     * Values for mLaunched, which records what the fragment last opened. onActivityCreated resets
     * it to LAUNCHED_NONE and openInputHistory sets it to LAUNCHED_INPUT.
     */
    private static final int LAUNCHED_NONE = 0;
    private static final int LAUNCHED_INFO = 1;
    private static final int LAUNCHED_INPUT = 2;
    private static final int LAUNCHED_PROTOCOL = 3;
    public static final int CONNECTED_POOL_ACTIVITY = 3322;

    /**
     * Holds the three sections. It stays null until onActivityCreated, which is why updateUI
     * checks it before rebinding.
     */
    private ConnectedPoolRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Toolbar curves that fade in and out together with appBarBackground as the list scrolls.
     */
    private CurvesView curvesView;
    /**
     * Coloured strip behind the toolbar. It is hidden inside GardenMainActivity and otherwise
     * faded by the scroll listener.
     */
    private View appBarBackground;
    /**
     * Kept in a field so the scroll listener can ask which row is first on screen.
     */
    private LinearLayoutManager linearLayoutManager;
    private int mLaunched;
    /**
     * Cleared and refilled in place by ActionsSection.updateActions on every item count, so the
     * same list object always carries the latest, newest-first actions. The bind methods and
     * PoolStatusSection read it afterwards.
     */
    public ArrayList<DashboardAction> actions;
    public ArrayList<DashboardAction> sortedActions;

    private RecyclerView recyclerView;
    /**
     * Its refreshing spinner doubles as the fragment's busy indicator through showBusy.
     */
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Single shared fragment returned by getInstance until clearInstance drops it.
     */
    private static WaterairDashboardFragment instance;

    /**
     * Creates the fragment on the first call, or on the first call after clearInstance. Every
     * later call returns the same object, together with its views and lists.
     */
    public static WaterairDashboardFragment getInstance() {
        if (instance == null){
            instance = new WaterairDashboardFragment();
        }
        return instance;
    }

    /**
     * Only forgets the cached reference, so the next getInstance builds a fresh fragment. The old
     * fragment itself is left as it is.
     */
    public static void clearInstance() {
        if(instance != null) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Only looks up the views here. The adapter, layout manager and listeners are attached in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.waterair_dashboard_fragment, parent, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        appBarBackground = view.findViewById(R.id.appBarBackground);
        curvesView = view.findViewById(R.id.blueCurves);
        // Sets the drawing style of the toolbar curves once, when the view is created.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        return view;
    }

    /**
     * Wires the list, the app bar strip and the swipe-to-refresh. It relies on the views found in
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLaunched = LAUNCHED_NONE;
        // actions must exist before the adapter is attached, because ActionsSection clears and fills
        // this list whenever the adapter counts its items.
        actions = new ArrayList<>();

        // Every section gets this fragment, because their bind code reads its pool data and
        // actions directly.
        recyclerViewAdapter = new ConnectedPoolRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);
        linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Inside GardenMainActivity the strip is hidden. Elsewhere its layout height is increased
        // by the status bar height.
        if (mActivity instanceof GardenMainActivity) {
            appBarBackground.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = appBarBackground.getLayoutParams();
            int statusBarHeight = Utilitaires.getStatusBarHeight(mActivity);
            layoutParams.height += statusBarHeight;
            // setLayoutParams is called again so that the changed height takes effect.
            appBarBackground.setLayoutParams(layoutParams);
        }
        // Fades the toolbar background in as the first row scrolls away, and keeps it fully opaque
        // once that row has left the screen.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Total vertical scroll in pixels, measured from the top of the list.
                int offset = recyclerView.computeVerticalScrollOffset();
                if (linearLayoutManager.findFirstVisibleItemPosition() == 0) {
                    // The alpha is the offset divided by half the strip height. For a 200 px
                    // strip, a 50 px scroll gives 0.5 and a 100 px scroll gives 1.0. A strip that
                    // is not yet laid out has height 0, and gives 0 instead of dividing by zero.
                    float alpha = appBarBackground.getHeight() == 0 ? 0 : offset / ((float)appBarBackground.getHeight() / 2.f);
                    appBarBackground.setAlpha(alpha);
                    curvesView.setAlpha(alpha);
                } else {
                    // Any row other than the first is at the top, so the strip and curves are
                    // drawn fully opaque.
                    appBarBackground.setAlpha(1.f);
                    curvesView.setAlpha(1.f);
                }
            }
        });
        // The pull gesture goes through onClickRefresh with a null view, so the same resumed-state
        // check applies as for a button click.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onClickRefresh(null);
            }
        });
        // Colours cycled by the refresh spinner.
        swipeLayout.setColorSchemeResources(R.color.primary,
                R.color.primary_dark);
    }

    /**
     * Rebinds with whatever pool data is already loaded each time the fragment comes back. No
     * network fetch starts here.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Does nothing when no pool is set. Otherwise it starts the spinner and requests the pool
     * status; the Runnable given here hides the spinner and rebinds all sections.
     * removePoolNotification and several action callbacks end here.
     */
    private void updateData() {
        if (connectedPool != null) {
            showBusy(true);
            Networking.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                @Override
                public void run() {
                    showBusy(false);
                    updateUI();
                }
            });
        }
    }

    /**
     * Only toggles the view's enabled flag.
     */
    @Override
    public void enableView(View view, boolean enabled) {
        view.setEnabled(enabled);
    }

    /**
     * Opens SensorHistoryActivity for the given input, passed under the "inputIndex" extra.
     * overridePendingTransition has to come right after startActivity for the slide animation to
     * apply to that transition.
     */
    public void openInputHistory(int index) {
        Intent intent = new Intent(mActivity, SensorHistoryActivity.class);
        intent.putExtra("inputIndex", index);
        mLaunched = LAUNCHED_INPUT;
        startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Switches the main activity to ProtocolFragment and selects the diagnosis tab, so the bottom
     * bar matches the shown screen.
     */
    public void onClickProtocol(){
        App.getMainActivityInstance().setFragment(ProtocolFragment.getInstance());
        App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_diagnosis);
    }

    /**
     * The view argument is ignored, because both the swipe listener and clicks land here. Nothing
     * is fetched while the fragment is not resumed.
     */
    public void onClickRefresh(View view) {
        if(!isResumed()) return;

        updateData();
    }

    /**
     * Runs the base update, then a full adapter rebind, then the updateState hook. The null check
     * covers calls made before onActivityCreated has built the adapter.
     */
    @Override
    public void updateUI() {
        super.updateUI();

        if(recyclerViewAdapter != null)
            recyclerViewAdapter.update();

        updateState();
    }
    /**
     * Empty hook that runs last in every updateUI. Subclasses can override it.
     */
    protected void updateState() {
    }

    /**
     * Reached only by tapping the weather card while the pool has no location. It clears the
     * inherited device field before opening the map screen.
     */
    private void onClickLocation() {
        device = null;
        startActivity(new Intent(mActivity, MapActivity.class));
        mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * EventBus delivers this on the main thread, so the views can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        super.onConnectedPoolEvent(event);

        // Events arriving while the fragment is not resumed, and events whose type is not 2, stop
        // after the base handling.
        if (!isResumed || event.type != 2) return;

        // The sections show readings, weather and actions only once this flag is set. Until the
        // first matching event they stay in their empty state.
        hasBeenRead = true;

        showBusy(false);
        updateUI();
    }

    /**
     * Maps the busy state onto the swipe spinner. Turning it on is skipped when it is already
     * spinning; turning it off always applies.
     */
    @Override
    protected void showBusy(boolean busy) {
        // swipe layout
        if (busy){
            if (!swipeLayout.isRefreshing()){
                swipeLayout.setRefreshing(true);
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Holds the three sections under the keys "0", "1" and "2", in the order they appear on
     * screen.
     */
    private class ConnectedPoolRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public ConnectedPoolRecyclerViewAdapter(WaterairDashboardFragment fragment) {
            // Index 0 is passed to each section, and their bind code fills views only when index
            // is 0.
            addSection(String.valueOf(0), new WaterairDashboardFragment.PoolStatusSection(fragment,0));
            // The empty title and subtitle strings are not stored by WeatherSection.
            addSection(String.valueOf(1), new WaterairDashboardFragment.WeatherSection(fragment,"","",0));
            addSection(String.valueOf(2), new WaterairDashboardFragment.ActionsSection(fragment,"","",0));
        }

        /**
         * Refers to the fragment's adapter field, which is this same object once onActivityCreated
         * has assigned it.
         */
        public void update() {
            // A full rebind, which also makes ActionsSection rebuild its actions when the item count is
            // read again.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One-row section showing the pool picture, the water temperature and a headline summarising
     * what the pool needs.
     */
    static class PoolStatusSection extends Section {
        WaterairDashboardFragment fragment;
        int index;


        public PoolStatusSection(WaterairDashboardFragment fragment, int index){
            super(R.layout.connected_pool_section_1_listitem);
            this.fragment = fragment;
            this.index = index;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder)holder;
            if (index == 0) {
                // The screen size bounds the decoded default pictures: full screen width and half
                // the screen height.
                Display display = fragment.mActivity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int poolImageMaxWidth = size.x;
                int poolImageMaxHeight = size.y / 2;
                // A wintered sensor switches both the custom-photo placeholder and the default
                // picture to the winter drawable.
                if (fragment.connectedPool != null && fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().generalData.isWintered()) {
                    if (fragment.connectedPool.getCustomPhotoUrl() != null) {
                        // The photo URL is the base URL followed by the pool's stored photo path.
                        // Volley's listener shows the winter drawable while loading and again if
                        // the request fails.
                        App.getInstance().getImageLoader().get(String.format("%s%s",WebConstants.getBaseUrl(App.getInstance()), fragment.connectedPool.getCustomPhotoUrl()),
                                ImageLoader.getImageListener(inputsHolder.background, R.drawable.pool_winter_background, R.drawable.pool_winter_background));
                    } else {
                        // Passes the resource and the size bound computed above to the decoding
                        // helper, then sets the result directly on the image view.
                        Bitmap poolBitmap = Utilitaires.decodeSampledBitmapFromResource(fragment.getResources(), R.drawable.pool_winter_background, poolImageMaxWidth, poolImageMaxHeight);
                        inputsHolder.background.setImageBitmap(poolBitmap);
                    }
                } else if (fragment.connectedPool != null && fragment.connectedPool.getCustomPhotoUrl() != null) {
                    App.getInstance().getImageLoader().get(String.format("%s%s",WebConstants.getBaseUrl(App.getInstance()), fragment.connectedPool.getCustomPhotoUrl()),
                            ImageLoader.getImageListener(inputsHolder.background, R.drawable.pool_background, R.drawable.pool_background));
                } else {
                    Bitmap poolBitmap = Utilitaires.decodeSampledBitmapFromResource(fragment.getResources(), R.drawable.pool_background, poolImageMaxWidth, poolImageMaxHeight);
                    inputsHolder.background.setImageBitmap(poolBitmap);
                }


                // Without a pool, a sensor or read data, the text views keep whatever the layout
                // or an earlier bind left in them.
                if (fragment.connectedPool != null && fragment.connectedPool.getPoolSensor() != null && fragment.hasBeenRead) {
                    // PoolStatusSection counts exactly one item, so position is always 0 here and the first
                    // input's value is shown.
                    float currentValue = (float) fragment.connectedPool.getPoolSensor().inputsData.mInputs[position].getCalculatedCurrentValue();
                    // Shows "--" when wintered or when the value equals Integer.MAX_VALUE. The int
                    // is widened to float for the comparison, so a value of 2147483647 cast to
                    // float (2.14748365E9) matches.
                    if (fragment.connectedPool.getPoolSensor().generalData.isWintered() || currentValue == Integer.MAX_VALUE){
                        inputsHolder.bigValueTextView.setText("--");
                    } else {
                        // %.0f rounds to whole degrees in the default locale. For example 24.6
                        // shows "25" and 24.4 shows "24".
                        inputsHolder.bigValueTextView.setText(String.format("%.0f",currentValue));
                    }
                    inputsHolder.bigUnitTextView.setText("°");
                    // The first matching case sets the headline: wintered, then no data yet, then
                    // a non-empty protocol delay date (paused), then a correction protocol, then a
                    // water state. After those it falls back to the action list.
                    if (fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().generalData.isWintered()) {
                        inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourAC1IsWintered));
                    } else if (!fragment.connectedPool.isDataAvailable()) {
                        inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.analysisInProgress));
                    } else if (!fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                        inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.analysisPaused));
                    } else if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                        // optJSONObject gives null both when "actionMessage" is absent and when it
                        // is not an object. Both cases count as ongoing treatment.
                        if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                            inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.ongoingTreatment));
                        } else {
                            inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));
                        }
                    } else if (fragment.connectedPool.getWaterState() != null) {
                        inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));
                    } else if (fragment.actions == null || fragment.actions.isEmpty()) {
                        inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.everythingIsFine));
                    } else {
                        inputsHolder.protocolTextView.setText(fragment.mActivity.getString(R.string.yourPoolNeedsYou));
                    }

                    // The status line is hidden whenever readings are shown.
                    inputsHolder.statusTextView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Always one row, whether or not data has been read.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        /**
         * One view type, matching the single holder class.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Caches the row's views. The bottom curves style is set once, when the holder is created.
         */
        class InputsViewHolder extends RecyclerView.ViewHolder {
            private ImageView background;
            private TextView bigValueTextView;
            private TextView bigUnitTextView;
            private TextView statusTextView;
            private TextView protocolTextView;
            private CurvesView bottomCurves;

            public InputsViewHolder(View itemView) {
                super(itemView);
                background = itemView.findViewById(R.id.background);
                bigValueTextView = itemView.findViewById(R.id.bigValueTextView);
                bigUnitTextView = itemView.findViewById(R.id.bigUnitTextView);
                statusTextView = itemView.findViewById(R.id.statusTextView);
                protocolTextView = itemView.findViewById(R.id.protocolTextView);
                bottomCurves = itemView.findViewById(R.id.curvesView);
                bottomCurves.setType(CurvesView.CurvesType.dashboard_weather_white_top);
            }
        }
    }
    /**
     * One-row weather card. It shows the forecast when the pool has a location, a prompt to set
     * one when it does not, and nothing before data is read.
     */
    static class WeatherSection extends Section {
        WaterairDashboardFragment fragment;
        int index;

        public WeatherSection(WaterairDashboardFragment fragment,String title, String subtitle, int index){
            super(R.layout.connected_pool_section_2_listitem);
            this.fragment = fragment;
            this.index = index;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new InputsViewHolder(view);
        }

        /**
         * Three states: no data (both containers hidden, no click), location set (weather shown),
         * location missing (prompt shown, and a tap opens the map).
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            InputsViewHolder inputsHolder = (InputsViewHolder)holder;
            if (index == 0) {
                // getActivity is checked because the location branch needs a Context for the pin
                // drawable and its colour.
                if (fragment.getActivity() != null && (fragment.connectedPool != null && fragment.hasBeenRead)) {
                    if (fragment.connectedPool.isLocationSet()) {

                        // Placeholders are written first, so any field missing from the JSON shows
                        // dashes rather than a value left from an earlier bind.
                        inputsHolder.minTemperatureTextView.setText("--°");
                        inputsHolder.maxTemperatureTextView.setText("--°");
                        // Icon code 0 is used as the default glyph until an hourly icon code is
                        // read.
                        inputsHolder.weatherImageView.setText(DeviceGroup.Companion.getWeatherIconString(0));

                        inputsHolder.temperatureTextView.setText("--°");
                        inputsHolder.uvTextView.setText("-");
                        inputsHolder.windTextView.setText("-- -- KM/H");

                        // Either object may be null. Each block below is skipped when its object
                        // is missing.
                        JSONObject dailyWeather = fragment.connectedPool.getDailyWeather();
                        JSONObject hourlyWeather = fragment.connectedPool.getHourlyWeather();

                        // Reads Temperature.Maximum.Value and Temperature.Minimum.Value, each
                        // rounded. For example a maximum of 27.4 shows "27°". A missing or
                        // non-numeric Value makes getDouble throw, and the catch leaves the
                        // placeholder in place.
                        if (dailyWeather != null) {
                            JSONObject temperature = dailyWeather.optJSONObject("Temperature");
                            if (temperature != null) {
                                JSONObject maximum = temperature.optJSONObject("Maximum");
                                if (maximum != null) {
                                    try {
                                        inputsHolder.maxTemperatureTextView.setText(String.format("%.0f", maximum.getDouble("Value")) + "°");
                                    } catch (JSONException e) {}
                                }
                                JSONObject minimum = temperature.optJSONObject("Minimum");
                                if (minimum != null) {
                                    try {
                                        inputsHolder.minTemperatureTextView.setText(String.format("%.0f", minimum.getDouble("Value")) + "°");
                                    } catch (JSONException e) {}
                                }
                            }
                        }
                        // IconPhrase defaults to an empty string, and WeatherIcon defaults to code
                        // 0 when absent.
                        if (hourlyWeather != null) {
                            inputsHolder.weatherTextView.setText(hourlyWeather.optString("IconPhrase", ""));
                            try {
                                // getInt throws when UVIndex is absent or not a number, and the
                                // "-" placeholder stays.
                                inputsHolder.uvTextView.setText(String.valueOf(hourlyWeather.getInt("UVIndex")));
                            } catch (JSONException e) {}

                            JSONObject temperature = hourlyWeather.optJSONObject("Temperature");
                            if (temperature != null) {
                                try {
                                    inputsHolder.temperatureTextView.setText(String.format("%.0f", temperature.getDouble("Value")) + "°");
                                } catch (JSONException e) {}
                            }
                            inputsHolder.weatherImageView.setText(DeviceGroup.Companion.getWeatherIconString(hourlyWeather.optInt("WeatherIcon", 0)));

                            // Built from Direction.Localized and Speed.Value plus Speed.Unit, then
                            // upper-cased. For example "nw", 12.3 and "km/h" give "NW 12 KM/H".
                            // With no Direction it gives "12 KM/H"; with no Speed it gives "NW ".
                            JSONObject wind = hourlyWeather.optJSONObject("Wind");
                            if (wind != null) {
                                String windString = "";
                                JSONObject direction = wind.optJSONObject("Direction");
                                if (direction != null) {
                                    windString = direction.optString("Localized", "") + " ";
                                }
                                JSONObject speed = wind.optJSONObject("Speed");
                                if (speed != null) {
                                    try {
                                        windString += String.format("%.0f", speed.getDouble("Value")) + " " + speed.optString("Unit", "");
                                    } catch (JSONException e) {}
                                }
                                // Only replaces the placeholder when a Wind object exists.
                                // Otherwise "-- -- KM/H" remains.
                                inputsHolder.windTextView.setText(windString.toUpperCase());
                            }
                        }
                        // The click listener is cleared because a recycled holder may still carry
                        // the open-map listener from an earlier bind.
                        inputsHolder.weatherContainer.setVisibility(View.VISIBLE);
                        inputsHolder.locationContainer.setVisibility(View.INVISIBLE);
                        inputsHolder.itemView.setOnClickListener(null);
                    } else {
                        // mutate gives this drawable its own state, so the tint below does not
                        // change other uses of the same pin resource.
                        Drawable pinDrawable = ContextCompat.getDrawable(fragment.getActivity(), R.drawable.location_pin);
                        if (pinDrawable != null) {
                            pinDrawable.mutate();
                            // SRC_ATOP paints the pin's opaque pixels in the primary_dark colour.
                            pinDrawable.setColorFilter(ContextCompat.getColor(fragment.getActivity(), R.color.primary_dark), PorterDuff.Mode.SRC_ATOP);
                            inputsHolder.locationImageView.setImageDrawable(pinDrawable);
                        }
                        inputsHolder.localisationTextView.setText(fragment.getString(R.string.enterYourPoolsLocationToBeAbleToDisplayTheWeather));
                        inputsHolder.weatherContainer.setVisibility(View.INVISIBLE);
                        inputsHolder.locationContainer.setVisibility(View.VISIBLE);

                        // Opens the map screen through onClickLocation so the user can set the
                        // pool's location.
                        inputsHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fragment.onClickLocation();
                            }
                        });
                    }
                } else {
                    // Before data is read both containers are hidden and taps do nothing.
                    inputsHolder.weatherContainer.setVisibility(View.INVISIBLE);
                    inputsHolder.locationContainer.setVisibility(View.INVISIBLE);
                    inputsHolder.itemView.setOnClickListener(null);
                }
            }
        }

        /**
         * Always one row; what it shows depends on the state chosen in the bind method.
         */
        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        /**
         * Caches every view of the weather row once, when the holder is created.
         */
        class InputsViewHolder extends RecyclerView.ViewHolder {
            final ConstraintLayout locationContainer;
            final ConstraintLayout weatherContainer;
            final TextView localisationTextView;
            final TextView temperatureTextView;
            final TextView weatherTextView;
            final TextView maxTemperatureTextView;
            final TextView minTemperatureTextView;
            final TextView windTextView;
            final TextView uvTextView;
            final ImageView locationImageView;
            final TextView weatherImageView;

            public InputsViewHolder(View itemView) {
                super(itemView);
                locationContainer = itemView.findViewById(R.id.localisationContainer);
                weatherContainer = itemView.findViewById(R.id.weatherContainer);
                localisationTextView = itemView.findViewById(R.id.localisationTextView);
                temperatureTextView = itemView.findViewById(R.id.temperatureTextView);
                weatherTextView = itemView.findViewById(R.id.weatherTextView);
                maxTemperatureTextView = itemView.findViewById(R.id.maxTemperatureTextView);
                minTemperatureTextView = itemView.findViewById(R.id.minTemperatureTextView);
                windTextView = itemView.findViewById(R.id.windTextView);
                uvTextView = itemView.findViewById(R.id.uvTextView);
                locationImageView = itemView.findViewById(R.id.locationImageView);
                weatherImageView = itemView.findViewById(R.id.weatherImageView);
            }
        }

    }
    /**
     * Section with a header and one row per action. When there are no actions it shows a single
     * "enjoy your pool" row instead, unless the sensor is wintered.
     */
    static class ActionsSection extends Section {
        WaterairDashboardFragment fragment;
        String title;
        int index;
        public ActionsSection(WaterairDashboardFragment fragment, String title, String subtitle, int index){
            // The first layout is the header; the second is the default row layout.
            super(R.layout.connected_pool_section_3_header,R.layout.connected_pool_section_3_listitem);
            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }


        @Override
        public int getContentItemsTotal() {
            // Counting items rebuilds the action list as a side effect, so every adapter refresh
            // recomputes the actions before they are bound. The header, PoolStatusSection's status text and
            // the bind methods all read the list this call leaves behind.
            updateActions();
            // Before data is read the count is 0. With no actions it is 1 for the no-action row,
            // or 0 when the sensor is wintered. Otherwise it is one row per action.
            if (fragment.connectedPool != null && fragment.hasBeenRead) {
                if (fragment.actions.isEmpty()) {
                    if (fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().generalData.isWintered()) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return fragment.actions.size();
                }
            } else {
                return 0;
            }
        }

        /**
         * Clears the list, adds one action per usable notification, adds the correction-protocol
         * action, then sorts by date. Every step writes into the fragment's shared list.
         */
        private void updateActions() {

            // Cleared first, so an early return leaves an empty list rather than stale actions.
            fragment.actions.clear();
            // no action if not yet read
            if (fragment.connectedPool == null || !fragment.hasBeenRead) return;

            // action if notification from api
            if (fragment.connectedPool.getNotifications() != null){
                // Each key maps to an object with "action", "moduleIdentifier" and "date". A
                // missing field makes getString throw; the catch inside the loop then skips only
                // that notification and carries on with the next key.
                Iterator<String> it = fragment.connectedPool.getNotifications().keys();
                while(it.hasNext()) {
                    final String key = it.next();
                    try {
                        final JSONObject notification = fragment.connectedPool.getNotifications().getJSONObject(key);
                        if (notification != null) {
                            final String action = notification.getString("action");
                            final String moduleIdentifier = notification.getString("moduleIdentifier");
                            final String date = notification.getString("date");
                            // Only notifications from a device that is found and belongs to this
                            // pool's products produce an action.
                            final Product device = DataManager.getInstance().getDeviceWithPlatformId(moduleIdentifier);
                            if (device != null && fragment.connectedPool.getProducts().contains(device)) {
                                // Any action string not listed below adds nothing.
                                switch (action) {
                                    // The title depends on the kind of product. A device matching
                                    // none of the checks keeps the default empty title, and the
                                    // isEmpty check below then drops the action.
                                    case "loraConnectivityLost": {
                                        DashboardAction act = new DashboardAction();
                                        if (device.isPoolSensorProduct()) {
                                            act.title = fragment.mActivity.getString(R.string.yourAC1NoLongerCommunicatesWithTheWATBOX);
                                        } else if (device.isPoolProgrammingProduct()){
                                            act.title = fragment.mActivity.getString(R.string.yourBpcNoLongerCommunicatesWithTheWATBOX);
                                        } else if (device.isPressureAnalyzer()) {
                                            act.title = fragment.mActivity.getString(R.string.yourLRPRNoLongerCommunicatesWithTheWATBOX);
                                        }
                                        if (!act.title.isEmpty()) {
                                            act.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                            act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                            act.date = date;
                                            // Tapping shows explanatory advice only; this
                                            // notification is not removed from the pool.
                                            act.clickEventRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.mActivity);
                                                    String message = fragment.mActivity.getString(R.string.unplugReconnectPowerCableFromYourWATBOX);
                                                    // Devices with type code 148 or 151 get an extra
                                                    // line of advice; other types get only the common
                                                    // lines.
                                                    if (device.manufacturerData.getType() == 148) {
                                                        message += "\n" + fragment.mActivity.getString(R.string.checkTheConditionOfYourAC1sBatteries);
                                                    } else  if (device.manufacturerData.getType() == 151) {
                                                        message += "\n" + fragment.mActivity.getString(R.string.rebootYourBpcByCuttingOffThePowerFromYourPoolBox);
                                                    }
                                                    message+= "\n\n" + fragment.mActivity.getString(R.string.thisNotificationWillDisappearOnItsOwn24hAfterYourIntervention);
                                                    alertDialogBuilder.setTitle(fragment.mActivity.getString(R.string.checkYourSetup));
                                                    alertDialogBuilder.setMessage(message);
                                                    // The OK handler is empty; the dialog dismisses
                                                    // itself when the button is pressed.
                                                    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface arg0, int arg1) {

                                                        }
                                                    });

                                                    // show() returns the dialog. Its window is then told
                                                    // to keep the soft keyboard hidden.
                                                    AlertDialog alertDialog = alertDialogBuilder.show();
                                                    if (alertDialog.getWindow() != null){
                                                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                                    }

                                                    // getButton returns the button only after the dialog
                                                    // has been shown, which is why this comes after
                                                    // show().
                                                    Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                                    okButton.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.primary));
                                                }
                                            };
                                            fragment.actions.add(act);
                                        }
                                        break;
                                    }
                                    // Tapping this action removes the notification by its key, as
                                    // do the pump alert and the device alerts below.
                                    case "gatewayConnectivityLost": {
                                        DashboardAction act = new DashboardAction();
                                        act.title = fragment.mActivity.getString(R.string.boxDisconnected);
                                        act.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                        act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                        act.date = date;
                                        act.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                removePoolNotification(key);
                                            }
                                        };
                                        fragment.actions.add(act);
                                        break;
                                    }
                                    // Handled the same way as the box disconnection, with its own
                                    // title.
                                    case "pumpHasStartedAlert": {
                                        DashboardAction act = new DashboardAction();
                                        act.title = fragment.mActivity.getString(R.string.waterairPumpHasStartedAlert);
                                        act.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                        act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                        act.date = date;
                                        act.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                removePoolNotification(key);
                                            }
                                        };
                                        fragment.actions.add(act);
                                        break;
                                    }
                                    // These alerts use a string resource named after the action
                                    // string as their title.
                                    case "waterLevelLowAlert":
                                    case "filterCloggedAlert":
                                    case "filterAlmostCloggedAlert":
                                    case "suctionValveClosedAlert":
                                    case "dischargeValveClosedAlert":
                                    case "preFilterBasketCloggedAlert":
                                    {
                                        DashboardAction act = new DashboardAction();
                                        if (action.equals("filterAlmostCloggedAlert")) {
                                            // Fills the title with
                                            // variables.filterCloggingPercentage, rounded; for
                                            // example 83.6 gives "84". If "variables" is missing,
                                            // getJSONObject throws and the notification is
                                            // skipped.
                                            act.title = Utilitaires.getStringResourceByName(action, String.format("%.0f", notification.getJSONObject("variables").getDouble("filterCloggingPercentage")));
                                        } else {
                                            act.title = Utilitaires.getStringResourceByName(action);
                                        }
                                        act.subtitle = fragment.mActivity.getString(R.string.checkYourSetup);
                                        act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                        act.date = date;
                                        act.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                removePoolNotification(key);
                                            }
                                        };
                                        fragment.actions.add(act);

                                        break;
                                    }
                                    // Only devices with type code 148 get this action. It carries
                                    // the float illustration and the "it's done" subtitle.
                                    case "batteryLow": {
                                        if (device.manufacturerData.getType() == 148) {
                                            DashboardAction act = new DashboardAction();
                                            act.title = fragment.mActivity.getString(R.string.theBatteriesAreAlmostEmpty) + "\n" + fragment.mActivity.getString(R.string.changeTheBatteries);
                                            act.subtitle = fragment.mActivity.getString(R.string.itsDone);
                                            act.date = date;
                                            act.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                            act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_orange);
                                            act.clickEventRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Shows the spinner, clears the sensor's battery
                                                    // voltage on the pool's sensor object, then calls
                                                    // updateIJCModuleStatus with that sensor.
                                                    fragment.showBusy(true);
                                                    // Kept so that the failure callback can put the
                                                    // previous voltage back.
                                                    final Integer oldBattery = fragment.connectedPool.getPoolSensor().generalData.getBatteryVoltage();
                                                    fragment.connectedPool.getPoolSensor().generalData.setBatteryVoltage(null);
                                                    Networking.updateIJCModuleStatus(fragment.connectedPool.getPoolSensor(), new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // On success the notification is removed. That path
                                                            // ends in updateData, which refreshes the pool and
                                                            // hides the spinner.
                                                            removePoolNotification(key);
                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // On failure the old voltage is restored, the
                                                            // spinner stopped and the sections rebound.
                                                            fragment.connectedPool.getPoolSensor().generalData.setBatteryVoltage(oldBattery);
                                                            fragment.showBusy(false);
                                                            fragment.updateUI();
                                                        }
                                                    });
                                                }
                                            };

                                            fragment.actions.add(act);
                                        }
                                        break;
                                    }
                                    // Only devices with type code 148 get an action here. The
                                    // action opens the step-by-step back-into-operation screen.
                                    case "shouldBePutBackIntoOperation": {
                                        if (device.manufacturerData.getType() == 148) {
                                            DashboardAction act = new DashboardAction();
                                            act.title = fragment.mActivity.getString(R.string.yourAC1CanBePutBackIntoOperation);
                                            act.subtitle = fragment.mActivity.getString(R.string.resolve);
                                            act.date = date;
                                            act.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                            act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                            act.clickEventRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(fragment.mActivity, StepByStepBackIntoOperationActivity.class);
                                                    // The serial number tells the opened screen which
                                                    // device to work on.
                                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                    fragment.mActivity.startActivity(intent);
                                                    fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                                }
                                            };
                                            fragment.actions.add(act);
                                        } else if (device.isPoolProgrammingProduct()){
                                        }
                                        break;
                                    }
                                    // Devices with type code 148 get a step-by-step wintering
                                    // screen. Pool programming products instead get a direct
                                    // wintering request.
                                    case "shouldBeWintered": {
                                        if (device.manufacturerData.getType() == 148) {

                                            DashboardAction act = new DashboardAction();
                                            act.title = fragment.mActivity.getString(R.string.yourAC1ShouldBeWintered);
                                            act.subtitle = fragment.mActivity.getString(R.string.resolve);
                                            act.date = date;
                                            act.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                            act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                            act.clickEventRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(fragment.mActivity, StepByStepWinteringActivity.class);
                                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                    fragment.mActivity.startActivity(intent);
                                                    fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                                }
                                            };
                                            fragment.actions.add(act);
                                        } else if (device.isPoolProgrammingProduct()){
                                            DashboardAction act = new DashboardAction();
                                            act.title = fragment.mActivity.getString(R.string.youCanWinterYourBPC);
                                            act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                            act.date = date;
                                            // Requests the wintering state for the device. Success
                                            // fetches the pool status again; failure stops the
                                            // spinner and shows a connection error popup.
                                            act.clickEventRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    fragment.showBusy(true);
                                                    Networking.setModuleWinteringState(device, true, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fragment.updateData();
                                                        }
                                                    }, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            fragment.showBusy(false);
                                                            App.getInstance().getInfoManager().showPopupCross(fragment.mActivity, fragment.getString(R.string.errorInternetNotAvailable));
                                                        }
                                                    });
                                                }
                                            };
                                            fragment.actions.add(act);
                                        }
                                        break;
                                    }
                                    // Only devices with type code 148 get an action here. It opens
                                    // calibration with "inputIndex" 1, "fromInstallation" false
                                    // and the device's serial number.
                                    case "shouldBeCalibrated": {
                                        if (device.manufacturerData.getType() == 148) {
                                            DashboardAction act = new DashboardAction();
                                            act.title = fragment.mActivity.getString(R.string.yourAC1ShouldBeCalibrated);
                                            act.subtitle = fragment.mActivity.getString(R.string.resolve);
                                            act.date = date;
                                            act.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                                            act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                            act.clickEventRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(fragment.mActivity, SensorCalibrationActivity.class);
                                                    intent.putExtra("inputIndex", 1);
                                                    intent.putExtra("fromInstallation", false);
                                                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                                                    fragment.mActivity.startActivity(intent);
                                                    fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                                }
                                            };
                                            fragment.actions.add(act);
                                        } else if (device.isPoolProgrammingProduct()){
                                        }
                                        break;
                                    }
                                    // Added for any device of the pool, with no type check.
                                    case "shouldDoChlorineTreatment": {
                                        DashboardAction act = new DashboardAction();
                                        // The treatment type's toString text is inserted into the
                                        // title string.
                                        act.title = fragment.mActivity.getString(R.string.yourXTreatment, fragment.connectedPool.getWaterTreatmentType().toString());
                                        act.backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
                                        act.date = date;
                                        act.clickEventRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(fragment.mActivity, ChlorineTreatmentActivity.class);
                                                fragment.mActivity.startActivity(intent);
                                                fragment.mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                            }
                                        };
                                        fragment.actions.add(act);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {

                    }
                }
            }

            // The checks below follow the same order as the status text in PoolStatusSection: wintered, no
            // data yet, paused, protocol present, water state. Changing one of them without the
            // other makes the headline and the action list disagree.
            if (fragment.connectedPool.showCorrectionProtocolAction()) {
                // Created before the checks; each return below discards it.
                DashboardAction act = new DashboardAction();
                if (fragment.connectedPool.getPoolSensor() != null && fragment.connectedPool.getPoolSensor().generalData.isWintered()) {
                    return;
                } else if (!fragment.connectedPool.isDataAvailable()) {
                    return;
                } else if (!fragment.connectedPool.getProtocolDelayDate().isEmpty()) {
                    return;
                } else if (fragment.connectedPool.getWaterChemistryCorrectionProtocol() != null) {
                    if (fragment.connectedPool.getWaterChemistryCorrectionProtocol().optJSONObject("actionMessage") == null) {
                        act.title = fragment.mActivity.getString(R.string.ongoingTreatment);
                    } else {
                        act.title = fragment.mActivity.getString(R.string.aCorrectiveActionIsAvailable);
                    }
                    act.subtitle = fragment.getString(R.string.resolve);
                } else if (fragment.connectedPool.getWaterState() != null) {
                    act.title = fragment.mActivity.getString(R.string.waitingForCorrection);
                    act.subtitle = fragment.getString(R.string.resolve);
                } else {
                    return;
                }
                // The protocol action leaves date null and keeps the default yellow background.
                act.illustration = ContextCompat.getDrawable(App.getInstance(), R.drawable.float_illustration);
                // Tapping it switches to the protocol screen through onClickProtocol.
                act.clickEventRunnable = new Runnable() {
                    @Override
                    public void run() {
                        fragment.onClickProtocol();
                    }
                };
                fragment.actions.add(act);
            }

            // most recent actions first
            Collections.sort(fragment.actions, new Comparator<DashboardAction>() {
                // Sorts by descending milliseconds: dates of 2000 and 1000 compare as -1, so 2000
                // comes first. Collections.sort is stable, so actions with equal dates keep the
                // order in which they were added.
                @Override
                public int compare(DashboardAction action1, DashboardAction action2) {
                    long date1 = WFBLUtils.getDateMillis(action1.date);
                    long date2 = WFBLUtils.getDateMillis(action2.date);
                    if (date1 > date2) return -1;
                    if (date1 == date2) return 0;
                    return 1;
                }
            });
        }

        /**
         * Removes the key from the pool's notification object in memory, then sends all the
         * remaining notifications under "notifications". Both the success and the failure
         * callbacks fetch the status again.
         */
        private void removePoolNotification(String key) {
            try {
                JSONObject notifications = fragment.connectedPool.getNotifications();
                // The in-memory object is changed before the request, so the local copy stays
                // changed whatever the outcome of the request.
                notifications.remove(key);

                fragment.showBusy(true);
                JSONObject params = new JSONObject();
                params.put("notifications", notifications);
                Networking.updateConnectedPool(fragment.connectedPool, params, new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateData();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        fragment.updateData();
                    }
                });
            }
            catch (Exception e) {
                // Any exception while building or sending the request still ends in updateData, so
                // the spinner is not left running.
                fragment.updateData();
            }
        }

        /**
         * View type 1 comes from getItemViewTypeForPosition when the list is empty.
         */
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            if (viewType == 1) {
                return new NoActionViewHolder(view);
            } else {
                return new ActionsViewHolder(view);
            }
        }

        /**
         * Takes the same empty-list test as getItemViewTypeForPosition, so the holder cast matches
         * the type chosen for the row.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (!fragment.actions.isEmpty()) {
                final ActionsViewHolder actionsHolder = (ActionsViewHolder) holder;
                // The position indexes the sorted, newest-first list.
                final DashboardAction action = fragment.actions.get(position);

                // title
                if (action.title != null) {
                    actionsHolder.titleTextView.setText(action.title);
                }
                // subtitle
                if (action.subtitle != null) {
                    actionsHolder.subtitleTextView.setText(action.subtitle);
                    actionsHolder.subtitleTextView.setVisibility(View.VISIBLE);
                } else {
                    actionsHolder.subtitleTextView.setVisibility(View.GONE);
                }
                // illustration
                if (action.illustration != null) {
                    actionsHolder.illustration.setImageDrawable(action.illustration);
                    actionsHolder.illustration.setVisibility(View.VISIBLE);
                } else {
                    actionsHolder.illustration.setVisibility(View.GONE);
                }

                // date
                if (action.date != null && WFBLUtils.getDateMillis(action.date) != 0) {
                    actionsHolder.dateTextView.setText(WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(action.date)));
                    actionsHolder.dateTextView.setVisibility(View.VISIBLE);
                } else {
                    actionsHolder.dateTextView.setVisibility(View.GONE);
                }

                // click event
                if (action.clickEventRunnable != null) {
                    actionsHolder.cardview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            action.clickEventRunnable.run();
                        }

                    });
                } else {
                    actionsHolder.cardview.setOnClickListener(null);
                }

                // background color
                actionsHolder.cardview.setCardBackgroundColor(action.backgroundColor);
            } else {
                NoActionViewHolder noActionHolder = (NoActionViewHolder) holder;
                // The message is written only for index 0; the subtitle was already hidden when
                // the holder was created.
                if (index == 0) {
                    noActionHolder.titleTextView.setText(fragment.getString(R.string.enjoyYourPoolNoActionToTake));
                }
            }

        }

        /**
         * The returned type selects the holder class in getItemViewHolder.
         */
        @Override
        public int getItemViewTypeForPosition(int position) {
            if (fragment.actions.isEmpty()){
                // NoActionViewHolder
                return 1;
            } else {
                // ActionViewHolder
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        /**
         * The title "actions to take" is visible only after data has been read and while at least
         * one action exists.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(R.string.actionsToTake);


            if (fragment.connectedPool == null || !fragment.hasBeenRead) {
                headerHolder.tvTitle.setVisibility(View.GONE);
            } else {
                if (!fragment.actions.isEmpty()) {
                    headerHolder.tvTitle.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.tvTitle.setVisibility(View.GONE);
                }
            }

        }

        /**
         * Position 0 uses the action row layout; any other position uses the no-action layout.
         */
        @Override
        public int getItemResourceId(int position) {
            return position == 0 ? R.layout.connected_pool_section_3_listitem : R.layout.connected_pool_section_3_no_action_listitem;
        }

        /**
         * Caches the card's views. The subtitle is preset to "resolve", and every bind then
         * overwrites it or hides it.
         */
        class ActionsViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardview;
            private final TextView titleTextView;
            private final TextView subtitleTextView;
            private final ImageView illustration;
            private final TextView dateTextView;

            public ActionsViewHolder(View itemView) {
                super(itemView);
                cardview = itemView.findViewById(R.id.cardView);
                titleTextView = itemView.findViewById(R.id.titleTextView);
                subtitleTextView = itemView.findViewById(R.id.subtitleTextView);
                subtitleTextView.setText(fragment.getString(R.string.resolve));
                illustration = itemView.findViewById(R.id.illustration);
                dateTextView = itemView.findViewById(R.id.dateTextView);
            }
        }

        /**
         * Holds the single row shown when the list is empty. Its subtitle is hidden for the whole
         * life of the holder.
         */
        class NoActionViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleTextView;
            private final TextView subtitleTextView;

            public NoActionViewHolder(View itemView) {
                super(itemView);
                titleTextView = itemView.findViewById(R.id.titleTextView);
                subtitleTextView = itemView.findViewById(R.id.subtitleTextView);
                subtitleTextView.setVisibility(View.GONE);
            }
        }

        /**
         * Header holder. Its curves style is set once when the holder is created.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;
            private final TextView tvInfo;
            private final CurvesView curvesView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvInfo = itemView.findViewById(R.id.tvInfo);

                curvesView = itemView.findViewById(R.id.curvesView);
                curvesView.setType(CurvesView.CurvesType.indicators_white_grey);
            }
        }

    }


    /**
     * One card's content. Title and subtitle default to empty strings, the date and illustration
     * to null, and the click to nothing.
     */
    public static class DashboardAction {
        DashboardAction(){}
        public String title = "";
        public String subtitle = "";
        public String date;
        public Drawable illustration = null;
        public Runnable clickEventRunnable = null;
        /**
         * Resolved through the App instance each time an action is constructed.
         */
        public int backgroundColor = ContextCompat.getColor(App.getInstance(), R.color.item_yellow);
    }

    /**
     * Read through the App instance, so it does not need an attached activity.
     */
    @Override
    public String getTitle() {
        return App.getInstance().getString(R.string.myPool);
    }

    /**
     * Fixed position 0 for this fragment.
     */
    @Override
    public int getPositionInActivity() {
        return 0;
    }
}
