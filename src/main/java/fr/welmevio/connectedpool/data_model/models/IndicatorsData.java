/*
 * Keeps a fixed-size array of Indicator objects, sized once by the constructor, and maps it to a
 * stored JSON array and to a web array whose entries carry a 1-based index. The decoders update
 * the existing Indicator objects in place and never resize the array. Extra JSON entries are
 * dropped, and slots with no matching entry keep their values. isConfigurationDifferent and
 * copyFieldsTo both work only over the shorter of the two arrays.
 */
package fr.welmevio.connectedpool.data_model.models;

import fr.welmevio.connectedpool.data_model.products.Product;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The level indicators of a product.
 */
public class IndicatorsData {

    private static final String JSON_CTES_INDICATORS = "Indicators";
    private static final String JSON_CTES_WEB_INDICATORS = "indicators";
    private static final String JSON_CTES_WEB_INDEX = "index";

    /**
     * Public, and its length is fixed at construction. Each slot gets its own Indicator, so no
     * entry is null unless a caller replaces one.
     */
    public Indicator[] mIndicators;

    public IndicatorsData(int nbIndicators) {
        mIndicators = new Indicator[nbIndicators];
        for (int i = 0; i < mIndicators.length; i++)
            mIndicators[i] = new Indicator();
    }

    /**
     * Compares the indicators up to the shorter array; unlike inputs they are not bounded by the
     * product's getNbIn. A null target counts as different.
     */
    public boolean isConfigurationDifferent(IndicatorsData target, Product product) {
        if (target == null)
            return true;
        for (int i = 0; i < mIndicators.length && i < target.mIndicators.length; i++)
            if (mIndicators[i].isConfigurationDifferent(target.mIndicators[i]))
                return true;
        return false;
    }

    public void copyFieldsTo(IndicatorsData target) {
        // Copies field by field into the target's existing objects rather than sharing them; slots
        // past the shorter array are left untouched.
        for (int i = 0; i < mIndicators.length && i < target.mIndicators.length; i++) {
            target.mIndicators[i].setId(mIndicators[i].getId());
            target.mIndicators[i].setName(mIndicators[i].getName());
            target.mIndicators[i].setType(mIndicators[i].getType());
            target.mIndicators[i].setInterval(mIndicators[i].getInterval());
        }
    }

    public void jsonEncode(JSONObject json) {
        try {
            JSONArray indicators = new JSONArray();
            for (Indicator indicator : mIndicators)
                indicators.put(indicator.jsonEncode());
            json.put(JSON_CTES_INDICATORS, indicators);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        JSONArray indicators = json.optJSONArray(JSON_CTES_INDICATORS);
        if (indicators != null) {
            // Entries are matched by position. A non-object entry is skipped, leaving that
            // indicator as it was.
            for (int i = 0; i < indicators.length() && i < mIndicators.length; i++) {
                JSONObject indicator = indicators.optJSONObject(i);
                if (indicator != null)
                    mIndicators[i].jsonDecode(indicator);
            }
        }
    }

    /**
     * Web form: "indicators" with a 1-based "index" on each entry.
     */
    public void jsonIJCEncode(JSONObject json) {
        try {
            JSONArray indicators = new JSONArray();
            for (int i = 0; i < mIndicators.length; i++) {
                JSONObject indicator = mIndicators[i].jsonEncode();
                // i + 1 gives the first indicator index 1. Indicator.jsonEncode leaves out an
                // empty id, so entries may lack "id".
                indicator.put(JSON_CTES_WEB_INDEX, i + 1);
                indicators.put(indicator);
            }
            json.put(JSON_CTES_WEB_INDICATORS, indicators);
        } catch (JSONException e) {
        }
    }

    /**
     * Entries are placed by their 1-based "index", or by position when it is missing.
     */
    public void jsonIJCDecode(JSONObject json) {
        JSONArray indicators = json.optJSONArray(JSON_CTES_WEB_INDICATORS);
        if (indicators != null) {
            for (int i = 0; i < indicators.length(); i++) {
                JSONObject indicator = indicators.optJSONObject(i);
                if (indicator == null)
                    continue;
                // With no index, the entry's position is used: the third entry gets 3, then 2
                // after the minus one. An index of 0, below 0 or above the array length is
                // ignored.
                int index = indicator.optInt(JSON_CTES_WEB_INDEX, i + 1) - 1;
                if (index >= 0 && index < mIndicators.length)
                    mIndicators[index].jsonDecode(indicator);
            }
        }
    }
}
