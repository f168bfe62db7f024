package fr.welmevio.connectedpool.data_model.models;

/**
 * Live state of the 4 relay lines. A state is 0 (off), 1 (switched on by hand) or 2 (running on
 * its programme); the origin is 0 for a manual command. Times are in minutes: the time left on
 * the running command, and the ON time asked for a manual switch-on. Indexes outside the lines
 * read as 0 and are not written.
 */
public class LightingStatusData {

    private final int[] mStates;
    private final int[] mOrigins;
    private final int[] mTimesLeft;
    private final int[] mONTimes;

    public LightingStatusData() {
        mStates = new int[LightingData.NB_LINES];
        mOrigins = new int[LightingData.NB_LINES];
        mTimesLeft = new int[LightingData.NB_LINES];
        mONTimes = new int[LightingData.NB_LINES];
    }

    private boolean isValid(int line) {
        return line >= 0 && line < mStates.length;
    }

    public int getState(int line) {
        return isValid(line) ? mStates[line] : 0;
    }

    public void setState(int line, int state, int origin, int timeLeft) {
        if (!isValid(line))
            return;
        mStates[line] = state;
        mOrigins[line] = origin;
        mTimesLeft[line] = timeLeft;
    }

    public int getTimeLeft(int line) {
        return isValid(line) ? mTimesLeft[line] : 0;
    }

    public int getONTime(int line) {
        return isValid(line) ? mONTimes[line] : 0;
    }

    public void setONTime(int line, int onTime) {
        if (isValid(line))
            mONTimes[line] = onTime;
    }
}
