/*
 * Shows a personal-details form for three uses: signing up a new account, editing an existing one,
 * or viewing one read-only. The mode comes from the "personal" JSON extra, the "requestType" int
 * extra and the "readOnly" flag. onCreate wires the views and, when the passed JSON carries an id,
 * fills the fields from it. attemptValidate checks the inputs, writes them back into the shared
 * personalUser object, and then creates a customer and chains the login calls, updates the user,
 * or cancels. The country and agency pickers share the agencies, availableAgencies, localeSelected
 * and agencySelected fields, and getAgenciesFromCountry recomputes the agency choice whenever the
 * country changes. After a successful sign-up the flow runs showSuccessPopup, an optional
 * data-usage consent loop, and finally continueSetup, which opens the next screen and finishes
 * this one.
 */
package fr.welmevio.connectedpool.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.events.UserEvent;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.WebConstants;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.Agency;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.models.WFBLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends WFBLActivity {
    /**
     * Full agency list that the country and agency pickers filter. It starts empty and is replaced
     * from DataManager by updateAvailableAgencies.
     */
    private ArrayList<fr.welmevio.connectedpool.data_model.models.Agency> agencies = new ArrayList<>();
    /**
     * Agency chosen for the form. getAgenciesFromCountry sets it to the first name-sorted match,
     * and onClickAgency sets it to the user's pick. It stays unchanged when a country has no
     * matching agency.
     */
    private Agency agencySelected;
    /**
     * Stays null until getAgenciesFromCountry or onClickAgency builds it. The agency field
     * listeners read its size, so one of those calls must have run before the field is clicked or
     * focused.
     */
    private ArrayList<Agency> availableAgencies;
    private CheckBox cbWaterairNewsletter;
    private CurvesView curvesView;
    private DateFormat dateFormat;
    private EditText etAddress;
    private EditText etAddress2;
    private TextInputLayout etAddress2Wrapper;
    private TextInputLayout etAddressWrapper;
    private EditText etAgency;
    private TextInputLayout etAgencyWrapper;
    private EditText etCity;
    private TextInputLayout etCityWrapper;
    private EditText etCountry;
    private TextInputLayout etCountryWrapper;
    private EditText etEmail;
    private TextInputLayout etEmailWrapper;
    private EditText etFirstName;
    private TextInputLayout etFirstNameWrapper;
    private EditText etLastName;
    private TextInputLayout etLastNameWrapper;
    private EditText etMobilePhone;
    private TextInputLayout etMobilePhoneWrapper;
    private EditText etPassword;
    private TextInputLayout etPasswordWrapper;
    private EditText etPhone;
    private TextInputLayout etPhoneWrapper;
    private EditText etPostalCode;
    private TextInputLayout etPostalCodeWrapper;
    private TextInputLayout etStatusWrapper;
    private EditText etUserStatus;
    private LinearLayout etWaterairCustomerLayout;
    private View etWaterairCustomerSeparator;
    private EditText etWaterairId;
    private TextInputLayout etWaterairIdWrapper;
    private TextView instructionsTextView;
    /**
     * Country whose agencies are offered. It starts as the device default locale and is replaced
     * by a language-less Locale when the user picks a country; updateUI also reads it.
     */
    private Locale localeSelected = Locale.getDefault();
    private Button mDeleteAccountButton;
    private Button mValidateButton;
    /**
     * Account JSON edited in place. onCreate parses it from the "personal" extra or starts it
     * empty, attemptValidate overwrites its fields before sending, and the delete dialog reads its
     * "id".
     */
    private JSONObject personalUser;
    private TextView privacyTextView;
    /**
     * When true, every input wrapper is disabled and both buttons are hidden. The value is saved
     * across recreation by onSaveInstanceState.
     */
    private boolean readOnly = false;
    /**
     * Read from the "requestType" extra. Value 20 shows the delete button, waives the required
     * password and sends an update. Value 3 creates a customer. Any other value makes validation
     * just cancel and finish.
     */
    private int requestType;

    /**
     * Account title choices. Each entry holds the raw value exchanged in the JSON "status" field,
     * while toString gives the localised label shown in the form.
     */
    public enum UserStatus {
        undefined("undefined"),
        madame("madame"),
        miss("miss"),
        mister("mister"),
        madameAndMister("madameAndMister"),
        company("company");
        
        /**
         * Raw value written to and read from the JSON; for every entry it is spelled like the
         * constant's name.
         */
        private String stringValue;

        private UserStatus(String str) {
            this.stringValue = str;
        }

        public String getStringValue() {
            return this.stringValue;
        }

        /**
         * undefined maps to the empty string, so an empty status field converts back to undefined.
         */
        public String toString() {
            switch (this) {
                case madame:
                    return App.getInstance().getString(R.string.madame);
                case miss:
                    return App.getInstance().getString(R.string.miss);
                case mister:
                    return App.getInstance().getString(R.string.mister);
                case madameAndMister:
                    return App.getInstance().getString(R.string.madameAndMister);
                case company:
                    return App.getInstance().getString(R.string.company);
                default:
                    return "";
            }
        }

        /**
         * Reverses toString by comparing localised labels; this is how the text of the status
         * field is turned back into a constant. Example: if the label of miss is in the field,
         * this returns miss, and "miss" is stored. Text matching no label falls back to undefined.
         * The match relies on the labels being distinct and the app language not changing between
         * display and save.
         */
        public static UserStatus fromStringRepresentation(String str) {
            for (UserStatus userStatus : values()) {
                if (userStatus.toString().equals(str)) {
                    return userStatus;
                }
            }
            return undefined;
        }

        /**
         * Reverses getStringValue for values read from the JSON. An unknown or differently cased
         * value yields undefined, whose label is empty.
         */
        public static UserStatus fromStringValue(String str) {
            for (UserStatus userStatus : values()) {
                if (userStatus.stringValue.equals(str)) {
                    return userStatus;
                }
            }
            return undefined;
        }

        /**
         * Leaves out undefined so the picker only offers real titles. The list order also gives
         * the menu item ids used by onClickStatus.
         */
        public static ArrayList<UserStatus> getAvailableUserStatuses() {
            ArrayList<UserStatus> arrayList = new ArrayList<>();
            arrayList.add(madame);
            arrayList.add(miss);
            arrayList.add(mister);
            arrayList.add(madameAndMister);
            arrayList.add(company);
            return arrayList;
        }
    }

    public static final int PERSONAL_ACTIVITY = 16962;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar can be absent depending on the theme, hence the null check before
        // enabling the up arrow.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The toolbar arrow behaves exactly like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonalActivity.this.onBackPressed();
            }
        });
        // A saved state takes precedence over the launching intent, so the mode in force before a
        // recreation is kept. With neither, readOnly keeps its false default.
        if (savedInstanceState != null) {
            this.readOnly = savedInstanceState.getBoolean("readOnly");
        } else if (getIntent() != null) {
            this.readOnly = getIntent().getBooleanExtra("readOnly", false);
        }
        // Style 2 is DateFormat.MEDIUM, in the device locale.
        this.dateFormat = DateFormat.getDateInstance(2, Locale.getDefault());
        this.curvesView = (CurvesView) findViewById(R.id.blueCurves);
        this.curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);
        TextView title = (TextView) findViewById(R.id.enteteTextView);
        this.mValidateButton = (Button) findViewById(R.id.validate_button);
        this.mDeleteAccountButton = (Button) findViewById(R.id.delete_account);
        this.mValidateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The window token is taken from the focused view, so the keyboard is hidden only
                // when something has focus. Flag 2 is HIDE_NOT_ALWAYS.
                InputMethodManager imm = (InputMethodManager) PersonalActivity.this.getSystemService("input_method");
                if (PersonalActivity.this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(PersonalActivity.this.getCurrentFocus().getWindowToken(), 2);
                }
                PersonalActivity.this.attemptValidate();
            }
        });
        this.mDeleteAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonalActivity.this.showDeleteAccountPopup();
            }
        });
        ((TextView) findViewById(R.id.title)).setText(String.format(getString(R.string.welcomeToTheXApp), new Object[]{getString(R.string.app_name)}));
        this.privacyTextView = (TextView) findViewById(R.id.privacyTextView);
        // Wraps the localised text in an underline tag and renders it with Html.fromHtml so it
        // reads like a link.
        this.privacyTextView.setText(Html.fromHtml(String.format("<u>%s</u>", new Object[]{getString(R.string.privacyPolicy)})));
        this.privacyTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The action string is Intent.ACTION_VIEW. When resolveActivity returns null, no
                // installed app can open the URL, and the click does nothing instead of throwing
                // ActivityNotFoundException.
                Uri uri = Uri.parse(WebConstants.getUrl(44));
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                if (intent.resolveActivity(PersonalActivity.this.getPackageManager()) != null) {
                    PersonalActivity.this.startActivity(intent);
                }
            }
        });
        this.instructionsTextView = (TextView) findViewById(R.id.info);
        this.instructionsTextView.setText(getString(R.string.signupInstructions));
        this.etFirstName = (EditText) findViewById(R.id.register_form_first_name);
        this.etLastName = (EditText) findViewById(R.id.register_form_last_name);
        this.etAddress = (EditText) findViewById(R.id.register_form_address);
        this.etCity = (EditText) findViewById(R.id.register_form_city);
        this.etPostalCode = (EditText) findViewById(R.id.register_form_postal_code);
        this.etEmail = (EditText) findViewById(R.id.register_form_email);
        this.etPassword = (EditText) findViewById(R.id.register_form_password);
        this.etWaterairId = (EditText) findViewById(R.id.register_form_waterair_customer_number);
        this.etPhone = (EditText) findViewById(R.id.register_form_phone);
        this.etMobilePhone = (EditText) findViewById(R.id.register_form_mobile_phone);
        this.etAddress2 = (EditText) findViewById(R.id.register_form_address2);
        this.etUserStatus = (EditText) findViewById(R.id.register_form_status);
        this.etCountry = (EditText) findViewById(R.id.register_form_country);
        this.etAgency = (EditText) findViewById(R.id.register_form_agency);
        this.etWaterairId.setHint(getString(R.string.XCustomerNumber, new Object[]{"AquaPartner"}));
        this.etWaterairCustomerLayout = (LinearLayout) findViewById(R.id.waterairCustomerLayout);
        this.etWaterairCustomerSeparator = findViewById(R.id.waterairCustomerSeparator);
        this.etFirstNameWrapper = (TextInputLayout) findViewById(R.id.register_form_first_name_wrapper);
        this.etLastNameWrapper = (TextInputLayout) findViewById(R.id.register_form_last_name_wrapper);
        this.etAddressWrapper = (TextInputLayout) findViewById(R.id.register_form_address_wrapper);
        this.etCityWrapper = (TextInputLayout) findViewById(R.id.register_form_city_wrapper);
        this.etPostalCodeWrapper = (TextInputLayout) findViewById(R.id.register_form_postal_code_wrapper);
        this.etEmailWrapper = (TextInputLayout) findViewById(R.id.register_form_email_wrapper);
        this.etPasswordWrapper = (TextInputLayout) findViewById(R.id.register_form_password_wrapper);
        this.etWaterairIdWrapper = (TextInputLayout) findViewById(R.id.register_form_waterair_customer_number_wrapper);
        this.etPhoneWrapper = (TextInputLayout) findViewById(R.id.register_form_phone_wrapper);
        this.etMobilePhoneWrapper = (TextInputLayout) findViewById(R.id.register_form_mobile_phone_wrapper);
        this.etStatusWrapper = (TextInputLayout) findViewById(R.id.register_form_status_wrapper);
        this.etAddress2Wrapper = (TextInputLayout) findViewById(R.id.register_form_address2_wrapper);
        this.etCountryWrapper = (TextInputLayout) findViewById(R.id.register_form_country_wrapper);
        this.etAgencyWrapper = (TextInputLayout) findViewById(R.id.register_form_agency_wrapper);
        // Without a key listener the keyboard cannot edit the field, so the title can only be set
        // through the popup opened on click.
        this.etUserStatus.setKeyListener(null);
        this.etUserStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonalActivity.this.onClickStatus(v);
            }
        });
        // The country picker opens both on click and when the field gains focus, so reaching the
        // field by focus navigation opens it too; the field cannot be typed into.
        this.etCountry.setKeyListener(null);
        this.etCountry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PersonalActivity.this.onClickCountry(v);
                }
            }
        });
        this.etCountry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PersonalActivity.this.onClickCountry(v);
            }
        });
        // The agency picker opens only when more than one agency is available. With one or none,
        // the field keeps whatever getAgenciesFromCountry wrote there.
        this.etAgency.setKeyListener(null);
        this.etAgency.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PersonalActivity.this.availableAgencies.size() > 1) {
                    PersonalActivity.this.onClickAgency(v);
                }
            }
        });
        this.etAgency.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && PersonalActivity.this.availableAgencies.size() > 1) {
                    PersonalActivity.this.onClickAgency(v);
                }
            }
        });
        this.cbWaterairNewsletter = (CheckBox) findViewById(R.id.register_form_waterair_newsletter_checkBox);
        Drawable drawableUserImageView = ((ImageView) findViewById(R.id.form_imageView_user)).getDrawable();
        // mutate gives this drawable its own state, so the tint applied next does not spread to
        // other views sharing the same drawable resource. The same pair of steps repeats for each
        // icon below.
        drawableUserImageView.mutate();
        drawableUserImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableBirthdayImageView = ((ImageView) findViewById(R.id.form_imageView_birthday)).getDrawable();
        drawableBirthdayImageView.mutate();
        drawableBirthdayImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableMailImageView = ((ImageView) findViewById(R.id.form_imageView_mail)).getDrawable();
        drawableMailImageView.mutate();
        drawableMailImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableLocationImageView = ((ImageView) findViewById(R.id.form_imageView_location)).getDrawable();
        drawableLocationImageView.mutate();
        drawableLocationImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable drawablePhoneImageView = ((ImageView) findViewById(R.id.form_imageView_phone)).getDrawable();
        drawablePhoneImageView.mutate();
        drawablePhoneImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable drawablePasswordImageView = ((ImageView) findViewById(R.id.form_imageView_password)).getDrawable();
        drawablePasswordImageView.mutate();
        drawablePasswordImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableWaterairImageView = ((ImageView) findViewById(R.id.form_imageView_pool)).getDrawable();
        drawableWaterairImageView.mutate();
        drawableWaterairImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        Drawable drawableCountryImageView = ((ImageView) findViewById(R.id.form_imageView_country)).getDrawable();
        drawableCountryImageView.mutate();
        drawableCountryImageView.setColorFilter(ContextCompat.getColor(this.mThisActivity, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // Mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard does not open over the form on
        // entry.
        getWindow().setSoftInputMode(3);
        // Extras must be present here. requestType defaults to 0 when absent, which makes
        // validation cancel.
        Bundle extras = getIntent().getExtras();
        this.requestType = extras.getInt("requestType", 0);
        // The location, customer-number, phone, newsletter and agency sections start hidden. Of
        // these, only the customer-number section is shown again later, and only by updateUI when
        // France is selected.
        findViewById(R.id.locationLayout).setVisibility(View.GONE);
        findViewById(R.id.locationSeparator).setVisibility(View.GONE);
        findViewById(R.id.waterairCustomerLayout).setVisibility(View.GONE);
        findViewById(R.id.waterairCustomerSeparator).setVisibility(View.GONE);
        findViewById(R.id.phoneLayout).setVisibility(View.GONE);
        findViewById(R.id.phoneSeparator).setVisibility(View.GONE);
        findViewById(R.id.newsletterLayout).setVisibility(View.GONE);
        findViewById(R.id.linear_layout_agency).setVisibility(View.GONE);
        findViewById(R.id.agency_separator).setVisibility(View.GONE);
        // An empty id marks a new account. The lookup below throws when "id" is missing and leaves
        // this value unchanged.
        String userId = "";
        String userJSON = extras.getString("personal", "");
        // No passed JSON means sign-up: an empty object is edited and the title says so. Otherwise
        // the passed account is parsed and the title names the app account.
        if (userJSON.isEmpty()) {
            this.personalUser = new JSONObject();
            title.setText(R.string.signUp);
        } else {
            try {
                this.personalUser = new JSONObject(userJSON);
                title.setText(getString(R.string.myXAccount, new Object[]{"MyPoolCloud"}));
            } catch (JSONException e) {
            }
            findViewById(R.id.linear_layout_agency).setVisibility(View.GONE);
        }
        try {
            userId = this.personalUser.getString("id");
        } catch (JSONException e) {
        }
        // Fields are filled only for an existing account. Each key is read in its own try, so a
        // missing key leaves just that field empty while the rest are still filled.
        if (!userId.isEmpty()) {
            findViewById(R.id.welcome_layout).setVisibility(View.GONE);
            try {
                // Converts the raw JSON value to its localised label; attemptValidate converts it
                // back with fromStringRepresentation.
                this.etUserStatus.setText(UserStatus.fromStringValue(this.personalUser.getString("status")).toString());
            } catch (JSONException e) {
            }
            try {
                this.etFirstName.setText(this.personalUser.getString("firstName"));
            } catch (JSONException e) {
            }
            try {
                this.etLastName.setText(this.personalUser.getString("lastName"));
            } catch (JSONException e) {
            }
            try {
                this.etAddress.setText(this.personalUser.getString("addressLine1"));
            } catch (JSONException e) {
            }
            try {
                this.etAddress2.setText(this.personalUser.getString("addressLine2"));
            } catch (JSONException e) {
            }
            try {
                this.etCity.setText(this.personalUser.getString("city"));
            } catch (JSONException e) {
            }
            try {
                this.etPostalCode.setText(this.personalUser.getString("postalCode"));
            } catch (JSONException e) {
            }
            try {
                this.etEmail.setText(this.personalUser.getString("email"));
                // Once loaded from an existing account, the email can no longer be focused or
                // clicked. Its text is still sent on save.
                this.etEmail.setFocusable(false);
                this.etEmail.setClickable(false);
            } catch (JSONException e) {
            }
            try {
                // The customer number is read from the "id" of a nested object. If that object or
                // its id is missing, the field stays empty.
                this.etWaterairId.setText(this.personalUser.getJSONObject("waterair").getString("id"));
            } catch (JSONException e) {
            }
            try {
                this.cbWaterairNewsletter.setChecked(this.personalUser.getBoolean("newsletter"));
            } catch (JSONException e) {
            }
            try {
                this.etPhone.setText(this.personalUser.getString("otherPhone"));
            } catch (JSONException e) {
            }
            try {
                this.etMobilePhone.setText(this.personalUser.getString("mobilePhone"));
            } catch (JSONException e) {
            }
        }
        // Appends a double asterisk to both phone hints, and the helper text under the mobile
        // field explains that marker. This visually pairs the two fields.
        this.etPhoneWrapper.setHint(this.etPhoneWrapper.getHint() + " **");
        this.etMobilePhoneWrapper.setHint(this.etMobilePhoneWrapper.getHint() + " **");
        this.etMobilePhoneWrapper.setHelperText("** " + getString(R.string.fillInAtLeastOneOfTheseTwoFields));
        // Only request type 20 offers account deletion.
        if (this.requestType == 20) {
            this.mDeleteAccountButton.setVisibility(View.VISIBLE);
        } else {
            this.mDeleteAccountButton.setVisibility(View.GONE);
        }
        // Read-only mode disables every wrapper and hides both buttons, overriding the delete
        // button visibility set just above.
        if (this.readOnly) {
            this.etFirstNameWrapper.setEnabled(false);
            this.etLastNameWrapper.setEnabled(false);
            this.etAddressWrapper.setEnabled(false);
            this.etCityWrapper.setEnabled(false);
            this.etPostalCodeWrapper.setEnabled(false);
            this.etEmailWrapper.setEnabled(false);
            this.etPasswordWrapper.setEnabled(false);
            this.etWaterairIdWrapper.setEnabled(false);
            this.etPhoneWrapper.setEnabled(false);
            this.etMobilePhoneWrapper.setEnabled(false);
            this.etStatusWrapper.setEnabled(false);
            this.etAddress2Wrapper.setEnabled(false);
            this.etCountryWrapper.setEnabled(false);
            this.etAgencyWrapper.setEnabled(false);
            this.mValidateButton.setVisibility(View.GONE);
            this.mDeleteAccountButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores readOnly so onCreate can restore it ahead of the intent extra after a recreation.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("readOnly", this.readOnly);
    }

    /**
     * Confirmation dialog for deleting the account; the cancel button only dismisses it.
     */
    private void showDeleteAccountPopup() {
        this.mThisActivity.getLayoutInflater();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.mThisActivity);
        alertBuilder.setTitle(R.string.deleteTheAccount);
        alertBuilder.setMessage(R.string.areYouSureYouWantToDeleteYourAccount);
        alertBuilder.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertBuilder.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Deletes the account using the id held in personalUser. A missing id throws
                    // JSONException, and the dialog closes with nothing sent.
                    Networking.removeUser(PersonalActivity.this.personalUser.getString("id"), new Runnable() {
                        public void run() {
                            // On success, shows a check popup, cancels pending requests under the
                            // "default" tag, and then logs out, in that order.
                            App.getInstance().getInfoManager().showPopupCheck(PersonalActivity.this.mThisActivity, "");
                            App.getInstance().cancelPendingRequests("default");
                            Networking.logout();
                        }
                    }, new Runnable() {
                        public void run() {
                            // Any failure is reported as missing internet access, whatever its
                            // cause.
                            App.getInstance().getInfoManager().showPopupCross(PersonalActivity.this.mThisActivity, PersonalActivity.this.getString(R.string.errorInternetNotAvailable));
                        }
                    });
                } catch (JSONException e) {
                }
            }
        });
        AlertDialog alert = alertBuilder.show();
        // getWindow can return null, so the null check guards it. Mode 5 is
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE.
        if (alert.getWindow() != null) {
            alert.getWindow().setSoftInputMode(5);
        }
        // -2 and -1 are BUTTON_NEGATIVE and BUTTON_POSITIVE. The buttons exist only after show(),
        // so the colouring must follow it: cancel takes the primary colour and confirm the red
        // one.
        alert.getButton(-2).setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.primary));
        alert.getButton(-1).setTextColor(ContextCompat.getColor(this.mThisActivity, R.color.redcolor));
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (this.localeSelected.getCountry().equals(Locale.FRANCE.getCountry())) {
            this.etWaterairCustomerLayout.setVisibility(View.VISIBLE);
            this.etWaterairCustomerSeparator.setVisibility(View.VISIBLE);
            return;
        }
        this.etWaterairCustomerLayout.setVisibility(View.GONE);
        this.etWaterairCustomerSeparator.setVisibility(View.GONE);
    }

    /**
     * Builds the title picker from getAvailableUserStatuses, using each list index as the menu
     * item id so the click handler can map back to the constant. Gravity 5 is Gravity.RIGHT.
     */
    private void onClickStatus(View view) {
        PopupMenu etStatusPopupMenu = new PopupMenu(this.mThisActivity, view, 5);
        Menu statusMenu = etStatusPopupMenu.getMenu();
        final ArrayList<UserStatus> availableUserStatuses = UserStatus.getAvailableUserStatuses();
        for (int i = 0; i < availableUserStatuses.size(); i++) {
            statusMenu.add(0, i, 0, availableUserStatuses.get(i).toString());
        }
        etStatusPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Writes the localised label, not the raw value; the raw value is recovered in
                // attemptValidate when saving.
                PersonalActivity.this.etUserStatus.setText(availableUserStatuses.get(item.getItemId()).toString());
                return false;
            }
        });
        etStatusPopupMenu.show();
    }

    private void onClickCountry(View view) {
        PopupMenu etCountryPopupMenu = new PopupMenu(this.mThisActivity, view, 5);
        Menu countryMenu = etCountryPopupMenu.getMenu();
        // Starts from every two-letter ISO country code the platform knows. With an empty agencies
        // list the menu has no items.
        ArrayList<String> isoCountries = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        // Only countries having at least one public and enabled agency
        final ArrayList<String> availableCountries = new ArrayList<>();
        Iterator<String> it = isoCountries.iterator();
        while (it.hasNext()) {
            String country = it.next();
            Iterator<Agency> it2 = this.agencies.iterator();
            while (it2.hasNext()) {
                Agency agency = it2.next();
                // The contains check keeps a country with several agencies from being listed
                // twice. Every agency is scanned once for every code.
                if (country.equals(agency.getCountry()) && agency.isPublic() && agency.isEnabled() && !availableCountries.contains(country)) {
                    availableCountries.add(country);
                }
            }
        }
        // Sorts by country name in the device language, so the menu appears alphabetical as
        // displayed. Example: with an English locale, "DE" (Germany) and "FR" (France) are ordered
        // FR first.
        Collections.sort(availableCountries, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return new Locale("", o1).getDisplayCountry().compareTo(new Locale("", o2).getDisplayCountry());
            }
        });
        // Menu item ids are indexes into the sorted list; the listener uses them to find the
        // chosen code.
        for (int i = 0; i < availableCountries.size(); i++) {
            countryMenu.add(0, i, 0, new Locale("", availableCountries.get(i)).getDisplayCountry());
        }
        etCountryPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // A language-less Locale holds only the chosen code. getAgenciesFromCountry then
                // refills the country and agency fields, and updateUI toggles the customer-number
                // section.
                PersonalActivity.this.localeSelected = new Locale("", availableCountries.get(item.getItemId()));
                PersonalActivity.this.getAgenciesFromCountry(PersonalActivity.this.localeSelected);
                PersonalActivity.this.updateUI();
                return false;
            }
        });
        etCountryPopupMenu.show();
    }

    /**
     * Rebuilds availableAgencies from the full agency list and shows the result by name. The menu
     * item ids index this freshly built list.
     */
    private void onClickAgency(View view) {
        PopupMenu etAgencyPopupMenu = new PopupMenu(this.mThisActivity, view, 5);
        Menu countryMenu = etAgencyPopupMenu.getMenu();
        this.availableAgencies = new ArrayList<>();
        Iterator it = this.agencies.iterator();
        while (it.hasNext()) {
            fr.welmevio.connectedpool.data_model.models.Agency a = (fr.welmevio.connectedpool.data_model.models.Agency) it.next();
            // Unlike getAgenciesFromCountry, this filter checks only isPublic and the country, and
            // keeps the order of the agencies list instead of sorting it.
            if (a.isPublic() && a.getCountry().equals(this.localeSelected.getCountry())) {
                this.availableAgencies.add(a);
            }
        }
        for (int i = 0; i < this.availableAgencies.size(); i++) {
            countryMenu.add(0, i, 0, this.availableAgencies.get(i).getName());
        }
        etAgencyPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The item id maps back to the agency shown at that position.
                PersonalActivity.this.agencySelected = PersonalActivity.this.availableAgencies.get(item.getItemId());
                PersonalActivity.this.etAgency.setText(PersonalActivity.this.agencySelected.getName());
                return false;
            }
        });
        etAgencyPopupMenu.show();
    }

    /**
     * Shows the busy state and asks Networking to refresh the agencies. On success and on failure
     * alike, it reloads the list from DataManager and recomputes the choice for localeSelected, so
     * a failed refresh still uses whatever DataManager already holds.
     */
    private void updateAvailableAgencies() {
        showBusy(true);
        Networking.updateAgencies(new Runnable() {
            public void run() {
                PersonalActivity.this.agencies = DataManager.getInstance().getAgencies();
                PersonalActivity.this.getAgenciesFromCountry(PersonalActivity.this.localeSelected);
                PersonalActivity.this.showBusy(false);
            }
        }, new Runnable() {
            public void run() {
                PersonalActivity.this.agencies = DataManager.getInstance().getAgencies();
                PersonalActivity.this.getAgenciesFromCountry(PersonalActivity.this.localeSelected);
                PersonalActivity.this.showBusy(false);
            }
        });
    }

    /**
     * Keeps the public, enabled agencies of the given country, sorts them by name and, when any
     * match, fills the country field and preselects the first one. With no match, only
     * availableAgencies is emptied and the fields keep their previous text.
     */
    public void getAgenciesFromCountry(Locale locale) {
        this.availableAgencies = new ArrayList<>();
        Iterator it = this.agencies.iterator();
        while (it.hasNext()) {
            Agency a = (Agency) it.next();
            if (a.getCountry().equals(locale.getCountry()) && a.isPublic() && a.isEnabled()) {
                this.availableAgencies.add(a);
            }
        }
        if (this.availableAgencies.size() > 0) {
            Collections.sort(this.availableAgencies, new Comparator<Agency>() {
                public int compare(Agency left, Agency right) {
                    // String.compareTo orders by character code, so uppercase names sort before
                    // lowercase ones: "Nantes" comes before "lyon".
                    return left.getName().compareTo(right.getName());
                }
            });
            // The country text is taken from localeSelected rather than from the argument; both
            // callers pass localeSelected, so the two agree.
            this.etCountry.setText(this.localeSelected.getDisplayCountry());
            this.agencySelected = this.availableAgencies.get(0);
            this.etAgency.setText(this.agencySelected.getName());
        }
    }

    public void attemptValidate() {
        // Clears the errors left from the previous attempt before validating again.
        this.etFirstNameWrapper.setError(null);
        this.etLastNameWrapper.setError(null);
        this.etAddressWrapper.setError(null);
        this.etCityWrapper.setError(null);
        this.etPostalCodeWrapper.setError(null);
        this.etEmailWrapper.setError(null);
        this.etPasswordWrapper.setError(null);
        this.etWaterairIdWrapper.setError(null);
        this.etAddressWrapper.setError(null);
        this.etPostalCodeWrapper.setError(null);
        this.etCityWrapper.setError(null);
        this.etPhoneWrapper.setError(null);
        this.etMobilePhoneWrapper.setError(null);
        this.etStatusWrapper.setError(null);
        this.etCountry.setError(null);
        this.etAgency.setError(null);
        // Checks run in this order: password, email, last name, first name. Every failing field
        // shows its error, but focusView ends up on the last failure in that order. Example: with
        // an empty email and an empty first name, both errors show and focus lands on the first
        // name.
        boolean cancel = false;
        View focusView = null;
        // The password is required except for request type 20, where an empty password is allowed
        // and later removed from the JSON. A non-empty password must have at least six characters:
        // "abc" is rejected and "abcdef" passes.
        if (TextUtils.isEmpty(this.etPassword.getText().toString()) && this.requestType != 20) {
            this.etPasswordWrapper.setError(getString(R.string.errorRequiredField));
            focusView = this.etPassword;
            cancel = true;
        } else if (!TextUtils.isEmpty(this.etPassword.getText().toString()) && this.etPassword.getText().toString().length() < 6) {
            this.etPasswordWrapper.setError(getString(R.string.thePasswordShouldContainAtLeastSixCharacters));
            focusView = this.etPassword;
            cancel = true;
        }
        // Beyond the empty check, the email format is judged by Utilitaires.isEmailValid.
        if (TextUtils.isEmpty(this.etEmail.getText().toString())) {
            this.etEmailWrapper.setError(getString(R.string.errorRequiredField));
            focusView = this.etEmail;
            cancel = true;
        } else if (!Utilitaires.isEmailValid(this.etEmail.getText().toString())) {
            this.etEmailWrapper.setError(getString(R.string.invalidEmail));
            focusView = this.etEmail;
            cancel = true;
        }
        if (TextUtils.isEmpty(this.etLastName.getText().toString())) {
            this.etLastNameWrapper.setError(getString(R.string.errorRequiredField));
            focusView = this.etLastName;
            cancel = true;
        }
        if (TextUtils.isEmpty(this.etFirstName.getText().toString())) {
            this.etFirstNameWrapper.setError(getString(R.string.errorRequiredField));
            focusView = this.etFirstName;
            cancel = true;
        }
        // On any failure nothing is sent and personalUser is left untouched.
        if (cancel) {
            focusView.requestFocus();
            return;
        }
        SimpleDateFormat sdf;
        try {
            // The birthday is always written from new Date(0) as yyyy-MM-dd in the device time
            // zone, not from any form field. In UTC this gives 1970-01-01.
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            this.personalUser.put("birthday", sdf.format(new Date(0)));
        } catch (Exception e) {
        }
        // An empty title leaves the existing "status" key as it was. Otherwise the label is mapped
        // back to its raw value.
        if (!this.etUserStatus.getText().toString().isEmpty()) {
            try {
                this.personalUser.put("status", UserStatus.fromStringRepresentation(this.etUserStatus.getText().toString()).getStringValue());
            } catch (JSONException eStatus) {
            }
        }
        try {
            this.personalUser.put("firstName", this.etFirstName.getText().toString());
        } catch (JSONException e) {
        }
        try {
            this.personalUser.put("lastName", this.etLastName.getText().toString());
        } catch (JSONException e) {
        }
        try {
            this.personalUser.put("addressLine1", this.etAddress.getText().toString());
        } catch (JSONException e) {
        }
        // An empty second address line keeps any earlier value instead of clearing it. The first
        // line, by contrast, is always overwritten.
        if (!this.etAddress2.getText().toString().isEmpty()) {
            try {
                this.personalUser.put("addressLine2", this.etAddress2.getText().toString());
            } catch (JSONException e) {
            }
        }
        try {
            this.personalUser.put("city", this.etCity.getText().toString());
        } catch (JSONException e) {
        }
        try {
            this.personalUser.put("postalCode", this.etPostalCode.getText().toString());
        } catch (JSONException e) {
        }
        try {
            // The email is stored in lowercase.
            this.personalUser.put("email", this.etEmail.getText().toString().toLowerCase());
        } catch (JSONException e) {
        }
        // An empty password removes the key, so the request carries no blank password.
        if (!this.etPassword.getText().toString().isEmpty()) {
            try {
                this.personalUser.put("password", this.etPassword.getText().toString());
            } catch (JSONException e) {
            }
        } else {
            this.personalUser.remove("password");
        }
        // An empty phone number is sent as an explicit JSON null rather than left out, so the key
        // is present with no value. The mobile number below follows the same rule.
        boolean phoneIsEmpty = this.etPhone.getText().toString().isEmpty();
        try {
            if (!phoneIsEmpty) {
                this.personalUser.put("otherPhone", this.etPhone.getText().toString());
            } else {
                this.personalUser.put("otherPhone", JSONObject.NULL);
            }
        } catch (JSONException e) {
        }
        boolean mobilePhoneIsEmpty = this.etMobilePhone.getText().toString().isEmpty();
        try {
            if (!mobilePhoneIsEmpty) {
                this.personalUser.put("mobilePhone", this.etMobilePhone.getText().toString());
            } else {
                this.personalUser.put("mobilePhone", JSONObject.NULL);
            }
        } catch (JSONException e) {
        }
        JSONObject jsonObjectClient;
        // Request type 3 wraps the user under "customer" and creates it. Type 20 wraps it under
        // "user" and updates it. Any other value sets result 0 (RESULT_CANCELED) and closes the
        // screen.
        switch (this.requestType) {
            case 3:
                showBusy(true);
                jsonObjectClient = new JSONObject();
                try {
                    jsonObjectClient.put("customer", this.personalUser);
                } catch (JSONException e) {
                }
                // After creation the calls chain in order: password-grant token, user with
                // modules, connected pools, then showSuccessPopup. A failure at the user or pools
                // step shows the connection error popup.
                Networking.createCustomer(this.mThisActivity, jsonObjectClient, new Runnable() {
                    public void run() {
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("grant_type", "password");
                            // The login uses the email exactly as typed, while the created account
                            // was sent the lowercased form.
                            jo.put("username", PersonalActivity.this.etEmail.getText().toString());
                            jo.put("password", PersonalActivity.this.etPassword.getText().toString());
                        } catch (JSONException e) {
                            App.getInstance().getInfoManager().showPopupCross(PersonalActivity.this.mThisActivity, PersonalActivity.this.mThisActivity.getString(R.string.errorInternetNotAvailable));
                        }
                        Networking.getUserToken(PersonalActivity.this.mThisActivity, jo, new Runnable() {
                            public void run() {
                                Networking.getUserWithHisModules(new Runnable() {
                                    public void run() {
                                        Networking.getConnectedPools(new Runnable() {
                                            public void run() {
                                                App.getInstance().getInfoManager().hide();
                                                PersonalActivity.this.showSuccessPopup();
                                            }
                                        }, new Runnable() {
                                            public void run() {
                                                App.getInstance().getInfoManager().showPopupCross(PersonalActivity.this.mThisActivity, PersonalActivity.this.mThisActivity.getString(R.string.errorInternetNotAvailable));
                                            }
                                        });
                                    }
                                }, new Runnable() {
                                    public void run() {
                                        App.getInstance().getInfoManager().showPopupCross(PersonalActivity.this.mThisActivity, PersonalActivity.this.mThisActivity.getString(R.string.errorInternetNotAvailable));
                                    }
                                });
                            }
                        }, new Runnable() {
                            public void run() {
                            }
                        });
                    }
                }, new Runnable() {
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(PersonalActivity.this.mThisActivity, PersonalActivity.this.mThisActivity.getString(R.string.errorInternetNotAvailable));
                    }
                });
                return;
            case 20:
                showBusy(true);
                jsonObjectClient = new JSONObject();
                try {
                    jsonObjectClient.put("user", this.personalUser);
                } catch (JSONException e) {
                }
                Networking.updateUser(jsonObjectClient, new Runnable() {
                    public void run() {
                        // A successful update only shows the check popup; the activity stays open.
                        App.getInstance().getInfoManager().showPopupCheck(PersonalActivity.this.mThisActivity, "");
                    }
                }, new Runnable() {
                    public void run() {
                        App.getInstance().getInfoManager().showPopupCross(PersonalActivity.this.mThisActivity, PersonalActivity.this.getString(R.string.errorInternetNotAvailable));
                    }
                });
                return;
            default:
                setResult(0);
                finish();
                return;
        }
    }

    private void showSuccessPopup() {
        // Hides the busy popup and posts a "login" UserEvent on the default EventBus before
        // building the dialog.
        App.getInstance().getInfoManager().hide();
        EventBus.getDefault().post(new UserEvent("login"));
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the flow continues only through its button.
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(R.string.accountCreatedSuccessfullyTitle);
        alertBuilder.setMessage(R.string.accountCreatedSuccessfullyMessage);
        alertBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When the data-usage consent feature is on, the condition is refreshed first.
                // Success and failure continue the same way: the consent popup opens only if the
                // current user JSON still needs consent, and otherwise setup continues.
                if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)) {
                    PersonalActivity.this.showBusy(true);
                    Networking.updateDataUsageCondition(new Runnable() {
                        public void run() {
                            PersonalActivity.this.showBusy(false);
                            if (new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                                PersonalActivity.this.showDataUsageConsentPopup();
                            } else {
                                PersonalActivity.this.continueSetup();
                            }
                        }
                    }, new Runnable() {
                        public void run() {
                            PersonalActivity.this.showBusy(false);
                            if (new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                                PersonalActivity.this.showDataUsageConsentPopup();
                            } else {
                                PersonalActivity.this.continueSetup();
                            }
                        }
                    });
                    return;
                }
                PersonalActivity.this.continueSetup();
            }
        });
        // The positive button exists only once the dialog is shown, so its colour is set on the
        // result of show().
        alertBuilder.show().getButton(-1).setTextColor(ContextCompat.getColor(this, R.color.primary));
    }

    /**
     * Shows the data-usage condition text in a WebView inside a dialog that cannot be cancelled.
     * Accepting records consent on the server; disconnecting logs out.
     */
    private void showDataUsageConsentPopup() {
        final WebView webView = new WebView(this.mThisActivity);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle(R.string.termsOfUse);
        alertBuilder.setView(webView);
        alertBuilder.setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                JSONObject userObject = new JSONObject();
                try {
                    JSONObject userBody = new JSONObject();
                    JSONObject dataUsageBody = new JSONObject();
                    // The request body has the shape {"user": {"personalDataUsage":
                    // {"consentDate", "userAgent", "conditionVersion"}, "id"}}.
                    dataUsageBody.put("consentDate", WFBLUtils.getTimeRepresentation());
                    // The user agent is the system http.agent property. When the package info can
                    // be read, it is prefixed with the user_agent string resource, a slash, the
                    // app version name and a space.
                    String userAgent = System.getProperty("http.agent");
                    if (App.getInstance() != null) {
                        try {
                            String version = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
                            userAgent = App.getInstance().getString(R.string.user_agent) + "/" + version + " " + userAgent;
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                    dataUsageBody.put("userAgent", userAgent);
                    // A condition without a version sends the empty string.
                    dataUsageBody.put("conditionVersion", DataManager.getInstance().getDataUsageCondition().optString("version", ""));
                    userBody.put("personalDataUsage", dataUsageBody);
                    userBody.put("id", App.getInstance().getUserJSON().getString("id"));
                    // An exception while building leaves a partial object, which is still sent
                    // below.
                    userObject.put("user", userBody);
                } catch (Exception e) {
                }
                PersonalActivity.this.showBusy(true);
                Networking.updateUser(userObject, new Runnable() {
                    public void run() {
                        PersonalActivity.this.showBusy(false);
                        // After the update, whether it succeeded or failed, the consent check is
                        // repeated. The dialog therefore reappears until the user JSON no longer
                        // needs consent or the user disconnects.
                        if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)
                                && new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                            PersonalActivity.this.showDataUsageConsentPopup();
                        } else {
                            PersonalActivity.this.continueSetup();
                        }
                    }
                }, new Runnable() {
                    public void run() {
                        PersonalActivity.this.showBusy(false);
                        if (App.getInstance().isFeatureAvailable(App.Feature.dataUsageConsent)
                                && new User(App.getInstance().getUserJSON()).needsToConsentDataUsage()) {
                            PersonalActivity.this.showDataUsageConsentPopup();
                        } else {
                            PersonalActivity.this.continueSetup();
                        }
                    }
                });
            }
        });
        alertBuilder.setNegativeButton(R.string.disconnect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Networking.logout();
                // If no main activity instance exists, opens LoginActivity and finishes this
                // screen. Flag 268468224 is FLAG_ACTIVITY_NEW_TASK combined with
                // FLAG_ACTIVITY_CLEAR_TASK, which clears the back stack. Otherwise it only logs
                // out.
                if (App.getMainActivityInstance() == null) {
                    Intent intent = new Intent(PersonalActivity.this.mThisActivity, LoginActivity.class);
                    intent.setFlags(268468224);
                    PersonalActivity.this.startActivity(intent);
                    PersonalActivity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    PersonalActivity.this.finish();
                }
            }
        });
        AlertDialog alertDialog = alertBuilder.show();
        // The text is loaded after the dialog is shown, wrapped in a padded div. A condition
        // without a "text" key gives an empty page.
        webView.loadData(String.format("<div style=\"padding:10px;\">%s</div>", new Object[]{DataManager.getInstance().getDataUsageCondition().optString("text", "")}), "text/html; charset=UTF-8", null);
        // As above, the buttons are coloured only after show(): primary for validate, red for
        // disconnect.
        alertDialog.getButton(-1).setTextColor(ContextCompat.getColor(this, R.color.primary));
        alertDialog.getButton(-2).setTextColor(ContextCompat.getColor(this, R.color.redcolor));
    }

    /**
     * Picks the next screen from the app mode, and every branch finishes this activity afterwards.
     */
    private void continueSetup() {
        Intent intent;
        if (App.getInstance().isConnectedGardenBased()) {
            intent = new Intent(this.mThisActivity, ConnectedGardenOnboardingActivity.class);
            // Garden-based apps go to onboarding, flagged as coming from installation.
            intent.putExtra("fromInstallation", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else if (App.getInstance().isConnectedPoolBased()) {
            intent = new Intent(this.mThisActivity, PoolSettingsActivity.class);
            intent.putExtra("fromInstallation", true);
            // Pool-based apps go to pool settings with a feature-step list holding only the pool
            // step.
            ArrayList<ConnectedGardenOnboardingActivity.FeatureStep> featureSteps = new ArrayList<>();
            featureSteps.add(ConnectedGardenOnboardingActivity.FeatureStep.pool);
            intent.putExtra("featureSteps", featureSteps);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            // Any other app opens the main view on a cleared task, using the same combined
            // new-task and clear-task flags as the disconnect path.
            Intent mainIntent = App.getMainViewIntent(this.mThisActivity);
            mainIntent.setFlags(268468224);
            startActivity(mainIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
        finish();
    }
}
