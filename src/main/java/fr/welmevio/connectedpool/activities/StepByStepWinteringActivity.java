/*
 * Runs a step-by-step wintering flow for one connected pool device, one step per screen. Each step
 * in an ordered list holds a title, an image, an optional animation and an action. The action
 * decides the controls: Start, IgnoreWintering and WinteringTypeChoice steps show two answer rows
 * in the RecyclerView and hide the button, while Next, Winter and End steps show the button.
 * Answers to the first question append the rest of the steps for the device type, and every screen
 * change goes through updateUI, which reads the current step index. Winter steps send the chosen
 * wintering type to the server, then refresh the pool status before moving on.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.GeneralData;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import me.grantland.widget.AutofitTextView;

/**
 * Holds the step list and the current index; the answer section and the button listener both read
 * and advance these two fields.
 */
public class StepByStepWinteringActivity extends WFBLActivity {

    /**
     * Index 0 is always the Start question built in onCreate; handleAnwerClick appends the
     * following steps, and the list is not saved across recreation.
     */
    private ArrayList<WinteringStep> winteringSteps;
    private Button button;
    private AutofitTextView titleTextView;
    private LottieAnimationView imageView;
    private RecyclerView recyclerView;
    private WinteringRecyclerViewAdapter recyclerViewAdapter;
    private Product device;
    private String deviceSerialNumber;
    /**
     * Position of the shown step in winteringSteps, read by updateUI, the button listener,
     * handleAnwerClick and AnswersSection; package-private so the static nested section can read
     * it through its activity reference.
     */
    int step;
    private CurvesView curvesView;
    /**
     * Sent with the Winter request; handleAnwerClick overwrites it with full, pH_redox or ignore
     * depending on the device and the user's answers.
     */
    private GeneralData.WinteringType winteringType = GeneralData.WinteringType.full;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_wintering );

        titleTextView = findViewById( R.id.titleTextView );

        imageView = findViewById( R.id.imageView );
        // Lottie compositions loaded in updateUI loop forever until the next step cancels them.
        imageView.setRepeatCount(LottieDrawable.INFINITE);

        button = findViewById( R.id.button );

        recyclerView = findViewById( R.id.recyclerView );

        // A restored instance takes the serial number from the saved bundle; otherwise it comes
        // from the launching intent's extras.
        if ( savedInstanceState != null )
        {
            deviceSerialNumber = savedInstanceState.getString( "deviceSerialNumber" );
            // A non-empty serial is looked up in DataManager; a null or empty serial falls back to
            // the device already held by the parent activity, and an unresolved device closes the
            // screen.
            device = ( deviceSerialNumber != null && !deviceSerialNumber.isEmpty() ) ? DataManager.getInstance().getDevice( deviceSerialNumber ) : super.device;
            if ( device == null )
            {
                finish();
                return;
            }
        }
        else if ( getIntent() != null && getIntent().getExtras() != null )
        {
            deviceSerialNumber = getIntent().getStringExtra( "deviceSerialNumber" );
            device = ( deviceSerialNumber != null && !deviceSerialNumber.isEmpty() ) ? DataManager.getInstance().getDevice( deviceSerialNumber ) : super.device;
            if ( device == null )
            {
                finish();
                return;
            }
        }

        // The first step joins two strings with a newline, names the device type and asks whether
        // to winter it; no image and no animation.
        winteringSteps = new ArrayList<>();
        winteringSteps.add( new WinteringStep( String.format( "%s\n%s", getString( R.string.itIsTimeToWinterYourX, Product.getDisplayName( device.manufacturerData.getType() ) ),
                getString( R.string.doYouWantToWinterIt ) ), 0, 0, WinteringStep.Action.Start ) );

        // Every flow starts on the Start question; onResume then draws it through updateUI.
        step = 0;

        // Handles only the button actions; the question actions are answered through the list
        // rows, and updateUI hides the button for them.
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                switch ( winteringSteps.get( step ).action ) {
                    // Shows the busy state until the server call and the status refresh both
                    // finish, so the request cannot be sent twice from the same step.
                    case Winter:
                        showBusy( true );
                        // Marks the module as wintered with the current winteringType; the first
                        // Runnable runs on success and the second on failure.
                        Networking.setModuleWinteringState( device, true, winteringType, new Runnable() {
                            @Override
                            public void run()
                            {
                                // Refreshes the pool status so the app sees the new state; success
                                // and failure both clear the busy state and go to the next step,
                                // because the wintering request itself already succeeded.
                                Networking.getConnectedPoolStatus( connectedPool, new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showBusy( false );
                                        step++;
                                        updateUI();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showBusy( false );
                                        step++;
                                        updateUI();
                                    }
                                } );
                            }
                        }, new Runnable() {
                            // On a failed wintering request the step index stays the same, so the
                            // user sees an error popup and can press the button again.
                            @Override
                            public void run()
                            {
                                showBusy( false );
                                App.getInstance().getInfoManager().showPopupCross( mThisActivity, mThisActivity.getString( R.string.errorInternetNotAvailable ) );
                            }
                        } );

                        break;
                    // The End step closes the activity; there is nothing after it.
                    case End:
                        finish();
                        break;
                    // Plain instruction steps just move forward; the list already holds the next
                    // step.
                    case Next:
                        step++;
                        updateUI();
                        break;
                }
            }
        } );

        // The adapter has no data of its own; its section reads the activity's current step each
        // time the list is redrawn.
        recyclerViewAdapter = new WinteringRecyclerViewAdapter( (StepByStepWinteringActivity) mThisActivity );
        recyclerView.setAdapter( recyclerViewAdapter );
        recyclerView.setLayoutManager( new LinearLayoutManager( mThisActivity ) );

        // Inherited flag, cleared when the screen is created.
        mWarningTold = false;

        // Toolbar management
        final Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        if ( getSupportActionBar() != null )
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            getSupportActionBar().setDisplayShowHomeEnabled( true );
        }

        // Blue curved decoration under the toolbar, drawn in the reversed toolbar style.
        curvesView = findViewById( R.id.blueCurves );
        curvesView.setType( CurvesView.CurvesType.toolbar_blue_reversed );

        mEnteteTextView = findViewById( R.id.enteteTextView );

        // The toolbar's up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view )
            {
                onBackPressed();
            }
        } );

        // Sets the header text once; updateUI later replaces it with the wintering string.
        initGUID();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Only the serial number survives recreation; the step list and the index are rebuilt, so
        // a recreated screen starts again at the Start question.
        outState.putString( "deviceSerialNumber", deviceSerialNumber );
    }

    @Override
    protected void initGUID()
    {
        // Looks up the header view again, because it is called from onCreate after the field was
        // already set there.
        mEnteteTextView = findViewById( R.id.enteteTextView );
        mEnteteTextView.setText( getString( R.string.calibrate ) );
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume redraws the current step, including the first display after onCreate.
        updateUI();
    }

    @Override
    protected void updateUI()
    {
        super.updateUI();

        // Sets the header text on each redraw, replacing the one set in initGUID.
        mEnteteTextView.setText( getString( R.string.wintering ) );

        // Fades the title out, swaps in the current step's text at the midpoint, then fades it
        // back in.
        animatedChange( mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run()
            {
                titleTextView.setText( winteringSteps.get( step ).title );
            }
        } );

        animatedChange( mThisActivity, imageView, new Runnable() {
            @Override
            public void run()
            {
                // Stops any looping animation and clears the old drawable, so a step with no image
                // shows an empty view.
                imageView.cancelAnimation();
                imageView.setImageDrawable( null );
                // Lottie takes priority over the static image; with every step built here passing
                // 0 as the animation id, the bitmap branch is the one used when an image id is
                // set.
                if ( winteringSteps.get( step ).lottieAnimationId != 0 )
                {
                    // The raw resource is read as a zip archive; the composition arrives
                    // asynchronously and plays only once it is loaded.
                    LottieCompositionFactory.fromZipStream( new ZipInputStream( getResources().openRawResource( winteringSteps.get( step ).lottieAnimationId ) ), null )
                            .addListener( new LottieListener<LottieComposition>() {
                                @Override
                                public void onResult( LottieComposition result )
                                {
                                    imageView.setComposition( result );
                                    imageView.playAnimation();
                                }
                            } );
                }
                else if ( winteringSteps.get( step ).image != 0 )
                    imageView.setImageBitmap( Utilitaires.decodeSampledBitmapFromResource( getResources(), winteringSteps.get( step ).image, imageView.getWidth(), imageView.getHeight() ) );
            }
        } );

        // Notifies the list after the fade-out so the answer rows change while hidden; their count
        // depends on the step's action.
        animatedChange( mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run()
            {
                recyclerViewAdapter.update();
            }
        } );

        // Runs at once, not at the fade midpoint: the question actions hide and disable the button
        // because their answers come from the list rows, and the other three actions label and
        // enable it.
        switch ( winteringSteps.get( step ).action ) {
            case IgnoreWintering:
            case WinteringTypeChoice:
            case Start:
                enableView( button, false );
                button.setVisibility( View.GONE );
                break;
            case Winter:
                button.setText( getString( R.string.iWinterMyX, Product.getDisplayName( device.manufacturerData.getType() ) ) );
                enableView( button, true );
                button.setVisibility( View.VISIBLE );
                break;
            case Next:
                button.setText( getString( R.string.next ) );
                enableView( button, true );
                button.setVisibility( View.VISIBLE );
                break;
            case End:
                button.setText( getString( R.string.done ) );
                enableView( button, true );
                button.setVisibility( View.VISIBLE );
                break;
        }
    }

    /**
     * Fades the view out, runs the content change when the fade-out ends, then fades the view back
     * in; the three calls in updateUI run side by side on their own views.
     */
    public static void animatedChange( final Context context, final View view, final Runnable runnable )
    {
        final Animation animationOut = AnimationUtils.loadAnimation( context, R.anim.fade_out );
        final Animation animationIn = AnimationUtils.loadAnimation( context, R.anim.fade_in );
        animationOut.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart( Animation animation )
            {

            }

            @Override
            public void onAnimationEnd( Animation animation )
            {
                // The change runs while the view is fully faded, so the user never sees the old
                // and new content switch.
                runnable.run();
                animationIn.setAnimationListener( new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart( Animation animation )
                    {

                    }

                    @Override
                    public void onAnimationEnd( Animation animation )
                    {

                    }

                    @Override
                    public void onAnimationRepeat( Animation animation )
                    {

                    }
                } );
                // The fade-in listener is empty; nothing waits for the view to reappear.
                view.startAnimation( animationIn );
            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {

            }
        } );
        // Starting the fade-out triggers the whole sequence; the Runnable runs later on the UI
        // thread, not during this call.
        view.startAnimation( animationOut );
    }

    /**
     * Called by an answer row with its position: 0 is the first label (yes, ignore or passive) and
     * 1 the second (no, cancel or active). The current step's action decides how the answer is
     * read. Steps are appended before step is advanced, so the new index points at the first
     * appended step.
     */
    public void handleAnwerClick( int answer )
    {
        // Only the three question actions are handled; the button actions never reach here because
        // their steps show no answer rows.
        switch ( winteringSteps.get( step ).action ) {
            case Start:
                switch ( answer ) {
                    case 0:
                        // Answer yes picks the step sequence from the manufacturer type code; the
                        // codes are grouped by the existing comments as probe analyzers and
                        // floating analyzers.
                        switch ( device.manufacturerData.getType() ) {
                            // analyzers with pH and ORP probes
                            case 25:
                            case 47:
                                // A pool controller whose first input is an external PT100
                                // thermometer gets pH/ORP-only wintering, with a single
                                // confirmation step that is itself the Winter step.
                                if ( connectedPool.getPoolController() != null &&
                                        connectedPool.getPoolController().inputsData.mInputs[0].getType() == Input.SensorType.thermometer_PT100_external )
                                {
                                    winteringType = GeneralData.WinteringType.pH_redox;
                                    winteringSteps.add( new WinteringStep( getString( R.string.youAreAboutToWinterYourXYouWillNoLongerReceivePHAndORPMeasurementsWhileYourProductIsWintered,
                                            Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Winter ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.doneYourXIsWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                                }
                                else
                                {
                                    winteringType = GeneralData.WinteringType.full;
                                    // Full wintering for probe analyzers appends nine steps:
                                    // indices 1 to 7 are Next instructions, index 8 is the Winter
                                    // step and index 9 is End.
                                    winteringSteps.add( new WinteringStep( getString( R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered,
                                            Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.disconnectThePowerSupplyFromYourAnalyzer ), 0, R.drawable.unplug, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.openTheFrontHoodOfYourAnalyzer ), 0, R.drawable.open_the_front_hood, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.disconnectTheConnectorsOfThePHAndORPProbes ), 0, R.drawable.disconnect_the_probes_connectors, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.closeTheFrontHoodOfYourAnalyzer ), 0, R.drawable.close_the_front_hood, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.removeThePHAndORPProbesFromTheirHolder ), 0, R.drawable.remove_the_probes_from_their_holder, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.closeTheProbeHoldersUsingTheWinteringPlugs ), 0, R.drawable.close_probe_holders_with_plugs, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.soakTheProbesInAGlassOfWaterAndStoreThemAwayFromFrostInACoolDryPlace ), 0, R.drawable.soak_the_probes_in_a_glass_of_water, WinteringStep.Action.Winter ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.doneYourXIsWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                                }
                                break;
                            // floating analyzers
                            case 55:
                            case 148:
                                // Same test as the probe analyzers; the floating pH/ORP path
                                // appends four steps, with Winter at index 3 and End at index 4.
                                if ( connectedPool.getPoolController() != null &&
                                        connectedPool.getPoolController().inputsData.mInputs[0].getType() == Input.SensorType.thermometer_PT100_external )
                                {
                                    winteringType = GeneralData.WinteringType.pH_redox;
                                    winteringSteps.add( new WinteringStep( getString( R.string.youAreAboutToWinterYourXYouWillNoLongerReceivePHAndORPMeasurementsWhileYourProductIsWintered,
                                            Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.takeYourAnalyzerOutOfTheWater ), 0, R.drawable.float_out_of_the_water, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.placeYourAnalyzerInYourPoolsSkimmer ), 0, R.drawable.place_the_float_in_the_skimmer, WinteringStep.Action.Winter ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.doneYourXIsWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                                }
                                else
                                {
                                    // Full wintering for floating analyzers appends eleven steps:
                                    // indices 1 to 9 are Next, index 10 is Winter and index 11 is
                                    // End.
                                    winteringType = GeneralData.WinteringType.full;
                                    winteringSteps.add( new WinteringStep( getString( R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered,
                                            Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.takeYourAnalyzerOutOfTheWater ), 0, R.drawable.float_out_of_the_water, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.unscrewTheCoverOfTheFloatingAnalyzer ), 0, R.drawable.open_the_float, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.takeTheBatteriesOutOfTheHolder ), 0, R.drawable.install_batteries, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.screwTheCoverOfTheFloatingAnalyzer ), 0, R.drawable.close_the_float, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.unclipTheBottomOfTheFloatingAnalyzer ), 0, R.drawable.unclip_the_bottom_of_the_float, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.fillTheSensorsStorageCapWithWaterFromYourPool ), 0, R.drawable.fill_the_cap, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.screwTheCapOnTheProbe ), 0, R.drawable.screw_the_cap_on_the_probe, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.clipTheBottomOfTheFloatingAnalyzer ), 0, R.drawable.clip_the_bottom_of_the_float, WinteringStep.Action.Next ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.storeYourXAwayFromFrostInACoolDryPlace, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Winter ) );
                                    winteringSteps.add( new WinteringStep( getString( R.string.doneYourXIsWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                                }
                                break;
                        }
                        break;
                    // Answer no sets the ignore type and appends a confirmation question followed
                    // by an End step.
                    case 1:
                        // ignore wintering
                        winteringType = GeneralData.WinteringType.ignore;
                        winteringSteps.add( new WinteringStep( String.format( "%s\n%s", getString( R.string.ifYourPoolIsNotProtectedAgainstFreezingWeRecommendThatYouWinterYourX, Product.getDisplayName( device.manufacturerData.getType() ) ),
                                getString( R.string.areYouSureYouWantToIgnoreWintering ) ), 0, 0, WinteringStep.Action.IgnoreWintering ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.notedYourXWillNotBeWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                        break;
                    // Any other answer value leaves the list and the index unchanged.
                    default:
                        return;
                }
                // Moves to index 1, the first appended step, and redraws.
                step++;
                updateUI();
                break;
            case IgnoreWintering:
                switch ( answer ) {
                    case 0:
                        // ignore wintering
                        showBusy( true );
                        // Confirming the ignore still sends the wintering request, carrying the
                        // ignore type set when the Start question was answered; the refresh and
                        // error handling match the Winter button.
                        Networking.setModuleWinteringState( device, true, winteringType, new Runnable() {
                            @Override
                            public void run()
                            {
                                Networking.getConnectedPoolStatus( connectedPool, new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showBusy( false );
                                        step++;
                                        updateUI();
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        showBusy( false );
                                        step++;
                                        updateUI();
                                    }
                                } );
                            }
                        }, new Runnable() {
                            @Override
                            public void run()
                            {
                                showBusy( false );
                                App.getInstance().getInfoManager().showPopupCross( mThisActivity, mThisActivity.getString( R.string.errorInternetNotAvailable ) );
                            }
                        } );
                        break;
                    case 1:
                        // keep wintering
                        step = 0;
                        // Cancelling sets the index back to the Start question and removes the
                        // steps listed from index 1 to the end, so answering Start again appends a
                        // fresh sequence.
                        winteringSteps.removeAll( winteringSteps.subList( 1, winteringSteps.size() ) );
                        updateUI();
                        break;
                }
                break;
            case WinteringTypeChoice:
                switch ( answer ) {
                    case 0:
                        // Answer 0 (passive) selects full wintering with the same nine-step probe
                        // sequence as the Start path.
                        winteringType = GeneralData.WinteringType.full;
                        winteringSteps.add( new WinteringStep( getString( R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered,
                                Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Next ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.disconnectThePowerSupplyFromYourAnalyzer ), 0, R.drawable.unplug, WinteringStep.Action.Next ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.openTheFrontHoodOfYourAnalyzer ), 0, R.drawable.open_the_front_hood, WinteringStep.Action.Next ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.disconnectTheConnectorsOfThePHAndORPProbes ), 0, R.drawable.disconnect_the_probes_connectors, WinteringStep.Action.Next ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.closeTheFrontHoodOfYourAnalyzer ), 0, R.drawable.close_the_front_hood, WinteringStep.Action.Next ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.removeThePHAndORPProbesFromTheirHolder ), 0, R.drawable.remove_the_probes_from_their_holder, WinteringStep.Action.Next ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.closeTheProbeHoldersUsingTheWinteringPlugs ), 0, R.drawable.close_probe_holders_with_plugs, WinteringStep.Action.Next ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.soakTheProbesInAGlassOfWaterAndStoreThemAwayFromFrostInACoolDryPlace ), 0, R.drawable.soak_the_probes_in_a_glass_of_water, WinteringStep.Action.Winter ) );
                        winteringSteps.add( new WinteringStep( getString( R.string.doneYourXIsWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                        break;
                    case 1:
                        // Answer 1 (active) selects pH/ORP wintering; the external PT100 test
                        // picks between a direct Winter step and a three-step sequence.
                        winteringType = GeneralData.WinteringType.pH_redox;
                        if ( connectedPool.getPoolController() != null &&
                                connectedPool.getPoolController().inputsData.mInputs[0].getType() == Input.SensorType.thermometer_PT100_external )
                        {
                            winteringSteps.add( new WinteringStep( getString( R.string.youAreAboutToWinterYourXYouWillNoLongerReceivePHAndORPMeasurementsWhileYourProductIsWintered,
                                    Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Winter ) );
                            winteringSteps.add( new WinteringStep( getString( R.string.doneYourXIsWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                        }
                        else
                        {
                            // Without the thermometer, the path shows the full-wintering warning,
                            // then an unplug step that is itself the Winter step, then End, while
                            // the type sent stays pH_redox.
                            winteringSteps.add( new WinteringStep( getString( R.string.youAreAboutToWinterYourXYouWillNoLongerReceiveMeasurementsOrTreatmentAlertsWhileYourProductIsWintered,
                                    Product.getDisplayName( device.manufacturerData.getType() ) ), 0, 0, WinteringStep.Action.Next ) );
                            winteringSteps.add( new WinteringStep( getString( R.string.disconnectThePowerSupplyFromYourAnalyzer ), 0, R.drawable.unplug, WinteringStep.Action.Winter ) );
                            winteringSteps.add( new WinteringStep( getString( R.string.doneYourXIsWintered, Product.getDisplayName( device.manufacturerData.getType() ) ), 0, R.drawable.congratulations, WinteringStep.Action.End ) );
                        }
                        break;
                    default:
                        return;
                }
                // Reached only by answers 0 and 1; the default case returns before this.
                step++;
                updateUI();
                break;
        }
    }

    /**
     * One screen of the flow: a title, a Lottie resource id, a drawable id and the action that
     * decides the button or answers; an id of 0 means none.
     */
    static class WinteringStep {

        public enum Action {
            Next,
            End,
            Winter,
            Start,
            IgnoreWintering,
            WinteringTypeChoice
        }

        /**
         * Builds a step with no animation and delegates to the full constructor.
         */
        WinteringStep( final String title, final int image, final Action action )
        {
            this( title, 0, image, action );
        }

        /**
         * Argument order is title, animation id, image id, action; every call in this activity
         * passes 0 as the animation id.
         */
        WinteringStep( final String title, final int lottieAnimationId, final int image, final Action action )
        {
            this.title = title;
            this.image = image;
            this.action = action;
            this.lottieAnimationId = lottieAnimationId;
        }

        public String title;
        public int image;
        public Action action;
        public int lottieAnimationId;
    }

    /**
     * Holds a single answer section and redraws it in full whenever the step changes.
     */
    private class WinteringRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        StepByStepWinteringActivity activity;

        public WinteringRecyclerViewAdapter( StepByStepWinteringActivity activity )
        {
            super();
            this.activity = activity;

            // The section is keyed "1" and given index 0, and it reads the current step through
            // the activity passed here.
            addSection( String.valueOf( 1 ), new AnswersSection( activity, 0 ) );
        }

        /**
         * Redraws everything, because the number and labels of rows change with the step's action.
         */
        public void update()
        {
            notifyDataSetChanged();
        }
    }

    /**
     * Supplies the answer rows for the current step, using the button list-item layout for each
     * row.
     */
    static class AnswersSection extends Section
    {
        int index;
        StepByStepWinteringActivity activity;

        public AnswersSection( StepByStepWinteringActivity activity, final int index )
        {
            super( R.layout.step_by_step_button_listitem );
            this.activity = activity;
            this.index = index;
        }

        /**
         * Each row is a single button found by its id in the item layout.
         */
        class AnswersViewHolder extends RecyclerView.ViewHolder
        {

            private Button tvTitle;

            public AnswersViewHolder( View view )
            {
                super( view );

                tvTitle = view.findViewById( R.id.button );
            }
        }

        /**
         * Two rows for each question action and none for the button actions, matching the button
         * visibility set in updateUI.
         */
        @Override
        public int getContentItemsTotal()
        {
            switch ( activity.winteringSteps.get( activity.step ).action ) {
                case WinteringTypeChoice:
                case IgnoreWintering:
                case Start:
                    return 2;
            }
            return 0;
        }

        /**
         * All rows share one view type.
         */
        @Override
        public int getItemViewTypeForPosition( int position )
        {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder( View view, int viewType )
        {
            return new AnswersViewHolder( view );
        }

        /**
         * Labels depend on the current step's action and the row's position; positions outside 0
         * and 1 keep whatever text the layout or a reused view holds.
         */
        @Override
        public void onBindItemViewHolder( RecyclerView.ViewHolder holder, final int position )
        {

            AnswersViewHolder itemHolder = (AnswersViewHolder) holder;

            switch ( activity.winteringSteps.get( activity.step ).action ) {
                case WinteringTypeChoice:
                    switch ( position ) {
                        case 0:
                            itemHolder.tvTitle.setText( activity.getString( R.string.passive ) );
                            break;
                        case 1:
                            itemHolder.tvTitle.setText( activity.getString( R.string.active ) );
                            break;
                    }
                    break;
                case IgnoreWintering:
                    switch ( position ) {
                        case 0:
                            itemHolder.tvTitle.setText( activity.getString( R.string.ignore ) );
                            break;
                        case 1:
                            itemHolder.tvTitle.setText( activity.getString( R.string.cancel ) );
                            break;
                    }
                    break;
                case Start:
                    switch ( position ) {
                        case 0:
                            itemHolder.tvTitle.setText( activity.getString( R.string.yes ) );
                            break;
                        case 1:
                            itemHolder.tvTitle.setText( activity.getString( R.string.no ) );
                            break;
                    }
                    break;
            }

            // The position captured at bind time is sent as the answer, so row 0 always means the
            // first label and row 1 the second.
            itemHolder.tvTitle.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    activity.handleAnwerClick( position );
                }
            } );
        }
    }
}
