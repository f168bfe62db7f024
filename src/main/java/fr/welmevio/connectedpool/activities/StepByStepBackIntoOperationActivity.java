/*
 * Walks the user through putting a wintered device back into operation, one step at a time.
 * onCreate finds the device from a serial number (saved state first, then the intent) or falls
 * back to the inherited device. The current step's type decides the HTML title, how many answer
 * buttons the single list section shows and what they say, and what handleAnwerClick does when one
 * is pressed. An answer either starts another activity and closes this one, opens a browser, or
 * replaces currentStep and calls updateUI, which redraws the list from that new step.
 * animatedChange is a standalone helper that fades a view out, runs a change, then fades it back
 * in.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.custom_views.Section;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONObject;

public class StepByStepBackIntoOperationActivity extends WFBLActivity {

    /**
     * Written back in onSaveInstanceState under the same key onCreate reads, so a recreated
     * activity looks up the same device.
     */
    private String deviceSerialNumber;
    /**
     * Hides the inherited device field; onCreate copies the inherited value into it when no serial
     * number is available.
     */
    public Product device;

    private WebView titleWebView;
    private TextView abortButton;
    private Button doneButton;
    private RecyclerView recyclerView;
    private StepByStepRecyclerViewAdapter recyclerViewAdapter;
    /**
     * The one piece of flow state: updateUI, handleAnwerClick and AnswersSection all switch on its
     * type, so the screen advances by replacing it and then calling updateUI.
     */
    private SetupStep currentStep;
    private CurvesView curvesView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_step_by_step_back_into_operation);

        titleWebView = findViewById(R.id.titleWebView);
        abortButton = findViewById(R.id.abort_button);
        doneButton = findViewById(R.id.done_button);
        // A transparent background lets the layout behind the WebView show around the HTML title.
        titleWebView.setBackgroundColor(Color.TRANSPARENT);
        recyclerView = findViewById(R.id.recyclerView);

        // Saved state is checked before the intent, so after recreation the serial number stored
        // by onSaveInstanceState wins over the launch extra.
        if (savedInstanceState != null) {
            deviceSerialNumber = savedInstanceState.getString("deviceSerialNumber");
        }
        else if (getIntent() != null) {
            deviceSerialNumber = getIntent().getStringExtra("deviceSerialNumber");
        }

        // Without a serial number the screen works on the device its caller selected.
        if (deviceSerialNumber != null && !deviceSerialNumber.isEmpty()) {
            device = DataManager.getInstance().getDevice(deviceSerialNumber);
        } else {
            device = super.device;
        }

        // Returning right after finish stops the setup below from running when there is no device
        // to work on.
        if (device == null) {
            finish();
            return;
        }
        // A wintered device opens at the start step; its title becomes the WebView heading and its
        // type gives two answers.
        if (device.generalData.isWintered()) {
            currentStep = new SetupStep(SetupStep.Type.start, getString(R.string.putAnalyzerBackIntoOperation), 0);
        }
        else
            finish();

        // The adapter's only section reads currentStep each time it counts or binds items, so
        // currentStep is set before the adapter is attached to the list.
        recyclerViewAdapter = new StepByStepRecyclerViewAdapter((StepByStepBackIntoOperationActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(mThisActivity));

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (currentStep.type) {
                    case start:
                        break;

                    case end:
                        break;
                }
            }
        });

        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAbort(view);
            }
        });

        // The toolbar becomes the action bar with an up arrow, and its navigation click goes
        // through onBackPressed like the system back action.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        curvesView = findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // initGUID sets the header to the calibrate text, but updateUI in onResume then replaces
        // it with the back-into-operation text, so the latter is what stays on screen.
        initGUID();
    }

    /**
     * Matches the WebView's force-dark setting to the current night mode when the WebView supports
     * it, then loads the title inside a centred HTML div. The returned empty string is ignored by
     * updateUI.
     */
    private String setTitle(String title) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // Masking uiMode keeps only the night-mode bits; an undefined night mode is handled
            // like light mode.
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    // Light mode is active. --> Switch off force dark mode if set.
                    WebSettingsCompat.setForceDark(titleWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    // Dark mode is active. --> Switch on force dark mode.
                    WebSettingsCompat.setForceDark(titleWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    break;
            }
        }

        String htmlText = "<div style=\"text-align:center; font-family: 'Roboto', sans-serif; font-size: large\">%s</div>";
        // The title is the format argument, not the format, so a '%' inside the title is copied as
        // it is and not read as a placeholder.
        String formattedText = String.format(htmlText, title);
        // A null encoding means the data is not treated as base64.
        titleWebView.loadData(formattedText, "text/html; charset=UTF-8", null);
        return "";
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("deviceSerialNumber", deviceSerialNumber);
    }

    @Override
    protected void initGUID() {
        mEnteteTextView = (TextView)findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.calibrate));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is redrawn from currentStep each time it returns to the foreground.
        updateUI();

    }

    private void onClickAbort(View view) {
        finish();
    }

    /**
     * Sets the header, renders the step title and rebinds the list so the button count and labels
     * follow the new step. Every branch leaves the done button GONE, and the abort button is
     * hidden too, so the list answers are the only way forward.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        mEnteteTextView.setText(getString(R.string.putBackIntoOperation));
        setTitle(currentStep.title);
        recyclerViewAdapter.update();
        switch (currentStep.type) {
            case start:
            case end:
            case verifyPoolSettings:
                doneButton.setVisibility(View.GONE);
                break;

            default:
                doneButton.setVisibility(View.GONE);
        }
        abortButton.setVisibility(View.GONE);
    }

    /**
     * index is the list position of the pressed answer, passed in by AnswersSection. Example: on
     * the start step, index 1 replaces the step with an end step and redraws, which leaves one OK
     * button; pressing it sends index 0 on the end step to handlePoolSensorBackIntoOperation.
     */
    public void handleAnwerClick(int index) {
        switch(currentStep.type) {
            case start:
                switch (index) {
                    case 0: {
                        Intent intent;
                        // Manufacturer types 25 and 47 go to the pool guard setup screen and all
                        // others go to sensor calibration. Both get the same extras: inputIndex 1,
                        // fromInstallation false and backIntoOperation true.
                        if (device.manufacturerData.getType() == 25 || device.manufacturerData.getType() == 47) {
                            intent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                            intent.putExtra("fromInstallation", false);
                            intent.putExtra("backIntoOperation", true);
                            intent.putExtra("inputIndex", 1);
                        }
                        else {
                            intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                            intent.putExtra("inputIndex", 1);
                            intent.putExtra("fromInstallation", false);
                            intent.putExtra("backIntoOperation", true);
                        }

                        startActivity(intent);

                        // Closing this screen keeps back navigation from the next screen from
                        // landing on this flow again.
                        finish();
                        break;
                    }

                    case 1:
                        currentStep = new SetupStep(SetupStep.Type.end, getString(R.string.yourAnalyzerIsBackIntoServiceGoToTheCalibrationLater), 0);
                        updateUI();
                        break;
                }
                break;

            // "Yes" starts the same calibration launch as the start step; "No" opens the shop page
            // in a browser.
            case doYouHaveYourPhxCalibrationSolution:
                switch (index) {
                    case 0: {
                        Intent intent;
                        if (device.manufacturerData.getType() == 25 || device.manufacturerData.getType() == 47) {
                            intent = new Intent(mThisActivity, StepByStepPoolGuardSetupActivity.class);
                            intent.putExtra("fromInstallation", false);
                            intent.putExtra("backIntoOperation", true);
                            intent.putExtra("inputIndex", 1);
                        }
                        else {
                            intent = new Intent(mThisActivity, SensorCalibrationActivity.class);
                            intent.putExtra("inputIndex", 1);
                            intent.putExtra("fromInstallation", false);
                            intent.putExtra("backIntoOperation", true);
                        }

                        startActivity(intent);

                        finish();
                        break;
                    }

                    case 1:
                        String targetUrl = "https://shop.example/fr/boutique/entretien/piscine-connectee/kit-start-sleep-easycare.html";
                        // A signed-in link is built only when the user JSON is not empty, has a
                        // non-empty email, and has a nested account object with a non-empty token.
                        // Otherwise the plain page URL is used.
                        JSONObject jsonUser = App.getInstance().getUserJSON();
                        if (jsonUser.length() > 0) {
                            String username = jsonUser.optString("email", "");
                            JSONObject wtaObject = jsonUser.optJSONObject("waterair");
                            if (wtaObject != null) {
                                String auth = wtaObject.optString("token", "");
                                if (!username.isEmpty() && !auth.isEmpty()) {
                                    // Uri.encode escapes the email and token so characters such as
                                    // '@' or '+' keep their meaning inside the query string.
                                    targetUrl = "https://login.shop.example/sigLogin?email=" + Uri.encode(username) + "&sig=" + Uri.encode(auth) + "&followUrl=https://shop.example/fr/boutique/entretien/piscine-connectee/kit-start-sleep-easycare.html";
                                }
                            }
                        }

                        if (targetUrl != null && !targetUrl.isEmpty()) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                            startActivity(browserIntent);
                        }
                        break;
                }
                break;

            case verifyPoolSettings:
                switch (index) {
                    case 0:
                        // Opens pool settings with the slide transition and closes this screen.
                        startActivity(new Intent(mThisActivity, PoolSettingsActivity.class));
                        mThisActivity.overridePendingTransition(R.anim.slide_in,  R.anim.slide_out);
                        finish();
                        break;
                }
                break;

            case end:
                handlePoolSensorBackIntoOperation();
                break;
        }
    }

    /**
     * Holds exactly one AnswersSection under the key "1"; every step reuses that section instead
     * of swapping it out.
     */
    private class StepByStepRecyclerViewAdapter extends SectionedRecyclerViewAdapter {
        StepByStepBackIntoOperationActivity activity;

        public StepByStepRecyclerViewAdapter(StepByStepBackIntoOperationActivity theActivity) {
            activity = theActivity;
            AnswersSection answersSection = new AnswersSection(activity, 0);
            addSection(String.valueOf(1), answersSection);
        }

        public void update() {
            // Rebinds everything, so the section recounts its items and relabels its buttons from
            // the current step.
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the activity explicitly because, as a static class, it has no implicit outer
     * reference, and it needs currentStep for every count and bind.
     */
    static class AnswersSection extends Section {
        StepByStepBackIntoOperationActivity activity;
        int index;

        public AnswersSection(StepByStepBackIntoOperationActivity theActivity, int theIndex) {
            super(R.layout.button_listitem);
            activity = theActivity;
            index = theIndex;
        }

        @Override
        public int getContentItemsTotal() {
            // Example: start and the calibration-solution question each give two buttons, end and
            // verifyPoolSettings give one, and any other type gives none.
            switch (activity.currentStep.type) {
                case doYouHaveYourPhxCalibrationSolution:
                case start:
                    return 2;

                case end:
                case verifyPoolSettings:
                    return 1;

            }
            return 0;
        }


        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new AnswersViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The cast is valid because getItemViewHolder always builds an AnswersViewHolder.
            AnswersViewHolder answersViewHolder = (AnswersViewHolder) holder;

            // The label order here has to match the index cases in handleAnwerClick. On start,
            // position 0 ("yes") launches calibration and position 1 ("calibrate later") moves to
            // the end step.
            switch (activity.currentStep.type) {
                case start:
                    switch (position) {
                        case 0:
                            answersViewHolder.button.setText(activity.getString(R.string.yes));
                            break;

                        case 1:
                            answersViewHolder.button.setText(activity.getString(R.string.calibrateLater));
                            break;
                    }
                    break;

                case doYouHaveYourPhxCalibrationSolution:
                    switch (position) {
                        case 0:
                            answersViewHolder.button.setText(activity.getString(R.string.yes));
                            break;

                        case 1:
                            answersViewHolder.button.setText(activity.getString(R.string.no));
                            break;
                    }

                    break;

                case end:
                case verifyPoolSettings:
                    switch (position) {
                        case 0:
                            answersViewHolder.button.setText(activity.getString(R.string.ok));
                            break;
                    }
                    break;
            }

            // The listener captures this bind's position and passes it on as the answer index, so
            // a rebind after a step change attaches a new listener with the current meaning.
            answersViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.handleAnwerClick(position);
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            // All answer rows share one view type, so they can reuse one another's holders.
            return 0;
        }

        class AnswersViewHolder extends RecyclerView.ViewHolder {
            private Button button;

            public AnswersViewHolder(final View itemView) {
                super(itemView);
                // Looks up the button once per holder from the button_listitem layout, so binding
                // does not search the view again.
                button = itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Holds the data for one step: the type picks the answers and the actions, and the title is
     * shown through setTitle.
     */
    static class SetupStep {
        public enum Type {start, doYouHaveYourPhxCalibrationSolution, verifyPoolSettings, end}

        public Type type;
        public String title;
        public int image;

        SetupStep(Type type, String title, int image) {
            this.title = title;
            this.image = image;
            this.type = type;
        }
    }


    /**
     * Loads fade_out and fade_in, starts the fade-out, and only when it ends runs repeat and then
     * starts the fade-in on the same view.
     */
    public static void animatedChange(Context context, final View view, final Runnable repeat) {
        final Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // repeat runs before the fade-in starts, so whatever it changes on the view is
                // shown as the view fades back in.
                repeat.run();
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(fadeIn);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(fadeOut);
    }
}
