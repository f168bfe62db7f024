/*
 * Holds a misting schedule: an on/off flag, a state from 1 to 3, span, interval, a running-days
 * value, eight start/end slots and two timestamp strings. The constructor builds the eight slots
 * once, and every later reset, copy, compare, sort, parcel and decode step works on them in place
 * by position. The array must therefore stay non-null at length eight. Values move between
 * instances through copyFieldsToMisting, between components through the Parcelable methods, and to
 * storage through jsonEncode and jsonDecode, which share one key set.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MistingData implements Parcelable {

    private static final String JSON_CTES_MISTING = "Misting";
    private static final String JSON_CTES_MISTINGSTATE = "MistingState";
    private static final String JSON_CTES_SPAN = "Span";
    private static final String JSON_CTES_INTERVAL = "Interval";
    private static final String JSON_CTES_RUNNINGDAYS = "RunningDays";
    private static final String JSON_CTES_STARTENDS = "StartEnds";
    private static final String JSON_CTES_UPDATED_AT = "realyUpdatedAt";
    private static final String JSON_CTES_SENT_AT = "sentAt";

    private boolean mMisting;

    private int mMistingState;
    private int mSpan;
    private int mInterval;
    private int mRunningDays;
    /**
     * Public and indexed directly by the copy, compare and decode loops, which assume the other
     * instance also has eight slots.
     */
    public IrrigationStartEnd[] mStartEnds;
    private String updatedAt;
    private String sentAt;

    public MistingData() {
        // The slots must exist before doReset, because resetAll calls doReset on each one.
        mStartEnds = new IrrigationStartEnd[8];
        for (int i = 0; i < mStartEnds.length; i++) {
            mStartEnds[i] = new IrrigationStartEnd();
        }
        doReset();
    }

    public void doReset() {
        mMisting = false;
        resetAll();
    }

    /**
     * Restores span 5, interval 30, running days 127 and state 2, and clears every slot and both
     * timestamps. The misting flag is left as it is; doReset clears that too.
     */
    public void resetAll() {
        mSpan = 5;
        mInterval = 30;
        mRunningDays = 127;
        mMistingState=2;
        for (IrrigationStartEnd startEnd : mStartEnds)
            startEnd.doReset();
        updatedAt = "";
        sentAt = "";
    }

    public void setMisting(boolean m) {
        mMisting = m;
    }
    public boolean isMisting() {
        return  mMisting;
    }
    /**
     * Values outside 1..3 are ignored and the old state is kept, so 0 or 4 change nothing.
     */
    public void setMistingState(int d) {
      if (1<=d && d<=3) {
          mMistingState = d;
      }
    }

    public int getMistingState() {
        return mMistingState;
    }

    public int getSpan() {
        return mSpan;
    }

    public void setSpan(int span) {
        mSpan = span;
    }

    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    public int getRunningDays() {
        return mRunningDays;
    }

    public void setRunningDays(int runningDays) {
        mRunningDays = runningDays;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt( String date ) { updatedAt = date; }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt( String date ) { sentAt = date; }


    /**
     * Copies span, interval, running days, each slot and both timestamps; the misting flag and
     * state are not copied, so the target keeps its own.
     */
    public void copyFieldsToMisting(MistingData target) {
        target.setSpan(mSpan);
        target.setInterval(mInterval);
        target.setRunningDays(mRunningDays);
        for (int i = 0; i < mStartEnds.length; i++) {
            mStartEnds[i].copyFieldsToStartEnd(target.mStartEnds[i]);
        }
        target.updatedAt = updatedAt;
        target.sentAt = sentAt;
    }

    /**
     * Compares the schedule fields and slots but not the flag, the state or the timestamps. Two
     * instances that differ only in those are reported as equal.
     */
    public boolean isDifferent(MistingData target) {
        if (mSpan != target.getSpan() || mInterval != target.getInterval() ||
                mRunningDays != target.getRunningDays())
            return true;
        for (int i = 0; i < mStartEnds.length; i++) {
            if (mStartEnds[i].isDifferent(target.mStartEnds[i]))
                return true;
        }
        return false;
    }

    /**
     * Sorts a list view of the slots and writes the order back into the array, keeping the same
     * slot objects. Slots with both values -1 go last; the others sort by the first value, then
     * the minute. For example, 8:30, -1:-1, 7:45 becomes 7:45, 8:30, -1:-1.
     */
    public void sortStartEnds() {
        final List<IrrigationStartEnd> tmpList = new ArrayList<>();
        for (int i = 0; i < mStartEnds.length; i++) tmpList.add(mStartEnds[i]);
        // Unset start times (-1) are sorted to the end
        Collections.sort(tmpList, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                int time1[] = new int[1], min1[] = new int[1], time2[] = new int[1], min2[] = new int[1];
                ((IrrigationStartEnd) obj1).getTime(time1, min1);
                ((IrrigationStartEnd) obj2).getTime(time2, min2);
                if (time1[0] == -1 && min1[0] == -1 && time2[0] == -1 && min2[0] == -1)
                    return 0;
                if (time1[0] == -1 && min1[0] == -1) return 1;
                if (time2[0] == -1 && min2[0] == -1) return -1;
                if (time1[0] < time2[0]) return -1;
                if (time1[0] == time2[0]) return min1[0] < min2[0] ? -1 : (min1[0] == min2[0] ? 0 : 1);
                return 1;
            }
        });
        for (int i = 0; i < mStartEnds.length; i++) mStartEnds[i] = tmpList.get(i);
    }

    /**
     * Returns an empty string when nothing is wrong, otherwise the concatenated messages. The
     * checks run only when nbCI is 3. The loop stops at the first slot with both from and upto
     * times set, so one complete slot is enough. Running days of 0 adds a second message.
     */
    public String checkConsistency(Context ctx, int nbCI) {
        String s = "";
        if (nbCI == 3) {
            int control = 0;
            for (int i = 0; i < mStartEnds.length && control == 0; i++)
                if (mStartEnds[i].getFromTime() != -1 && mStartEnds[i].getUptoTime() != -1)
                    control++;
            if (control == 0)
                s += App.getInstance().getString(R.string.sansdemarrage);
            if (mRunningDays == 0)
                s += App.getInstance().getString(R.string.aucunjour);
        }
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the private Parcel constructor exactly, since Parcel reads
     * values by position.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mMisting ? 1:0);
        parcel.writeInt(mSpan);
        parcel.writeInt(mInterval);
        parcel.writeInt(mRunningDays);
        parcel.writeInt(mMistingState);
        parcel.writeTypedArray(mStartEnds, i);
        parcel.writeString(updatedAt);
        parcel.writeString(sentAt);
    }

    public static final Parcelable.Creator<MistingData> CREATOR = new Parcelable.Creator<MistingData>() {
        @Override
        public MistingData createFromParcel(Parcel parcel) {
            return new MistingData(parcel);
        }
        @Override
        public MistingData[] newArray(int size) {
            return new MistingData[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote. The eight-slot array must match the written length
     * for readTypedArray to fill it.
     */
    private MistingData(Parcel parcel) {
        mMisting = parcel.readInt() == 1;
        mSpan = parcel.readInt();
        mInterval = parcel.readInt();
        mRunningDays = parcel.readInt();
        mMistingState = parcel.readInt();
        mStartEnds = new IrrigationStartEnd[8];
        parcel.readTypedArray(mStartEnds, IrrigationStartEnd.CREATOR);
        updatedAt = parcel.readString();
        sentAt = parcel.readString();
    }

    /**
     * Writes into the given object and returns it. The flag is stored as 1 or 0, and the slots as
     * an array of eight objects in slot order. A JSONException is rethrown unchecked.
     */
    public JSONObject jsonEncode(JSONObject object) {
        try {
            object.put(JSON_CTES_MISTING, mMisting ? 1:0);
            object.put(JSON_CTES_SPAN, mSpan);
            object.put(JSON_CTES_INTERVAL, mInterval);
            object.put(JSON_CTES_RUNNINGDAYS, mRunningDays);
            object.put(JSON_CTES_MISTINGSTATE, mMistingState);
            JSONArray jarr = new JSONArray();
            for (int i = 0; i < mStartEnds.length; i++) jarr.put(mStartEnds[i].jsonEncode());
            object.put(JSON_CTES_STARTENDS, jarr);
            object.put(JSON_CTES_UPDATED_AT, updatedAt);
            object.put(JSON_CTES_SENT_AT, sentAt);
            return object;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads keys in order inside one try, so the first missing or mistyped key stops decoding and
     * leaves that field and all later ones unchanged. Only sentAt is optional; it becomes an empty
     * string when absent. Any nonzero Misting value turns the flag on.
     */
    public void jsonDecode(JSONObject object) {
        try {
            mMisting = object.getInt(JSON_CTES_MISTING) != 0;
            mSpan = object.getInt(JSON_CTES_SPAN);
            mInterval = object.getInt(JSON_CTES_INTERVAL);
            mRunningDays = object.getInt(JSON_CTES_RUNNINGDAYS);
            mMistingState = object.getInt(JSON_CTES_MISTINGSTATE);
            JSONArray jarr = object.getJSONArray(JSON_CTES_STARTENDS);
            // Fills the existing slots from the first eight array entries; an array shorter than
            // eight throws and ends decoding here.
            for (int i = 0; i < mStartEnds.length; i++) mStartEnds[i].jsonDecode((JSONObject) jarr.get(i));
            updatedAt = object.getString(JSON_CTES_UPDATED_AT);
            sentAt = object.optString(JSON_CTES_SENT_AT);
        } catch (JSONException ignored) {
        }

    }
    /**
     * Adds nothing to object and returns it as given; jsonIJCDecode likewise reads nothing.
     */
    public JSONObject jsonIJCEncode(JSONObject object) {
      return object;
    }

    public void jsonIJCDecode(JSONObject object) {
    }

}
