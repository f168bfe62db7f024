/*
 * Runs the email and password login and the password reset request. attemptSignIn validates both
 * fields, then chains three network calls. The token request comes first, its success loads the
 * user with modules, and that success loads the connected pools. Only the last success opens the
 * main view. Every branch of the chain ends with showBusy(false), matching the single
 * showBusy(true) before it. onClickForgotPassword reuses checkEmail and sends the lower-cased
 * address to requestNewPassword.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.Networking;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Email and password login. A successful login loads the user with his modules, then his pools,
 * and opens the main view in a fresh task.
 */
public class SignInActivity extends WFBLActivity {

    private CurvesView curvesView;
    private EditText etEmail;
    /**
     * Each wrapper holds its field's hint and error message, while the inner EditText holds the
     * typed value.
     */
    private TextInputLayout etEmailWrapper;
    private EditText etPassword;
    private TextInputLayout etPasswordWrapper;
    private Button mSignInButton;
    private TextView mForgotPasswordTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        curvesView = (CurvesView) findViewById(R.id.blueCurves);
        // Reversed curves are used under the toolbar on this screen.
        curvesView.setType(CurvesView.CurvesType.toolbar_blue_reversed);

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(getString(R.string.signIn));

        etEmail = (EditText) findViewById(R.id.sign_in_form_email);
        etEmailWrapper = (TextInputLayout) findViewById(R.id.sign_in_form_email_wrapper);
        etPassword = (EditText) findViewById(R.id.sign_in_form_password);
        etPasswordWrapper = (TextInputLayout) findViewById(R.id.sign_in_form_password_wrapper);
        etEmailWrapper.setHint(getString(R.string.emailAddress));
        etPasswordWrapper.setHint(getString(R.string.password));

        mSignInButton = (Button) findViewById(R.id.sign_in_form_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignIn();
            }
        });

        mForgotPasswordTextView = (TextView) findViewById(R.id.sign_in_form_forgot_password);
        mForgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickForgotPassword();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The reverse animation pair is applied after the activity finishes, mirroring the slide
        // animations used when moving forward.
        super.onBackPressed();
        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }

    /**
     * Checks the email field the way PersonalActivity does: required, then well formed. Returns
     * false and shows the error on its wrapper otherwise.
     */
    private boolean checkEmail() {
        if (TextUtils.isEmpty(etEmail.getText().toString())) {
            etEmailWrapper.setError(getString(R.string.errorRequiredField));
            return false;
        }
        if (!Utilitaires.isEmailValid(etEmail.getText().toString())) {
            etEmailWrapper.setError(getString(R.string.invalidEmail));
            return false;
        }
        return true;
    }

    /**
     * Both fields are checked and each failing one gets its error; focus goes to the topmost one.
     * The email is sent lower-cased, as on sign-up.
     */
    private void attemptSignIn() {
        // Old errors are cleared first so a corrected field does not keep its message.
        etEmailWrapper.setError(null);
        etPasswordWrapper.setError(null);

        View focusView = null;
        // The password is checked before the email. When both fail, focus is overwritten by the
        // email field, which sits above.
        if (TextUtils.isEmpty(etPassword.getText().toString())) {
            etPasswordWrapper.setError(getString(R.string.errorRequiredField));
            focusView = etPassword;
        }
        if (!checkEmail()) {
            focusView = etEmail;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        JSONObject jo = new JSONObject();
        try {
            // Body of an OAuth 2 password grant: grant type, user name and password.
            jo.put("grant_type", "password");
            jo.put("username", etEmail.getText().toString().toLowerCase());
            jo.put("password", etPassword.getText().toString());
        } catch (JSONException e) {
            App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            return;
        }

        // Busy is shown once for the whole chain. Each error runnable and the final success hide
        // it.
        showBusy(true);
        // A wrong combination (HTTP 500) and network failures are shown by getUserToken itself,
        // right after its error runnable.
        Networking.getUserToken(mThisActivity, jo, new Runnable() {
            @Override
            public void run() {
                // Runs only after the token request succeeded. Each step's failure stops the chain
                // and shows the connection error popup.
                Networking.getUserWithHisModules(new Runnable() {
                    @Override
                    public void run() {
                        Networking.getConnectedPools(new Runnable() {
                            @Override
                            public void run() {
                                // Busy is cleared before navigating, so the indicator does not
                                // stay up if the main view fails to start.
                                showBusy(false);
                                openMainView();
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                showBusy(false);
                                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                            }
                        });
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        showBusy(false);
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The error popup comes from getUserToken itself, so only the busy indicator is
                // cleared here.
                showBusy(false);
            }
        });
    }

    /**
     * The main view starts a new task, so Back from it cannot return to the login screens.
     */
    private void openMainView() {
        Intent mainIntent = App.getMainViewIntent(mThisActivity);
        // CLEAR_TASK with NEW_TASK removes every activity of the current task. finish() also
        // closes this screen explicitly.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }

    /**
     * Asks the server to send a new password to the typed email.
     */
    private void onClickForgotPassword() {
        // Both errors are cleared, so a password error left by an earlier login attempt
        // disappears. Only the email is checked.
        etEmailWrapper.setError(null);
        etPasswordWrapper.setError(null);
        if (!checkEmail()) {
            etEmail.requestFocus();
            return;
        }

        showBusy(true);
        // Lower-cased like the login user name, so the address matches the account the same way.
        NetworkingAuthentification.INSTANCE.requestNewPassword(etEmail.getText().toString().toLowerCase(), new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.aNewPasswordHasBeenSentToYourEmailAddress));
            }
        }, new Runnable() {
            @Override
            public void run() {
                showBusy(false);
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });
    }
}
