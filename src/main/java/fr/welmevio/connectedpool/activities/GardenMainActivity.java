/*
 * Hosts the main screen for garden and pool accounts: a collapsing toolbar over a full-screen
 * background image, a bottom navigation bar, a floating action button, and the selected fragment
 * in one container. onCreate clears the device references, makes the window draw behind the system
 * bars, picks one of three navigation menus from the app mode and the user's maintenance rights,
 * and routes navigation selections to setFragment. setFragment swaps the fragment, the header
 * title and the background image. The app bar offset listener reads the current fragment to size
 * and color the header text and the dashboard's notification icon. The floating button forwards
 * its clicks to whichever of three fragment types is showing.
 */
package fr.welmevio.connectedpool.activities;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.BaseFragment;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;
import fr.welmevio.connectedpool.fragments.DashboardFragment;
import fr.welmevio.connectedpool.fragments.IndicatorsFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment;

public class GardenMainActivity extends MainActivity {
    // Attributes
    private ConstraintLayout container;
    /**
     * Full-screen image behind the content; it is set at startup and then replaced or hidden by
     * setFragment.
     */
    private ImageView background;
    private AppBarLayout appBarLayout;
    private NestedScrollView scrollView;
    /**
     * Public; setFragment hides it and re-enables it on each switch, and its clicks go to
     * onFloatingActionButtonClick.
     */
    public FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the device, replacement device, pool and garden references once super.onCreate
        // has run.
        device = null;
        deviceToReplace = null;
        connectedPool = null;
        connectedGarden = null;

        Window w = getWindow();
        // Lollipop and later get a transparent status bar whose background the app draws. KitKat
        // only gets the translucent flag, and older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(mThisActivity, android.R.color.transparent));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_garden_main);

        container = findViewById(R.id.container);

        // Keeps only the night-mode bits of uiMode so they can be compared with UI_MODE_NIGHT_YES.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        // On Oreo and later, the light status bar flag is added only outside night mode, since
        // SYSTEM_UI_FLAG_VISIBLE adds no bits, while the light navigation bar flag is always
        // added. Both branches use layout fullscreen and stable, so content extends under the
        // system bars and the insets listener below has to offset it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            w.getDecorView().setSystemUiVisibility(0
                    | (nightModeFlags == Configuration.UI_MODE_NIGHT_YES ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            w.getDecorView().setSystemUiVisibility(0
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // Publishes this instance through the inherited mainActivityInstance reference.
        mainActivityInstance = this;

        Toolbar mToolbar = findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Because content lies under the system bars, the toolbar gets a top margin equal to
            // the top inset, and the container gets a bottom margin equal to the bottom inset. The
            // toolbar's layout params must be CollapsingToolbarLayout ones or the cast fails; the
            // insets are returned unchanged.
            w.getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    CollapsingToolbarLayout.LayoutParams lp = (CollapsingToolbarLayout.LayoutParams) mToolbar.getLayoutParams();
                    lp.topMargin = insets.getSystemWindowInsetTop();
                    mToolbar.setLayoutParams(lp);

                    ViewGroup.MarginLayoutParams paramsC = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    paramsC.bottomMargin = insets.getSystemWindowInsetBottom();
                    container.setLayoutParams(paramsC);

                    return insets;
                }
            });
        }

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            // Up and home are hidden on this toolbar; moving between sections goes through the
            // bottom bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // offset is 0 when the bar is expanded and falls to minus the total scroll range when
            // collapsed. With a range of 200 and an offset of -100, the header size is 30 - 0.5 *
            // 10 = 25.
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

                // Shrink the header text from 30 to 20 as the bar collapses.
                mEnteteTextView.setTextSize(30.0f - (float) Math.abs(offset) / appBarLayout.getTotalScrollRange() * 10.0f);

                // White is used only when the current fragment has a background image and the bar
                // is fully expanded (offset 0). Any scrolling, or a fragment without a background,
                // gives the toolbar_header color.
                if (fragment != null && fragment.getBackground() != null) {

                    // Update text color.
                    if ((float) Math.abs(offset) / (float) appBarLayout.getTotalScrollRange() == 0.0f) {

                        mEnteteTextView.setTextColor(ContextCompat.getColor(mThisActivity, android.R.color.white));

                        if (fragment instanceof ConnectedGardenDashboardFragment && ((ConnectedGardenDashboardFragment) fragment).notificationsButton != null) {
                            Drawable drawable = ((ConnectedGardenDashboardFragment) fragment).notificationsButton.getIcon();

                            // For a LayerDrawable only the layer whose id is
                            // R.drawable.notifications_none is tinted. Any other icon is mutated
                            // first so the filter stays on this icon's own state.
                            if (drawable instanceof LayerDrawable) {
                                Drawable notificationsButtonDrawable = ((LayerDrawable) drawable).findDrawableByLayerId(R.drawable.notifications_none);

                                notificationsButtonDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);

                            } else {
                                drawable.mutate();
                                drawable.setColorFilter(ContextCompat.getColor(mThisActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
                            }
                        }

                    } else {

                        // Same tinting as the expanded case, using the header color for a partly
                        // or fully collapsed bar.
                        mEnteteTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.toolbar_header));

                        if (fragment instanceof ConnectedGardenDashboardFragment && ((ConnectedGardenDashboardFragment) fragment).notificationsButton != null) {
                            Drawable drawable = ((ConnectedGardenDashboardFragment) fragment).notificationsButton.getIcon();

                            if (drawable instanceof LayerDrawable) {
                                Drawable notificationsButtonDrawable = ((LayerDrawable) drawable).findDrawableByLayerId(R.drawable.notifications_none);

                                notificationsButtonDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);

                            } else {
                                drawable.mutate();
                                drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);
                            }
                        }
                    }
                } else {
                    // A fragment without a background always uses the header color, whatever the
                    // offset.
                    mEnteteTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.toolbar_header));

                    if (fragment instanceof ConnectedGardenDashboardFragment && ((ConnectedGardenDashboardFragment) fragment).notificationsButton != null) {
                        Drawable drawable = ((ConnectedGardenDashboardFragment) fragment).notificationsButton.getIcon();

                        if (drawable instanceof LayerDrawable) {
                            Drawable notificationsButtonDrawable = ((LayerDrawable) drawable).findDrawableByLayerId(R.drawable.notifications_none);

                            notificationsButtonDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);

                        } else {
                            drawable.mutate();
                            drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_header), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                }
            }
        });

        background = findViewById(R.id.background);

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        // Decoded to the display's width and height in pixels; setFragment does the same for a
        // fragment's own background.
        background.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.dashboard_background, screenWidth, screenHeight));

        bottomNavigationView = findViewById(R.id.bottomNavigationView);

        scrollView = findViewById(R.id.scrollView);

        // There are three menus: one for connected-garden mode, one for maintenance users, and
        // otherwise the garden menu whose items are shown or hidden based on the pool's products.
        // The selection listener below repeats the same three-way test, so each of its switches
        // only has to match ids from the menu inflated here.
        if (App.getInstance().isConnectedGardenBased()) {

            bottomNavigationView.inflateMenu(R.menu.menu_connected_garden_bottom_navigation_view);

        } else {
            // Maintenance rights come from the stored user JSON; the listener rebuilds a User from
            // it on each selection.
            User mainAccountUser = new User(App.getInstance().getUserJSON());

            if (mainAccountUser.getHasMaintenanceRights()) {

                bottomNavigationView.inflateMenu(R.menu.menu_maintenance_bottom_navigation_view);

            } else {

                bottomNavigationView.inflateMenu(R.menu.menu_garden_bottom_navigation_view);

                // Indicators requires a gateway plus at least one of the pool sensor, pressure
                // analyzer, pool controller, water level regulator or two-wire power monitoring
                // controller.
                if (connectedPool != null && connectedPool.getGateway() != null
                        && (connectedPool.getPoolSensor() != null || connectedPool.getPressureAnalyzer() != null
                        || connectedPool.getPoolController() != null || connectedPool.getWaterLevelRegulator() != null
                        || connectedPool.getTwoWirePowerMonitoringController() != null)) {

                    bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(true);

                } else {

                    bottomNavigationView.getMenu().findItem(R.id.item_indicators).setVisible(false);
                }

                // Lighting is hidden in this menu whatever products the pool has.
                bottomNavigationView.getMenu().findItem(R.id.item_lighting).setVisible(false);

                // Filtering is offered only when the pool has a pool controller.
                if (connectedPool != null && connectedPool.getPoolController() != null) {

                    bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(true);

                } else {

                    bottomNavigationView.getMenu().findItem(R.id.item_filtering).setVisible(false);
                }
            }
        }

        // Labels show on every item, not only on the selected one.
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // lien avec la bonne fragment quand clique sur un bouton du menu de navigation

                if (App.getInstance().isConnectedGardenBased()) {

                    switch (item.getItemId()) {
                        case R.id.item_home:
                            setFragment(ConnectedGardenDashboardFragment.getInstance());
                            break;
                        case R.id.item_watering:
                            setFragment(ConnectedGardenWateringDevicesFragment.getInstance());
                            break;
                        case R.id.item_lighting:
                            setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
                            break;
                        case R.id.item_pool:
                            setFragment(MergedPoolFragment.getInstance());
                            break;
                        case R.id.item_settings:
                            setFragment(AccountFragment.getInstance());
                            break;
                    }

                } else {

                    User mainAccountUser = new User(App.getInstance().getUserJSON());

                    if (mainAccountUser.getHasMaintenanceRights()) {

                        switch (item.getItemId()) {
                            case R.id.item_maintenance:
                                setFragment(BluetoothNearbyDevicesFragment.getInstance());
                                break;
                            case R.id.item_settings:
                                setFragment(AccountFragment.getInstance());
                                break;
                        }

                    } else {

                        switch (item.getItemId()) {
                            case R.id.item_myPool:
                                setFragment(DashboardFragment.getInstance());
                                break;
                            case R.id.item_lighting:

                                // Without lighting products the current fragment stays in place,
                                // although the listener still returns true.
                                if (connectedPool.getLightingProducts().size() > 0) {
                                    setFragment(ConnectedGardenLightingDevicesFragment.getInstance());
                                }

                                break;
                            case R.id.item_filtering:
                                setFragment(PoolProgrammingFragment.getInstance());
                                break;
                            case R.id.item_indicators:
                                setFragment(IndicatorsFragment.getInstance());
                                break;
                            case R.id.item_pool:
                                setFragment(MergedPoolFragment.getInstance());
                                break;
                            case R.id.item_settings:
                                setFragment(AccountFragment.getInstance());
                                break;
                        }
                    }
                }

                // Returning true lets the bar mark the item as selected, even when no case matched
                // or no fragment was set.
                return true;
            }
        });

        fab = findViewById(R.id.FAB);
        // mutate before tinting keeps the white filter off other users of the same drawable.
        fab.getDrawable().mutate();
        fab.getDrawable().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.whitecolor), PorterDuff.Mode.SRC_ATOP);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFloatingActionButtonClick();
            }
        });

        initFromUser();

        // Keeps the keyboard hidden when this screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Only the watering, lighting and merged pool fragments react. With any other fragment, or
     * none, the click does nothing. The lighting fragment's transmit is called with a null view.
     */
    private void onFloatingActionButtonClick() {
        if (fragment != null) {

            if (fragment instanceof ConnectedGardenWateringDevicesFragment) {

                ((ConnectedGardenWateringDevicesFragment) fragment).onClickAddProduct();

            } else if (fragment instanceof ConnectedGardenLightingDevicesFragment) {

                ((ConnectedGardenLightingDevicesFragment) fragment).onClickTransmit(null);

            } else if (fragment instanceof MergedPoolFragment) {

                ((MergedPoolFragment) fragment).onClickTransmit();

            }
        }
    }

    // Public methods
    @Override
    public boolean setFragment(BaseFragment _fragment) {
        // A null fragment changes nothing and returns false.
        if (_fragment != null) {
            // Each switch starts with the button hidden and enabled, so it stays hidden unless
            // something shows it again afterwards.
            fab.setVisibility(View.GONE);

            fab.setEnabled(true);

            fragment = _fragment;
            // replace removes the previous fragment from the container, and commit schedules the
            // transaction rather than running it at once.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            // The header text takes the new fragment's title.
            mEnteteTextView.setText(fragment.getTitle());

            // A fragment's background drives both this image and the white header colors in the
            // offset listener; without one, the image view is hidden.
            if (fragment.getBackground() != null) {
                Display display = getWindowManager().getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                int screenWidth = screenSize.x;
                int screenHeight = screenSize.y;
                background.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), fragment.getBackground(), screenWidth, screenHeight));
                background.setVisibility(View.VISIBLE);

            } else {
                background.setVisibility(View.GONE);
            }

            return true;
        }

        return false;
    }

}
