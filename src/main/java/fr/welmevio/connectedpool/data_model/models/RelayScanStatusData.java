/*
 * Collects the state of a relay's radio detection through one setter per field; only the detected
 * name is read back here. The constructor calls doReset, so a new object starts with no detection
 * running, category 0 and empty strings rather than nulls. The string setters store their argument
 * as given, null included.
 */
package fr.welmevio.connectedpool.data_model.models;

/**
 * State of a relay's radio detection: whether a detection runs, the category asked for, and the
 * product it detected.
 */
public class RelayScanStatusData {

    private boolean mDetectionEnCours;
    private int mCategorieDetectee;
    private String mDetectedType;
    private String mDetectedMSN;
    private String mDetectedNom;

    public RelayScanStatusData() {
        doReset();
    }

    public void doReset() {
        mDetectionEnCours = false;
        mCategorieDetectee = 0;
        mDetectedType = "";
        mDetectedMSN = "";
        mDetectedNom = "";
    }

    public void setDetectionEnCours(boolean detectionEnCours) {
        mDetectionEnCours = detectionEnCours;
    }

    public void setCategorieDetectee(int categorieDetectee) {
        mCategorieDetectee = categorieDetectee;
    }

    public void setDetectedType(String detectedType) {
        mDetectedType = detectedType;
    }

    public void setDetectedMSN(String detectedMSN) {
        mDetectedMSN = detectedMSN;
    }

    public void setDetectedNom(String detectedNom) {
        mDetectedNom = detectedNom;
    }

    public String getDetectedNom() {
        return mDetectedNom;
    }
}
