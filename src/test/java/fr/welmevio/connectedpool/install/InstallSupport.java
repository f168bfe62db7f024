package fr.welmevio.connectedpool.install;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.json.JSONObject;

import java.time.Duration;

/** What the install tests share: the cloud's modules, and driving the step screens. */
final class InstallSupport {
    static final String GARDEN_BASED = "connectedpool.core_connected_garden_based";

    private InstallSupport() {
    }

    /** Serial number of a device of that type: the type, then 5 bytes, then the client code. */
    static String serial(int type, int number) {
        return String.format("%02X%010X%04X", type, number, App.getInstance().getClientID());
    }

    /** A module of the cloud stand-in: its type is read from the first two hex digits of the serial. */
    static JSONObject module(String serialNumber, String name) throws Exception {
        return new JSONObject().put("serialNumber", serialNumber).put("name", name)
                .put("outputs", new JSONArray()).put("metadata", new JSONObject()).put("isOnline", true);
    }

    /** Runs what the main looper has for the next frame or so. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The answer row (a step_by_step_button_listitem) showing this text, scrolled into view. */
    static Button answer(View root, String text) {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            if (list.findViewHolderForAdapterPosition(position) == null) {
                list.scrollToPosition(position);
                idle();
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            Button button = holder == null ? null : findButton(holder.itemView, text);
            if (button != null) return button;
        }
        throw new AssertionError("no answer " + text);
    }

    static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the row of a settings list whose title (titleTextView) is this text, scrolling to it. */
    static void clickRow(RecyclerView list, String title) {
        row(list, title).performClick();
        idle();
    }

    /** The row of a settings list whose title (titleTextView) is this text, scrolled into view. */
    static View row(RecyclerView list, String title) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            if (list.findViewHolderForAdapterPosition(position) == null) {
                list.scrollToPosition(position);
                idle();
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            TextView titleView = holder == null ? null : holder.itemView.findViewById(R.id.titleTextView);
            if (titleView != null && title.contentEquals(titleView.getText()))
                return holder.itemView;
        }
        throw new AssertionError("no row " + title);
    }

    /** Picks the entry showing this text in the popup menu just opened. */
    static void pickFromPopup(String text) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(String.valueOf(adapter.getItem(i)))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the value in the one-field dialog just shown (simple_edittext_layout) and validates it. */
    static void enterInDialog(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the popup shown last. */
    static void pressDialogButton(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
