package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.DeviceGroup;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Sets where the pool or the garden is: its address and its latitude and longitude, typed in a
 * plain form. During garden onboarding (garden step at the head of featureSteps) it sets the new
 * garden's location, registers the garden, imports the pool and modules already on the account,
 * then goes on with the next onboarding step. Otherwise it sets the current pool's location.
 */
public class MapActivity extends WFBLActivity {

    private CurvesView curvesView;
    private TextView mOptionTextView;

    private EditText etAddress;
    private TextInputLayout etAddressWrapper;
    private EditText etPostalCodeAndCity;
    private EditText etCountry;
    private EditText etLatitude;
    private TextInputLayout etLatitudeWrapper;
    private EditText etLongitude;
    private TextInputLayout etLongitudeWrapper;

    private boolean fromInstallation = false;
    private ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps;
    private boolean isGardenStep = false;
    private DeviceGroup deviceGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        if (savedInstanceState != null) {
            fromInstallation = savedInstanceState.getBoolean("fromInstallation", false);
            featureSteps = savedInstanceState.getParcelableArrayList("featureSteps");
        } else if (getIntent() != null) {
            fromInstallation = getIntent().getBooleanExtra("fromInstallation", false);
            featureSteps = getIntent().getParcelableArrayListExtra("featureSteps");
        }

        isGardenStep = featureSteps != null && !featureSteps.isEmpty() && featureSteps.get(0) == ConnectedGardenOnboardingActivity.FeatureStep.garden;
        deviceGroup = isGardenStep ? connectedGarden : connectedPool;
        if (deviceGroup == null) {
            finish();
            return;
        }

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.location));

        mOptionTextView = (TextView) findViewById(R.id.optionTextView);
        mOptionTextView.setText(R.string.done);
        mOptionTextView.setVisibility(View.VISIBLE);
        mOptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDone();
            }
        });

        etAddress = (EditText) findViewById(R.id.map_form_address);
        etAddressWrapper = (TextInputLayout) findViewById(R.id.map_form_address_wrapper);
        etPostalCodeAndCity = (EditText) findViewById(R.id.map_form_postal_code_and_city);
        etCountry = (EditText) findViewById(R.id.map_form_country);
        etLatitude = (EditText) findViewById(R.id.map_form_latitude);
        etLatitudeWrapper = (TextInputLayout) findViewById(R.id.map_form_latitude_wrapper);
        etLongitude = (EditText) findViewById(R.id.map_form_longitude);
        etLongitudeWrapper = (TextInputLayout) findViewById(R.id.map_form_longitude_wrapper);

        // The label was built from the address lines joined with ", " (DeviceGroup.setLocation),
        // so it is split back the same way; anything past the third part stays in the country.
        if (savedInstanceState == null) {
            String[] lines = deviceGroup.getLocationLabel().isEmpty() ? new String[0] : deviceGroup.getLocationLabel().split(", ", 3);
            if (lines.length > 0) etAddress.setText(lines[0]);
            if (lines.length > 1) etPostalCodeAndCity.setText(lines[1]);
            if (lines.length > 2) etCountry.setText(lines[2]);
            if (deviceGroup.getLatitude() != Double.MAX_VALUE) etLatitude.setText(String.valueOf(deviceGroup.getLatitude()));
            if (deviceGroup.getLongitude() != Double.MAX_VALUE) etLongitude.setText(String.valueOf(deviceGroup.getLongitude()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromInstallation", fromInstallation);
        outState.putParcelableArrayList("featureSteps", featureSteps);
    }

    /**
     * A coordinate typed in the field, or null when it is empty, not a number or outside
     * [-limit, limit]; the field's wrapper then shows why.
     */
    private Double readCoordinate(EditText editText, TextInputLayout wrapper, double limit) {
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            wrapper.setError(getString(R.string.errorRequiredField));
            return null;
        }
        try {
            double value = Double.parseDouble(text);
            if (value >= -limit && value <= limit)
                return value;
        } catch (NumberFormatException ignored) {
        }
        wrapper.setError(getString(R.string.invalidCoordinate));
        return null;
    }

    private void onClickDone() {
        etAddressWrapper.setError(null);
        etLatitudeWrapper.setError(null);
        etLongitudeWrapper.setError(null);

        boolean cancel = false;
        if (TextUtils.isEmpty(etAddress.getText().toString().trim())) {
            etAddressWrapper.setError(getString(R.string.errorRequiredField));
            cancel = true;
        }
        Double latitude = readCoordinate(etLatitude, etLatitudeWrapper, 90.0);
        Double longitude = readCoordinate(etLongitude, etLongitudeWrapper, 180.0);
        if (cancel || latitude == null || longitude == null) {
            return;
        }

        // Trailing empty lines are left out; an empty line before a filled one is kept so each
        // part stays in its place when the label is split back.
        Address address = new Address(Locale.getDefault());
        int line = 0;
        int index = 0;
        for (EditText editText : new EditText[]{etAddress, etPostalCodeAndCity, etCountry}) {
            String text = editText.getText().toString().trim();
            if (!text.isEmpty()) {
                while (line < index) {
                    address.setAddressLine(line++, "");
                }
                address.setAddressLine(line++, text);
            }
            index++;
        }
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        deviceGroup.setLocation(address);

        if (isGardenStep) {
            saveGardenLocation();
        } else {
            savePoolLocation();
        }
    }

    /**
     * A pool not yet known to the server keeps its location locally; PoolSettingsActivity sends it
     * with the pool. A registered pool has its location sent now.
     */
    private void savePoolLocation() {
        if (connectedPool.getRemoteIdentifier().isEmpty()) {
            finish();
            overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
            return;
        }

        showBusy(true);
        Networking.updateIJCLocation(connectedPool, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                finish();
                overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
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
     * A new garden is added to the user with its location; a registered one only has its location
     * sent. The account's pool and modules are then imported into it.
     */
    private void saveGardenLocation() {
        Runnable errorRunnable = new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        };
        Runnable importRunnable = new Runnable() {
            @Override
            public void run() {
                App.getInstance().setCurrentGarden(connectedGarden);
                connectedGarden.importAccountData(new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        continueOnboarding();
                    }
                }, errorRunnable);
            }
        };

        showBusy(true);
        if (connectedGarden.getRemoteIdentifier().isEmpty()) {
            NetworkingGarden.INSTANCE.addConnectedGardenToUser(connectedGarden, importRunnable, errorRunnable);
        } else {
            NetworkingGarden.INSTANCE.updateIJCLocation(connectedGarden, importRunnable, errorRunnable);
        }
    }

    /**
     * The garden step is done, so the onboarding goes on from the next step in a fresh task. With
     * no step left, the main view opens.
     */
    private void continueOnboarding() {
        featureSteps.remove(0);

        Intent intent;
        if (featureSteps.isEmpty()) {
            intent = App.getMainViewIntent(mThisActivity);
        } else {
            intent = new Intent(mThisActivity, ConnectedGardenOnboardingActivity.class);
            intent.putExtra("fromInstallation", fromInstallation);
            intent.putExtra("featureSteps", featureSteps);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }
}
