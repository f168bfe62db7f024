package fr.welmevio.connectedpool.activities;

/**
 * Receives the decimal value the user entered in WFBLActivity.enterFloatValue.
 */
public interface SetFloatValueInterface {
    void setFloatValue(float value);
}
