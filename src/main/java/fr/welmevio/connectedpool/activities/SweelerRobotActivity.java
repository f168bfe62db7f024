/*
 * Screen for viewing and changing a robot device's cycle duration and cleaning program, with a
 * legend of coloured LED indicator icons. On resume it decodes the device cache's first output
 * JSON into localSweelerRobotData. Each radio or list tap edits that object, then updateRemote
 * encodes it back into the cache and uploads the module, and updateUI redraws. The send button
 * writes the cached configuration to the device, and the product events that follow clear the busy
 * state, confirm success, and for type 6 also save and upload. When the pool has limited access,
 * the duration buttons are disabled, list touches are swallowed and the send button is hidden.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.Worker;
import fr.welmevio.connectedpool.com.events.BluetoothEvent;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewDividerItemDecoration;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.SweelerRobotData;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SweelerRobotActivity extends WFBLActivity {

    /**
     * Working copy of the robot settings: replaced from the cache in onResume, changed by the
     * radio group and list item clicks, and written back to the cache by updateRemote.
     */
    private SweelerRobotData localSweelerRobotData;

    private FloatingActionButton mSendButton;

    /**
     * The checked-change listener is detached while updateUI sets the checked state, so that
     * setting it in code does not start another upload.
     */
    private RadioGroup cycleRadioGroup;
    private RadioButton shortCycleButton;
    private RadioButton longCycleButton;

    private SweelerRobotRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView recyclerView;

    private CardView cycleRadioGroupWrapper;

    /**
     * These LED legend icons are filled in onResume, each with its own tinted drawable.
     */
    private ImageView blueColorImageView;
    private ImageView redColorImageView;
    private ImageView purpleColorImageView;
    private ImageView flashingYellowColorImageView;
    private ImageView steadyOnYellowColorImageView;

    private CurvesView curvesView;

    /**
     * Kept so that updateUI can remove the previous blocker before adding a new one; otherwise
     * each redraw in limited access would stack one more listener.
     */
    private RecyclerView.OnItemTouchListener touchBlockingListener;

    /**
     * Programs offered in the list, in display order. A list position indexes this array both for
     * the row label and for the checkmark test, so with 4 entries positions run 0 to 3.
     */
    private SweelerRobotData.Program[] availablePrograms = {SweelerRobotData.Program.floor, SweelerRobotData.Program.walls, SweelerRobotData.Program.floorAndWalls, SweelerRobotData.Program.cyclingFloorAndWalls};

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sweeler_robot_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        // Without a device the activity finishes here, before localSweelerRobotData, the adapter
        // and the other views are assigned; only the toolbar and curves view are set up by then.
        if (device == null) {
            finish();
            return;
        }

        localSweelerRobotData = new SweelerRobotData();

        mEnteteTextView = findViewById(R.id.enteteTextView);
        String titre = getString(R.string.sweelerRobot);
        mEnteteTextView.setText(titre);

        mSendButton = findViewById(R.id.sendButton);
        // Sending goes through onClickTransmit, which disables the button and starts the
        // configuration write.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTransmit(v);
            }
        });

        // The toolbar arrow goes through onBackPressed so that its demo-device cleanup also runs.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cycleRadioGroup = findViewById(R.id.cycleRadioGroup);
        shortCycleButton = findViewById(R.id.shortCycleRadioButton);
        longCycleButton = findViewById(R.id.longCycleRadioButton);
        shortCycleButton.setText(getString(R.string.shortCycle1h));
        longCycleButton.setText(getString(R.string.longCycle2h));

        // localSweelerRobotData is already created by this point, which matters because the
        // adapter's section reads it and availablePrograms from this activity when rows are bound.
        recyclerViewAdapter = new SweelerRobotRecyclerViewAdapter((SweelerRobotActivity) mThisActivity);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));
        // drawDividerFor returns true for every view, so a divider is drawn under each row,
        // headers included.
        recyclerView.addItemDecoration(new SectionedRecyclerViewDividerItemDecoration(mThisActivity, ((LinearLayoutManager) recyclerView.getLayoutManager()).getOrientation()) {
            @Override
            public boolean drawDividerFor(View view, RecyclerView parent) {
                return true;
            }
        });

        cycleRadioGroupWrapper = findViewById(R.id.cycleRadioGroupWrapper);
        blueColorImageView = findViewById(R.id.blueColorImageView);
        purpleColorImageView = findViewById(R.id.purpleColorImageView);

        flashingYellowColorImageView = findViewById(R.id.flashingYellowColorImageView);
        steadyOnYellowColorImageView = findViewById(R.id.steadyOnYellowColorImageView);

        redColorImageView = findViewById(R.id.redColorImageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);

        // set color

        Drawable settingsDrawable = menu.findItem(R.id.item_settings).getIcon();
        // mutate gives this icon its own drawable state, so the colour filter does not tint other
        // users of the same resource.
        settingsDrawable.mutate();
        settingsDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.toolbar_items_color), PorterDuff.Mode.SRC_ATOP);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_settings) {
            onClickSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // For a demo pool the whole pool object is replaced by a new empty ConnectedPool.
        // Otherwise each device in the DataManager list that is flagged as demo is removed from
        // the current pool before the screen closes.
        if (connectedPool.isDemo()) {
            connectedPool = new ConnectedPool();
        }
        else {
            for (int i = 0; i < DataManager.getInstance().getDevicesList().size(); i++) {
                if (((Product) DataManager.getInstance().getDevicesList().get(i)).isDemo()) {
                    connectedPool.removeDevice((Product) DataManager.getInstance().getDevicesList().get(i));
                }
            }
        }

        super.onBackPressed();
    }

    private void onClickSettings() {
        Intent intent = new Intent(this, SweelerRobotPoolShapeSettingsActivity.class);
        // Opens the pool-shape settings screen with request code 4041, sliding in over this one.
        startActivityForResult(intent, 4041);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    ////////////////////////////////////////////////

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Bluetooth availability is checked before the cached data is read and the screen is
        // redrawn.
        ensureBleIsAvailable();

        // Decoding happens only when the first output has JSON. Otherwise the defaults of the
        // SweelerRobotData created in onCreate are kept. Index 0 assumes the cache holds at least
        // one output.
        if (DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON() != null)
            this.localSweelerRobotData.jsonDecode(DataManager.getInstance().getDeviceCache(device).outputs.get(0).getIpxDataJSON()); // retrieve initial data / update from remote

        // Every legend icon starts from the same round drawable, each fetched and mutated
        // separately so that its own colour filter and alpha don't leak into the others.
        Drawable blueDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);

        blueDrawable.mutate();
        blueDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorBlue), android.graphics.PorterDuff.Mode.SRC_ATOP);
        blueColorImageView.setImageDrawable(blueDrawable);

        Drawable purpleDrawable1 = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        purpleDrawable1.mutate();
        purpleDrawable1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorPurple), android.graphics.PorterDuff.Mode.SRC_ATOP);
        // The first frame is fully transparent, so the animation alternates 1000 ms invisible and
        // 1000 ms purple, a blink with a 2 second period.
        purpleDrawable1.setAlpha(0);

        AnimationDrawable purpleAnimationDrawable = new AnimationDrawable();

        purpleAnimationDrawable.addFrame(purpleDrawable1, 1000);

        Drawable purpleDrawable2 = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        purpleDrawable2.mutate();
        purpleDrawable2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorPurple), android.graphics.PorterDuff.Mode.SRC_ATOP);
        purpleAnimationDrawable.addFrame(purpleDrawable2, 1000);

        purpleColorImageView.setImageDrawable(purpleAnimationDrawable);

        Drawable yellowDrawable1 = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        yellowDrawable1.mutate();
        yellowDrawable1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorYellow), android.graphics.PorterDuff.Mode.SRC_ATOP);
        // Same invisible-then-visible pair as the purple icon, giving a yellow blink of 1000 ms
        // off and 1000 ms on.
        yellowDrawable1.setAlpha(0);

        AnimationDrawable yellowAnimationDrawable1 = new AnimationDrawable();

        yellowAnimationDrawable1.addFrame(yellowDrawable1, 1000);

        Drawable yellowDrawable2 = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        yellowDrawable2.mutate();
        yellowDrawable2.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorYellow), android.graphics.PorterDuff.Mode.SRC_ATOP);
        yellowAnimationDrawable1.addFrame(yellowDrawable2, 1000);
        flashingYellowColorImageView.setImageDrawable(yellowAnimationDrawable1);

        // The steady yellow icon gets the same colour with no animation, which sets it apart from
        // the flashing one.
        Drawable yellowDrawable3 = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        yellowDrawable3.mutate();
        yellowDrawable3.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorYellow), android.graphics.PorterDuff.Mode.SRC_ATOP);
        steadyOnYellowColorImageView.setImageDrawable(yellowDrawable3);

        Drawable redDrawable1 = ContextCompat.getDrawable(mThisActivity, R.drawable.button_round_clicked_red);
        redDrawable1.mutate();
        redDrawable1.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.sweelerRobotLedIndicatorRed), android.graphics.PorterDuff.Mode.SRC_ATOP);
        redColorImageView.setImageDrawable(redDrawable1);

        // One latch with a count of 1 is handed to both Worker threads and counted down once, only
        // after both threads have been started.
        CountDownLatch latch = new CountDownLatch(1);

        Thread purpleThread = new Thread(new Worker(latch, new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animation = (AnimationDrawable) purpleColorImageView.getDrawable();
                animation.start();
            }
        }));

        purpleThread.start();

        Thread yellowThread = new Thread(new Worker(latch, new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animation = (AnimationDrawable) flashingYellowColorImageView.getDrawable();
                animation.start();
            }
        }));

        yellowThread.start();

        latch.countDown();

        // Redraw last, so the controls show the values just decoded from the cache.
        updateUI();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();

        // Clearing the listener first means setChecked below cannot call updateRemote and updateUI
        // again from inside this redraw.
        cycleRadioGroup.setOnCheckedChangeListener(null);

        // Only 60 and 120 map to a button. Any other duration leaves the radio group as it already
        // was.
        switch (localSweelerRobotData.duration) {
            case 60:
                shortCycleButton.setChecked(true);
                break;
            case 120:
                longCycleButton.setChecked(true);
                break;
        }

        cycleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Short cycles are accepted only when the device's major software version is above
                // 1; otherwise the popup explains why and the duration is left as it is. Example:
                // with duration 120, tapping short on version 1 keeps 120, so the updateUI below
                // checks the long button again.
                switch(checkedId) {
                    case R.id.shortCycleRadioButton:
                        if (device.manufacturerData.getMajorVSoft() > 1)
                            localSweelerRobotData.duration = 60;
                        else
                            showFeatureUnavailablePopup();
                        break;
                    case R.id.longCycleRadioButton:
                        localSweelerRobotData.duration = 120;
                        break;
                }

                // Upload and redraw run after every change, including a refused short-cycle
                // choice.
                updateRemote();
                updateUI();
            }
        });

        // The adapter redraws its rows so the checkmark follows the current program.
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.update();

        updateSendButton();

        // limited access
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            shortCycleButton.setEnabled(false);
            longCycleButton.setEnabled(false);

            // disable interactions with recyclerview by consuming all touch events
            if (touchBlockingListener != null)
                recyclerView.removeOnItemTouchListener(touchBlockingListener);
            touchBlockingListener = new RecyclerView.OnItemTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    // Intercepting every event sends it to the empty onTouchEvent below, so rows
                    // get no clicks and the list does not scroll.
                    return true;
                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
            };
            recyclerView.addOnItemTouchListener(touchBlockingListener);
        }
    }

    /**
     * The OK button only closes the dialog. Its text colour is set after show because the dialog's
     * buttons exist only once it is shown.
     */
    public void showFeatureUnavailablePopup() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mThisActivity);
        builder1.setTitle(getString(R.string.featureUnavailable));
        builder1.setMessage(getString(R.string.yourRobotVersionIsNotCompatibleWithThisFeature));
        builder1.setPositiveButton(
                R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });

        AlertDialog alert11 = builder1.show();
        alert11.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Serialises the whole local settings object into a new JSON object and stores it as the first
     * output's data in the device cache. Then the cached module is sent to the server. Success and
     * failure both only redraw, so on failure the cache keeps the new values.
     */
    private void updateRemote() {
        JSONObject tmpJson = new JSONObject();
        localSweelerRobotData.jsonEncode(tmpJson);
        DataManager.getInstance().getDeviceCache(device).outputs.get(0).setIpxDataJSON(tmpJson);

        Networking.updateIJCModule(DataManager.getInstance().getDeviceCache(device), new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    @Override
    protected void handleDeviceUpdate(Product product) {
        // Events for other devices, or arriving while the screen is not resumed, are ignored. The
        // module-update popup is shown when DataManager holds a last device for this product and
        // hidden when it holds none.
        if (isResumed && device != null && device.equals(product)) {

            if (DataManager.getInstance().getLastDevice(product) != null)
                App.getInstance().showModuleUpdatePopup(mThisActivity);
            else
                App.getInstance().hideModuleUpdatePopup();

            updateUI();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected void configRequest() {
        // Busy stays on until a type 1 product event for this device turns it off.
        showBusy(true);
        device.writeConfiguration(DataManager.getInstance().getDeviceCache(device), null);
    }

    ////////////////////////////////////////////////////

    @Override
    public void onClickTransmit(View v) {

        // The send button is disabled at once so a second tap cannot start a second write, and any
        // pending status-detect runnable is dropped before the write begins.
        enableView(mSendButton, false);
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable);
        configRequest();
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected void updateSendButton()
    {
        // The button is visible whenever a device is set. It is enabled only when the device talks
        // over Bluetooth and has a Bluetooth device object.
        int visibility = (device != null) ? View.VISIBLE : View.INVISIBLE;
        mSendButton.setVisibility(visibility);

        if (visibility == View.VISIBLE) {

            if ((device == null) || !device.communicationData.isByBluetooth() || (device.communicationData.getBluetoothDevice() == null)) {
                enableView(mSendButton, false);
            }
            else {
                enableView(mSendButton, true);
            }
        }

        // hide send button when access is limited
        if (Boolean.TRUE.equals(connectedPool.getLimitedAccess())) {
            mSendButton.setVisibility(View.INVISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onProductEvent(ProductEvent event)
    {
        // Only events for this screen's device, received while resumed, are handled. Types other
        // than 1, 4 and 6 are ignored.
        if (!isResumed || (event.product == null) || !event.product.equals(device)) {
            return;
        }

        switch (event.type) {
            case 1:
                // Clears the busy state set by configRequest. A "timeout" key in the event body
                // turns this into the write-timeout popup.
                showBusy(false);
                updateUI();
                if (event.body.containsKey("timeout")) {
                    showBleWriteTimeoutPopup();
                }
                break;
            case 4:

                // Type 4 shows the check popup with a sound and redraws, with no saving or upload.
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);

                updateUI();
                break;

            case 6: {

                // Type 6 does what type 4 does, and also saves the device locally and uploads it.
                // On success it reports the module and program data as sent; on failure it shows
                // the no-internet popup. Both paths redraw.
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, "");
                SoundPlayer.getInstance().playSound(true);

                // save locally
                DataManager.getInstance().saveProduct(device);

                // send updated (local) configurations to server
                Networking.updateIJCModule(device, new Runnable() {
                    @Override
                    public void run() {
                        Networking.IJCReportModuleDatasSent(device);
                        Networking.IJCReportProgramsDatasSent(device);
                        updateUI();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                        updateUI();
                    }
                });
            } break;
        }
    }

    ////////////////////////////////////////////////

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onBluetoothEvent(BluetoothEvent event)
    {
        // The superclass handler runs for every event, even while not resumed. After it, only a
        // type 1 event for this device redraws the screen.
        super.onBluetoothEvent(event);

        if (!isResumed) {
            return;
        }
        if ((event.product == null) || !event.product.equals(device)) {
            return;
        }

        switch (event.type) {
            case 1:
                updateUI();
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void showMsgBleTimeout1()
    {
        // Any info popup is hidden first so it does not sit over this dialog.
        if (App.getInstance().getInfoManager() != null) App.getInstance().getInfoManager().hide();

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.connexionimpossible);
        builder1.setMessage(getString(R.string.unableToConnectToYourRobotText));
        builder1.setNegativeButton(
                R.string.annuler,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        bleTimeoutStop();
                    }
                });

        builder1.setPositiveButton(R.string.word_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                bleTimeoutContinue();
            }
        });

        // The dialog cannot be dismissed by back or outside taps, so the user must pick between
        // bleTimeoutStop and bleTimeoutContinue.
        builder1.setCancelable(false);

        // Kept in the shared mContinueCancelAlertDialog field. The other two timeout dialogs
        // overwrite this same field.
        mContinueCancelAlertDialog = builder1.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    @Override
    protected void showMsgBleTimeout2()
    {
        // Unlike the first timeout dialog, this one offers no way to continue: OK can only call
        // bleTimeoutStop.
        if (App.getInstance().getInfoManager() != null) App.getInstance().getInfoManager().hide();

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.connexionimpossible);
        builder1.setMessage(R.string.unableToConnectToYourRobotText2);
        builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                bleTimeoutStop();
            }
        });

        builder1.setCancelable(false);

        mContinueCancelAlertDialog = builder1.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Shown from product event type 1 when its body holds a "timeout" key. Its only button calls
     * bleTimeoutStop.
     */
    protected void showBleWriteTimeoutPopup()
    {
        if (App.getInstance().getInfoManager() != null) App.getInstance().getInfoManager().hide();

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.connexionimpossible);
        builder1.setMessage(getString(R.string.sweelerRobotWriteError));
        builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                bleTimeoutStop();
            }
        });

        builder1.setCancelable(false);

        mContinueCancelAlertDialog = builder1.show();
        mContinueCancelAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Adapter holding a single section, keyed "0", with the cleaning program rows.
     */
    private class SweelerRobotRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        public SweelerRobotRecyclerViewAdapter(SweelerRobotActivity sweelerRobotActivity) {
            addSection(String.valueOf(0), new SweelerRobotActivity.CleaningProgramsSection(sweelerRobotActivity, getString(R.string.cleaningProgram), 0));
        }

        public void update() {
            // Notifies through the activity's recyclerViewAdapter field, which is the one instance
            // created in onCreate, so all rows are rebound.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A static nested class, so it keeps an explicit activity reference to read the program list
     * and the local settings and to call updateRemote and updateUI.
     */
    static class CleaningProgramsSection extends Section {

        SweelerRobotActivity activity;
        String title;
        int index;

        public CleaningProgramsSection(SweelerRobotActivity activity, String title, int index) {
            super(R.layout.custom_header, R.layout.pool_programming_listitem);

            this.activity = activity;
            this.title = title;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            // With a device the section shows one row per entry of availablePrograms (4). Without
            // one it shows 0 rows, leaving only the header.
            if (activity.device != null)
                return activity.availablePrograms.length;
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new CleaningProgramsSection.HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            CleaningProgramsSection.HeaderViewHolder headerHolder = (CleaningProgramsSection.HeaderViewHolder) holder;
            headerHolder.tvTitle.setText(this.title);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new CleaningProgramsSection.SweelerRobotModeViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final CleaningProgramsSection.SweelerRobotModeViewHolder itemHolder = (CleaningProgramsSection.SweelerRobotModeViewHolder) holder;

            // position is used directly as the index into availablePrograms, which holds for this
            // single section.
            itemHolder.tvTitle.setText(activity.availablePrograms[position].getStringRepresentation());

            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap selects the program, uploads the settings, and redraws; the redraw
                    // rebinds every row, which moves the checkmark to the tapped row.
                    activity.localSweelerRobotData.program = activity.availablePrograms[position];
                    activity.updateRemote();
                    activity.updateUI();
                }
            });

            // checkmark on the currently selected program
            itemHolder.ivAlert.setVisibility(activity.localSweelerRobotData.program == activity.availablePrograms[position] ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0; // only one type
        }

        /**
         * Header row holding only the section title.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView tvTitle;

            public HeaderViewHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tvTitle);
            }
        }

        /**
         * Reuses the generic list item layout. Its constructor hides the product image, status
         * text and switch, leaving a title and a checkmark.
         */
        class SweelerRobotModeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView ivProduct;
            private final ImageView ivAlert;
            private final TextView tvTitle;
            private final TextView tvStatus;
            private final Switch onOffSwitch;

            private final LinearLayout container;

            public SweelerRobotModeViewHolder(View v) {
                super(v);

                this.ivProduct = v.findViewById(R.id.productImageView);
                this.ivAlert = v.findViewById(R.id.alertImageView);
                this.tvTitle = v.findViewById(R.id.titleTextView);
                this.tvStatus = v.findViewById(R.id.infoTextView);
                this.onOffSwitch = v.findViewById(R.id.infoSwitch);

                this.container = v.findViewById(R.id.container);

                // The checkmark drawable is mutated before tinting so the primary colour applies
                // to this row's copy only.
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.checkmark);
                drawable.mutate();
                drawable.setColorFilter(ContextCompat.getColor(activity, R.color.primary), android.graphics.PorterDuff.Mode.SRC_ATOP);

                ivAlert.setImageDrawable(drawable);

                ivProduct.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                onOffSwitch.setVisibility(View.GONE);

                // Hidden at first; onBindItemViewHolder shows it again for the selected program.
                ivAlert.setVisibility(View.GONE);
            }
        }
    }
}
