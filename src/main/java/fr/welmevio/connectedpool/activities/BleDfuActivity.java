package fr.welmevio.connectedpool.activities;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Firmware update of a device over Bluetooth: runs BLDFU on the device and shows its steps and
 * progress. The result is RESULT_OK once the update is complete, RESULT_CANCELED otherwise.
 * Leaving the screen while the update runs aborts it.
 */
public class BleDfuActivity extends WFBLActivity {

    // Keys of the bundle BLDFU sends with each notification.
    private static final String KEY_RESULT = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_RESULTAT";
    private static final String KEY_PARAMETER = "fr.welmevio.ctrtblesolemwf.BLDFU.NOTIFICATION_ETAPE_PARAMETRE";

    private TextView deviceNameTextView;
    private ProgressBar progressBar;
    private TextView statusTextView;

    private BLDFU mBLDFU;

    private final Handler mDfuHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onDfuNotification(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        // Without a device there is nothing to update.
        if (device == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_ble_dfu);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BleDfuActivity.this.onBackPressed();
            }
        });

        mEnteteTextView = (TextView) findViewById(R.id.enteteTextView);
        mEnteteTextView.setText(R.string.softwareUpdate);

        deviceNameTextView = (TextView) findViewById(R.id.deviceNameTextView);
        progressBar = (ProgressBar) findViewById(R.id.dfuProgressBar);
        statusTextView = (TextView) findViewById(R.id.dfuStatusTextView);

        String name = device.generalData.getName();
        deviceNameTextView.setText((name == null || name.isEmpty()) ? Product.getDisplayName(device.manufacturerData.getType()) : name);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        statusTextView.setText(R.string.keepPhoneCloseToModule);

        // BLDFU opens and closes the Bluetooth connection itself, and the phone must stay awake
        // until the transfer is over.
        doNotDisconnect = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Uri firmwareUri = getIntent().getParcelableExtra("firmwareUri");
        mBLDFU = new BLDFU(App.getInstance(), this, device, mDfuHandler, null, firmwareUri);
    }

    @Override
    public void onBackPressed() {
        stopDfu();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopDfu();
        super.onDestroy();
    }

    /**
     * Aborts the update if it still runs and ends the BLDFU worker, which otherwise waits on its
     * queue forever.
     */
    private void stopDfu() {
        mDfuHandler.removeCallbacksAndMessages(null);
        if (mBLDFU != null) {
            mBLDFU.finish();
            mBLDFU.interrupt();
            mBLDFU = null;
        }
    }

    /**
     * msg.what is the BLDFU step: 1 state checked, 2 bootloader requested, 3 device seen in update
     * mode, 5 transfer starting, 9 transfer progress, 8 transfer done, 11 update saved. A result
     * other than 1 is a failure.
     */
    private void onDfuNotification(Message msg) {
        if (mBLDFU == null) {
            return;
        }
        int result = msg.getData().getInt(KEY_RESULT);
        if (result != 1) {
            onDfuFailed();
            return;
        }
        switch (msg.what) {
            case 1:
            case 3:
                statusTextView.setText(R.string.bleDfuStarting);
                break;
            case 2:
                statusTextView.setText(R.string.bleDfuSwitchingToUpdateMode);
                break;
            case 5:
                progressBar.setProgress(0);
                statusTextView.setText(getString(R.string.bleDfuTransferring, 0));
                break;
            case 9: {
                int percent = msg.getData().getInt(KEY_PARAMETER);
                progressBar.setProgress(percent);
                statusTextView.setText(getString(R.string.bleDfuTransferring, percent));
                break;
            }
            case 8:
                progressBar.setProgress(100);
                statusTextView.setText(R.string.bleDfuFinishing);
                break;
            case 11:
                onDfuSucceeded();
                break;
            default:
                break;
        }
    }

    private void onDfuSucceeded() {
        stopDfu();
        setResult(RESULT_OK);
        statusTextView.setText(R.string.bleDfuSuccess);
        App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.bleDfuSuccess), new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * The result stays RESULT_CANCELED; the user leaves with back once he has read the popup.
     */
    private void onDfuFailed() {
        stopDfu();
        statusTextView.setText(R.string.bleDfuFailed);
        App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.bleDfuFailed));
    }
}
