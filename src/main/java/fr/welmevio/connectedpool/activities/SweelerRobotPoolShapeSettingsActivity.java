/*
 * Reuses PoolSettingsActivity for connectedPool, its row handlers and updateUI, but swaps the list
 * for an adapter holding one characteristics section. optionTextView acts as Done. Done checks
 * that the characteristics are valid, then sends the pool through Networking.updateConnectedPool.
 * Its success callback closes the screen, and its failure callback keeps the screen open with an
 * error popup. The installation flag and feature steps are read from saved state or the intent and
 * passed on when the installation resumes.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;

/**
 * The pool shape and dimensions the robot cleaner works with: the pool characteristics section of
 * PoolSettingsActivity, alone. Done saves the pool; during installation the setup then goes on
 * with the robot, otherwise the screen returns RESULT_OK.
 */
public class SweelerRobotPoolShapeSettingsActivity extends PoolSettingsActivity {

    /**
     * Saved state wins over the intent. Both values are only used in the success callback of
     * onClickDone, to rebuild the installation hub.
     */
    private boolean fromInstallation = false;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;

    private PoolShapeRecyclerViewAdapter shapeRecyclerViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation");
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        // Set after super.onCreate, so this header text and the adapter below replace whatever the
        // parent set on the same views.
        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.shape));

        // The list shows only the characteristics section; its rows edit connectedPool through
        // PoolSettingsActivity's own handlers.
        shapeRecyclerViewAdapter = new PoolShapeRecyclerViewAdapter(this);
        shapeRecyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview);
        ((RecyclerView) findViewById(R.id.recyclerView)).setAdapter(shapeRecyclerViewAdapter);

        // optionTextView serves as the Done button of this screen.
        findViewById(R.id.optionTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });
    }

    /**
     * The adapter is null until onCreate has created it, so an earlier updateUI call only
     * refreshes the parent.
     */
    @Override
    protected void updateUI() {
        super.updateUI();
        if (shapeRecyclerViewAdapter != null) {
            shapeRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Missing characteristics are marked on their rows and nothing is sent.
     */
    private void onClickDone() {
        if (!connectedPool.getPoolCharacteristics().isValid()) {
            shapeRecyclerViewAdapter.characteristicsSection.showErrors();
            shapeRecyclerViewAdapter.notifyDataSetChanged();
            return;
        }

        // The screen stays busy until one callback runs. Success ends the screen either way;
        // failure shows the popup and leaves it open so Done can be pressed again.
        showBusy(true);
        Networking.updateConnectedPool(connectedPool, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                // During installation device is the robot named by deviceSerialNumber.
                if (fromInstallation) {
                    Intent intent = new Intent(mThisActivity, StartSetupActivity.class);
                    // The cleared task returns to the setup hub with the robot's serial. Outside
                    // installation, RESULT_OK tells the caller the pool was saved.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("fromInstallation", fromInstallation);
                    intent.putExtra("deviceSerialNumber", device.manufacturerData.getSN());
                    intent.putExtra("featureSteps", featureSteps);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } else {
                    setResult(RESULT_OK);
                    overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
                }
                finish();
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }

    /**
     * Holds a single section keyed "0". characteristicsSection is kept in a field so onClickDone
     * can make it mark its missing rows.
     */
    private class PoolShapeRecyclerViewAdapter extends SectionedRecyclerViewAdapter {

        final CustomPoolCharacteristicsSection characteristicsSection;

        PoolShapeRecyclerViewAdapter(PoolSettingsActivity activity) {
            characteristicsSection = new CustomPoolCharacteristicsSection(activity, getString(R.string.pool), 0);
            addSection(String.valueOf(0), characteristicsSection);
        }
    }
}
