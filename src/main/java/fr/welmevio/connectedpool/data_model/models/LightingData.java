package fr.welmevio.connectedpool.data_model.models;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.Utilitaires;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming.PoolProgram.PoolProgramType;
import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The programming of a lighting product or an LR pool extender: its 4 relay lines.
 */
public class LightingData {

    public static final int NB_LINES = 4;

    private static final String JSON_CTES_LINES = "Lines";
    private static final String JSON_CTES_JUSTCREATED = "LightingJustCreated";

    public RelayLine[] mLines;
    /**
     * True while the cloud has never received nor sent this programming.
     */
    public boolean justCreated = false;

    public LightingData() {
        mLines = new RelayLine[NB_LINES];
        for (int i = 0; i < mLines.length; i++)
            mLines[i] = new RelayLine();
    }

    /**
     * Copies every line's name, equipment and programming, up to the shorter array. Line ids
     * stay as they are in the target.
     */
    public void copyFieldsTo(LightingData target) {
        for (int i = 0; i < mLines.length && i < target.mLines.length; i++)
            mLines[i].copyFieldsTo(target.mLines[i]);
    }

    /**
     * A missing programming on the other side counts as different.
     */
    public boolean isProgrammingDifferent(LightingData other) {
        if (other == null || mLines.length != other.mLines.length)
            return true;
        for (int i = 0; i < mLines.length; i++)
            if (mLines[i].isDifferent(other.mLines[i]))
                return true;
        return false;
    }

    /**
     * Icon of a line's equipment: lit (yellow, or blue for pool equipment) while the line is on or
     * has time left, grey otherwise, while a filtering-dependent equipment waits for the
     * filtration (extender input 1 at 0), or while the product is offline.
     */
    public static Bitmap getStatusDrawable(Product device, int index) {
        RelayLine line = device.lightingData.mLines[index];
        PoolProgramType type = line.poolAuxiliaryType;

        int iconResource;
        switch (type) {
            case poolTreatment:
                iconResource = R.drawable.picto_electrolyseur;
                break;
            case heatPump:
                iconResource = R.drawable.thermometer_picto;
                break;
            case poolRobot:
                iconResource = R.drawable.picto_robot;
                break;
            case genericPoolAuxiliary:
                iconResource = R.drawable.onoff;
                break;
            default:
                iconResource = R.drawable.lighting_icon;
                break;
        }
        Drawable icon = ContextCompat.getDrawable(App.getInstance(), iconResource);
        if (icon != null)
            icon = icon.mutate();

        boolean on = false;
        if (device.lightingStatusData != null)
            on = device.lightingStatusData.getState(index) == 1 || device.lightingStatusData.getTimeLeft(index) > 0;
        if (type.isFilteringDependant() && device.inputsData != null && device.inputsData.mInputs.length > 1
                && device.inputsData.mInputs[1].getCurrentRawValue() == 0)
            on = false;
        if (device.communicationData != null && !device.communicationData.isOnline())
            on = false;

        if (!on)
            return Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                    ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray),
                    ContextCompat.getColor(App.getInstance(), android.R.color.darker_gray));
        if (type == PoolProgramType.lighting || type == PoolProgramType.undefined)
            return Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                    ContextCompat.getColor(App.getInstance(), R.color.item_yellow),
                    ContextCompat.getColor(App.getInstance(), R.color.item_yellow));
        return Utilitaires.addGradient(Utilitaires.drawableToBitmap(icon),
                ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_light),
                ContextCompat.getColor(App.getInstance(), R.color.gardient_blue_dark));
    }

    public void jsonEncode(JSONObject json) {
        try {
            JSONArray lines = new JSONArray();
            for (RelayLine line : mLines)
                lines.put(line.jsonEncode());
            json.put(JSON_CTES_LINES, lines);
            json.put(JSON_CTES_JUSTCREATED, justCreated);
        } catch (JSONException e) {
        }
    }

    /**
     * Lines are placed by position, up to the shorter of the array and mLines. A missing array
     * leaves the lines as they were.
     */
    public void jsonDecode(JSONObject json) {
        JSONArray lines = json.optJSONArray(JSON_CTES_LINES);
        if (lines != null) {
            for (int i = 0; i < lines.length() && i < mLines.length; i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line != null)
                    mLines[i].jsonDecode(line);
            }
        }
        justCreated = json.optBoolean(JSON_CTES_JUSTCREATED, false);
    }
}
