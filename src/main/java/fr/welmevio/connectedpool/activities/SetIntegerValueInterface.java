package fr.welmevio.connectedpool.activities;

/**
 * Receives the whole number the user entered in WFBLActivity.enterIntegerValue.
 */
public interface SetIntegerValueInterface {
    void setIntegerValue(int value);
}
