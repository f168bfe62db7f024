/*
 * Walks a user through setting up a connected garden one feature at a time: garden creation, pool,
 * watering and lighting. onCreate takes the ordered featureSteps list and the fromInstallation
 * flag from saved state or the launching intent, then builds a GardenSetupStep for the first
 * feature. updateUI fades the title, image and answer list over to that step. Yes/no answers from
 * AnswersSection rows go to handleAnswerClick, and the main button handles the intro and "already
 * added" screens. Both either replace currentStep in place or start another activity, passing
 * featureSteps and fromInstallation along; currentStep is shared state that the adapter reads on
 * every bind.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Screen hosting the onboarding sequence; only one step is shown at a time, held in currentStep.
 */
public class ConnectedGardenOnboardingActivity extends WFBLActivity {

    /**
     * Screen now shown; updateUI, the button listener, handleAnswerClick and AnswersSection all
     * branch on its type, so it must be set before any of them runs.
     */
    private GardenSetupStep currentStep;
    /**
     * Updated alongside currentStep when advancing, but every decision in this class is taken from
     * currentStep.type, not from this field.
     */
    private FeatureStep currentFeatureStep;
    /**
     * Forwarded unchanged to every activity started from here, and saved across recreation.
     */
    private Boolean fromInstallation = false;
    private TextView titleTextView;
    private ImageView imageView;
    private Button button;
    private RecyclerView recyclerView;
    private GardenSetupRecyclerViewAdapter recyclerViewAdapter;
    private TextView mOptionTextView;

    /**
     * Remaining features in order, with the head being the one in progress; advancing removes the
     * head, and the list is passed to the next activity so it can carry on from the same point.
     */
    private ArrayList<FeatureStep> featureSteps;

    /**
     * Parcels as its int value only, so it can be put in intent extras and bundles as an
     * ArrayList. Example: pool writes 2, and reading 2 gives pool back.
     */
    public enum FeatureStep implements Parcelable {
        none(0),
        garden(1),
        pool(2),
        watering(3),
        lighting(4);

        private int intValue;
        FeatureStep(int value) {
            intValue = value;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Linear scan over values(); an unknown int such as 7 yields none instead of throwing, so
         * a bad parcel never fails to read.
         */
        public static FeatureStep fromIntValue(int intValue) {
            for(FeatureStep step : values()) {
                if (step.getIntValue() == intValue) {
                    return step;
                }
            }

            return none;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes exactly one int, which createFromParcel reads back through fromIntValue; the
            // two must stay symmetric.
            dest.writeInt(intValue);
        }

        public static final Parcelable.Creator<FeatureStep> CREATOR = new Parcelable.Creator<FeatureStep>() {
            public FeatureStep createFromParcel(Parcel in) {
                return FeatureStep.fromIntValue(in.readInt());
            }

            public FeatureStep[] newArray(int size) {
                return new FeatureStep[size];
            }
        };
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_setup);

        titleTextView = findViewById(R.id.titleTextView);
        imageView = findViewById(R.id.imageView);
        button = findViewById(R.id.button);
        recyclerView = findViewById(R.id.recyclerView);
        mOptionTextView = (TextView)findViewById(R.id.optionTextView);

        // Saved state wins over the intent, so a recreated screen keeps the list as trimmed by
        // earlier answers rather than the list it was launched with.
        if (savedInstanceState != null) {

            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);

            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        }
        else {
            if (getIntent() != null) {
                fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);

                featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
            }
        }

        // With no list or an empty one, falls back to the full sequence garden, pool, watering,
        // lighting.
        if (featureSteps == null || featureSteps.isEmpty()) {
            featureSteps = new ArrayList<>();
            featureSteps.add(FeatureStep.garden);
            featureSteps.add(FeatureStep.pool);
            featureSteps.add(FeatureStep.watering);
            featureSteps.add(FeatureStep.lighting);
        }

        // The head of the list picks the first screen; e.g. [watering, lighting] opens directly on
        // the watering screen.
        currentFeatureStep = featureSteps.get(0);

        // The toolbar option text is used as a log-out action on this screen.
        mOptionTextView.setText(R.string.disconnect);
        mOptionTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // supprimer le token utilisateur
                App.getInstance().setUserToken("");
                App.getInstance().setUserJSON(new JSONObject());
                // retour à l'écran de Login
                Intent intent = new Intent(mThisActivity, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                // Finishing here keeps Back on the login screen from returning to onboarding after
                // the token is cleared.
                finish();
            }
        });
        mOptionTextView.setVisibility(View.VISIBLE);


        // Garden always opens on the intro screen; for pool, watering and lighting the "already
        // added" screen is chosen when the garden already holds products of that kind, otherwise
        // the yes/no question. Every step built here passes 0 as image.
        if (currentFeatureStep == FeatureStep.garden) {
            currentStep = new GardenSetupStep(GardenSetupStep.Type.intro, getString(R.string.gardenCreationDescription), 0);
        }
        else {
            if (currentFeatureStep == FeatureStep.pool) {
                if ((connectedGarden != null) && connectedGarden.getConnectedPools().size() != 0) {
                    currentStep = new GardenSetupStep(GardenSetupStep.Type.poolAlreadyAdded, getString(R.string.weHaveDetectedAConnectedPoolOnYourAccountAndAddedItToYourGarden), 0);
                }
                else {
                    currentStep = new GardenSetupStep(GardenSetupStep.Type.poolQuestion, getString(R.string.doYouWantToConfigureAConnectedPool), 0);
                }
            }
            else {
                if (currentFeatureStep == FeatureStep.watering) {
                    if ((connectedGarden != null) && connectedGarden.getWateringProducts().size() != 0) {
                        currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringDevicesAlreadyAdded, getString(R.string.weHaveDetectedWateringModulesOnYourAccountAndAddedItToYourGarden), 0);
                    }
                    else {
                        currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringQuestion, getString(R.string.doYouHaveAnyWateringEquipmentToConfigure), 0);
                    }
                }
                else {
                    if (currentFeatureStep == FeatureStep.lighting) {
                        if ((connectedGarden != null) && connectedGarden.getLightingProducts().size() != 0) {
                            currentStep = new GardenSetupStep(GardenSetupStep.Type.lightingDevicesAlreadyAdded, getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden), 0);
                        }
                        else {
                            currentStep = new GardenSetupStep(GardenSetupStep.Type.lightingQuestion, getString(R.string.doYouHaveAnyLightingEquipmentToConfigure), 0);
                        }
                    }
                }
            }
        }

        // The adapter keeps this activity so AnswersSection can read currentStep and call
        // handleAnswerClick.
        recyclerViewAdapter = new GardenSetupRecyclerViewAdapter((ConnectedGardenOnboardingActivity)mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        // updateUI hides this button for the three question types, so only intro and "already
        // added" types are handled here.
        button.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               switch (currentStep.type) {
                   case poolAlreadyAdded: {
                       // Removes the head of featureSteps before moving on, so the list later
                       // passed to other activities no longer starts with the finished feature;
                       // the watering branch below does the same before lighting.
                       featureSteps.remove(0);
                       currentFeatureStep = FeatureStep.watering;
                       if (connectedGarden.getWateringProducts().size() != 0) {
                           currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringDevicesAlreadyAdded, getString(R.string.weHaveDetectedWateringModulesOnYourAccountAndAddedItToYourGarden), 0);
                       }
                       else {
                           currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringQuestion, getString(R.string.doYouHaveAnyWateringEquipmentToConfigure), 0);
                       }
                       updateUI();
                   }
                   break;
                   case wateringDevicesAlreadyAdded: {
                       featureSteps.remove(0);
                       currentFeatureStep = FeatureStep.lighting;
                       if (connectedGarden.getLightingProducts().size() != 0) {
                           currentStep = new GardenSetupStep(GardenSetupStep.Type.lightingDevicesAlreadyAdded, getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden), 0);
                       }
                       else {
                           currentStep = new GardenSetupStep(GardenSetupStep.Type.lightingQuestion, getString(R.string.doYouHaveAnyLightingEquipmentToConfigure), 0);
                       }
                       updateUI();
                   }
                   break;
                   case lightingDevicesAlreadyAdded: {
                       // accès au tableau de bord
                       Intent intent = App.getMainViewIntent(mThisActivity);
                       // NEW_TASK with CLEAR_TASK leaves the dashboard as the only activity in the
                       // task, so Back cannot reach the setup screens again.
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                       startActivity(intent);
                       overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                       finish();
                   }
                   break;
                   // Clears any selected device and pool, creates an empty garden and registers it
                   // with DataManager before opening the map. This activity is not finished and
                   // featureSteps is not trimmed, so Back returns to the intro.
                   case intro: {
                       device = null;
                       connectedPool = null;
                       connectedGarden = new ConnectedGarden();
                       DataManager.getInstance().addConnectedGardenToList(connectedGarden);
                       Intent intent = new Intent(mThisActivity, MapActivity.class);
                       intent.putExtra("fromInstallation", fromInstallation);
                       intent.putExtra("featureSteps", featureSteps);
                       startActivity(intent);
                       mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                   }
                   break;
               }
           }
        });

        // Home and up indicators are turned off; the navigation listener still forwards any
        // navigation click to onBackPressed.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        mEnteteTextView = findViewById(R.id.enteteTextView);

        final ConnectedGardenOnboardingActivity this_activity = this;

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                this_activity.onBackPressed();
            }
        });

        initGUID();
    }

    /**
     * Only the two values read back in onCreate are saved; currentStep is rebuilt from the head of
     * featureSteps on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("fromInstallation", fromInstallation);

        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    // region init GUID
    @Override
    protected void initGUID() {

        mEnteteTextView = findViewById(R.id.enteteTextView);
        // The header always reads the same setup title; updateUI sets it again on each refresh.
        mEnteteTextView.setText(getString(R.string.setup));
    }
    // endregion

    // region update UI
    @Override
    public void onResume() {
        // Refreshing on resume redraws the step left in currentStep when the user comes back from
        // an activity started here.
        super.onResume();
        updateUI();
    }

    @Override
    protected void updateUI() {
        // The three views fade independently, and each runnable changes content at the end of its
        // fade-out, so the new text, image and rows appear while faded. The button state below is
        // applied at once, without animation.
        super.updateUI();

        mEnteteTextView.setText(getString(R.string.setup));
        animatedChange(mThisActivity, titleTextView, new Runnable() {
            @Override
            public void run() {
                titleTextView.setText(currentStep.title);
            }
        });

        animatedChange(mThisActivity, imageView, new Runnable() {
            @Override
            public void run() {
                // A resource id of 0 clears the image; any other id is decoded, sampled to the
                // view's current width and height.
                if (currentStep.image != 0) {
                    imageView.setImageBitmap(Utilitaires.decodeSampledBitmapFromResource(getResources(), currentStep.image, imageView.getWidth(), imageView.getHeight()));
                }
                else {
                    imageView.setImageBitmap(null);
                }
            }
        });

        animatedChange(mThisActivity, recyclerView, new Runnable() {
            @Override
            public void run() {
                recyclerViewAdapter.update();
            }
        });

        // Question steps hide the button because the answers come from the list rows; the other
        // types show it as "next" or "begin".
        switch (currentStep.type) {
            case poolQuestion:
            case wateringQuestion:
            case lightingQuestion:
                enableView(button, false);
                button.setVisibility(View.GONE);
                break;
            case poolAlreadyAdded:
            case wateringDevicesAlreadyAdded:
            case lightingDevicesAlreadyAdded:
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.next);
                break;
            case intro:
                enableView(button, true);
                button.setVisibility(View.VISIBLE);
                button.setText(getString(R.string.begin));
                break;
        }
    }

    /**
     * Position 0 is the "yes" row and 1 the "no" row, matching the order AnswersSection binds them
     * in; other positions and non-question types do nothing. "Yes" starts another activity and
     * leaves currentStep as it is, while "no" advances in place and refreshes.
     */
    public void handleAnswerClick(int answerPosition) {
        switch (currentStep.type) {
            case poolQuestion: {
                switch (answerPosition) {
                    case 0: {
                        // accès au paramétrage de la piscine
                        Intent intent = new Intent(mThisActivity, PoolSettingsActivity.class);
                        // The flag and the untrimmed list, still headed by pool, go to the pool
                        // settings so that screen continues the same sequence.
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    case 1: {
                        // Skipping the pool: head removed and the watering screen chosen by the
                        // same rule as in onCreate, with a null-checked garden.
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.watering;
                        if ((connectedGarden != null) && connectedGarden.getWateringProducts().size() != 0) {
                            currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringDevicesAlreadyAdded, getString(R.string.weHaveDetectedWateringModulesOnYourAccountAndAddedItToYourGarden), 0);
                        }
                        else {
                            currentStep = new GardenSetupStep(GardenSetupStep.Type.wateringQuestion, getString(R.string.doYouHaveAnyWateringEquipmentToConfigure), 0);
                        }
                        updateUI();
                        break;
                    }
                }
                break;
            }
            case wateringQuestion: {
                switch (answerPosition) {
                    case 0: {
                        // The selected device is cleared so the watering setup flow starts with
                        // none chosen.
                        device = null;
                        // accès à la procédure d'ajout d'un équipement d'arrosage connecté
                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    case 1: {
                        featureSteps.remove(0);
                        currentFeatureStep = FeatureStep.lighting;
                        if ((connectedGarden != null) && connectedGarden.getLightingProducts().size() != 0) {
                            currentStep = new GardenSetupStep(GardenSetupStep.Type.lightingDevicesAlreadyAdded, getString(R.string.weHaveDetectedLightingModulesOnYourAccountAndAddedItToYourGarden), 0);
                        } else {
                            currentStep = new GardenSetupStep(GardenSetupStep.Type.lightingQuestion, getString(R.string.doYouHaveAnyLightingEquipmentToConfigure), 0);
                        }
                        updateUI();
                        break;
                    }
                }
                break;
            }
            case lightingQuestion: {
                switch (answerPosition) {
                    case 0: {
                        // Same as the watering answer, but for lighting equipment; featureSteps
                        // passed on is still headed by the current entry.
                        device = null;
                        // accès à la procédure d'ajout d'un équipement d'éclairage connecté
                        Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                        intent.putExtra("fromInstallation", fromInstallation);
                        intent.putExtra("featureSteps", featureSteps);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                    }
                    case 1: {
                        // accès au tableau de bord
                        Intent intent = App.getMainViewIntent(mThisActivity);
                        // "No" on lighting ends onboarding; the list is not trimmed because this
                        // activity finishes right away.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        finish();
                        break;
                    }
                }
                break;
            }
        }
    }
    // endregion

    // region Animations
    public static void animatedChange(final Context context, final View v, final Runnable runnable) {
        // Fade-out, then the runnable, then fade-in on the same view; the content swap happens
        // only when the fade-out's onAnimationEnd fires, on the UI thread.
        Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {}

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationEnd(Animation a) {
                runnable.run();
                // The fade-in listener does nothing; nothing waits for the view to be fully
                // visible again.
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation a) {}
                    public void onAnimationRepeat(Animation a) {}
                    public void onAnimationEnd(Animation a) {}
                });
                v.startAnimation(anim_in);
            }
        });
        v.startAnimation(fadeOut);
    }
    // endregion

    private class GardenSetupRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        ConnectedGardenOnboardingActivity activity;

        public GardenSetupRecyclerViewAdapter(ConnectedGardenOnboardingActivity activity) {
            super();
            this.activity = activity;
            addSection(String.valueOf(1), new AnswersSection(activity, 0));
        }

        public void update() {
            notifyDataSetChanged();
        }
    }

    /**
     * The row count follows currentStep: 2 for the three question types and 0 otherwise, so intro
     * and "already added" screens show an empty list.
     */
    static class AnswersSection extends Section {
        ConnectedGardenOnboardingActivity activity;
        int index;

        public AnswersSection(ConnectedGardenOnboardingActivity activity, int index) {
            super(R.layout.step_by_step_button_listitem);
            this.activity = activity;
            this.index = index;
        }

        @Override
        public int getContentItemsTotal() {
            switch (activity.currentStep.type) {
                case poolQuestion:
                case wateringQuestion:
                case lightingQuestion:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All rows share one view type and one layout, the step button list item.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AnswersViewHolder rowHolder = (AnswersViewHolder) holder;

            switch (activity.currentStep.type) {
                case poolQuestion:
                case wateringQuestion:
                case lightingQuestion: {
                    switch (position) {
                        case 0: {
                            rowHolder.tvTitle.setText(activity.getString(R.string.yes));
                            break;
                        }
                        case 1: {
                            rowHolder.tvTitle.setText(activity.getString(R.string.no));
                            break;
                        }
                    }
                }
                break;
            }

            // The step at bind time is captured so a tap on a stale row is ignored. Example: after
            // "no" on pool, currentStep is already the watering step while the old rows are still
            // fading out; tapping one then does nothing because boundStep no longer matches.
            final GardenSetupStep boundStep = activity.currentStep;
            rowHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.currentStep == boundStep) {
                        activity.handleAnswerClick(position);
                    }
                }
            });
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            /**
             * Despite its name this is the Button with id button inside the row layout; its text
             * and click listener are set on bind.
             */
            private Button tvTitle;

            public AnswersViewHolder(View view) {
                super(view);

                tvTitle = view.findViewById(R.id.button);
            }
        }
    }

    /**
     * Plain holder for one screen: type drives all behaviour, title is the text shown, image is a
     * drawable resource id where 0 means none.
     */
    static class GardenSetupStep {
        public enum Type {
            intro,
            poolQuestion,
            poolAlreadyAdded,
            wateringQuestion,
            wateringDevicesAlreadyAdded,
            lightingQuestion,
            lightingDevicesAlreadyAdded
        }

        /**
         * Field order in the constructor differs from the parameter order; callers pass type, then
         * title, then image.
         */
        GardenSetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }

        public Type type;
        public String title;
        public int image;
    }
}
