/*
 * Lets the user test a device's radio link to its parent relay and unpair the device from that
 * relay. onCreate resolves the device from a saved or intent serial number, or else uses the
 * inherited one, and finishes if none is found. A test click sets status to testing, starts the
 * ripple and a 10-second progress sweep, and calls testLora. The answers come back as
 * ProductEvents on the main thread; they set testResult, end the busy state and call updateUI to
 * redraw. The unpair link and the forced-unpair popup send dissociation commands, whose answer
 * either closes the screen or shows the popup.
 */
package fr.welmevio.connectedpool.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.ProductEvent;
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.CustomRipple;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.SoundPlayer;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoraSignalStrengthTestActivity extends WFBLActivity {

    private CurvesView curvesView;
    private ImageView parentImageView;
    private TextView infoTextView;
    private LinearLayout resultLinearLayout;
    private TextView testResultTextView;
    private TextView testResultInfoTextView;
    private ImageView testResultImageView;
    private LinearLayout testResultLinearLayout;
    private TextView startTextView;
    private TextView unpairTextView;
    private LinearLayout topInfoLayout;
    private ImageView buttonBackground;
    private CustomRipple rippleBackground;
    private ProgressBar mProgress;

    /**
     * Serial used to look the device up in DataManager. It is saved in onSaveInstanceState so a
     * recreated activity finds the same device.
     */
    private String deviceSerialNumber;
    private Product device;
    private CommandeAssociation mAssociationToDo = new CommandeAssociation();

    /**
     * Holds empty, testing or unpairing. showBusy picks its branch by this value, so it must be
     * set before each showBusy(true) call.
     */
    private String status = "";

    /**
     * Holds empty, success or timeout. updateUI shows the result panel only when it is non-empty
     * and colours it green only for success.
     */
    private String testResult;

    private ObjectAnimator progressAnimation;
    /**
     * True from the first showBusy(true) of a test until the progress sweep has finished, so
     * repeated busy calls don't restart the ripple or the sweep.
     */
    private boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lora_signal_strength_test);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoraSignalStrengthTestActivity.this.onBackPressed();
            }
        });

        curvesView = (CurvesView)findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        topInfoLayout = (LinearLayout) findViewById(R.id.topInfoLayout);

        // A saved serial wins over the intent extra. When neither gives a non-empty serial, the
        // device inherited from the base class is used instead.
        if(savedInstanceState != null)
        {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        }
        else
        {
            if(getIntent() != null)
                deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        }

        if(deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        }
        else
            device = super.device;

        if(device == null) {
            finish();
            return;
        }

        // The enable checks in showBusy read this online flag, so the unpair link and the test
        // button start out enabled.
        device.communicationData.setOnline();

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.remoteAccess);

        parentImageView = (ImageView) findViewById(R.id.parentImageView);
        infoTextView = (TextView) findViewById(R.id.infoTextView);
        testResultTextView = (TextView) findViewById(R.id.testResultTextView);
        testResultInfoTextView = (TextView) findViewById(R.id.testResultInfoTextView);
        testResultImageView = (ImageView) findViewById(R.id.testResultImageView);

        testResultTextView.setText(getString(R.string.noConnectionEstablished));
        testResultInfoTextView.setText(getString(R.string.yourDeviceCantReachItsRelay));

        resultLinearLayout = (LinearLayout) findViewById(R.id.resultLinearLayout);
        testResultLinearLayout = (LinearLayout) findViewById(R.id.testResultLinearLayout);
        startTextView = (TextView) findViewById(R.id.startTextView);
        unpairTextView = (TextView) findViewById(R.id.unpairTextView);
        unpairTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUnpair();
            }
        });

        buttonBackground = (ImageView) findViewById(R.id.testButtonBackground);
        buttonBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickTestButton(view);
            }
        });

        rippleBackground=(CustomRipple)findViewById(R.id.content);

        mProgress = (ProgressBar) findViewById(R.id.progress);
        // Max and duration are both 10000, so progress roughly tracks elapsed milliseconds. With
        // the accelerate-decelerate curve the bar is at exactly 5000 at 5000 ms, lagging behind
        // time before that point and leading after it.
        mProgress.setMax(10000);
        progressAnimation = ObjectAnimator.ofInt(mProgress, "progress", 0,10000);
        progressAnimation.setDuration(10000);
        progressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        // An empty result keeps the result panel invisible until a test answer arrives.
        testResult = "";
        resultLinearLayout.setAlpha(0f);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    private void onClickUnpair() {
        status = "unpairing";
        showBusy(true);
        //Lance la dissociation
        mAssociationToDo = new CommandeAssociation();
        // A non-forced dissociation; the forced variant is only sent from the failure popup.
        mAssociationToDo.mbAssociation = false;
        mAssociationToDo.mForced = false;
        device.dissociation(mAssociationToDo);
    }

    private void onClickTestButton(View view) {
        status = "testing";
        showBusy(true);
        // The start hint and any previous result are hidden while the test runs; updateUI fades
        // the hint back in.
        startTextView.setAlpha(0f);
        resultLinearLayout.setAlpha(0f);
        // Tests against the serial of the current pool's gateway, taken from the inherited
        // connectedPool rather than from the device's recorded parent serial.
        device.testLora(connectedPool.getGateway().manufacturerData.getSN());
    }

    /**
     * While testing, busy drives the ripple and the progress sweep; any other status falls back to
     * the base busy handling. Whenever busy ends, the unpair link and the test button are enabled
     * only if the device is online.
     */
    @Override
    protected void showBusy(boolean busy) {
        if(status.equals("testing")) {
            if(busy) {
                unpairTextView.setEnabled(false);
                buttonBackground.setEnabled(false);

                // Guarded by running, so a second busy call during a test doesn't restart the
                // sweep from zero.
                if(!running) {
                    running = true;

                    if(!rippleBackground.isRippleAnimationRunning())
                        rippleBackground.startRippleAnimation();
                    if(!progressAnimation.isRunning()) {
                        mProgress.setProgress(0);
                        mProgress.setVisibility(View.VISIBLE);
                        progressAnimation.start();
                    }
                }
            } else {
                rippleBackground.stopRippleAnimation();
                // If the sweep is still going, the bar is hidden and the controls re-enabled only
                // when it ends, so even a quick answer shows the full 10-second sweep.
                if(progressAnimation.isRunning()) {
                    progressAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mProgress.setVisibility(View.INVISIBLE);
                            running = false;

                            unpairTextView.setEnabled(device.communicationData.isOnline());
                            buttonBackground.setEnabled(device.communicationData.isOnline());
                            // The listener removes itself and any others after firing, so
                            // listeners don't pile up across tests on this one reused animator.
                            progressAnimation.removeAllListeners();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
                else {
                    // The sweep is already over, so the bar is hidden and the controls updated at
                    // once.
                    mProgress.setVisibility(View.INVISIBLE);
                    running = false;
                    unpairTextView.setEnabled(device.communicationData.isOnline());
                    buttonBackground.setEnabled(device.communicationData.isOnline());
                }
            }
        } else {
            // Any non-testing status clears running, so a later test can start its animations
            // again.
            running = false;
            super.showBusy(busy);

            if(device.communicationData.isOnline()) {
                unpairTextView.setEnabled(true);
                buttonBackground.setEnabled(true);
            } else {
                unpairTextView.setEnabled(false);
                buttonBackground.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();

        rippleBackground.stopRippleAnimation();
    }

    @Override
    protected void updateUI() {
        super.updateUI();

        Product parentGateway = null;
        // Iterates a shallow clone of the shared device list, so changes to that list during the
        // loop don't affect the iteration. The match is the device whose serial equals this
        // device's parent serial.
        for(Product pool : (ArrayList<Product>) DataManager.getInstance().getDevicesList().clone())
            if (pool.manufacturerData.getSN().equals(device.generalData.getParentSN())) {
                parentGateway = pool;
                break;
            }

        if(parentGateway != null) {
            infoTextView.setText(Html.fromHtml(getString(R.string.yourDeviceIsAssociatedWith, "<b>" + parentGateway.generalData.getName() + "</b>")));
        }
        else
        {
            // With no match in the list, users with maintenance rights see characters 6 to 11 of
            // the parent serial; for example, a 12-character serial ABCDEF123456 shows 123456. The
            // length check of at least 12 keeps substring in range.
            if((new User(App.getInstance().getUserJSON())).getHasMaintenanceRights() && device.generalData.getParentSN() != null && device.generalData.getParentSN().length() >= 12)
                infoTextView.setText(Html.fromHtml(getString(R.string.yourDeviceIsAssociatedWith, "<b>" + device.generalData.getParentSN().substring(6, 12) + "</b>")));
            else
                infoTextView.setText(getString(R.string.yourDeviceIsAssociatedWithAnUnknownRelay));
        }

        Drawable drawable = ContextCompat.getDrawable(mThisActivity, R.drawable.gateway_picto);
        // mutate gives this drawable its own state, so the colour filter doesn't tint other uses
        // of the same resource.
        drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        parentImageView.setImageDrawable(drawable);

        // Success tints the text, icon and frame green; any other non-empty result, such as
        // timeout, tints them red.
        if(!testResult.isEmpty()) {
            if(testResult.equals("success")) {
                testResultTextView.setText(getString(R.string.connectionEstablished));
                testResultInfoTextView.setText(getString(R.string.theCommunicationWithYourRelayIsWorkingProperly));

                testResultTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_green));

                testResultImageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
                testResultLinearLayout.getBackground().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_green), PorterDuff.Mode.SRC_ATOP);
            } else {
                testResultTextView.setText(getString(R.string.noConnectionEstablished));
                testResultInfoTextView.setText(getString(R.string.yourDeviceCantReachItsRelay));

                testResultTextView.setTextColor(ContextCompat.getColor(mThisActivity, R.color.item_red));

                testResultImageView.getDrawable().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
                testResultLinearLayout.getBackground().mutate().setColorFilter(ContextCompat.getColor(mThisActivity, R.color.item_red), PorterDuff.Mode.SRC_ATOP);
            }

            // Both branches fade over one second, so calling updateUI repeatedly only re-targets
            // the fade.
            resultLinearLayout.animate().alpha(1f).setDuration(1000);
        } else
            resultLinearLayout.animate().alpha(0f).setDuration(1000);

        startTextView.animate().alpha(1f).setDuration(1000);
    }

    /**
     * Events are dropped while the activity isn't resumed or when they concern another product.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProductEvent(final ProductEvent productEvent) {
        if (!isResumed)
            return;

        if (productEvent.product == null || !productEvent.product.equals(device))
            return;

        switch (productEvent.type) {
            // Type 1 ends the busy state with the failure sound and clears any shown result.
            case 1:
                showBusy(false);
                SoundPlayer.getInstance().playSound(false);
                testResult = "";
                updateUI();
                break;
            case 4:
                // Type 4 carries two booleans. If paired is set, the result is success. If only
                // ping is set, the success sound plays and an association command for the recorded
                // parent serial is sent while the busy state stays on, so a later event has to end
                // it. If neither is set, the result is timeout.
                boolean ping = productEvent.body.getBoolean("ping");
                boolean paired = productEvent.body.getBoolean("paired");

                if(paired) {
                    testResult = "success";
                    showBusy(false);
                    // A successful test also records the current time as the last radio
                    // communication.
                    device.communicationData.setLastRadioCommunication(WFBLUtils.getTimeRepresentation());
                } else {
                    if(ping) {
                        SoundPlayer.getInstance().playSound(true);

                        CommandeAssociation associationToDo = new CommandeAssociation();
                        associationToDo.mbAssociation = true;
                        associationToDo.mTblAssocieDissocie.add(device.generalData.getParentSN());
                        device.association(associationToDo);
                    } else {
                        SoundPlayer.getInstance().playSound(false);
                        testResult = "timeout";
                        showBusy(false);
                    }
                }
                updateUI();
                break;
            case 6:
                // Type 6 follows a dissociation. An empty parent serial closes the screen;
                // otherwise the busy state ends and the popup offers a forced retry.
                if(device.generalData.getParentSN().isEmpty()) {
                    SoundPlayer.getInstance().playSound(true);
                    finish();
                } else {
                    showBusy(false);
                    showUnpairingFailPopup();
                }
                break;
        }
    }

    /**
     * Offers a forced dissociation after the parent serial stayed set; cancel does nothing.
     */
    private void showUnpairingFailPopup() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mThisActivity);

        builder.setMessage(getString(R.string.unpairingFailMessage));
        builder.setPositiveButton(R.string.dissociate, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                status = "unpairing";
                showBusy(true);
                //Lance la dissociation
                mAssociationToDo = new CommandeAssociation();
                mAssociationToDo.mbAssociation = false;
                // Forced this time, unlike the dissociation sent by onClickUnpair.
                mAssociationToDo.mForced = true;
                device.dissociation(mAssociationToDo);
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog AlertEditNamePopup = builder.show();
        // Button colours are set after show(), since getButton only returns the buttons once the
        // dialog has been shown.
        AlertEditNamePopup.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        AlertEditNamePopup.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }
}
