/*
 * Holds the application-wide state that screens reach through App.getInstance(), which is set in
 * onCreate. Session values are read from a private SharedPreferences file at start; each setter
 * updates its field and writes through with apply(), so the values survive a restart. The current
 * pool and garden are restored later by identifier through DataManager. Lifecycle callbacks track
 * the resumed activity and drop popup references held for a destroyed one. The module update
 * notice and the InfoManager popups are built and changed on the activity's UI thread.
 */
package fr.welmevio.connectedpool.data_model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.activities.ControllerInformationActivity;
import fr.welmevio.connectedpool.activities.DemoFragmentActivity;
import fr.welmevio.connectedpool.activities.GardenMainActivity;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.com.ble.BLEUtilitaires;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.User;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: session state (tokens, signed-in user, selected customer, current pool and
 * garden), the app mode and its features, the Volley queue and image loader, the popups shown by
 * every screen, and the choice of the main and controller screens.
 *
 * Settings (res/values/settings.xml, each overridable by a system property of the same name with the
 * "connectedpool." prefix): core_connected_garden_based, core_available_features, core_client_id.
 */
public class App extends Application {

    /**
     * Matched against core_available_features by the exact constant name through name(), so
     * renaming a constant changes which setting enables it.
     */
    public enum Feature {
        availableBluetoothUpdatesAlerts,
        usesMultiDeviceGroup,
        dataUsageConsent
    }

    /**
     * Requests queued without a tag get this one, so cancelPendingRequests(DEFAULT_REQUEST_TAG)
     * cancels all of them at once.
     */
    public static final String DEFAULT_REQUEST_TAG = "default";

    /**
     * Keys of values saved across restarts; a value saved under a renamed key is no longer read.
     */
    private static final String PREFERENCES_NAME = "app_session";
    private static final String KEY_USER_TOKEN = "userToken";
    private static final String KEY_APP_TOKEN = "appToken";
    private static final String KEY_FCM_TOKEN = "fcmToken";
    private static final String KEY_USER_JSON = "userJSON";
    private static final String KEY_CURRENT_USER_ID = "currentUserId";
    private static final String KEY_CURRENT_POOL = "currentConnectedPool";
    private static final String KEY_CURRENT_GARDEN = "currentGarden";
    private static final String KEY_SOFTWARE_UPDATE_POPUP_VERSION = "softwareUpdatePopupLastAppVersion";

    private static final String PROPERTY_PREFIX = "connectedpool.";

    /**
     * Assigned in onCreate, so getInstance returns null before the application is created.
     */
    public static App instance;

    /**
     * The activity currently resumed, null between screens and in the background.
     */
    public Activity activityVisible;
    /**
     * True from any activity's resume until the next pause of any activity, so it is briefly false
     * while moving between screens.
     */
    public boolean isInForeground = false;
    public boolean mJustAskedBTActivation = false;
    public boolean mJustAskedGPSActivation = false;
    /**
     * Set when a push notification arrives; screens then refresh their device.
     */
    public boolean pushHasBeenReceived = false;

    private SharedPreferences preferences;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private InfoManager infoManager;

    private String userToken;
    private String appToken;
    private String fcmToken;
    /**
     * Never null: onCreate and setUserJSON replace a missing or unreadable value with an empty
     * object.
     */
    private JSONObject userJSON;
    private String currentUserId;
    private ConnectedPool currentConnectedPool;
    private ConnectedGarden currentGarden;

    /**
     * The activity showing the module update notice and the notice view itself; both are null when
     * none is shown and are cleared together.
     */
    private Activity moduleUpdatePopupActivity;
    private View moduleUpdatePopup;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance already returns this application for the rest of onCreate,
        // including during DataManager's construction.
        instance = this;

        preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The tokens default to "", while the FCM token and the customer default to null, the same
        // values the setters store.
        userToken = preferences.getString(KEY_USER_TOKEN, "");
        appToken = preferences.getString(KEY_APP_TOKEN, "");
        fcmToken = preferences.getString(KEY_FCM_TOKEN, null);
        currentUserId = preferences.getString(KEY_CURRENT_USER_ID, null);
        // A stored value that is not valid JSON gives an empty object, the same as the signed-out
        // state.
        try {
            userJSON = new JSONObject(preferences.getString(KEY_USER_JSON, "{}"));
        } catch (JSONException e) {
            userJSON = new JSONObject();
        }

        // Created before the callbacks are registered, since onActivityDestroyed calls
        // infoManager.forget.
        infoManager = new InfoManager();
        DataManager.instance = new DataManager(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activityVisible = activity;
                isInForeground = true;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only the recorded activity clears the field; the pause of any other activity
                // leaves it as it is.
                if (activityVisible == activity)
                    activityVisible = null;
                isInForeground = false;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // A destroyed activity's notice is forgotten, so later calls to show or hide the
                // notice no longer touch its views.
                if (moduleUpdatePopupActivity == activity) {
                    moduleUpdatePopupActivity = null;
                    moduleUpdatePopup = null;
                }
                // The dialog kept for the destroyed activity is dropped as well.
                infoManager.forget(activity);
            }
        });
    }

    // ---------------------------------------------------------------- screens

    /**
     * The home screen: GardenMainActivity in the connected-garden app, MainActivity in the
     * connected-pool app. Callers add their own task flags.
     */
    public static Intent getMainViewIntent(Context context) {
        return new Intent(context, getInstance().isConnectedGardenBased() ? GardenMainActivity.class : MainActivity.class);
    }

    /**
     * The screen that drives one product: the demo screen for a demo product, otherwise the
     * product's information card. The serial number travels as "deviceSerialNumber".
     */
    public static Intent getControllerViewIntent(Context context, Product product) {
        // A null product opens the information screen with no serial number extra.
        Intent intent = new Intent(context, product != null && product.isDemo() ? DemoFragmentActivity.class : ControllerInformationActivity.class);
        if (product != null)
            intent.putExtra("deviceSerialNumber", product.manufacturerData.getSN());
        return intent;
    }

    /**
     * The main screen while it exists, null otherwise.
     */
    public static MainActivity getMainActivityInstance() {
        return MainActivity.mainActivityInstance;
    }

    /**
     * The version name of the installed app, "" when it cannot be read.
     */
    public static String getAppVersionString() {
        try {
            // Flag 0 asks only for the base package information, which includes versionName.
            PackageInfo packageInfo = getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0);
            return packageInfo.versionName != null ? packageInfo.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- mode and features

    public boolean isConnectedGardenBased() {
        // Boolean.parseBoolean gives true only for "true" in any letter case. Any other value that
        // is set gives false and still hides the resource value.
        String property = System.getProperty(PROPERTY_PREFIX + "core_connected_garden_based");
        if (property != null)
            return Boolean.parseBoolean(property);
        return getResources().getBoolean(R.bool.core_connected_garden_based);
    }

    public boolean isConnectedPoolBased() {
        return !isConnectedGardenBased();
    }

    public boolean isFeatureAvailable(Feature feature) {
        if (feature == null)
            return false;
        List<String> features;
        String property = System.getProperty(PROPERTY_PREFIX + "core_available_features");
        if (property != null)
            features = Arrays.asList(property.split("\\s*,\\s*"));
        else
            features = Arrays.asList(getResources().getStringArray(R.array.core_available_features));
        // The match is exact and case-sensitive, on the enum constant's name.
        return features.contains(feature.name());
    }

    /**
     * The customer identifier of the app's brand; it selects the Bluetooth UUID set and appears in
     * the serial numbers of the brand's products.
     */
    public int getClientID() {
        String property = System.getProperty(PROPERTY_PREFIX + "core_client_id");
        if (property != null) {
            try {
                // A property that does not parse, such as "12a", falls through to the resource
                // value. trim accepts surrounding spaces.
                return Integer.parseInt(property.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return getResources().getInteger(R.integer.core_client_id);
    }

    public boolean isBluetoothLEStarted() {
        return BLEUtilitaires.isBluetoothLEStarted(this);
    }

    // ---------------------------------------------------------------- session

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        // null is stored as "", so getUserToken never returns null.
        this.userToken = userToken != null ? userToken : "";
        preferences.edit().putString(KEY_USER_TOKEN, this.userToken).apply();
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken != null ? appToken : "";
        preferences.edit().putString(KEY_APP_TOKEN, this.appToken).apply();
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
        // putString with null removes the key, and onCreate then reads null again.
        preferences.edit().putString(KEY_FCM_TOKEN, fcmToken).apply();
    }

    /**
     * The signed-in user as the platform sent it; an empty object when no one is signed in.
     */
    public JSONObject getUserJSON() {
        return userJSON;
    }

    public void setUserJSON(JSONObject userJSON) {
        this.userJSON = userJSON != null ? userJSON : new JSONObject();
        preferences.edit().putString(KEY_USER_JSON, this.userJSON.toString()).apply();
    }

    /**
     * The customer whose pools or gardens are shown, null while the signed-in user browses his
     * own.
     */
    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
        // As with the FCM token, null removes the key, which restores "browsing own" after a
        // restart.
        preferences.edit().putString(KEY_CURRENT_USER_ID, currentUserId).apply();
    }

    /**
     * The selected customer's JSON when he is among the known customers, the signed-in user's
     * JSON when no customer is selected or when the selection is the user himself, and otherwise
     * an object carrying only the identifier.
     */
    public JSONObject getCurrentUserJSON() {
        // optString gives "" when the user JSON has no id, so a selected id never matches a
        // missing one.
        if (currentUserId == null || currentUserId.equals(userJSON.optString("id")))
            return userJSON;
        // The first customer in DataManager's list with the same id is returned.
        for (User customer : DataManager.getInstance().getCustomerList()) {
            if (currentUserId.equals(customer.getId()))
                return customer.getJsonRepresentation();
        }
        // A selected customer who is not in the list is described by the identifier alone.
        JSONObject json = new JSONObject();
        try {
            json.put("id", currentUserId);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public ConnectedPool getCurrentConnectedPool() {
        if (currentConnectedPool == null) {
            // Restored on the first call after start. If DataManager does not know the pool yet,
            // the field stays null and the next call looks again.
            String identifier = preferences.getString(KEY_CURRENT_POOL, "");
            if (!identifier.isEmpty())
                currentConnectedPool = DataManager.getInstance().getConnectedPool(identifier);
        }
        return currentConnectedPool;
    }

    public void setCurrentConnectedPool(ConnectedPool connectedPool) {
        currentConnectedPool = connectedPool;
        // A demo pool is kept in memory only: its stored identifier is "", so no pool is restored
        // after a restart.
        String identifier = connectedPool != null && !connectedPool.isDemo() ? connectedPool.getRemoteIdentifier() : "";
        preferences.edit().putString(KEY_CURRENT_POOL, identifier).apply();
    }

    public ConnectedGarden getCurrentGarden() {
        if (currentGarden == null) {
            String identifier = preferences.getString(KEY_CURRENT_GARDEN, "");
            if (!identifier.isEmpty())
                currentGarden = DataManager.getInstance().getConnectedGarden(identifier);
        }
        return currentGarden;
    }

    public void setCurrentGarden(ConnectedGarden connectedGarden) {
        currentGarden = connectedGarden;
        String identifier = connectedGarden != null ? connectedGarden.getRemoteIdentifier() : "";
        preferences.edit().putString(KEY_CURRENT_GARDEN, identifier).apply();
    }

    /**
     * Forgets the selected customer, pool and garden.
     */
    public void clearCurrents() {
        // Each setter saves its own value, so the three changes are written separately.
        setCurrentUserId(null);
        setCurrentConnectedPool(null);
        setCurrentGarden(null);
    }

    /**
     * The app version for which the firmware update popup was last shown, "" when never.
     */
    public String getSoftwareUpdatePopupLastAppVersion() {
        return preferences.getString(KEY_SOFTWARE_UPDATE_POPUP_VERSION, "");
    }

    public void setSoftwareUpdatePopupLastAppVersion(String appVersion) {
        preferences.edit().putString(KEY_SOFTWARE_UPDATE_POPUP_VERSION, appVersion != null ? appVersion : "").apply();
    }

    // ---------------------------------------------------------------- network

    public RequestQueue getRequestQueue() {
        // Created on first use with the application context, which outlives every activity.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        return requestQueue;
    }

    /**
     * Queues a request; one without a tag gets the "default" tag.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        // The default tag is set only when the request has no tag of its own.
        if (request.getTag() == null)
            request.setTag(DEFAULT_REQUEST_TAG);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // Before the first request there is no queue and so nothing to cancel; a null tag is
        // ignored.
        if (requestQueue != null && tag != null)
            requestQueue.cancelAll(tag);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // The limit is in bytes and equals one eighth of the maximum heap: a 256 MB heap gives
            // a 32 MB cache. sizeOf returns each bitmap's byte count, so entries and limit use the
            // same unit.
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    // ---------------------------------------------------------------- popups

    public InfoManager getInfoManager() {
        return infoManager;
    }

    /**
     * Shows, at the bottom of the activity, a notice that changes are waiting to be sent to the
     * module. Showing it again on the same activity keeps the one already there.
     */
    public void showModuleUpdatePopup(final Activity activity) {
        // An activity that is finishing gets no notice.
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same activity with a notice still attached keeps it. A notice on another
                // activity, or one that is detached, is removed and a new one is built here.
                if (moduleUpdatePopupActivity == activity && moduleUpdatePopup != null && moduleUpdatePopup.getParent() != null)
                    return;
                removeModuleUpdatePopup();

                // Added last to the activity's content root, the notice draws above the activity's
                // own views and sits at the bottom by its gravity.
                ViewGroup content = activity.findViewById(android.R.id.content);
                if (content == null)
                    return;

                TextView notice = new TextView(activity);
                notice.setText(R.string.core_module_update_pending);
                notice.setTextColor(Color.WHITE);
                notice.setBackgroundColor(0xDD37474F);
                notice.setGravity(Gravity.CENTER);
                // 12 dp of padding, which is 24 px at density 2.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, activity.getResources().getDisplayMetrics());
                notice.setPadding(padding, padding, padding, padding);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                content.addView(notice, params);

                // Recorded after addView so that hideModuleUpdatePopup and onActivityDestroyed can
                // find the notice.
                moduleUpdatePopupActivity = activity;
                moduleUpdatePopup = notice;
            }
        });
    }

    public void hideModuleUpdatePopup() {
        // The recorded activity gives the UI thread to remove the notice on; with no notice shown
        // there is nothing to do.
        final Activity activity = moduleUpdatePopupActivity;
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeModuleUpdatePopup();
            }
        });
    }

    private void removeModuleUpdatePopup() {
        // A notice that is no longer attached is simply forgotten.
        if (moduleUpdatePopup != null && moduleUpdatePopup.getParent() instanceof ViewGroup)
            ((ViewGroup) moduleUpdatePopup.getParent()).removeView(moduleUpdatePopup);
        moduleUpdatePopup = null;
        moduleUpdatePopupActivity = null;
    }

    /**
     * The popups every screen shows: an error (cross), a success (check), a progress while
     * waiting, and a plain message. One popup at a time: a new one replaces the one shown.
     */
    public static class InfoManager {

        /**
         * dialog, dialogActivity and dialogIsProgress change only on the UI thread: in the posted
         * runnables, in dialog callbacks and in forget.
         */
        private AlertDialog dialog;
        private Activity dialogActivity;
        private boolean dialogIsProgress;
        /**
         * Volatile because showProgress and hide write it on the caller's thread and the posted
         * runnable reads it on the UI thread.
         */
        private volatile boolean progressWanted;

        public void showPopupCross(Activity activity, String message) {
            showPopupCross(activity, message, null);
        }

        /**
         * @param onClose run once the user has closed the popup (button or back), may be null. A
         *                popup replaced by another one does not run it.
         */
        public void showPopupCross(Activity activity, String message, Runnable onClose) {
            show(activity, message, android.R.drawable.ic_dialog_alert, onClose);
        }

        public void showPopupCheck(Activity activity, String message) {
            showPopupCheck(activity, message, null);
        }

        /**
         * @param onClose run once the user has closed the popup (button or back), may be null. A
         *                popup replaced by another one does not run it.
         */
        public void showPopupCheck(Activity activity, String message, Runnable onClose) {
            show(activity, message, R.drawable.checkmark, onClose);
        }

        public void showMessage(Activity activity, int messageResId) {
            if (activity == null)
                return;
            // Icon 0 means the popup has no icon.
            show(activity, activity.getString(messageResId), 0, null);
        }

        /**
         * A popup that the user cannot close, with a spinner and the message, until hide() or
         * another popup replaces it.
         */
        public void showProgress(final Activity activity, final String message) {
            if (activity == null || activity.isFinishing())
                return;
            // Set before posting. If hide() runs before the runnable does, the flag is already
            // false and the runnable shows nothing.
            progressWanted = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!progressWanted)
                        return;
                    // Replaces any popup shown, whether a message or a progress.
                    dismissCurrent();

                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
                    LinearLayout layout = new LinearLayout(activity);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    layout.setPadding(padding, padding, padding, padding);

                    ProgressBar progressBar = new ProgressBar(activity);
                    progressBar.setIndeterminate(true);
                    layout.addView(progressBar);

                    TextView textView = new TextView(activity);
                    textView.setText(message);
                    textView.setPadding(padding, 0, 0, 0);
                    layout.addView(textView);

                    // Not cancelable: back presses and outside touches leave it open, so it closes
                    // only through hide() or another popup.
                    dialog = new AlertDialog.Builder(activity)
                            .setView(layout)
                            .setCancelable(false)
                            .create();
                    dialogActivity = activity;
                    dialogIsProgress = true;
                    dialog.show();
                }
            });
        }

        /**
         * Closes the progress popup, if one is shown. Messages stay until the user closes them.
         */
        public void hide() {
            // Cleared first, so a progress popup still waiting in the UI queue will not appear.
            progressWanted = false;
            final Activity activity = dialogActivity;
            if (activity == null)
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // hide() dismisses only a progress popup; a message shown in the meantime
                    // stays.
                    if (dialogIsProgress)
                        dismissCurrent();
                }
            });
        }

        private void show(final Activity activity, final String message, final int iconResId, final Runnable onClose) {
            if (activity == null || activity.isFinishing())
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissCurrent();

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // The positive button also dismisses the dialog after this
                                    // runs.
                                    if (onClose != null)
                                        onClose.run();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // A cancel comes from the back key or a touch outside.
                                    // dismissCurrent dismisses without cancelling, so a popup that
                                    // is replaced does not run onClose.
                                    if (onClose != null)
                                        onClose.run();
                                }
                            });
                    if (iconResId != 0)
                        builder.setIcon(iconResId);
                    final AlertDialog shown = builder.create();
                    shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The fields are cleared only while this dialog is still the current
                            // one, so the dismissal of a replaced dialog leaves its successor
                            // recorded.
                            if (dialog == shown) {
                                dialog = null;
                                dialogActivity = null;
                            }
                        }
                    });
                    dialog = shown;
                    dialogActivity = activity;
                    dialogIsProgress = false;
                    shown.show();
                }
            });
        }

        private void dismissCurrent() {
            AlertDialog current = dialog;
            // The fields are cleared before dismiss, so the old dialog's onDismiss listener
            // already finds it is no longer current.
            dialog = null;
            dialogActivity = null;
            dialogIsProgress = false;
            if (current != null && current.isShowing()) {
                try {
                    current.dismiss();
                } catch (IllegalArgumentException ignored) {
                    // The window of a finished activity is already gone.
                }
            }
        }

        void forget(Activity activity) {
            // Drops the references without dismissing, since the dialog's window goes with the
            // destroyed activity.
            if (dialogActivity == activity) {
                dialog = null;
                dialogActivity = null;
            }
        }
    }
}
