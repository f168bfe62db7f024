package fr.welmevio.connectedpool.data_model.models;

import java.util.ArrayList;

/**
 * A sensor model plugged on a bus input (Modbus RTU, SDI-12): its code within the bus type, the
 * bus input type it belongs to, and the measures it provides.
 */
public interface SensorSubType {

    int getIntValue();

    int getType();

    ArrayList<Input.SensorType> subSensors();
}
