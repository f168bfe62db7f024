package fr.welmevio.connectedpool.home;

import static fr.welmevio.connectedpool.TestSupport.visibleTexts;
import static fr.welmevio.connectedpool.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.welmevio.connectedpool.FromStart;
import fr.welmevio.connectedpool.TestSupport;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.util.List;

/** What the home-screen tests share: the account's modules and pools, and reading the screens. */
final class HomeSession {
    static final String GARDEN_MODE = "connectedpool.core_connected_garden_based";
    /** A phone tall enough to show a whole dashboard without scrolling. */
    static final String TALL_SCREEN = "w411dp-h2400dp";
    static final String FEATURES = "connectedpool.core_available_features";

    private HomeSession() {
    }

    /** At the end of a test: reset(), and nothing of this test's app reaches the next test. */
    static void close() {
        reset();
        TestSupport.releaseApp();
    }

    /** The main screens keep their pages in static singletons: each test starts without them. */
    static void reset() {
        if (App.getInstance() != null) shadowOf(App.getInstance()).clearNextStartedActivities();
        System.clearProperty(GARDEN_MODE);
        System.clearProperty(FEATURES);
        FromStart.clearPages();
    }

    static JSONObject module(String serialNumber, String name) throws Exception {
        return new JSONObject().put("serialNumber", serialNumber).put("name", name)
                .put("outputs", new JSONArray()).put("metadata", new JSONObject());
    }

    static JSONArray members(String... ids) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : ids) list.put(new JSONObject().put("id", id));
        return list;
    }

    /** Runs the main looper a little further, so that posted layouts and frames are drawn. */
    static void settle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static List<String> texts(Activity activity) {
        settle();
        return visibleTexts(activity.getWindow().getDecorView());
    }

    static void waitForText(Activity activity, String text) throws InterruptedException {
        try {
            waitFor(() -> texts(activity).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown in " + texts(activity));
        }
    }

    /** Clicks the row showing the text, as a user taps it: its nearest clickable parent. */
    static void click(Activity activity, String text) throws InterruptedException {
        waitForText(activity, text);
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next screen the activity opened, once it has opened one. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
