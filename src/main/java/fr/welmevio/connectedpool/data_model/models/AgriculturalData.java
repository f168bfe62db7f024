package fr.welmevio.connectedpool.data_model.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Programming of an agricultural (misting) product: one program per output.
 */
public class AgriculturalData {

    /**
     * One program per output, for as many outputs as a Product holds.
     */
    public static final int NB_PROGRAMS = 12;

    private static final String JSON_CTES_PROGRAMS = "AgriculturalPrograms";
    private static final String JSON_CTES_JUSTCREATED = "AgriculturalJustCreated";

    public BLAGMistingProgram[] mPrograms;
    /**
     * True while the programming has never been saved nor sent to the platform; the controller's
     * own programs are then read back instead of keeping the local ones.
     */
    public boolean justCreated;

    public AgriculturalData() {
        mPrograms = new BLAGMistingProgram[NB_PROGRAMS];
        for (int i = 0; i < mPrograms.length; i++)
            mPrograms[i] = new BLAGMistingProgram();
        justCreated = true;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    /**
     * Resets every program; ids are kept.
     */
    public void resetAll() {
        for (BLAGMistingProgram program : mPrograms)
            program.resetAll();
    }

    /**
     * Copies the programs position by position up to the shorter array. Ids and justCreated stay
     * as they are in target.
     */
    public void copyFieldsTo(AgriculturalData target) {
        for (int i = 0; i < mPrograms.length && i < target.mPrograms.length; i++)
            mPrograms[i].copyFieldsToProgram(target.mPrograms[i]);
    }

    /**
     * A null target counts as different.
     */
    public boolean isProgrammingDifferent(AgriculturalData target) {
        if (target == null)
            return true;
        for (int i = 0; i < mPrograms.length && i < target.mPrograms.length; i++)
            if (mPrograms[i].isDifferent(target.mPrograms[i]))
                return true;
        return false;
    }

    public void jsonEncode(JSONObject json) {
        try {
            JSONArray programs = new JSONArray();
            for (BLAGMistingProgram program : mPrograms)
                programs.put(program.jsonEncode());
            json.put(JSON_CTES_PROGRAMS, programs);
            json.put(JSON_CTES_JUSTCREATED, justCreated);
        } catch (JSONException e) {
        }
    }

    public void jsonDecode(JSONObject json) {
        JSONArray programs = json.optJSONArray(JSON_CTES_PROGRAMS);
        if (programs != null) {
            for (int i = 0; i < programs.length() && i < mPrograms.length; i++) {
                JSONObject program = programs.optJSONObject(i);
                if (program != null)
                    mPrograms[i].jsonDecode(program);
            }
        }
        justCreated = json.optBoolean(JSON_CTES_JUSTCREATED, justCreated);
    }
}
