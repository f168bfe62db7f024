/*
 * Runs the home dashboard screen: a swipe-to-refresh list of six stacked sections (logo, title,
 * weather, watering, pool and lighting) drawn over a vertical gradient, plus a notifications menu
 * icon with a badge. A refresh asks Networking for the garden status and then the pool status, and
 * then, through requestStatus, for the watering device's status. Results come back through
 * EventBus handlers that pick the watering and lighting products, set the read and status flags,
 * and call updateUI. updateUI redraws the badge and has the adapter rebind every section, and each
 * section reads the fragment's fields at bind time rather than holding its own copy.
 * connectedGarden, connectedPool, wateringDevice, lightingDevice and the status flags are the
 * shared state: handlers write them and the section binders read them.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ConnectedGardenEquipmentActivity;
import fr.welmevio.connectedpool.activities.ConnectedGardenOnboardingActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.HelpBlActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.NotificationsActivity;
import fr.welmevio.connectedpool.activities.PoolSettingsActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent;
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.Calendar;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton dashboard fragment. mActivity, connectedGarden, connectedPool, isResumed, hasBeenRead,
 * isFirstStatus, statusHasBeenDone, mStatusDetectHandler and mStatusDetectRunnable are used here
 * but not declared, so they come from WFBLFragment or a class above it.
 */
public class FlowdiansDashboardFragment extends WFBLFragment {
    /**
     * One static slot shared by the whole process, so every caller of getInstance gets the same
     * fragment object until clearInstance empties it.
     */
    private static FlowdiansDashboardFragment instance = null;

    /**
     * Creates the fragment lazily on the first call and returns that same object on every later
     * call, so its fields (devices, flags, title alpha) survive between uses of the screen.
     */
    public static FlowdiansDashboardFragment getInstance() {
        if (instance == null) {
            instance = new FlowdiansDashboardFragment();
        }
        return instance;
    }

    /**
     * Only forgets the static reference; the fragment itself is not detached or touched, and the
     * next getInstance builds a fresh one with all fields reset.
     */
    public static void clearInstance() {
        if (instance != null)
            instance = null;
    }

    /**
     * Doubles as the busy indicator: showBusy turns its refreshing spinner on and off, and
     * requestStatus also stops it directly.
     */
    protected SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Holds the gradient drawable built by tintedBackground in onActivityCreated.
     */
    private ImageView background;
    private ConnectedGardenDashboardRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Alpha applied to the MainActivity header text in updateUI. It starts at 0f on a new instance
     * and is carried across recreation under the bundle key "titleAlpha".
     */
    private float titleAlpha;
    private View appBarBackground;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why updateUI checks it before setting
     * the icon or visibility.
     */
    public MenuItem notificationsButton;

    // UI

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself; attaching here as well would add it twice.
        View rootView = inflater.inflate(
                R.layout.flowdians_dashboard_fragment, container, false);
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        background = rootView.findViewById(R.id.background);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        appBarBackground = rootView.findViewById(R.id.appBarBackground);

        // Restores the header alpha only when the fragment is being recreated; on a first creation
        // the field keeps its current value.
        if(savedInstanceState != null) {
            titleAlpha = savedInstanceState.getFloat("titleAlpha");
        }

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called, and the
        // notifications icon never appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is built here rather than in onCreateView. Its constructor calls getString
        // for the section titles, which needs the fragment to be attached to a context.
        super.onActivityCreated(savedInstanceState);

        // The sections receive this fragment and read its fields whenever they bind, so the
        // adapter itself keeps no data.
        recyclerViewAdapter = new ConnectedGardenDashboardRecyclerViewAdapter(this);
        recyclerView.setAdapter(recyclerViewAdapter);

        // A vertical LinearLayoutManager lays out the sections top to bottom in the order the
        // adapter added them.
        linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A pull on the list goes through onClickRefresh with a null view, so it is ignored while
        // the fragment is not resumed.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FlowdiansDashboardFragment.this.onClickRefresh(null);
            }
        });

        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // A null image identifier makes the drawable paint only the gradient and skip the bitmap
        // overlay branch.
        background.setImageDrawable(tintedBackground(background, null));

        // extend the app bar background and the list padding by the status bar height
        ViewGroup.LayoutParams appBarBackgroundLayoutParams = appBarBackground.getLayoutParams();
        // Grows the app bar backdrop by the status bar height so its color also fills the area
        // behind the status bar. The params come from a freshly inflated view, so the height does
        // not keep growing across recreations.
        appBarBackgroundLayoutParams.height += Utilitaires.getStatusBarHeight(mActivity);
        appBarBackground.setLayoutParams(appBarBackgroundLayoutParams);

        // The top padding equals the status bar height so the first row starts below it, and 18 dp
        // is converted to pixels for the bottom padding. For example, 18 dp at a density of 3
        // gives 54 px.
        recyclerView.setPadding(0, Utilitaires.getStatusBarHeight(mActivity), 0, (int)Utilitaires.convertDpToPixel(18, App.getInstance()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the header alpha so onCreateView can restore it after rotation or process
        // recreation.
        outState.putFloat("titleAlpha", titleAlpha);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from the state already held in the fields; no network request is started on
        // resume.
        updateUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflates menu_notifications through the activity's inflater and keeps the notifications
        // item so updateUI can change its icon and visibility later.
        getActivity().getMenuInflater().inflate(R.menu.menu_notifications, menu);
        notificationsButton = menu.findItem(R.id.notifications);

        // Called here because the menu may be created after onResume, and the icon must show the
        // current notification count right away.
        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.notifications) {
            this.onClickNotifications();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onClickNotifications() {
        Intent startActivityIntent = new Intent(mActivity, NotificationsActivity.class);
        startActivity(startActivityIntent);
    }

    // Main refresh

    private void updateData() {
        // Chains the requests. With a garden, it fetches the garden status, then the pool status
        // if a pool exists, then calls requestStatus and updateUI. With only a pool, it fetches
        // the pool status and then calls updateUI, without requestStatus. The busy spinner stays
        // on until the last callback in the chain.
        if(connectedGarden != null) {
            showBusy(true);
            Networking.getConnectedGardenStatus(connectedGarden, null, new Runnable() {
                @Override
                public void run() {
                    // Runs after the garden status reply and reads connectedPool at that moment,
                    // so a pool set by the garden reply is also fetched in this same pass.
                    if(FlowdiansDashboardFragment.this.connectedPool != null) {
                        FlowdiansDashboardFragment.this.showBusy(true);
                        Networking.getConnectedPoolStatus(FlowdiansDashboardFragment.this.connectedPool, null, new Runnable() {
                            @Override
                            public void run() {
                                FlowdiansDashboardFragment.this.showBusy(false);
                                // requestStatus comes before updateUI. It may cancel the periodic
                                // status timer and start the watering device request, and updateUI
                                // then draws whatever state is already known.
                                FlowdiansDashboardFragment.this.requestStatus();
                                FlowdiansDashboardFragment.this.updateUI();
                            }
                        });
                    }
                    else {
                        // No pool: close the garden-only pass the same way, asking for the device
                        // status and redrawing.
                        FlowdiansDashboardFragment.this.showBusy(false);
                        FlowdiansDashboardFragment.this.requestStatus();
                        FlowdiansDashboardFragment.this.updateUI();
                    }
                }
            });
        }
        else if(connectedPool != null) {
            showBusy(true);
            Networking.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                @Override
                public void run() {
                    // Pool-only pass: hide the spinner and redraw; there is no device status
                    // request because requestStatus needs a garden.
                    FlowdiansDashboardFragment.this.showBusy(false);
                    FlowdiansDashboardFragment.this.updateUI();
                }
            });
        }
    }

    /**
     * Public entry for a manual refresh (the swipe listener passes null). It uses the Fragment
     * isResumed() method, so pulls are ignored while the fragment is paused or not yet resumed.
     */
    public void onClickRefresh(View view) {
        if (!isResumed()) return;

        this.updateData();
    }

    @Override
    public void updateUI() {
        // The superclass update runs first; everything below then overwrites the header alpha, the
        // menu icon and the list.
        super.updateUI();

        // Any host other than GardenMainActivity is cast to MainActivity, so hosting this fragment
        // in any other activity type would throw ClassCastException here.
        if(!(mActivity instanceof GardenMainActivity)) {
            ((MainActivity)mActivity).mEnteteTextView.setAlpha(titleAlpha);
        }

        if(connectedGarden != null) {
            // The number of notification cards decides the icon. Zero gives a plain bell; any
            // positive count adds a red badge behind the bell. The count itself is not drawn.
            int notificationsCount = connectedGarden.getNotificationCards().size();

            Drawable notificationsBackgroundDrawable = null;

            if(notificationsCount > 0) {
                // mutate() gives this drawable its own state. Without it, the red filter and alpha
                // would also change every other use of the same resource.
                notificationsBackgroundDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_2);
                notificationsBackgroundDrawable.mutate();
                notificationsBackgroundDrawable.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.redcolor), PorterDuff.Mode.SRC_ATOP);
                // 205 out of 255 leaves the badge about 80% opaque.
                notificationsBackgroundDrawable.setAlpha(205);
            }

            Drawable notificationsConstantDrawable = null;

            // The bell image depends on whether a badge will be drawn behind it:
            // notifications_badge_1 with a badge, notifications_none without.
            if(notificationsBackgroundDrawable != null)
                notificationsConstantDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_1);
            else
                notificationsConstantDrawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_none);

            // The bell is mutated before the white tint for the same reason as the badge, so other
            // users of the resource keep their own color.
            notificationsConstantDrawable.mutate();
            notificationsConstantDrawable.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

            LayerDrawable notificationsDrawable = null;
            // Layers are drawn in array order, so the badge sits under the bell. The bell layer
            // gets the id R.drawable.notifications_none at index 1 with a badge and at index 0
            // without, so the bell can be found by the same id in both layouts.
            if (notificationsBackgroundDrawable != null) {
                notificationsDrawable = new LayerDrawable(new Drawable[] {notificationsBackgroundDrawable, notificationsConstantDrawable});
                notificationsDrawable.setId(1, R.drawable.notifications_none);
            }
            else {
                notificationsDrawable = new LayerDrawable(new Drawable[] {notificationsConstantDrawable});
                notificationsDrawable.setId(0, R.drawable.notifications_none);
            }

            // The icon is set only once the menu exists; otherwise the drawable is built and
            // dropped, and the next updateUI after menu creation sets it.
            if(notificationsButton != null) {
                notificationsButton.setIcon(notificationsDrawable);
                notificationsButton.setVisible(true);
            }
        }
        else if(notificationsButton != null)
            notificationsButton.setVisible(false);

        // Rebinds every section from the current fields. This is the step that moves new device or
        // weather data onto the screen.
        recyclerViewAdapter.update();
    }

    // Events

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedPoolEvent(ConnectedPoolEvent event) {
        // The superclass handler always runs first, so its own bookkeeping happens even while this
        // screen is paused.
        super.onConnectedPoolEvent(event);

        // Uses the inherited isResumed field, not the Fragment method, so events are dropped while
        // this screen is not in front.
        if (!isResumed) return;

        // Only type 2 is handled. The spinner is stopped here only when the app is not
        // garden-based; in the garden-based flow the updateData callbacks stop it.
        if (event.type == 2) {
            if(!App.getInstance().isConnectedGardenBased()) {
                showBusy(false);
            }

            updateUI();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event) {
        super.onConnectedGardenEvent(event);

        if (!isResumed) return;

        // Only type 2 is handled. reason records whether this handler should end the busy state
        // itself. It turns false only when a watering device is newly found and identification
        // starts, which leaves the spinner on and hasBeenRead untouched.
        if (event.type == 2) {
            boolean reason = true;

            // An empty or missing product list skips device selection and leaves the current
            // watering and lighting devices unchanged.
            if (connectedGarden != null && !connectedGarden.getProducts().isEmpty()) {
                // With no current watering device, the first product whose isWateringProduct is
                // true is taken. It is marked online and identification() starts on it.
                if (wateringDevice == null) {
                    for (Product product : connectedGarden.getProducts()) {
                        if (product.isWateringProduct()) {
                            wateringDevice = product;
                            break;
                        }
                    }
                    if (wateringDevice != null) {
                        showBusy(true);
                        wateringDevice.communicationData.setOnline();
                        wateringDevice.identification();
                        reason = false;
                    }
                } else {
                    // Keeps the current watering device only while a product with the same serial
                    // number is still in the garden. If it was removed, the field is cleared and
                    // the watering card falls back to its placeholder.
                    boolean shouldRemove = true;
                    for (Product product : connectedGarden.getProducts()) {
                        if (wateringDevice.manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
                            shouldRemove = false;
                            break;
                        }
                    }
                    if (shouldRemove) {
                        wateringDevice = null;
                    }
                }

                // Same selection for lighting, using the first product whose isLightingProduct is
                // true, but no identification is started for it.
                if (lightingDevice == null) {
                    for (Product product : connectedGarden.getProducts()) {
                        if (product.isLightingProduct()) {
                            lightingDevice = product;
                            break;
                        }
                    }
                } else {
                    // Drops the lighting device when its serial number no longer matches any
                    // garden product, as for watering.
                    boolean shouldRemove = true;
                    for (Product product : connectedGarden.getProducts()) {
                        if (lightingDevice.manufacturerData.getSN().equals(product.manufacturerData.getSN())) {
                            shouldRemove = false;
                            break;
                        }
                    }
                    if (shouldRemove) {
                        lightingDevice = null;
                    }
                }
            }

            // Asks for a status whenever a watering device is held, including one found just
            // above, so the request goes out in parallel with its identification.
            if(wateringDevice != null) {
                requestStatus();
            }

            // When no identification was started, this pass is complete: mark the data read, stop
            // the spinner and redraw.
            if (reason) {
                hasBeenRead = true;
                showBusy(false);
                updateUI();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event) {
        // Ignored while the screen is paused; the status timer is posted only from here, so a
        // paused screen does not schedule it.
        if (!isResumed) return;

        // Only events whose product equals the current watering device are handled. A null product
        // or a different device is ignored, and with no watering device every event is ignored.
        if (event.product == null || !event.product.equals(wateringDevice))
            return;

        // Types 1 and 17 only end the busy state and redraw. Types 4 and 18 carry a status. Type 3
        // hands off to onProductIdentification. Any other type is ignored.
        switch(event.type) {
            case 1:
            case 17: {
                showBusy(false);
                updateUI();
                break;
            }
            case 18:
            case 4: {
                // On the first status only, the device cache is seeded with fields from the last
                // stored device if DataManager has one, or else from the product itself. The new
                // status is then copied over that cache.
                if (isFirstStatus) {
                    if(DataManager.getInstance().getLastDevice(event.product) != null)
                        DataManager.getInstance().getLastDevice(event.product).copyFieldsTo(DataManager.getInstance().getDeviceCache(event.product));
                    else
                        event.product.copyFieldsTo(DataManager.getInstance().getDeviceCache(event.product));

                    event.product.copyStatusTo(DataManager.getInstance().getDeviceCache(event.product));
                }
                // Cleared after the first status so later statuses skip the cache seeding.
                isFirstStatus = false;

                hasBeenRead = true;
                // statusHasBeenDone lets the watering card show the status text and the stop
                // button; before this it shows an empty status.
                statusHasBeenDone = true;
                updateUI();
                showBusy(false);

                // Schedules the next status check 30000 ms (30 s) later. requestStatus removes a
                // pending one before each new request.
                mStatusDetectHandler.postDelayed(mStatusDetectRunnable, 30000);

                break;
            }
            case 3: {
                onProductIdentification(event.product);
                break;
            }
        }
    }

    // run the action

    @Override
    protected void fonctionRunnableStatusDetect() {
        // Hook for the status-detect timer: a check repeats the whole garden-then-pool refresh,
        // not only the device status.
        this.updateData();
    }

    /**
     * Needs a garden with a relay product. Without one it stops both the spinner and the refresh
     * animation, redraws, and sends nothing.
     */
    protected void requestStatus() {
        if(connectedGarden == null || connectedGarden.getRelayProduct() == null) {
            showBusy(false);
            swipeLayout.setRefreshing(false);
            updateUI();

            return;
        }

        // The pending periodic check is removed before a new request so two status cycles do not
        // run side by side.
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

        // The Bluetooth connection is ended and requests tagged "devicesRequests" are cancelled
        // before the web request, so older device traffic does not overlap it.
        BleManager.getInstance().endConnection();
        App.getInstance().cancelPendingRequests("devicesRequests");

        // Without a watering device the request is skipped and the screen is closed out like the
        // no-relay case.
        if(wateringDevice != null) {
            showBusy(true);

            JSONObject postJson = new JSONObject();

            try {
                JSONArray serialNumbersArray = new JSONArray();
                // The device is routed through the relay before sending: its parent serial number
                // is set to the relay's, it is flagged as reached by web service, and it is marked
                // online.
                wateringDevice.generalData.setParentSN(connectedGarden.getRelayProduct().manufacturerData.getSN());
                wateringDevice.communicationData.setByWebSrv(true);
                wateringDevice.communicationData.setOnline();
                serialNumbersArray.put(wateringDevice.manufacturerData.getSN());
                // The body sent has the form {"serialNumbers":[<watering serial number>]}, with
                // exactly one entry.
                postJson.put("serialNumbers", serialNumbersArray);
            } catch (JSONException exception) {
            }

            // Hands the request to the garden object. Nothing here waits for the reply;
            // onProductEvent reacts to events that carry the watering device.
            connectedGarden.batchDevicesStatus(postJson);
        }
        else {
            showBusy(false);
            swipeLayout.setRefreshing(false);
            updateUI();
        }
    }

    @Override
    protected void showBusy(boolean status) {
        // Turning busy on starts the spinner only if it is not already refreshing. Turning it off
        // stops the spinner and also hides the app's info manager.
        if (status) {
            if (!swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(true);
        } else {
            swipeLayout.setRefreshing(false);
            App.getInstance().getInfoManager().hide();
        }
    }

    @Override
    public String getTitle() {
        // The screen title comes from the string resource R.string.home.
        return App.getInstance().getString(R.string.home);
    }

    @Override
    public int getPositionInActivity() {
        // This fragment reports position 0 in its host activity.
        return 0;
    }

    /**
     * Adapter holding the dashboard's six sections. Each section's content is one row that reads
     * the enclosing fragment's fields when bound.
     */
    private class ConnectedGardenDashboardRecyclerViewAdapter
            extends SectionedRecyclerViewAdapter {
        public ConnectedGardenDashboardRecyclerViewAdapter(FlowdiansDashboardFragment fragment) {
            int i = 0;
            // Post-increment gives the keys "0" to "5" in add order: logo, title, weather,
            // watering, pool and lighting. update() finds sections by these keys, so reordering
            // these calls changes which section update() shows or hides.
            addSection(String.valueOf(i++), new ConnectedGardenDashboardLogoSection(fragment, 0));
            addSection(String.valueOf(i++), new ConnectedGardenDashboardTitleSection(fragment, getString(R.string.home), 0));
            addSection(String.valueOf(i++), new ConnectedGardenDashboardWeatherSection(fragment, getString(R.string.weather), 0));
            addSection(String.valueOf(i++), new ConnectedGardenDashboardWateringSection(fragment, getString(R.string.watering), 0));
            addSection(String.valueOf(i++), new ConnectedGardenDashboardPoolSection(fragment, getString(R.string.pool), 0));
            addSection(String.valueOf(i++), new ConnectedGardenDashboardAutomationSection(fragment, getString(R.string.lighting), 0));
        }

        /**
         * Shows weather, watering and pool, hides the lighting section, and leaves logo and title
         * at their current visibility. It then notifies through the fragment's adapter field,
         * which holds this adapter once onActivityCreated has assigned it.
         */
        public void update() {
            this.getSection(String.valueOf(2)).setVisible(true);

            this.getSection(String.valueOf(3)).setVisible(true);

            this.getSection(String.valueOf(4)).setVisible(true);

            this.getSection(String.valueOf(5)).setVisible(false);

            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Set and cleared by onConnectedGardenEvent. The watering card, requestStatus,
     * onProductEvent's filter and onClickWatering all read it.
     */
    private Product wateringDevice;
    /**
     * Set and cleared by onConnectedGardenEvent. The lighting card and onClickLighting read it.
     */
    private Product lightingDevice;

    /**
     * One-row section with no header that shows the app logo. Every section here is built with
     * index 0.
     */
    static class ConnectedGardenDashboardLogoSection extends Section {
        FlowdiansDashboardFragment fragment;
        int index;

        public ConnectedGardenDashboardLogoSection(FlowdiansDashboardFragment fragment, int index) {
            super(R.layout.flowdians_dashboard_logo_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class LogoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView logoImageView;

            public LogoViewHolder(View view) {
                super(view);
                logoImageView = view.findViewById(R.id.appLogo);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new LogoViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            LogoViewHolder holder = (LogoViewHolder) viewHolder;

            // The logo drawable is fetched again on every bind, and the holder only keeps the
            // ImageView.
            Drawable logo = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_app);

            holder.logoImageView.setImageDrawable(logo);
        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            return 0;
        }
    }

    /**
     * One-row section with no header that shows the title string given at construction.
     */
    static class ConnectedGardenDashboardTitleSection extends Section {
        FlowdiansDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardTitleSection(FlowdiansDashboardFragment fragment, String title, int index) {
            super(R.layout.flowdians_dashboard_title_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class TitleViewHolder extends RecyclerView.ViewHolder {
            private final AutofitTextView titleTextView;

            public TitleViewHolder(View view) {
                super(view);
                titleTextView = view.findViewById(R.id.titleTextView);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new TitleViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            TitleViewHolder holder = (TitleViewHolder) viewHolder;

            // The title is fixed at construction (R.string.home from the adapter), so binding only
            // sets the text.
            holder.titleTextView.setText(title);
        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            return 0;
        }
    }

    /**
     * Header plus one weather card. Today's values come from the garden's hourly weather object,
     * and tomorrow's from entry 1 of the weekly DailyForecasts array.
     */
    static class ConnectedGardenDashboardWeatherSection extends Section {
        FlowdiansDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardWeatherSection(FlowdiansDashboardFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.flowdians_dashboard_weather_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.tvTitle.setText(title);
            // Headers are tinted white so they stay readable over the gradient background.
            headerViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class WeatherViewHolder extends RecyclerView.ViewHolder {
            private final TextView todayWeatherTextView;
            private final TextView todayTemperatureTextView;
            private final TextView todayUVTextView;
            private final TextView tomorrowWeatherTextView;
            private final TextView tomorrowTemperatureTextView;
            private final TextView tomorrowUVTextView;
            private final CardView cardView;

            public WeatherViewHolder(View view) {
                super(view);
                todayWeatherTextView = view.findViewById(R.id.todayWeatherTextView);
                todayTemperatureTextView = view.findViewById(R.id.todayTemperatureTextView);
                todayUVTextView = view.findViewById(R.id.todayUVTextView);
                tomorrowWeatherTextView = view.findViewById(R.id.tomorrowWeatherTextView);
                tomorrowTemperatureTextView = view.findViewById(R.id.tomorrowTemperatureTextView);
                tomorrowUVTextView = view.findViewById(R.id.tomorrowUVTextView);
                cardView = view.findViewById(R.id.cardView);

                // White at alpha 205 of 255, so about 80% opaque, which lets the gradient show
                // faintly through the card.
                cardView.setCardBackgroundColor(Color.argb(205, 255, 255, 255));
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new WeatherViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            WeatherViewHolder holder = (WeatherViewHolder) viewHolder;

            // Binds only the first row of a section built with index 0; any other row is left
            // untouched.
            if (index != 0 || position != 0)
                return;

            // Placeholders are written first so a recycled holder never keeps old values when the
            // weather data is missing or only partly present.
            holder.todayWeatherTextView.setText("-");
            holder.todayTemperatureTextView.setText("--" + "\u00B0");
            holder.todayUVTextView.setText("UV -");
            holder.tomorrowWeatherTextView.setText("-");
            holder.tomorrowTemperatureTextView.setText("--" + "\u00B0");
            holder.tomorrowUVTextView.setText("UV -");

            if(fragment.connectedGarden != null && fragment.connectedGarden.getHourlyWeather() != null) {
                JSONObject todayWeather = fragment.connectedGarden.getHourlyWeather();

                try {
                    // A missing or non-integer UVIndex raises JSONException, which leaves the "UV
                    // -" placeholder in place.
                    int uv = todayWeather.getInt("UVIndex");
                    holder.todayUVTextView.setText("UV " + String.valueOf(uv));
                } catch (JSONException e) {
                }

                try {
                    JSONObject temperature = todayWeather.optJSONObject("Temperature");

                    if (temperature != null) {
                        double temperatureValue = temperature.getDouble("Value");

                        // "%.0f" rounds to whole degrees; for example 21.6 shows "22°" and 21.4
                        // shows "21°". The default locale formats the number.
                        holder.todayTemperatureTextView.setText(String.format("%.0f", temperatureValue) + "\u00B0");
                    }
                } catch (JSONException e) {
                }

                // A missing WeatherIcon falls back to 0 before being turned into an icon string.
                holder.todayWeatherTextView.setText(DeviceGroup.Companion.getWeatherIconString(todayWeather.optInt("WeatherIcon", 0)));
            }

            // Without weekly data, tomorrow's fields keep the placeholders.
            if(fragment.connectedGarden == null || fragment.connectedGarden.getWeeklyWeather() == null)
                return;

            JSONArray dailyForecasts = fragment.connectedGarden.getWeeklyWeather().optJSONArray("DailyForecasts");

            // Entry 0 is used as today elsewhere, so at least two forecasts are needed to read
            // tomorrow at index 1.
            if(dailyForecasts == null || dailyForecasts.length() < 2)
                return;

            JSONObject tomorrowWeather = dailyForecasts.optJSONObject(1);

            if(tomorrowWeather == null)
                return;

            JSONArray airAndPollen = tomorrowWeather.optJSONArray("AirAndPollen");

            // Scans every AirAndPollen entry for the name "UVIndex". If several match, the last
            // one wins, and a missing Value shows "UV 0".
            if(airAndPollen != null && airAndPollen.length() > 0) {
                for (int i = 0; i < airAndPollen.length(); ++i) {
                    JSONObject pollen = airAndPollen.optJSONObject(i);

                    if(pollen != null && pollen.optString("Name").equals("UVIndex")) {
                        holder.tomorrowUVTextView.setText("UV " + String.valueOf(pollen.optInt("Value")));
                    }
                }
            }

            JSONObject temperature = tomorrowWeather.optJSONObject("Temperature");

            if(temperature != null) {
                JSONObject maximum = temperature.optJSONObject("Maximum");

                if (maximum != null) {
                    try {
                        // Tomorrow's temperature shows the forecast Maximum, rounded like today's;
                        // a missing Value keeps "--°".
                        double temperatureValue = maximum.getDouble("Value");

                        holder.tomorrowTemperatureTextView.setText(String.format("%.0f", temperatureValue) + "\u00B0");
                    } catch (JSONException e) {
                    }
                }
            }

            JSONObject day = tomorrowWeather.optJSONObject("Day");

            // The daytime icon represents tomorrow; a missing Icon falls back to 0.
            if(day != null)
                holder.tomorrowWeatherTextView.setText(DeviceGroup.Companion.getWeatherIconString(day.optInt("Icon", 0)));
        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            return 0;
        }
    }

    /**
     * Header plus one watering card. With no watering device it shows a placeholder. Otherwise it
     * shows rainfall, the device status and a stop button, and the card opens the watering screen
     * or the setup flow.
     */
    static class ConnectedGardenDashboardWateringSection extends Section {
        FlowdiansDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardWateringSection(FlowdiansDashboardFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.flowdians_dashboard_watering_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class WateringViewHolder extends RecyclerView.ViewHolder {
            private final TextView rainFallTextView;
            private final TextView wateringStatusTextView;
            private final ImageView stopButtonImageView;
            private final ImageView sprinklerImageView;
            private final ImageView arrowImageView;
            private final ConstraintLayout contentLayout;
            private final ConstraintLayout placeHolderLayout;
            private final CardView cardView;
            private final MaterialCardView stopButtonWrapper;

            public WateringViewHolder(View view) {
                super(view);
                rainFallTextView = view.findViewById(R.id.rainFallTextView);
                wateringStatusTextView = view.findViewById(R.id.wateringStatusTextView);
                stopButtonImageView = view.findViewById(R.id.stopButtonImageView);
                sprinklerImageView = view.findViewById(R.id.sprinklerImageView);
                arrowImageView = view.findViewById(R.id.rightIndicatorImageView);
                contentLayout = view.findViewById(R.id.contentLayout);
                placeHolderLayout = view.findViewById(R.id.placeHolderLayout);

                // The sprinkler and stop icons are mutated before the dark grey tint so the shared
                // resource drawables keep their own colors.
                Drawable sprinkler = ContextCompat.getDrawable(fragment.mActivity, R.drawable.sprinkler);
                sprinkler.mutate();
                sprinkler.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                sprinklerImageView.setImageDrawable(sprinkler);

                Drawable stop = ContextCompat.getDrawable(fragment.mActivity, R.drawable.stop_white);
                stop.mutate();
                stop.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.dark_grey), PorterDuff.Mode.SRC_ATOP);
                stopButtonImageView.setImageDrawable(stop);

                cardView = view.findViewById(R.id.cardView);
                cardView.setCardBackgroundColor(Color.argb(205, 255, 255, 255));

                stopButtonWrapper = view.findViewById(R.id.stopButtonWrapper);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new WateringViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            WateringViewHolder holder = (WateringViewHolder) viewHolder;

            if (index != 0 || position != 0)
                return;

            // No watering device: the content is hidden and the placeholder shown; only the card
            // click below is still set.
            if(fragment.wateringDevice == null) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.placeHolderLayout.setVisibility(View.VISIBLE);
            } else {
                if(fragment.connectedGarden != null && fragment.connectedGarden.getWeeklyWeather() != null) {
                    try {
                        // Today's rainfall is forecast entry 0, the day Rain value plus the night
                        // Rain value, truncated to an int. For example 1.4 + 2.3 = 3.7 shows 3.
                        // Any missing key falls into the catch, which shows "-".
                        JSONObject dayWeather = fragment.connectedGarden.getWeeklyWeather().getJSONArray("DailyForecasts").getJSONObject(0);

                        double rainFallDay = dayWeather.getJSONObject("Day").getJSONObject("Rain").getDouble("Value");
                        double rainFallNight = dayWeather.getJSONObject("Night").getJSONObject("Rain").getDouble("Value");

                        holder.rainFallTextView.setText(fragment.getString(R.string.rainFall) + " " + (int)(rainFallDay + rainFallNight) + " " + fragment.getString(R.string.compactMillimeter));
                    } catch (Exception e) {
                        holder.rainFallTextView.setText(fragment.getString(R.string.rainFall) + " - " + fragment.getString(R.string.compactMillimeter));
                    }
                }

                // The status text and stop button need the device to be online and a status to
                // have arrived since statusHasBeenDone was set. Otherwise both are cleared.
                if (fragment.wateringDevice.communicationData.isOnline() && fragment.statusHasBeenDone) {
                    holder.wateringStatusTextView.setText(Utilitaires.statusString(fragment.wateringDevice));

                    // The stop button is shown only while getDureeRestante() is non-zero.
                    holder.stopButtonWrapper.setVisibility(fragment.wateringDevice.irrigationStatusData.getDureeRestante() != 0 ? View.VISIBLE : View.GONE);
                } else {
                    holder.wateringStatusTextView.setText("");

                    holder.stopButtonWrapper.setVisibility(View.GONE);
                }

                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.placeHolderLayout.setVisibility(View.GONE);

                // The click handler reads fragment.wateringDevice when clicked, not at bind time.
                // It shows busy and sends the manual command {"command":"ManualStop"}.
                holder.stopButtonImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showBusy(true);

                        JSONObject manualJSON = new JSONObject();

                        try {
                            manualJSON.put("command", "ManualStop");
                        } catch (Exception e) {
                        }

                        fragment.wateringDevice.sendManualCommand(manualJSON);
                    }
                });
            }

            // The card is clickable in both states; onClickWatering picks the watering screen or
            // the setup flow from wateringDevice.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onClickWatering();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            return 0;
        }
    }

    /**
     * Header plus one pool card: water temperature, the shutter sensor on input 1 when it is a
     * shutter type, and today's filtering hours from program 0. With no pool it shows a
     * placeholder.
     */
    static class ConnectedGardenDashboardPoolSection extends Section {
        FlowdiansDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardPoolSection(FlowdiansDashboardFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.flowdians_dashboard_pool_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class PoolViewHolder extends RecyclerView.ViewHolder {
            private final TextView waterTextView;
            private final TextView sensorTextView;
            private final TextView filteringTextView;
            private final ConstraintLayout sensorStateLayout;
            private final CardView cardView;
            private final ConstraintLayout contentLayout;
            private final ConstraintLayout placeHolderLayout;

            public PoolViewHolder(View view) {
                super(view);
                waterTextView = view.findViewById(R.id.waterTextView);
                sensorTextView = view.findViewById(R.id.sensorTextView);
                filteringTextView = view.findViewById(R.id.filteringTextView);
                sensorStateLayout = view.findViewById(R.id.sensor_state_layout);
                cardView = view.findViewById(R.id.cardView);
                cardView.setCardBackgroundColor(Color.argb(205, 255, 255, 255));
                contentLayout = view.findViewById(R.id.contentLayout);
                placeHolderLayout = view.findViewById(R.id.placeHolderLayout);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new PoolViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PoolViewHolder holder = (PoolViewHolder) viewHolder;

            if (index != 0 || position != 0)
                return;

            if (fragment.connectedPool != null) {
                double waterTemperature = fragment.connectedPool.getCurrentWaterTemperature();

                // Integer.MAX_VALUE marks an unknown reading. The (int) cast maps any double at or
                // above 2147483647 to that value, so such readings show "--°".
                if ((int) waterTemperature == Integer.MAX_VALUE) {
                    holder.waterTextView.setText("--" + "\u00B0");
                } else {
                    holder.waterTextView.setText(String.format("%.0f", Utilitaires.roundToDecimal(waterTemperature, 0)) + "\u00B0");
                }

                if (fragment.connectedPool.getPoolController() != null) {
                    // Only input index 1 is checked, and the sensor row is shown only for the
                    // shutter_NO or shutter_NC types.
                    Input.SensorType sensorType = fragment.connectedPool.getPoolController().inputsData.mInputs[1].getType();

                    if ((sensorType == Input.SensorType.shutter_NO) || (sensorType == Input.SensorType.shutter_NC)) {
                        int sensorValue = (int) fragment.connectedPool.getPoolController().inputsData.mInputs[1].getCalculatedCurrentValue();

                        if (sensorValue == Integer.MAX_VALUE) {
                            holder.sensorTextView.setText("--");
                        } else {
                            // Any non-zero value reads as closed and zero as opened; MAX_VALUE is
                            // handled above as unknown.
                            holder.sensorTextView.setText(sensorValue != 0 ? fragment.getString(R.string.closed) : fragment.getString(R.string.opened));
                        }

                        holder.sensorStateLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.sensorStateLayout.setVisibility(View.GONE);
                    }

                    // Only the first programme decides the filtering figure.
                    PoolProgramming.PoolProgram poolProgram = fragment.connectedPool.getPoolController().poolProgramming.mPrograms[0];

                    int filteringDuration = 0;

                    // Under the temperature rule, today's schedule (Calendar DAY_OF_WEEK, Sunday 1
                    // to Saturday 7) is indexed by the threshold for maxDailyTemperature. That
                    // index is mapped to a schedule position, and the position is shifted by
                    // adaptOffset / 60 with integer division, so an offset of 90 adds 1 and -30
                    // adds 0.
                    if (poolProgram.rule == PoolProgramming.PoolProgram.PoolProgramRule.temperature) {
                        Calendar c = Calendar.getInstance();

                        PoolProgramming.PoolProgram.TemperatureSchedule temperatureSchedule = poolProgram.getFilteringScheduleFor(c.get(Calendar.DAY_OF_WEEK));

                        if (temperatureSchedule != null) {
                            PoolProgramming.PoolProgram.TimeRange timeRange = null;

                            try {
                                double temp = fragment.connectedPool.getPoolController().poolProgramming.maxDailyTemperature;

                                int tempScheduleIndex = fragment.connectedPool.getPoolController().poolProgramming.getTemperatureThresholdIndexFrom(temp);

                                int filteringScheduleIndex = temperatureSchedule.getIndexAtPosition(tempScheduleIndex);

                                // The duration of the first time range at that threshold is used.
                                // Any exception in the lookup, such as an index out of range,
                                // gives a null range and a duration of 0.
                                timeRange = temperatureSchedule.getThresholdAtIndex(filteringScheduleIndex + (poolProgram.adaptOffset / 60)).get(0);
                            } catch (Exception ex) {
                                timeRange = null;
                            }

                            if (timeRange != null)
                                filteringDuration = timeRange.getDuration();
                        }
                    } else {
                        // Other rules add up all of today's filtering windows.
                        filteringDuration = poolProgram.getTotalWindowsDurationFor(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                    }

                    String filteringText = fragment.getString(R.string.filtering) + " : ";

                    // The duration is divided by 60 with integer division and shown with an h
                    // suffix, so 150 shows "2h" and 59 shows "0h". Exactly zero shows "-h".
                    if (filteringDuration != 0)
                        filteringText += String.valueOf(filteringDuration / 60) + "h";
                    else
                        filteringText += "-h";

                    holder.filteringTextView.setText(filteringText);
                    holder.filteringTextView.setVisibility(View.VISIBLE);
                } else {
                    // Without a pool controller, the sensor and filtering rows are hidden but the
                    // temperature is still shown.
                    holder.sensorStateLayout.setVisibility(View.GONE);
                    holder.filteringTextView.setVisibility(View.GONE);
                }

                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.placeHolderLayout.setVisibility(View.GONE);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
                holder.placeHolderLayout.setVisibility(View.VISIBLE);
            }

            // The card opens the pool screen when a pool exists, or the pool installation settings
            // otherwise.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onClickPool();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            return 0;
        }
    }

    /**
     * Header plus one card with two lighting lines, each with Off, On and Auto radio buttons.
     * update() hides this section, but it still binds normally.
     */
    static class ConnectedGardenDashboardAutomationSection extends Section {
        FlowdiansDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardAutomationSection(FlowdiansDashboardFragment fragment, String title, int index) {
            super(R.layout.section_header, R.layout.flowdians_dashboard_automation_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View view) {
                super(view);
                tvTitle = view.findViewById(R.id.tvTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
            headerViewHolder.tvTitle.setText(title);
            headerViewHolder.tvTitle.setTextColor(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor));
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        class AutomationViewHolder extends RecyclerView.ViewHolder {
            private final TextView rightTitleTextView, leftTitleTextView;
            private final RadioGroup leftRadioGroup, rightRadioGroup;
            private final RadioButton leftOffButton, leftOnButton, leftAutoButton, rightOffButton, rightOnButton, rightAutoButton;
            private final CardView cardView;
            private final ConstraintLayout contentLayout;
            private final ConstraintLayout placeHolderLayout;

            public AutomationViewHolder(View view) {
                super(view);

                leftTitleTextView = view.findViewById(R.id.leftTitleTextView);
                leftRadioGroup = view.findViewById(R.id.leftRadioGroup);
                leftOnButton = view.findViewById(R.id.leftOnRadioButton);
                leftOffButton = view.findViewById(R.id.leftOffRadioButton);
                leftAutoButton = view.findViewById(R.id.leftAutoRadioButton);

                rightTitleTextView = view.findViewById(R.id.rightTitleTextView);
                rightRadioGroup = view.findViewById(R.id.rightRadioGroup);
                rightOnButton = view.findViewById(R.id.rightOnRadioButton);
                rightOffButton = view.findViewById(R.id.rightOffRadioButton);
                rightAutoButton = view.findViewById(R.id.rightAutoRadioButton);

                // The button labels are upper-cased string resources, and both groups start on Off
                // until a bind sets them.
                leftOffButton.setText(fragment.getString(R.string.off).toUpperCase());
                leftOnButton.setText(fragment.getString(R.string.on).toUpperCase());
                leftAutoButton.setText(fragment.getString(R.string.auto).toUpperCase());

                rightOffButton.setText(fragment.getString(R.string.off).toUpperCase());
                rightOnButton.setText(fragment.getString(R.string.on).toUpperCase());
                rightAutoButton.setText(fragment.getString(R.string.auto).toUpperCase());

                leftRadioGroup.check(leftOffButton.getId());
                rightRadioGroup.check(rightOffButton.getId());

                cardView = view.findViewById(R.id.cardView);
                cardView.setCardBackgroundColor(Color.argb(205, 255, 255, 255));

                contentLayout = view.findViewById(R.id.contentLayout);
                placeHolderLayout = view.findViewById(R.id.placeHolderLayout);
            }
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type) {
            return new AutomationViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            AutomationViewHolder holder = (AutomationViewHolder) viewHolder;

            if (index != 0 || position != 0)
                return;

            // No lighting device: the placeholder is shown. When the device is offline the content
            // is shown, but the radio groups keep whatever they held before (Off on a new holder).
            if(fragment.lightingDevice == null) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.placeHolderLayout.setVisibility(View.VISIBLE);
            } else {
                if (fragment.lightingDevice.communicationData.isOnline()) {
                    RelayLine line = fragment.lightingDevice.lightingData.mLines[0];

                    holder.leftTitleTextView.setText(line.getName());
                    // The listener is removed before the programmatic check so that setting the
                    // state from data does not fire the old handler. It is set again afterwards.
                    holder.leftRadioGroup.setOnCheckedChangeListener(null);
                    if (fragment.lightingDevice.lightingStatusData.getState(0) == 0)
                        holder.leftRadioGroup.check(holder.leftOffButton.getId());
                    else if (fragment.lightingDevice.lightingStatusData.getState(0) == 1)
                        holder.leftRadioGroup.check(holder.leftOnButton.getId());
                    else
                        holder.leftRadioGroup.check(holder.leftAutoButton.getId());
                    holder.leftRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                        }
                    });

                    line = fragment.lightingDevice.lightingData.mLines[1];

                    holder.rightTitleTextView.setText(line.getName());
                    holder.rightRadioGroup.setOnCheckedChangeListener(null);
                    if (fragment.lightingDevice.lightingStatusData.getState(1) == 0)
                        holder.rightRadioGroup.check(holder.rightOffButton.getId());
                    else if (fragment.lightingDevice.lightingStatusData.getState(1) == 1)
                        holder.rightRadioGroup.check(holder.rightOnButton.getId());
                    else
                        holder.rightRadioGroup.check(holder.rightAutoButton.getId());
                    holder.rightRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                        }
                    });
                }

                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.placeHolderLayout.setVisibility(View.GONE);
            }

            // The card opens the lighting screen when a device exists, or the equipment and help
            // flow otherwise.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.onClickLighting();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int index) {
            return 0;
        }
    }

    /**
     * Builds a drawable that paints a vertical gradient over the full size of the given view, from
     * watering_onboarding_color at the top to pool_onboarding_color at the bottom. When a non-zero
     * image identifier is given, it blends that image over the gradient.
     */
    private Drawable tintedBackground(final View view, final Integer imageIdentifier) {
        return new Drawable() {
            private ColorFilter cf;
            Paint paint = new Paint();

            @Override
            public void draw(Canvas canvas) {
                // The paint is reused between draws, so the overlay blend mode from a previous
                // draw is cleared before the gradient pass.
                paint.setXfermode(null);
                Rect fullRect = new Rect(0, 0, view.getWidth(), view.getHeight());
                // The gradient is rebuilt on every draw from the view's current height, so it
                // follows size changes. MIRROR tiling only matters outside the 0-to-height range.
                paint.setShader(new LinearGradient(0, 0, 0, view.getHeight(), ContextCompat.getColor(App.getInstance(), R.color.watering_onboarding_color), ContextCompat.getColor(App.getInstance(), R.color.pool_onboarding_color), Shader.TileMode.MIRROR));
                paint.setAlpha(255);
                canvas.drawRect(fullRect, paint);

                // The overlay is drawn only for a non-null, non-zero identifier. It uses OVERLAY
                // blending at alpha 38 of 255, about 15%.
                if (imageIdentifier != null && imageIdentifier != 0) {
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                    paint.setAlpha(38);
                    Rect bitmapRect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    // The image is decoded downsampled to about the view size, cropped to the view
                    // rectangle, scaled to the exact size, and drawn. Both bitmaps are recycled
                    // straight after drawing, so each draw decodes the image again.
                    Bitmap backgroundImage = Utilitaires.cropBitmap(Utilitaires.decodeSampledBitmapFromResource(App.getInstance().getResources(), imageIdentifier, view.getWidth(), view.getHeight()), bitmapRect);
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundImage, view.getWidth(), view.getHeight(), false);
                    canvas.drawBitmap(scaledBitmap, bitmapRect, bitmapRect, paint);
                    backgroundImage.recycle();
                    scaledBitmap.recycle();
                }
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                cf = colorFilter;
            }

            @Override
            public int getOpacity() {
                // TRANSLUCENT tells the framework that views behind this drawable may show
                // through.
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    // MARK: - Events

    private void onClickWatering() {
        // With a watering device, it swaps the main activity to the watering devices fragment and
        // syncs the bottom navigation. Otherwise it selects the settings tab, opens the equipment
        // screen, and then opens HelpBlActivity for a result, so the help screen ends up on top.
        if(wateringDevice != null) {
            App.getMainActivityInstance().setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_watering);
        }
        else {
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_settings);
            Intent storeIntent = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
            startActivity(storeIntent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            Intent helpIntent = new Intent(mActivity, HelpBlActivity.class);
            ArrayList<Integer> typesArray = new ArrayList<>();
            typesArray.addAll(Product.getWateringTypes());
            // Passes the watering product types as an Integer list under the key
            // "fr.welmevio.connectedpool.types".
            helpIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", typesArray);

            mActivity.startActivityForResult(helpIntent, HelpBlActivity.HELP_BL_ACTIVITY);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    private void onClickPool() {
        // With a pool, it moves to the merged pool fragment. Otherwise it opens
        // PoolSettingsActivity with fromInstallation set to true and a featureSteps list holding
        // only the pool step.
        if(connectedPool != null) {
            App.getMainActivityInstance().setFragment(MergedPoolFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_pool);
        }
        else {
            Intent settingsIntent = new Intent(mActivity, PoolSettingsActivity.class);
            settingsIntent.putExtra("fromInstallation", true);

            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> features = new ArrayList<>();
            features.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
            settingsIntent.putExtra("featureSteps", features);

            mActivity.startActivity(settingsIntent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    private void onClickLighting() {
        // Mirrors onClickWatering for lighting, using the lighting fragment and
        // Product.getLightingTypes for the help screen.
        if(lightingDevice != null) {
            App.getMainActivityInstance().setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_lighting);
        }
        else {
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_settings);
            Intent storeIntent = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
            startActivity(storeIntent);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            Intent helpIntent = new Intent(mActivity, HelpBlActivity.class);
            ArrayList<Integer> typesArray = new ArrayList<>();
            typesArray.addAll(Product.getLightingTypes());
            helpIntent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", typesArray);

            mActivity.startActivityForResult(helpIntent, HelpBlActivity.HELP_BL_ACTIVITY);
            mActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    /**
     * After the superclass handler, it redraws on event type 1, but only while resumed and only
     * for a product that belongs to the current pool. Events for garden-only products are ignored.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBluetoothEvent(BluetoothEvent event) {
        super.onBluetoothEvent(event);

        if(!isResumed) return;

        if(connectedPool == null)
            return;

        if(!connectedPool.getProducts().contains(event.product))
            return;

        switch(event.type) {
            case 1: {
                this.updateUI();
                break;
            }
        }
    }
}
