package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Live state of an agricultural product, per output. offState is 0 while the output may run, a
 * rain delay in days (1 to 15), or 255 when off. The remaining duration is in seconds. origin is
 * the output state reported by the controller (0 = idle).
 */
public class AgriculturalStatusData implements Parcelable {

    /**
     * As many outputs as a Product holds.
     */
    public static final int NB_OUTPUTS = 12;

    private int[] mOffState;
    private int[] mDureeRestante;
    private int[] mOrigin;
    private boolean mSensorAlert;

    public AgriculturalStatusData() {
        mOffState = new int[NB_OUTPUTS];
        mDureeRestante = new int[NB_OUTPUTS];
        mOrigin = new int[NB_OUTPUTS];
        mSensorAlert = false;
    }

    public int getOffState(int output) {
        return mOffState[output];
    }

    public void setOffState(int output, int offState) {
        mOffState[output] = offState;
    }

    public int getDureeRestante(int output) {
        return mDureeRestante[output];
    }

    public void setDureeRestante(int output, int dureeRestante) {
        mDureeRestante[output] = dureeRestante;
    }

    public int getOrigin(int output) {
        return mOrigin[output];
    }

    public void setOrigin(int output, int origin) {
        mOrigin[output] = origin;
    }

    public boolean isSensorAlert() {
        return mSensorAlert;
    }

    public void setSensorAlert(boolean sensorAlert) {
        mSensorAlert = sensorAlert;
    }

    /**
     * Outputs are copied up to the shorter of the two.
     */
    public void copyFieldsTo(AgriculturalStatusData target) {
        for (int i = 0; i < mOrigin.length && i < target.mOrigin.length; i++) {
            target.mOffState[i] = mOffState[i];
            target.mDureeRestante[i] = mDureeRestante[i];
            target.mOrigin[i] = mOrigin[i];
        }
        target.mSensorAlert = mSensorAlert;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeIntArray(mOffState);
        parcel.writeIntArray(mDureeRestante);
        parcel.writeIntArray(mOrigin);
        parcel.writeInt(mSensorAlert ? 1 : 0);
    }

    public static final Parcelable.Creator<AgriculturalStatusData> CREATOR = new Parcelable.Creator<AgriculturalStatusData>() {
        @Override
        public AgriculturalStatusData createFromParcel(Parcel parcel) {
            return new AgriculturalStatusData(parcel);
        }

        @Override
        public AgriculturalStatusData[] newArray(int size) {
            return new AgriculturalStatusData[size];
        }
    };

    private AgriculturalStatusData(Parcel parcel) {
        mOffState = parcel.createIntArray();
        mDureeRestante = parcel.createIntArray();
        mOrigin = parcel.createIntArray();
        mSensorAlert = parcel.readInt() == 1;
    }
}
