/*
 * Serves as the signed-out entry screen. On creation it resets the device, pool and garden
 * selections held in inherited fields and in App, and calls DataManager.clearDatas before building
 * the layout. Its two ways forward use the same slide animations: the sign-in button opens
 * SignInActivity, and the bottom text opens PersonalActivity for a result. Back sends the whole
 * task to the background instead of returning to any earlier screen.
 */
package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CurvesView;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Utilitaires;

public class LoginActivity extends BaseActivity {

    private Button mSignInButton;
    private Button mDiscoverButton;

    private CurvesView curvesView;
    private ImageView logoImageView;
    private ImageView backgroundImageView;
    private TextView bottomTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reset happens before setContentView, so nothing from an earlier selection remains in
        // these fields or in App by the time any view is built.
        device = null;
        deviceToReplace = null;
        connectedPool = null;
        connectedGarden = null;
        App.getInstance().setCurrentConnectedPool(null);
        App.getInstance().setCurrentGarden(null);
        App.getInstance().setCurrentUserId(null);

        DataManager.getInstance().clearDatas();
        setContentView(R.layout.activity_login);
        setSupportActionBar(null);
        curvesView = (CurvesView)findViewById(R.id.curvesView);
        curvesView.setType(CurvesView.CurvesType.toolbar_white);

        logoImageView = (ImageView)findViewById(R.id.logo);
        backgroundImageView = (ImageView)findViewById(R.id.background);
        logoImageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.logo_app));

        // Measures the default display in pixels and passes its width and height as the requested
        // size when decoding the background resource.
        Display display = mThisActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        Bitmap scaledBitmap = Utilitaires.decodeSampledBitmapFromResource(getResources(), R.drawable.background_login,width, height);
        backgroundImageView.setImageBitmap(scaledBitmap);

        mSignInButton = (Button) findViewById(R.id.sign_in_button);
        mDiscoverButton = (Button) findViewById(R.id.discover_button);

        mSignInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent signInIntent = new Intent(mThisActivity, SignInActivity.class);
                startActivity(signInIntent);
                mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

        mDiscoverButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

            }
        });

        // The discover button is hidden with GONE, so it takes no space in the layout and its
        // click handler cannot fire.
        mDiscoverButton.setVisibility(View.GONE);

        bottomTextView = (TextView)findViewById(R.id.bottomTextView);
        // Joins the two strings with a space and wraps the second in <b>, so fromHtml renders only
        // the sign-up part in bold.
        bottomTextView.setText(Html.fromHtml(getString(R.string.notamemberyet) + " " + "<b>" + getString(R.string.signUp) + "</b>"));

        bottomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickNoAccount();
            }
        });

    }

    public void onClickNoAccount() {
        Intent personalIntent = new Intent(mThisActivity, PersonalActivity.class);
        // The same value 3 is sent both as the requestType extra and as the request code.
        personalIntent.putExtra("requestType", 3);
        startActivityForResult(personalIntent, 3);
        mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onBackPressed() {
        // Moving the task back keeps this activity alive instead of finishing it, so the user
        // cannot back out of the login screen into earlier screens.
        this.moveTaskToBack(true);
    }

}
