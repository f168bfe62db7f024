package fr.welmevio.connectedpool.data_model.models;

/**
 * Live state of a watering product. offState is 0 while watering may run, a rain delay in days,
 * or 255 when off. The running program and station are 1-based (0 = none) and the remaining
 * duration is in minutes. Station anomalies are 0-based.
 */
public class IrrigationStatusData {

    /**
     * As many stations as a Product holds outputs.
     */
    public static final int NB_STATIONS = 12;

    private int mOffState;
    private boolean mOrgManuel;
    private int mEncoursPgm;
    private int mEncoursStation;
    private int mDureeRestante;
    private boolean mSensorAlert;
    private boolean[] mStationAnomaly;

    public IrrigationStatusData() {
        mStationAnomaly = new boolean[NB_STATIONS];
        mOffState = 0;
        mSensorAlert = false;
        resetEnCoursSansAlarme();
    }

    public int getOffState() {
        return mOffState;
    }

    public void setOffState(int offState) {
        mOffState = offState;
    }

    public boolean getOrgManuel() {
        return mOrgManuel;
    }

    public void setOrgManuel(boolean orgManuel) {
        mOrgManuel = orgManuel;
    }

    public int getEncoursPgm() {
        return mEncoursPgm;
    }

    public void setEncoursPgm(int encoursPgm) {
        mEncoursPgm = encoursPgm;
    }

    public int getEncoursStation() {
        return mEncoursStation;
    }

    public void setEncoursStation(int encoursStation) {
        mEncoursStation = encoursStation;
    }

    public int getDureeRestante() {
        return mDureeRestante;
    }

    public void setDureeRestante(int dureeRestante) {
        mDureeRestante = dureeRestante;
    }

    public boolean isSensorAlert() {
        return mSensorAlert;
    }

    public void setSensorAlert(boolean sensorAlert) {
        mSensorAlert = sensorAlert;
    }

    public boolean isStationAnomaly(int station) {
        return mStationAnomaly[station];
    }

    public void setStationAnomaly(int station, boolean anomaly) {
        mStationAnomaly[station] = anomaly;
    }

    public void ResetStationAnomaly() {
        for (int i = 0; i < mStationAnomaly.length; i++)
            mStationAnomaly[i] = false;
    }

    /**
     * Clears the running program, station, remaining time and manual origin. The off state and
     * the alerts are kept.
     */
    public void resetEnCoursSansAlarme() {
        mOrgManuel = false;
        mEncoursPgm = 0;
        mEncoursStation = 0;
        mDureeRestante = 0;
    }

    /**
     * Same as resetEnCoursSansAlarme, and the product is also marked off (255) until a status
     * says otherwise. The sensor alert and the station anomalies are kept.
     */
    public void resetEnCours() {
        resetEnCoursSansAlarme();
        mOffState = 255;
    }

    public void copyFieldsTo(IrrigationStatusData target) {
        target.mOffState = mOffState;
        target.mOrgManuel = mOrgManuel;
        target.mEncoursPgm = mEncoursPgm;
        target.mEncoursStation = mEncoursStation;
        target.mDureeRestante = mDureeRestante;
        target.mSensorAlert = mSensorAlert;
        for (int i = 0; i < mStationAnomaly.length && i < target.mStationAnomaly.length; i++)
            target.mStationAnomaly[i] = mStationAnomaly[i];
    }
}
