/*
 * Draws a dashboard for a connected garden and an optional connected pool as rows of cards in a
 * RecyclerView. An inner adapter registers watering, pool and lighting sections and keeps them
 * hidden until hasBeenRead is set. Pull-to-refresh and the status hook both run updateData, which
 * fetches the garden status, then the pool status, then calls requestStatus to ask the garden for
 * a batch status of its LoRa child devices. EventBus handlers run on the main thread, return early
 * while the fragment is not resumed, and otherwise call updateUI, which redraws the notification
 * bell and rebinds the adapter. Each section reads the fragment's connectedGarden, connectedPool
 * and mActivity fields directly while binding, and a tapped card opens either the matching device
 * screen or, when no such device exists, the equipment and help screens.
 */
package fr.welmevio.connectedpool.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * connectedGarden, connectedPool, mActivity, hasBeenRead, isResumed, mStatusDetectHandler and
 * mStatusDetectRunnable are inherited from WFBLFragment. This class reads them but does not
 * declare them.
 */
public class ConnectedGardenDashboardFragment extends WFBLFragment
{
    /**
     * Shared object returned by getInstance. It stays set until clearInstance nulls it, so the
     * same fragment and all its fields are reused each time the dashboard is shown again.
     */
    private static ConnectedGardenDashboardFragment instance;

    /**
     * Builds the fragment only on the first call, or on the first call after clearInstance, and
     * returns that same object afterwards.
     */
    public static ConnectedGardenDashboardFragment getInstance()
    {
        if (instance == null) instance = new ConnectedGardenDashboardFragment();
        return instance;
    }

    /**
     * After this call, the next getInstance builds a fresh fragment with default field values.
     */
    public static void clearInstance()
    {
        if (instance != null) instance = null;
    }

    /**
     * Public no-argument constructor, which the Android framework needs to recreate a fragment
     * from saved state.
     */
    public ConnectedGardenDashboardFragment()
    {
        super();
    }

    /**
     * Built in onActivityCreated. updateUI dereferences it without a null check, so updateUI must
     * not run before that point.
     */
    private ConnectedGardenDashboardRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Pull-to-refresh container. Its spinner also serves as the busy indicator that showBusy turns
     * on and off.
     */
    protected SwipeRefreshLayout swipeLayout;
    /**
     * Found in onCreateView and hidden in onActivityCreated. Nothing else in this class touches
     * it.
     */
    private View appBarBackground;

    private RecyclerView recyclerView;
    /**
     * Bell item from the notifications menu. It is null until onCreateOptionsMenu runs, which is
     * why updateUI checks it before use.
     */
    public MenuItem notificationsButton;
    /**
     * Opacity applied to the host MainActivity's header text in updateUI. This class assigns it
     * only when restoring saved state, so a fragment started fresh keeps 0f.
     */
    private float titleAlpha;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rv = inflater.inflate(R.layout.connected_garden_dashboard_fragment, container, false);

        swipeLayout = rv.findViewById(R.id.swipe_container);

        recyclerView = rv.findViewById(R.id.recyclerView);
        appBarBackground = rv.findViewById(R.id.appBarBackground);

        // Restores the header opacity after recreation, with 0f if the key is absent.
        if (savedInstanceState != null)
        {
            titleAlpha = savedInstanceState.getFloat("titleAlpha", 0f);
        }

        // Makes the framework call onCreateOptionsMenu, which adds the notifications bell.
        setHasOptionsMenu(true);
        return rv;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The adapter's constructor registers the three sections, each holding this fragment, so
        // the sections can read its garden and pool fields while binding.
        recyclerViewAdapter = new ConnectedGardenDashboardRecyclerViewAdapter(this);

        recyclerView.setAdapter(recyclerViewAdapter);
        // The column count comes from Utilitaires.calculateNoOfColumns for this activity. The
        // anonymous subclass turns off horizontal scrolling.
        final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, Utilitaires.calculateNoOfColumns(mActivity))
        {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        };

        // Decides how many grid columns each row takes. Section item view types 0 and 1 always
        // span the whole row. For other types, rows take the full width under GardenMainActivity
        // and in the watering section. Lighting rows take one column each when the garden has
        // lights, so with 3 columns and 4 lights they wrap as 3 then 1. Every remaining case takes
        // the full width.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                int sectionItemViewType = recyclerViewAdapter.getSectionItemViewType(position);

                switch (sectionItemViewType) {
                    case 0:
                    case 1:
                        return layoutManager.getSpanCount();
                    default:
                        if ((mActivity) instanceof GardenMainActivity)
                        {
                            return layoutManager.getSpanCount();
                        }
                        else if (recyclerViewAdapter.getSectionForPosition(position) instanceof ConnectedGardenDashboardWateringSection)
                        {
                            return layoutManager.getSpanCount();
                        }
                        else if (recyclerViewAdapter.getSectionForPosition(position) instanceof ConnectedGardenDashboardAutomationSection)
                        {
                            // With no garden or no lights, the single placeholder card spans the
                            // row instead of sitting in one column.
                            return (connectedGarden != null && !connectedGarden.getLightingProducts().isEmpty()) ? 1 : layoutManager.getSpanCount();
                        }

                        return layoutManager.getSpanCount();
                }
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        // A pull runs the same path as the refresh action. onClickRefresh then decides whether to
        // fetch.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                onClickRefresh(null);
            }
        });
        // Spinner colors alternate between the primary and primary-dark colors.
        swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        appBarBackground.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates through the activity's MenuInflater rather than the one passed in. updateUI
        // then runs at once, so the bell reflects the current notification count as soon as the
        // menu exists.
        getActivity().getMenuInflater().inflate(R.menu.menu_notifications, menu);
        notificationsButton = menu.findItem(R.id.notifications);
        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Consumes only the bell. Every other item goes to the superclass.
        if (item.getItemId() == R.id.notifications)
        {
            onClickNotifications();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onClickNotifications()
    {
        // Opens the notifications list as a regular activity with no extras.
        Intent intent = new Intent(mActivity, NotificationsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved under the same key onCreateView reads back.
        outState.putFloat("titleAlpha", titleAlpha);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on each return to the screen from the data already held. Network fetches happen
        // only through onClickRefresh and fonctionRunnableStatusDetect.
        updateUI();
    }

    /**
     * Chains fetches. With a garden, it fetches the garden status, then the pool status if a pool
     * exists, then calls updateUI and requestStatus. With only a pool, it fetches the pool status
     * and clears the spinner itself. With neither, it clears the spinner and redraws. In the
     * garden branch the spinner is left to requestStatus.
     */
    private void updateData()
    {
        if (connectedGarden != null)
        {
            showBusy(true);

            Networking.getConnectedGardenStatus(connectedGarden, null, new Runnable()
            {
                @Override
                public void run()
                {
                    // The pool request starts only from inside the garden callback, so the two
                    // status requests run one after the other.
                    if (connectedPool != null)
                    {
                        // Re-asserts the spinner in case something turned it off between the two
                        // requests. showBusy(true) does nothing if it is already spinning.
                        showBusy(true);
                        Networking.getConnectedPoolStatus(connectedPool, null, new Runnable() {
                            @Override
                            public void run() {
                                updateUI();
                                requestStatus();
                            }
                        });
                    }
                    else
                    {
                        updateUI();
                        requestStatus();
                    }
                }
            });
        }
        else if (connectedPool != null)
        {
            showBusy(true);

            Networking.getConnectedPoolStatus(connectedPool, null, new Runnable()
            {
                @Override
                public void run()
                {
                    // In pool-only mode there is no device batch to wait for, so the spinner is
                    // cleared here.
                    showBusy(false);
                    updateUI();
                }
            });
        }
        else
        {
            showBusy(false);
            updateUI();
        }
    }

    /**
     * The View argument is ignored, and the swipe listener passes null.
     */
    public void onClickRefresh(View v)
    {
        // isResumed() is the Fragment method, checked here so that clicks or pulls on a screen
        // that is not in front do not start a fetch.
        if (!isResumed()) return;
        updateData();

    }

    /**
     * Redraws from the current fields in this order: header opacity, bell icon, then the adapter.
     * It is called from resume, menu creation, the event handlers and every branch of the fetch
     * chain.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();

        // Under any host other than GardenMainActivity, the activity is cast to MainActivity to
        // set its header opacity. The host must therefore be one of those two types.
        if (!(mActivity instanceof GardenMainActivity)) ((MainActivity) mActivity).mEnteteTextView.setAlpha(titleAlpha);

        // With at least one notification card, the icon is a red badge layer under a white bell
        // artwork. With none, it is a plain white empty-bell artwork.
        if (connectedGarden != null)
        {
            Drawable badge = null;
            if (connectedGarden.getNotificationCards().size() > 0)
            {
                badge = ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_2);
                // mutate gives this drawable its own state, so the red filter and the alpha of 205
                // out of 255 (about 80% opaque) do not change other uses of the same resource.
                badge.mutate();
                badge.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.redcolor), PorterDuff.Mode.SRC_ATOP);
                badge.setAlpha(205);
            }

            // Picks the bell artwork meant to pair with a badge when one exists. Otherwise it uses
            // the empty-bell artwork.
            Drawable cloche =  badge != null ? ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_badge_1) : ContextCompat.getDrawable(App.getInstance(), R.drawable.notifications_none);
            cloche.mutate();
            cloche.setColorFilter(ContextCompat.getColor(App.getInstance(), R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

            LayerDrawable layerDrawable;

            if (badge != null)
            {
                // LayerDrawable draws its array in order, so the badge is painted first and the
                // bell on top of it.
                Drawable[] drawables = new Drawable[] {badge, cloche};
                layerDrawable = new LayerDrawable(drawables);
                // setId's first argument is a layer index: the bell is layer 1 when the badge sits
                // under it, and layer 0 when it is alone.
                layerDrawable.setId(1, R.drawable.notifications_none);
            }
            else
            {
                Drawable[] drawables = new Drawable[] {cloche};
                layerDrawable = new LayerDrawable(drawables);
                layerDrawable.setId(0, R.drawable.notifications_none);
            }

            // On early updateUI calls the menu may not exist yet. The icon is still applied later,
            // because onCreateOptionsMenu calls updateUI.
            if (notificationsButton != null)
            {
                notificationsButton.setIcon(layerDrawable);
                notificationsButton.setVisible(true);
            }
        }
        else
        {
            // Without a garden there are no garden notification cards to show, so the bell is
            // hidden.
            if (notificationsButton != null) notificationsButton.setVisible(false);
        }

        // Re-applies section visibility from hasBeenRead and rebinds every row.
        recyclerViewAdapter.update();
    }

    /**
     * Only event type 2 is handled, and other types are ignored. The super call runs before the
     * resume check, so base handling happens even while the fragment is paused.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onConnectedPoolEvent(ConnectedPoolEvent event)
    {
        super.onConnectedPoolEvent(event);

        if (!isResumed) return;

        switch (event.type)
        {
            case 2:

                // When App reports it is garden-based, the spinner is not cleared here and stays
                // under the garden path's control.
                if (!App.getInstance().isConnectedGardenBased()) showBusy(false);

                updateUI();
                break;

            default:
                break;
        }
    }

    /**
     * On event type 2, a garden triggers requestStatus so device states are batched. Without a
     * garden, the spinner just stops. Either way the sections become visible.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedGardenEvent(ConnectedGardenEvent event)
    {
        super.onConnectedGardenEvent(event);

        if (!isResumed) return;

        switch(event.type)
        {
            case 2:

                if (connectedGarden != null)
                {
                    requestStatus();
                }
                else
                {
                    showBusy(false);
                }

                // This class sets hasBeenRead only here and never resets it, so the sections stay
                // visible after the first type-2 garden event.
                hasBeenRead = true;
                updateUI();

                break;
        }
    }

    /**
     * This handler overrides nothing and has no super call. Types 1 and 4 only redraw. Types 17
     * and 18 also stop the spinner. Any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(ProductEvent event)
    {
        if (!isResumed) return;

        switch (event.type)
        {
            case 1:
            case 4:
                updateUI();

                break;
            case 17:
            case 18:

                showBusy(false);
                updateUI();
                break;
        }
    }

    /**
     * Replaces the base status hook with the same fetch chain a manual refresh runs.
     */
    @Override
    protected void fonctionRunnableStatusDetect()
    {
        updateData();
    }

    /**
     * Acts only when a garden exists. It removes the pending mStatusDetectRunnable callback, ends
     * the Bluetooth session through BleManager, and cancels requests queued under the tag
     * "devicesRequests". It then sends one batch request for LoRa children when the garden has a
     * relay. Without a relay or a garden, it stops the spinner and redraws.
     */
    protected void requestStatus()
    {
        if (connectedGarden != null)
        {
            mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);

            BleManager.getInstance().endConnection();
            App.getInstance().cancelPendingRequests("devicesRequests");

            if (connectedGarden.getRelayProduct() != null)
            {
                // The spinner stays on after this. No path in this method clears it once the batch
                // is sent.
                showBusy(true);

                JSONObject postData = new JSONObject();

                try
                {
                    JSONArray units = new JSONArray();

                    // Only non-relay LoRa children are listed. For example, a relay with two LoRa
                    // valves produces serialNumbers holding the two valve serials. The relay's own
                    // serial is left out, but it becomes each child's parent serial.
                    for (Product device : connectedGarden.getProducts())
                    {
                        if (!device.isRelayProduct() && device.isLoRaChild()) // Équipements LoRa enfants : rattachés au relais et marqués en ligne via le serveur web
                        {
                            device.generalData.setParentSN(connectedGarden.getRelayProduct().manufacturerData.getSN());
                            device.communicationData.setByWebSrv(true);
                            device.communicationData.setOnline();
                            units.put(device.manufacturerData.getSN());
                        }
                    }
                    // A JSONException from put is swallowed, so postData is still sent even if the
                    // key was not added.
                    postData.put("serialNumbers", units);
                }
                catch ( JSONException e)
                {
                }
                // The listed devices are already marked online and reached through the web server
                // before this call, whatever its outcome.
                connectedGarden.batchDevicesStatus(postData);
            }
            else
            {
                // With no relay there is nothing to batch, so the spinner stops and the screen
                // redraws.
                showBusy(false);
                updateUI();
            }
        }
        else
        {
            showBusy(false);
            updateUI();
        }
    }

    @Override
    protected void showBusy(final boolean bb)
    {
        if (bb)
        {
            if (!swipeLayout.isRefreshing()) swipeLayout.setRefreshing(true);
        }
        else
        {
            swipeLayout.setRefreshing(false);
            App.getInstance().getInfoManager().hide();
        }
    }

    @Override
    public String getTitle()
    {
        // Title comes from App's resources rather than the fragment's, so it can be read while the
        // fragment is detached.
        return App.getInstance().getString(R.string.myGarden);
    }

    @Override
    public Integer getBackground() {
        return R.drawable.rectangle_home_background;
    }

    /**
     * With no watering product, it selects the settings tab, opens
     * ConnectedGardenEquipmentActivity, and then starts HelpBlActivity right after it, so the help
     * screen lands on top of the equipment screen. With products, it swaps MainActivity to the
     * watering-devices fragment and selects that tab. connectedGarden must be non-null here.
     */
    private void onClickWatering()
    {
        if (connectedGarden.getWateringProducts().isEmpty())
        {
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_settings);
            Intent intent = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);

            intent = new Intent(mActivity, HelpBlActivity.class);

            ArrayList<Integer> supportedTypes = new ArrayList<>();
            // The watering product types go to HelpBlActivity as an integer list under the key
            // "fr.welmevio.connectedpool.types".
            supportedTypes.addAll(Product.getWateringTypes());

             intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", supportedTypes);
             // Request code HELP_BL_ACTIVITY is used for the help screen from both the watering and lighting
             // paths.
             mActivity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
             mActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
        }
        else
        {
            App.getMainActivityInstance().setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_watering);
        }
    }

    /**
     * With a pool, it switches to MergedPoolFragment and selects the pool tab. Without one, it
     * opens PoolSettingsActivity with fromInstallation set and a feature-step list holding only
     * the pool step.
     */
    private void onClickPool()
    {
        if (connectedPool != null)
        {
            App.getMainActivityInstance().setFragment(MergedPoolFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_pool);
        }
        else
        {
            Intent intent = new Intent(mActivity, PoolSettingsActivity.class);
            intent.putExtra("fromInstallation", true);

            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> steps = new ArrayList<>();
            steps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);

            intent.putExtra("featureSteps", steps);

            mActivity.startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
        }
    }

    /**
     * Mirrors onClickWatering for lighting. With no lighting product it opens the same two
     * screens, passing Product.getLightingTypes as the extra. Otherwise it shows the
     * lighting-devices fragment and tab. connectedGarden must be non-null here.
     */
    private void onClickLighting()
    {
        if (connectedGarden.getLightingProducts().isEmpty())
        {
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_settings);

            Intent intent = new Intent(mActivity, ConnectedGardenEquipmentActivity.class);
            startActivity(intent);
            mActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);

            intent = new Intent(mActivity, HelpBlActivity.class);

            ArrayList<Integer> supportedTypes = new ArrayList<>();
            supportedTypes.addAll(Product.getLightingTypes());

            intent.putIntegerArrayListExtra("fr.welmevio.connectedpool.types", supportedTypes);
            mActivity.startActivityForResult(intent, HelpBlActivity.HELP_BL_ACTIVITY);
            mActivity.overridePendingTransition(R.anim.slide_in,R.anim.slide_out);
        }
        else
        {
            App.getMainActivityInstance().setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
            App.getMainActivityInstance().bottomNavigationView.setSelectedItemId(R.id.item_lighting);
        }
    }

    /**
     * Redraws only for type-1 events whose product is in the pool's product list, a membership
     * test that uses the products' equals. Events for garden devices do not redraw here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event)
    {
        super.onBluetoothEvent(event);

        if (!isResumed) return;

        if ((connectedPool != null) && (connectedPool.getProducts().contains(event.product)) && (event.type == 1))
        {
            updateUI();
        }
    }

    @Override
    public int getPositionInActivity()
    {
        // This dashboard reports slot 0 of its host.
        return 0;
    }

    /**
     * Registers three sections under the string keys "0", "1" and "2", in display order watering,
     * pool, lighting. update looks them up by the same keys, so the two must stay in step. Each
     * section gets index 0, which its bind method requires before drawing.
     */
    private class ConnectedGardenDashboardRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public ConnectedGardenDashboardRecyclerViewAdapter(ConnectedGardenDashboardFragment fragmentInstance)
        {
            addSection(String.valueOf(0), new ConnectedGardenDashboardWateringSection(fragmentInstance, ConnectedGardenDashboardFragment.this.getString(R.string.watering), 0));
            addSection(String.valueOf(1), new ConnectedGardenDashboardPoolSection(fragmentInstance, ConnectedGardenDashboardFragment.this.getString(R.string.pool), 0));
            addSection(String.valueOf(2), new ConnectedGardenDashboardAutomationSection(fragmentInstance, ConnectedGardenDashboardFragment.this.getString(R.string.lighting), 0));
        }

        /**
         * All three sections share one visibility: hidden until hasBeenRead is true, shown
         * afterwards. notifyDataSetChanged then rebinds every row, which re-runs each section's
         * bind and rebuilds its value tiles.
         */
        public void update()
        {
            if (hasBeenRead)
            {
                getSection(String.valueOf(0)).setVisible(true);
                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(true);
            }
            else
            {
                getSection(String.valueOf(0)).setVisible(false);
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
            }

            ConnectedGardenDashboardRecyclerViewAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * One-row section that puts its title string in an AutofitTextView. It is built with only an
     * item layout, so it has no header row.
     */
    static class ConnectedGardenDashboardTitleSection extends Section
    {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardTitleSection(ConnectedGardenDashboardFragment fragment, String title, int index)
        {
            super(R.layout.connected_garden_dashboard_title_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {  return new TitleViewHolder(view);  }

        /**
         * Every row shows the same title, and there is only one row.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            TitleViewHolder itemHolder = (TitleViewHolder) holder;
            itemHolder.titleTextView.setText(title);
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class TitleViewHolder extends RecyclerView.ViewHolder {
            private final AutofitTextView titleTextView;

            public TitleViewHolder(View itemView) {
                super(itemView);

                titleTextView = itemView.findViewById(R.id.titleTextView);
            }
        }
    }

    /**
     * One-row section that shows the app logo tinted white.
     */
    static class ConnectedGardenDashboardLogoSection extends Section
    {
        ConnectedGardenDashboardFragment fragment;
        int index;

        public ConnectedGardenDashboardLogoSection(ConnectedGardenDashboardFragment fragment, int index)
        {
            super(R.layout.connected_garden_dashboard_logo_listitem);

            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {  return new LogoViewHolder(view);  }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            LogoViewHolder itemHolder = (LogoViewHolder) holder;

            // The logo is fetched and mutated on each bind, so the white tint stays on this copy
            // and does not reach other uses of the resource.
            Drawable d = ContextCompat.getDrawable(fragment.mActivity, R.drawable.logo_app);
            d.mutate();
            d.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

            itemHolder.logoImageView.setImageDrawable(d);
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class LogoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView logoImageView;

            public LogoViewHolder(View itemView) {
                super(itemView);

                logoImageView = itemView.findViewById(R.id.appLogo);
            }
        }
    }

    /**
     * Header plus one pool card. The card shows a temperature tile and sensor tiles when a pool
     * exists, or a placeholder when it does not. Tapping the card always calls onClickPool.
     */
    static class ConnectedGardenDashboardPoolSection extends Section
    {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardPoolSection(ConnectedGardenDashboardFragment fragment, String title, int index)
        {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_dashboard_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {  return new HeaderViewHolder(view);  }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {  return new PoolViewHolder(view);  }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            PoolViewHolder itemHolder = (PoolViewHolder) holder;

            // Binding happens only for index 0 and row 0. Otherwise the recycled holder keeps
            // whatever it last showed.
            if (index != 0) return;
            if (position != 0) return;

            // Holders are reused, so the old tiles are removed first. Without this, each rebind
            // would append another set of tiles.
            itemHolder.valuesLayout.removeAllViews();

            // Every tile gets weight 1, so the tiles added to valuesLayout share its space equally
            // by weight. The same params object is reused for each tile.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

            if (fragment.connectedPool != null)
            {
                Product sensor = fragment.connectedPool.getPoolSensor();
                Product controller = fragment.connectedPool.getPoolController();
                // With a bus-connected sensor, queryInputs holds its configured bus sensors. With
                // any other sensor, it holds a list of all its mInputs. With no sensor it is null,
                // which selects the fixed pH and redox tiles below.
                ArrayList<Input> queryInputs = sensor != null ? (sensor.usesBusConnectedSensor() ? sensor.inputsData.getSettedBusConnectedSensors() : new ArrayList<Input>(Arrays.asList(sensor.inputsData.mInputs))) : null;
                double temperature = fragment.connectedPool.getCurrentWaterTemperature();

                View templayout = LayoutInflater.from(fragment.mActivity).inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                TextView tempTextView = templayout.findViewById(R.id.textView);
                ImageView tempImageView = templayout.findViewById(R.id.imageView);

                // A double cast to int is capped at Integer.MAX_VALUE, so any reading at or above
                // that value shows "--" followed by the Celsius unit.
                if ((int) temperature == Integer.MAX_VALUE)
                {
                    tempTextView.setText("--" + Input.SensorUnit.degreeCelsius.toString());
                }
                else
                {
                    // Rounded to one decimal and formatted in the default locale. For example,
                    // 24.36 gives "24.4°", or "24,4°" in a French locale.
                    tempTextView.setText(String.format("%.1f", Utilitaires.roundToDecimal(temperature, 1)) + "°");
                }

                // The temperature tile always uses the PT100 icon, tinted with the primary color.
                Drawable d = ContextCompat.getDrawable(fragment.mActivity, Input.SensorType.thermometer_PT100.getTypeDashboardPicto());
                d.mutate();
                d.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                tempImageView.setImageDrawable(d);

                templayout.setLayoutParams(param);

                itemHolder.valuesLayout.addView(templayout);

                if (queryInputs != null)
                {
                    if (!queryInputs.isEmpty())
                    {
                        // With a bus sensor, the tile count is the number of configured sensors.
                        // Otherwise it is a fixed 3, so only the first three inputs are read.
                        // queryInputs must hold at least that many items, or get(k) throws.
                        int count = (sensor.usesBusConnectedSensor()) ? sensor.inputsData.numberOfConfiguredSensors() : 3;

                        for (int k = 0; k < count; k++)
                        {
                            Input input = queryInputs.get(k);

                            // Undefined inputs and all three thermometer types are skipped,
                            // because temperature already has its own tile. For example, inputs
                            // [pH, redox, PT100] add two tiles after the temperature tile.
                            if (input.getType() == Input.SensorType.undefined) continue;
                            if (input.getType() == Input.SensorType.thermometer_analog) continue;
                            if (input.getType() == Input.SensorType.thermometer_PT100) continue;
                            if (input.getType() == Input.SensorType.thermometer_PT100_external) continue;

                            double current = input.getCalculatedCurrentValue();

                            View layout = LayoutInflater.from(fragment.mActivity).inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                            TextView textView = layout.findViewById(R.id.textView);
                            ImageView imageView = layout.findViewById(R.id.imageView);

                            // Same saturation check as for temperature, but here the unknown value
                            // shows a bare "--".
                            if ((int) current == Integer.MAX_VALUE)
                            {
                                textView.setText("--");
                            }
                            else
                            {
                                // The number of decimals comes from the unit type, and the value
                                // is converted to the user's unit system if needed before
                                // formatting. For example, with 2 decimals, 7.256 is shown as
                                // 7.26.
                                DecimalFormat moduleFormat = new DecimalFormat();
                                moduleFormat.setMaximumFractionDigits(input.getUnitType().getNumberOfDecimals());
                                textView.setText(moduleFormat.format(input.getUnitType().applyUnitSystemConversionIfNeeded(current)));
                            }

                            Drawable dd = ContextCompat.getDrawable(fragment.mActivity, input.getType().getTypeDashboardPicto());
                            dd.mutate();
                            dd.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                            imageView.setImageDrawable(dd);

                            layout.setLayoutParams(param);

                            itemHolder.valuesLayout.addView(layout);
                        }
                    }
                }
                else
                {
                    // Without a sensor, fixed pH and redox tiles show "--" beside the temperature
                    // tile.
                    View phlayout = LayoutInflater.from(fragment.mActivity).inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                    TextView phTextView = phlayout.findViewById(R.id.textView);
                    ImageView phImageView = phlayout.findViewById(R.id.imageView);

                    phTextView.setText("--");

                    Drawable phDrawable = ContextCompat.getDrawable(fragment.mActivity, Input.SensorType.pHSensor.getTypeDashboardPicto());
                    phDrawable.mutate();
                    phDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    phImageView.setImageDrawable(phDrawable);

                    phlayout.setLayoutParams(param);
                    itemHolder.valuesLayout.addView(phlayout);

                    View redoxlayout = LayoutInflater.from(fragment.mActivity).inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                    TextView redoxTextView = redoxlayout.findViewById(R.id.textView);
                    ImageView redoxImageView = redoxlayout.findViewById(R.id.imageView);

                    redoxTextView.setText("--");

                    Drawable redoxDrawable = ContextCompat.getDrawable(fragment.mActivity, Input.SensorType.redoxSensor.getTypeDashboardPicto());
                    redoxDrawable.mutate();
                    redoxDrawable.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
                    redoxImageView.setImageDrawable(redoxDrawable);

                    redoxlayout.setLayoutParams(param);
                    itemHolder.valuesLayout.addView(redoxlayout);
                }

                // When a pool exists, the values replace the placeholder. Without one, only the
                // placeholder shows.
                itemHolder.contentLayout.setVisibility(View.VISIBLE);
                itemHolder.placeHolderLayout.setVisibility(View.GONE);
            }
            else
            {
                itemHolder.contentLayout.setVisibility(View.GONE);
                itemHolder.placeHolderLayout.setVisibility(View.VISIBLE);
            }

            // The listener is set on every bind, including the placeholder case. A tap therefore
            // opens either the pool screen or the pool setup flow.
            itemHolder.cardView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragment.onClickPool();
                }
            });
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class PoolViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardView;
            private final ConstraintLayout contentLayout;
            private final LinearLayout valuesLayout;
            private final ConstraintLayout placeHolderLayout;

            public PoolViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.cardView);
                contentLayout = itemView.findViewById(R.id.contentLayout);
                valuesLayout = itemView.findViewById(R.id.valuesLayout);
                placeHolderLayout = itemView.findViewById(R.id.placeHolderLayout);
            }
        }
    }

    /**
     * Lighting section with one card per lighting product, or one card when the garden is missing
     * or has no lights. Each card shows a tile per lighting line, with a grey or yellow bulb.
     */
    static class ConnectedGardenDashboardAutomationSection extends Section
    {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardAutomationSection(ConnectedGardenDashboardFragment fragment, String title, int index)
        {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_dashboard_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Returns 1 rather than 0 so a single card still shows. For example, 0 lights give 1
            // row and 3 lights give 3 rows.
            if (fragment.connectedGarden == null) return 1;
            if (fragment.connectedGarden.getLightingProducts().isEmpty()) return 1;
            return fragment.connectedGarden.getLightingProducts().size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {  return new HeaderViewHolder(view);  }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {  return new AutomationViewHolder(view);  }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            AutomationViewHolder itemHolder = (AutomationViewHolder) holder;

            // Only index 0 is drawn, but unlike the other sections every row position is bound.
            if (index != 0) return;

            // The placeholder shows only when a garden exists and has no lights. With no garden,
            // the content layout shows, but the inner null check leaves it with no tiles.
            if ((fragment.connectedGarden != null) && (fragment.connectedGarden.getLightingProducts().isEmpty()))
            {
                itemHolder.placeHolderLayout.setVisibility(View.VISIBLE);
                itemHolder.contentLayout.setVisibility(View.GONE);
            }
            else
            {
                itemHolder.placeHolderLayout.setVisibility(View.GONE);
                itemHolder.contentLayout.setVisibility(View.VISIBLE);

                itemHolder.valuesLayout.removeAllViews();

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                if (fragment.connectedGarden != null)
                {
                    // The row position inside this section is used directly as the index into the
                    // lighting product list. getContentItemsTotal keeps it in range whenever
                    // products exist.
                    Product sensor = (Product) fragment.connectedGarden.getLightingProducts().get(position);

                    // Collects the indices of lines whose auxiliary type is lighting, and other
                    // lines get no tile. For example, lines [lighting, other, lighting] give
                    // indices 0 and 2.
                    ArrayList<Integer> queryStackIndices = new ArrayList<>();
                    for (int m = 0; m < sensor.lightingData.mLines.length; m++)
                    {
                        if (sensor.lightingData.mLines[m].poolAuxiliaryType == PoolProgramming.PoolProgram.PoolProgramType.lighting) queryStackIndices.add(m);
                    }

                    for (int k : queryStackIndices)
                    {
                        View layout = LayoutInflater.from(fragment.mActivity).inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                        TextView textView = layout.findViewById(R.id.textView);
                        ImageView imageView = layout.findViewById(R.id.imageView);

                        // These tiles show the line's name at 16sp instead of a measured value.
                        textView.setTextSize(16f);
                        textView.setText(sensor.lightingData.mLines[k].getName());

                        // A line is drawn grey only when its state is not 1 and no time is left.
                        // For example, state 0 with 120 remaining shows yellow, and state 1 always
                        // shows yellow.
                        if ((sensor.lightingStatusData.getState(k) != 1) && (sensor.lightingStatusData.getTimeLeft(k) <= 0))
                        {
                            Drawable dd = ContextCompat.getDrawable(fragment.mActivity, R.drawable.lighting_icon);
                            dd.mutate();

                            dd.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_grey), PorterDuff.Mode.SRC_ATOP);
                            imageView.setImageDrawable(dd);
                        }
                        else
                        {
                            Drawable dd = ContextCompat.getDrawable(fragment.mActivity, R.drawable.lighting_icon);
                            dd.mutate();
                            dd.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_yellow), PorterDuff.Mode.SRC_ATOP);
                            imageView.setImageDrawable(dd);
                        }

                        layout.setLayoutParams(param);

                        itemHolder.valuesLayout.addView(layout);
                    }
                }
            }

            // The whole card always leads to lighting, whether it shows values or the placeholder.
            itemHolder.cardView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragment.onClickLighting();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class AutomationViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardView;
            private final ConstraintLayout contentLayout;
            private final ConstraintLayout placeHolderLayout;
            private final TextView placeHolderTextView;
            private final LinearLayout valuesLayout;

            public AutomationViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.cardView);
                contentLayout = itemView.findViewById(R.id.contentLayout);
                valuesLayout = itemView.findViewById(R.id.valuesLayout);
                placeHolderLayout = itemView.findViewById(R.id.placeHolderLayout);
                placeHolderTextView = itemView.findViewById(R.id.placeHolderTextView);

                placeHolderTextView.setText(App.getInstance().getString(R.string.addAController));
            }
        }
    }

    /**
     * Single watering card that shows today's water use and watering time, or a placeholder when
     * the garden has no watering products. Tapping it always calls onClickWatering.
     */
    static class ConnectedGardenDashboardWateringSection extends Section
    {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardWateringSection(ConnectedGardenDashboardFragment fragment, String title, int index)
        {
            super(R.layout.connected_garden_fragments_section_header, R.layout.connected_garden_dashboard_generic_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {  return new HeaderViewHolder(view);  }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {  return new WateringViewHolder(view);  }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            WateringViewHolder itemHolder = (WateringViewHolder) holder;

            // Binding happens only for index 0 and row 0, the only row getContentItemsTotal
            // allows.
            if (index != 0) return;
            if (position != 0) return;

            // With no garden, the content layout shows, but the null check below leaves it with no
            // tiles.
            if ((fragment.connectedGarden != null) && (fragment.connectedGarden.getWateringProducts().isEmpty()))
            {
                itemHolder.placeHolderLayout.setVisibility(View.VISIBLE);
                itemHolder.contentLayout.setVisibility(View.GONE);
            }
            else
            {
                itemHolder.placeHolderLayout.setVisibility(View.GONE);
                itemHolder.contentLayout.setVisibility(View.VISIBLE);

                itemHolder.valuesLayout.removeAllViews();

                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

                if (fragment.connectedGarden != null)
                {
                    View layout = LayoutInflater.from(fragment.mActivity).inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                    TextView waterTextView = layout.findViewById(R.id.textView);
                    ImageView waterImageView = layout.findViewById(R.id.imageView);

                    // A null consumption means no reading, shown as "-- " followed by the liter
                    // unit.
                    if (fragment.connectedGarden.getCurrentDailyWaterConsumption() == null)
                    {
                        waterTextView.setText("-- " + Input.SensorUnit.liter.toString());
                    }
                    else
                    {
                        // Converted to the user's unit system if needed, then rounded and printed
                        // with no decimals. For example, 152.6 becomes "153" followed by the unit
                        // string, with no space in between.
                        waterTextView.setText(String.format("%.0f", Utilitaires.roundToDecimal(Input.SensorUnit.liter.applyUnitSystemConversionIfNeeded(fragment.connectedGarden.getCurrentDailyWaterConsumption()), 0)) + Input.SensorUnit.liter.toString());
                    }

                    Drawable d = ContextCompat.getDrawable(fragment.mActivity, R.drawable.tap_3);
                    d.mutate();
                    d.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                    waterImageView.setImageDrawable(d);

                    layout.setLayoutParams(param);

                    itemHolder.valuesLayout.addView(layout);

                    layout = LayoutInflater.from(fragment.mActivity).inflate(R.layout.connected_garden_dashboard_generic_value_container, null);
                    TextView timeTextView = layout.findViewById(R.id.textView);
                    ImageView timeImageView = layout.findViewById(R.id.imageView);

                    // A null watering time shows "-- " followed by the compact hour label.
                    if (fragment.connectedGarden.getDailyWateringTime() == null)
                    {
                        timeTextView.setText("-- " + fragment.mActivity.getString(R.string.compactHour));
                    }
                    else
                    {
                        // The value is split by 60 into hours and minutes, each zero-padded to two
                        // digits. For example, 90 gives "01" + hour label + "30" + minute label.
                        // 120 gives only "02" + hour label because the remainder is 0.
                        String timeText = String.format("%02d%s", (int)fragment.connectedGarden.getDailyWateringTime() / 60, fragment.mActivity.getString(R.string.compactHour));
                        if ((int)fragment.connectedGarden.getDailyWateringTime() % 60 != 0) timeText += String.format("%02d%s", (int)fragment.connectedGarden.getDailyWateringTime() % 60, fragment.mActivity.getString(R.string.compactMinute));

                        timeTextView.setText(timeText);
                    }

                    // The clock tile reuses d and layout, tinted the same green as the water tile.
                    d = ContextCompat.getDrawable(fragment.mActivity, R.drawable.clock);
                    d.mutate();
                    d.setColorFilter(ContextCompat.getColor(fragment.mActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                    timeImageView.setImageDrawable(d);

                    layout.setLayoutParams(param);

                    itemHolder.valuesLayout.addView(layout);
                }
            }

            // Set on every bind, so both the placeholder and the values lead to onClickWatering.
            itemHolder.cardView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragment.onClickWatering();
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class WateringViewHolder extends RecyclerView.ViewHolder {
            private final CardView cardView;
            private final ConstraintLayout contentLayout;
            private final ConstraintLayout placeHolderLayout;
            private final TextView placeHolderTextView;
            private final LinearLayout valuesLayout;

            public WateringViewHolder(View itemView) {
                super(itemView);

                cardView = itemView.findViewById(R.id.cardView);
                contentLayout = itemView.findViewById(R.id.contentLayout);
                valuesLayout = itemView.findViewById(R.id.valuesLayout);
                placeHolderLayout = itemView.findViewById(R.id.placeHolderLayout);
                placeHolderTextView = itemView.findViewById(R.id.placeHolderTextView);

                placeHolderTextView.setText(App.getInstance().getString(R.string.addAController));
            }
        }
    }

    /**
     * Today and tomorrow weather card filled from JSON held by the garden. Every field is first
     * reset to a dash placeholder, so a recycled holder never keeps old values. Each value then
     * replaces its placeholder only when it parses.
     */
    static class ConnectedGardenDashboardWeatherSection extends Section
    {
        ConnectedGardenDashboardFragment fragment;
        String title;
        int index;

        public ConnectedGardenDashboardWeatherSection(ConnectedGardenDashboardFragment fragment, String title, int index)
        {
            super(R.layout.connected_garden_dashboard_section_header, R.layout.connected_garden_dashboard_weather_listitem);

            this.fragment = fragment;
            this.title = title;
            this.index = index;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {  return new HeaderViewHolder(view);  }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {  return new WeatherViewHolder(view);  }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            WeatherViewHolder itemHolder = (WeatherViewHolder) holder;

            // Binding happens only for index 0 and row 0, the single row this section reports.
            if (index != 0) return;
            if (position != 0) return;

            itemHolder.todayWeatherTextView.setText("-");
            itemHolder.todayTemperatureTextView.setText("--°");
            itemHolder.todayUVTextView.setText("UV -");
            itemHolder.tomorrowWeatherTextView.setText("-");
            itemHolder.tomorrowTemperatureTextView.setText("--°");
            itemHolder.tomorrowUVTextView.setText("UV -");

            if (fragment.connectedGarden != null)
            {
                if (fragment.connectedGarden.getHourlyWeather() != null)
                {
                    JSONObject weather = fragment.connectedGarden.getHourlyWeather();

                    try
                    {
                        // getInt throws if "UVIndex" is missing or not numeric, and the catch
                        // leaves "UV -" in place.
                        itemHolder.todayUVTextView.setText("UV " + String.valueOf(weather.getInt("UVIndex")));
                    } catch (JSONException e) {
                    }

                    // Today's temperature is Temperature.Value printed with no decimals. For
                    // example, 21.6 gives "22°".
                    JSONObject temperature = weather.optJSONObject("Temperature");
                    if (temperature != null)
                    {
                        try
                        {
                            itemHolder.todayTemperatureTextView.setText(String.format("%.0f",temperature.getDouble("Value"))+ "°");
                        } catch (JSONException e) {
                        }
                    }

                    // optInt falls back to 0 when WeatherIcon is absent.
                    // DeviceGroup.Companion.getWeatherIconString turns the code into the displayed
                    // text.
                    itemHolder.todayWeatherTextView.setText(DeviceGroup.Companion.getWeatherIconString(weather.optInt("WeatherIcon", 0)));
                }

                if (fragment.connectedGarden.getWeeklyWeather() != null)
                {
                    // Index 1 of DailyForecasts is read as tomorrow, so at least two entries are
                    // needed. With fewer, tomorrow keeps its placeholders.
                    JSONArray forecasts = fragment.connectedGarden.getWeeklyWeather().optJSONArray("DailyForecasts");

                    if (forecasts != null && forecasts.length() >= 2)
                    {
                        JSONObject forecast = forecasts.optJSONObject(1);
                        if (forecast != null)
                        {
                            JSONArray airandpollen = forecast.optJSONArray("AirAndPollen");
                            if (airandpollen != null && airandpollen.length() > 0)
                            {
                                // Scans AirAndPollen for entries named UVIndex, and when several
                                // match, the last one wins. optInt gives 0 when Value is missing.
                                for (int m = 0; m < airandpollen.length(); m++)
                                {
                                    JSONObject airandpollenForecast = airandpollen.optJSONObject(m);
                                    if (airandpollenForecast != null)
                                    {
                                        if (airandpollenForecast.optString("Name").equals("UVIndex"))
                                        {
                                            itemHolder.tomorrowUVTextView.setText("UV " + String.valueOf(airandpollenForecast.optInt("Value")));
                                        }
                                    }
                                }
                            }

                            JSONObject temperature = forecast.optJSONObject("Temperature");
                            if (temperature != null)
                            {
                                // Tomorrow shows the daily maximum temperature, printed with no
                                // decimals.
                                JSONObject maximum = temperature.optJSONObject("Maximum");
                                if (maximum != null)
                                {
                                    try
                                    {
                                        itemHolder.tomorrowTemperatureTextView.setText(String.format("%.0f",maximum.getDouble("Value"))+ "°");
                                    } catch (JSONException e) {
                                    }
                                }
                            }

                            JSONObject day = forecast.optJSONObject("Day");
                            if (day != null)
                            {
                                // Tomorrow's icon comes from the Day block's Icon code, which
                                // defaults to 0.
                                itemHolder.tomorrowWeatherTextView.setText(DeviceGroup.Companion.getWeatherIconString(day.optInt("Icon", 0)));
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int getContentItemsTotal() {
            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);

                tvTitle = itemView.findViewById(R.id.tvTitle);
            }
        }

        class WeatherViewHolder extends RecyclerView.ViewHolder {
            private final TextView todayWeatherTextView;
            private final TextView todayTemperatureTextView;
            private final TextView todayUVTextView;
            private final TextView tomorrowWeatherTextView;
            private final TextView tomorrowTemperatureTextView;
            private final TextView tomorrowUVTextView;
            private final CardView cardView;

            public WeatherViewHolder(View itemView) {
                super(itemView);

                todayWeatherTextView = itemView.findViewById(R.id.todayWeatherTextView);
                todayTemperatureTextView = itemView.findViewById(R.id.todayTemperatureTextView);
                todayUVTextView = itemView.findViewById(R.id.todayUVTextView);
                tomorrowWeatherTextView = itemView.findViewById(R.id.tomorrowWeatherTextView);
                tomorrowTemperatureTextView = itemView.findViewById(R.id.tomorrowTemperatureTextView);
                tomorrowUVTextView = itemView.findViewById(R.id.tomorrowUVTextView);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }
}
