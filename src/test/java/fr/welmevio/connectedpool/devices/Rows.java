package fr.welmevio.connectedpool.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.TestSupport;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Finds what a user sees on a screen: list rows by their text, popups by their message. */
final class Rows {
    private Rows() {
    }

    /** The row (direct child of a list) holding a shown TextView with exactly this text. */
    static View row(Activity screen, String text) throws InterruptedException {
        waitForText(screen, text);
        TextView label = label(screen.getWindow().getDecorView(), text);
        if (label == null) throw new AssertionError("no row \"" + text + "\"");
        View view = label;
        ViewParent parent = view.getParent();
        while (parent instanceof View && !(parent instanceof RecyclerView)) {
            view = (View) parent;
            parent = view.getParent();
        }
        return parent instanceof RecyclerView ? view : label;
    }

    static TextView label(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = label(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the screen draw its next frame. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the app until the screen shows the text, scrolling its lists as a user would to find it. */
    static void waitForText(Activity screen, String text) throws InterruptedException {
        try {
            TestSupport.waitFor(() -> {
                frame();
                if (label(screen.getWindow().getDecorView(), text) != null) return true;
                scrollLists(screen.getWindow().getDecorView());
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + TestSupport.visibleTexts(screen.getWindow().getDecorView()));
        }
    }

    private static void scrollLists(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            if (list.canScrollVertically(1)) list.scrollBy(0, Math.max(1, list.getHeight() / 2));
            else list.scrollToPosition(0);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) scrollLists(group.getChildAt(i));
        }
    }

    /** Like TestSupport.waitFor, letting the app's clock run on (frames, short delays) meanwhile. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(() -> {
            frame();
            return condition.getAsBoolean();
        });
    }

    /** Runs the app until the latest popup shows the message. */
    static void waitForDialog(String message) throws InterruptedException {
        try {
            await(() -> message.equals(TestSupport.latestDialogMessage()));
        } catch (AssertionError e) {
            throw new AssertionError("popup \"" + TestSupport.latestDialogMessage() + "\" instead of \"" + message + "\"");
        }
    }

    /** Like waitFor, also moving the app's clock on, so that animations and delays end. */
    static void waitAdvancing(BooleanSupplier condition) throws InterruptedException {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    /** Picks the item with this text in the list of the latest popup. */
    static void choose(String item) throws InterruptedException {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(list).performItemClick(i);
                frame();
                return;
            }
        throw new AssertionError("no \"" + item + "\" to choose");
    }

    /** Taps a button of the latest popup. */
    static void answer(int whichButton) throws InterruptedException {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(whichButton).performClick();
        else ((androidx.appcompat.app.AlertDialog) dialog).getButton(whichButton).performClick();
        frame();
    }

    /** Taps what the user sees with this text: the label itself when it reacts, else its row. */
    static void click(Activity screen, String text) throws InterruptedException {
        View row = row(screen, text);
        View view = label(screen.getWindow().getDecorView(), text);
        while (view != row && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        if (!view.performClick()) throw new AssertionError("\"" + text + "\" does nothing");
    }
}
