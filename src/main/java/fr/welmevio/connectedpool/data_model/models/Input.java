/*
 * Models one sensor input of a connected device: its kind, unit, conversion expressions,
 * thresholds, per-output alert settings and actions, optional child sensors, and its latest
 * reading. A raw integer reading becomes a displayed value by evaluating an mXparser expression in
 * x and then converting to imperial units when the default locale's country calls for it;
 * calculateRawValue runs the same path backwards. Input serializes to two JSON layouts and to an
 * Android Parcel. One layout uses the JSON_CTES_INPUT_ keys and carries the measure history; the
 * other uses the JSON_CTES_WEB_ keys. Each serializer recurses into the child sensor list.
 * Integer.MAX_VALUE marks an unset raw value, threshold or channel throughout, and the web layout
 * writes those as JSON null. The nested enums map wire integers to kinds and units and supply
 * labels, icons and chart styles from app resources.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.data_model.App;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariuszgromada.math.mxparser.Argument;
import org.mariuszgromada.math.mxparser.Expression;

public class Input implements Parcelable {
    /**
     * Sentinel for "no raw reading". getCalculatedValue maps it to THRESHOLD_DEFAULT instead of
     * evaluating the expression, and resetAll starts currentRawValue at it.
     */
    public static final int RAW_VALUE_DEFAULT = Integer.MAX_VALUE;
    /**
     * The same number as a double (2147483647.0), marking an unset threshold or calculated value.
     * calculateRawValue maps it back to RAW_VALUE_DEFAULT, and jsonIJCEncode writes it as JSON
     * null.
     */
    public static final double THRESHOLD_DEFAULT = Integer.MAX_VALUE;

    /**
     * Sensor kinds keyed by the integer used in JSON and Parcels. The codes are not contiguous:
     * 25, 26, 28 to 33, 36, 38 and 48 have no constant, and fromIntValue turns those into
     * undefined.
     */
    public enum SensorType {
        undefined(0),

        flowmeter(1),
        rainSensor(2),
        moistureSensor_passive(3),
        thermometer_analog(4),
        thermometer_PT100(5),
        pHSensor(6),
        redoxSensor(7),
        pressureSensor(8),
        conductivitySensor(9),
        anemometer_pulse(10),
        anemometer_threshold(11),
        moistureSensor_active(12),
        dendrometer(13),
        pluviometer(14),
        solarIrradianceSensor(15),

        shutter_NO(16),
        shutter_NC(17),
        flowswitch_NO(18),
        flowswitch_NC(19),
        airHumidity(20),
        genericTor_NO(21),

        genericTor_NC(22),
        pressureSwitchNO(23),
        pressureSwitchNC(24),

        chlorine(27),

        switch_NO(34),
        switch_NC(35),
        soilSensor(37),

        modbusRTU1(39),
        modbusRTU2(40),
        modbusRTU3(41),
        modbusRTU4(42),

        sdi12_1(43),
        sdi12_2(44),
        sdi12_3(45),
        sdi12_4(46),

        waterContent(47),
        emec(49),

        powerExport(50),
        powerImport(51),
        
        /**
         * Code 0x85 (133), far above the others; fromIntValue still matches it by plain equality.
         */
        thermometer_PT100_external(0x85);

        private int intValue;

        SensorType(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Localized display name read through the App singleton. Several kinds share one string,
         * for example both moisture sensors, both anemometers, and all generic and plain switches.
         * The four modbus kinds return a fixed text that is not translated. Undefined, the sdi12
         * kinds, waterContent and emec fall to the default and return an empty string.
         */
        @Override
        public String toString() {
            switch (this) {
                case flowmeter:
                    return App.getInstance().getString(R.string.flowMeter);
                case rainSensor:
                    return App.getInstance().getString(R.string.rainSensor);
                case moistureSensor_passive:
                    return App.getInstance().getString(R.string.moistureSensor);
                case moistureSensor_active:
                    return App.getInstance().getString(R.string.moistureSensor);
                case thermometer_analog:
                    return App.getInstance().getString(R.string.temperatureProbe);
                case thermometer_PT100:
                    return App.getInstance().getString(R.string.temperatureProbe);
                case thermometer_PT100_external:
                    return App.getInstance().getString(R.string.analyzerTemperature);
                case pHSensor:
                    return App.getInstance().getString(R.string.pHMeter);
                case redoxSensor:
                    return App.getInstance().getString(R.string.orpSensor);
                case pressureSensor:
                    return App.getInstance().getString(R.string.pressureSensor);
                case conductivitySensor:
                    return App.getInstance().getString(R.string.conductivitySensor);
                case anemometer_pulse:
                    return App.getInstance().getString(R.string.anemometer);
                case anemometer_threshold:
                    return App.getInstance().getString(R.string.anemometer);
                case shutter_NO:
                    return App.getInstance().getString(R.string.normallyOpenedShutter);
                case shutter_NC:
                    return App.getInstance().getString(R.string.normallyClosedShutter);
                case flowswitch_NO:
                    return App.getInstance().getString(R.string.normallyOpened);
                case flowswitch_NC:
                    return App.getInstance().getString(R.string.normallyClosed);
                case pressureSwitchNO:
                    return App.getInstance().getString(R.string.pressureSwitch);
                case pressureSwitchNC:
                    return App.getInstance().getString(R.string.pressureSwitch);
                case chlorine:
                    return App.getInstance().getString(R.string.chlorineProbe);
                case dendrometer:
                    return App.getInstance().getString(R.string.dendrometer);
                case pluviometer:
                    return App.getInstance().getString(R.string.pluviometer);
                case solarIrradianceSensor:
                    return App.getInstance().getString(R.string.solarIrradianceSensor);
                case airHumidity:
                    return App.getInstance().getString(R.string.airHumiditySensor);
                case genericTor_NO:
                    return App.getInstance().getString(R.string.allOrNothingSensor);
                case genericTor_NC:
                    return App.getInstance().getString(R.string.allOrNothingSensor);
                case switch_NO:
                    return App.getInstance().getString(R.string.allOrNothingSensor);
                case switch_NC:
                    return App.getInstance().getString(R.string.allOrNothingSensor);
                case modbusRTU1:
                case modbusRTU2:
                case modbusRTU3:
                case modbusRTU4:
                    return "modbustru";
                case soilSensor:
                    return App.getInstance().getString(R.string.soilSensor);
                case powerExport:
                    return App.getInstance().getString(R.string.powerExport);
                case powerImport:
                    return App.getInstance().getString(R.string.powerImport);
                default:
                    return "";
            }
        }

        /**
         * Returns a string resource id from a smaller set than toString. pH and redox map to the
         * pH and orp labels rather than the meter names, and the generic on/off kinds map to
         * waterLevel. Any kind without a case falls back to R.string.undefined, for example both
         * anemometers, moistureSensor_active and the plain switches.
         */
        public int getLabel() {
            switch (this) {
                case flowmeter:
                    return R.string.flowMeter;
                case rainSensor:
                    return R.string.rainSensor;
                case moistureSensor_passive:
                    return R.string.moistureSensor;
                case thermometer_analog:
                    return R.string.temperatureProbe;
                case thermometer_PT100:
                    return R.string.temperatureProbe;
                case pHSensor:
                    return R.string.pH;
                case pressureSwitchNO:
                case pressureSwitchNC:
                    return R.string.pressureSwitch;
                case chlorine:
                    return R.string.chlorineProbe;
                case redoxSensor:
                    return R.string.orp;
                case pressureSensor:
                    return R.string.pressure;
                case conductivitySensor:
                    return R.string.conductivity;
                case shutter_NO:
                case shutter_NC:
                    return R.string.shutter;
                case flowswitch_NO:
                case flowswitch_NC:
                    return R.string.flowSwitch;
                case genericTor_NO:
                case genericTor_NC:
                    return R.string.waterLevel;

                case soilSensor:
                    return R.string.soilSensor;
                case powerExport:
                    return R.string.powerExport;
                case powerImport:
                    return R.string.powerImport;

                default:
                    return R.string.undefined;
            }
        }

        /**
         * Linear scan over values(). An unknown code such as 30 yields undefined rather than an
         * exception, so decoding a kind never fails on an unrecognized number.
         */
        public static SensorType fromIntValue(int intValue) {
            SensorType[] values = SensorType.values();
            for (SensorType currentValue : values) {
                if (currentValue.getIntValue() == intValue)
                    return currentValue;
            }

            return undefined;
        }

        /**
         * Drawable id for the list icon. Kinds without a case return 0 instead of a drawable id:
         * undefined, both shutters, chlorine, the modbus and sdi12 kinds, waterContent and emec.
         */
        public int getTypePicto() {
            switch (this) {
                case flowmeter:
                    return R.drawable.flowmeter_picto;
                case rainSensor:
                    return R.drawable.rain_sensor_picto;
                case moistureSensor_passive:
                    return R.drawable.moisture_sensor_picto;
                case moistureSensor_active:
                    return R.drawable.moisture_sensor_picto;
                case thermometer_analog:
                    return R.drawable.thermometer_picto;
                case thermometer_PT100:
                    return R.drawable.thermometer_picto;
                case thermometer_PT100_external:
                    return R.drawable.thermometer_picto;
                case pHSensor:
                    return R.drawable.phmeter_picto;
                case redoxSensor:
                    return R.drawable.redox_sensor_picto;
                case pressureSensor:
                    return R.drawable.pressure_sensor_picto;
                case conductivitySensor:
                    return R.drawable.conductivity_sensor_picto;
                case anemometer_pulse:
                    return R.drawable.anemometer_picto;
                case anemometer_threshold:
                    return R.drawable.anemometer_picto;
                case flowswitch_NO:
                    return R.drawable.mpc_picto;
                case flowswitch_NC:
                    return R.drawable.mpc_picto;
                case dendrometer:
                    return R.drawable.interval;
                case pluviometer:
                    return R.drawable.rain_sensor_picto;
                case solarIrradianceSensor:
                    return R.drawable.solar_sensor_picto;
                case airHumidity:
                    return R.drawable.moisture_sensor_picto;
                case genericTor_NO:
                    return R.drawable.all_or_nothing;
                case genericTor_NC:
                    return R.drawable.all_or_nothing;
                case switch_NO:
                case switch_NC:
                    return R.drawable.all_or_nothing;
                case pressureSwitchNO:
                    return R.drawable.pressure_sensor_picto;
                case pressureSwitchNC:
                    return R.drawable.pressure_sensor_picto;
                case soilSensor:
                    return R.drawable.pressure_sensor_picto;
                case powerExport:
                    return R.drawable.conductivity_sensor_picto;
                case powerImport:
                    return R.drawable.conductivity_sensor_picto;

                default:
                    return 0;
            }
        }

        /**
         * Dashboard icon. Thermometers, pH, redox, chlorine, shutters and flow switches get
         * dashboard-specific drawables, and every other kind reuses getTypePicto. Shutters
         * therefore get an icon here even though getTypePicto returns 0 for them.
         */
        public int getTypeDashboardPicto() {
            switch (this) {
                case thermometer_PT100:
                case thermometer_analog:
                case thermometer_PT100_external:
                    return R.drawable.dashboard_temperature;
                case pHSensor:
                    return R.drawable.dashboard_ph;
                case redoxSensor:
                    return R.drawable.dashboard_redox;
                case chlorine:
                    return R.drawable.dashboard_redox;
                case shutter_NO:
                case shutter_NC:
                    return R.drawable.shutter_picto;
                case flowswitch_NO:
                case flowswitch_NC:
                    return R.drawable.pressure_sensor_picto;
                default:
                    return getTypePicto();
            }
        }

        /**
         * Chart style per kind. The two kinds isCumulative reports, flowmeter and pluviometer, get
         * bar charts. The rain sensor, shutters, flow switches, pressure switches, generic
         * switches and plain switches get the on/off chart. Everything else gets a line chart,
         * including any kind that has no case.
         */
        public ChartType getChartType() {
            switch (this) {
                case flowmeter:
                    return ChartType.barChart;
                case rainSensor:
                    return ChartType.torChart;
                case moistureSensor_passive:
                case moistureSensor_active:
                    return ChartType.lineChart;
                case thermometer_analog:
                case thermometer_PT100:
                case thermometer_PT100_external:
                    return ChartType.lineChart;
                case pHSensor:
                    return ChartType.lineChart;
                case redoxSensor:
                    return ChartType.lineChart;
                case pressureSensor:
                    return ChartType.lineChart;
                case conductivitySensor:
                    return ChartType.lineChart;
                case anemometer_pulse:
                case anemometer_threshold:
                    return ChartType.lineChart;
                case flowswitch_NO:
                case flowswitch_NC:
                    return ChartType.torChart;
                case dendrometer:
                    return ChartType.lineChart;
                case pluviometer:
                    return ChartType.barChart;
                case solarIrradianceSensor:
                    return ChartType.lineChart;
                case waterContent:
                case emec:
                case airHumidity:
                case soilSensor:
                    return ChartType.lineChart;
                case genericTor_NO:
                    return ChartType.torChart;
                case genericTor_NC:
                    return ChartType.torChart;
                case shutter_NO:
                    return ChartType.torChart;
                case shutter_NC:
                    return ChartType.torChart;
                case switch_NO:
                    return ChartType.torChart;
                case switch_NC:
                    return ChartType.torChart;
                case pressureSwitchNO:
                case pressureSwitchNC:
                    return ChartType.torChart;
                case chlorine:
                case powerExport:
                case powerImport:
                    return ChartType.lineChart;
                default:
                    return ChartType.lineChart;
            }
        }

        /**
         * True only for rainSensor; every other kind, including undefined, yields false.
         */
        public boolean getDefaultUsesSensorValue() {
            boolean value;

            switch (this) {
                case rainSensor:
                    value = true;
                    break;
                default:
                    value = false;
                    break;
            }

            return value;
        }

        /**
         * True only for flowmeter; every other kind yields false.
         */
        public boolean usesClassicThresholds() {
            boolean value;

            switch (this) {
                case flowmeter:
                    value = true;
                    break;
                default:
                    value = false;
                    break;
            }

            return value;
        }

        // Sensor types available for the given product id
        public static ArrayList<SensorType> getSupportedSensorTypes(int productId) {
            // Builds a new list on each call from fixed product-id groups. A product id in none of
            // the branches yields an empty list, and callers receive the kinds in the order they
            // are added.
            ArrayList<SensorType> result = new ArrayList<>();

            if (productId == 116 || productId == 124) {
                result.add(flowmeter);
                result.add(rainSensor);
                result.add(moistureSensor_passive);
                result.add(thermometer_analog);
                result.add(anemometer_pulse);
            } else if (productId == 162
                    || productId == 178
                    || productId == 214
                    || productId == 222
                    || productId == 38
                    || productId == 46
                    || productId == 26) {
                result.add(flowmeter);
                result.add(rainSensor);
            } else if (productId == 117 || productId == 126) {
                result.add(flowmeter);
            } else if (productId == 74 || productId == 75) {
                result.add(switch_NO);
            } else if (productId == 99 || productId == 4095) {
                result.add(genericTor_NO);
                result.add(genericTor_NC);
            }

            return result;
        }

        // Sensor types available for the given product id and input sub id
        public static ArrayList<SensorType> getSupportedSensorTypes(int productId, int subId) {
            // Selects per input slot: the product group picks a switch on subId. A subId with no
            // case, such as 3 in the second group, leaves the list empty, as does an unknown
            // product id.
            ArrayList<SensorType> result = new ArrayList<>();

            if (productId == 21 || productId == 48 || productId == 73) {
                switch (subId) {
                    case 0:
                        result.add(thermometer_PT100);
                        result.add(thermometer_PT100_external);
                        break;

                    case 1:
                        result.add(shutter_NO);
                        result.add(shutter_NC);
                        break;
                }
            } else if (productId == 25
                    || productId == 55
                    || productId == 148
                    || productId == 47) {
                switch (subId) {
                    case 0:
                        result.add(thermometer_PT100);
                        break;

                    case 1:
                        result.add(pHSensor);
                        break;

                    case 2:
                        result.add(redoxSensor);
                        break;

                    case 4:
                        result.add(flowswitch_NC);
                        result.add(flowswitch_NO);

                        // Within this group only product 47 also offers a pressure sensor on
                        // sub-input 4, added after the two flow switches.
                        if (productId == 47) {
                            result.add(pressureSensor);
                        }
                        break;
                }
            } else if (productId == 74 || productId == 75) {
                if (subId == 0) {
                    result.add(switch_NO);
                    result.add(switch_NC);
                }
            }

            return result;
        }

        /**
         * True for the four modbusRTU kinds and the four sdi12 kinds. Of these, only modbusRTU1
         * and sdi12_1 have a sub-type enum in this class; see getSensorSubTypeOf.
         */
        public boolean hasSubInputs() {
            boolean value;

            switch (this) {
                case modbusRTU1:
                case modbusRTU2:
                case modbusRTU3:
                case modbusRTU4:
                case sdi12_1:
                case sdi12_2:
                case sdi12_3:
                case sdi12_4:
                    value = true;
                    break;
                default:
                    value = false;
                    break;
            }

            return value;
        }
    }

    /**
     * Measurement units keyed by their wire integer. Codes 17 and 18 have no constant and decode
     * to undefined. The stored unit is the unit the expression produces; imperial display
     * conversion is decided by UnitLocale at the moment of each call.
     */
    public enum SensorUnit {
        undefined(0),
        liter(1),
        degreeCelsius(2),
        degreeFahrenheit(3),
        pH(4),
        redox(5),
        bar(6),
        psi(7),
        cubicMeter(8),
        milliSiemens(9),
        volumetricWaterContent(10),
        kilometerPerHour(11),
        kiloPascal(12),
        milliMeter(13),
        wattPerSquaredMeter(14),
        ppm(15),
        watt(16),
        milligramPerLiter(19),;

        private int intValue;

        SensorUnit(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }

        /**
         * Short unit symbol, chosen to match what applyUnitSystemConversionIfNeeded produces. In
         * an imperial locale, liters and cubic meters show gallons, both temperature units show
         * the Fahrenheit symbol, and bar and psi show psi. In a metric locale, Fahrenheit shows
         * the Celsius symbol and psi shows bar. pH, undefined and milligramPerLiter return an
         * empty string.
         */
        @Override
        public String toString() {
            switch (this) {
                case liter:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactGallon);
                    } else {
                        return App.getInstance().getString(R.string.compactLiter);
                    }
                case degreeCelsius:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactFahrenheitDegree);
                    } else {
                        return App.getInstance().getString(R.string.compactCelsiusDegree);
                    }
                case degreeFahrenheit:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactFahrenheitDegree);
                    } else {
                        return App.getInstance().getString(R.string.compactCelsiusDegree);
                    }
                case redox:
                    return App.getInstance().getString(R.string.compactMilliVolt);
                case bar:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.psi);
                    } else {
                        return App.getInstance().getString(R.string.compactBar);
                    }
                case psi:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.psi);
                    } else {
                        return App.getInstance().getString(R.string.compactBar);
                    }
                case cubicMeter:
                    if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                        return App.getInstance().getString(R.string.compactGallon);
                    } else {
                        return App.getInstance().getString(R.string.compactCubicMeter);
                    }
                case milliSiemens:
                    return App.getInstance().getString(R.string.compactMilliSiemens);
                case volumetricWaterContent:
                    return App.getInstance().getString(R.string.compactPercentage);
                case kilometerPerHour:
                    return App.getInstance().getString(R.string.compactKilometerPerHour);

                case kiloPascal:
                    return App.getInstance().getString(R.string.compactKiloPascal);
                case milliMeter:
                    return App.getInstance().getString(R.string.compactMillimeter);
                case wattPerSquaredMeter:
                    return App.getInstance().getString(R.string.compactWattPerSquaredMeter);
                case ppm:
                    return App.getInstance().getString(R.string.ppm);
                case watt:
                    return App.getInstance().getString(R.string.compactWatt);
                default:
                    return "";
            }
        }

        /**
         * Same linear lookup as SensorType.fromIntValue; an unknown code gives undefined.
         */
        public static SensorUnit fromIntValue(int intValue) {
            SensorUnit[] values = SensorUnit.values();
            for (SensorUnit currentValue : values) {
                if (currentValue.getIntValue() == intValue)
                    return currentValue;
            }

            return undefined;
        }

        /**
         * Builds the axis title as the quantity name followed by " (" + toString() + ")". A unit
         * with a symbol but no quantity name here, such as kilometerPerHour, kiloPascal or watt,
         * yields only the parenthesized symbol with a leading space. A unit with neither, such as
         * pH or undefined, yields an empty string.
         */
        public String getChartLabel() {
            String unitName = "";

            switch (this) {
                case liter:
                    unitName = unitName + App.getInstance().getString(R.string.volume);
                    break;
                case degreeCelsius:
                    unitName = unitName + App.getInstance().getString(R.string.temperature);
                    break;
                case degreeFahrenheit:
                    unitName = unitName + App.getInstance().getString(R.string.temperature);
                    break;
                case redox:
                    unitName = unitName + App.getInstance().getString(R.string.orp);
                    break;
                case bar:
                    unitName = unitName + App.getInstance().getString(R.string.pressure);
                    break;
                case psi:
                    unitName = unitName + App.getInstance().getString(R.string.pressure);
                    break;
                case cubicMeter:
                    unitName = unitName + App.getInstance().getString(R.string.volume);
                    break;
                case milliSiemens:
                    unitName = unitName + App.getInstance().getString(R.string.conductivity);
                    break;
                case volumetricWaterContent:
                    unitName = unitName + App.getInstance().getString(R.string.moisture);
                    break;
                case milliMeter:
                    unitName = unitName + App.getInstance().getString(R.string.pluviometry);
                    break;
                case wattPerSquaredMeter:
                    unitName = unitName + App.getInstance().getString(R.string.solarIrradiance);
                    break;
                case ppm:
                    unitName = unitName + App.getInstance().getString(R.string.chlorine);
                    break;

                default:
                    break;
            }

            // Skipping the suffix when the symbol is empty keeps units without a symbol from
            // showing empty parentheses.
            if (!this.toString().isEmpty()) {
                unitName = unitName + " (" + this.toString() + ")";
            }

            return unitName;
        }

        /**
         * Display precision: 0 decimals for volumetric water content, km/h and undefined, and 1
         * for every other unit.
         */
        public int getNumberOfDecimals() {
            switch (this) {
                case volumetricWaterContent:
                case kilometerPerHour:
                case undefined:
                    return 0;
                default:
                    return 1;
            }
        }

        /**
         * Converts a value in this unit to what toString displays. Imperial locale: Celsius to
         * Fahrenheit (25 becomes 77), bar to psi (2 becomes 29.0076), liters to US gallons (10
         * becomes about 2.64). Metric locale: Fahrenheit to Celsius (212 becomes 100) and psi to
         * bar. Units already in the displayed system, and all other units, pass through unchanged.
         */
        public double applyUnitSystemConversionIfNeeded(double value) {
            if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                switch (this) {
                    case degreeCelsius:
                        return value * 1.8 + 32;
                    case bar:
                        return value * 14.5038;
                    case liter:
                    case cubicMeter:
                        // Cubic meters are scaled to liters first so one gallon factor serves
                        // both: 2 m3 becomes 2000 L, then about 528.34 gal.
                        if (this == cubicMeter) {
                            value *= 1000;
                        }

                        return value * 0.26417205235815;
                    default:
                        return value;
                }
            } else {
                switch (this) {
                    case degreeFahrenheit:
                        return (value - 32) / 1.8;
                    case psi:
                        return value / 14.5038;
                    default:
                        return value;
                }
            }
        }

        /**
         * Inverse of applyUnitSystemConversionIfNeeded under the same locale, applied before the
         * reverse expression in calculateRawValue; 77 for degreeCelsius in an imperial locale
         * gives back 25. Both methods read UnitLocale.getDefault at call time, so a value
         * converted under one locale and reverted under another does not return to its start.
         */
        public double revertUnitSystemConversionIfNeeded(double value) {
            if (UnitLocale.getDefault().equals(UnitLocale.Imperial)) {
                switch (this) {
                    case degreeCelsius:
                        return (value - 32) / 1.8;
                    case bar:
                        return value / 14.5038;
                    case liter:
                    case cubicMeter:
                        // Undoes the forward steps in reverse order: 528.34 gal becomes 2000 L,
                        // then 2 m3.
                        value = value / 0.26417205235815;

                        if (this == cubicMeter)
                            value /= 1000;

                        return value;
                    default:
                        return value;
                }
            } else {
                switch (this) {
                    case degreeFahrenheit:
                        return value * 1.8 + 32;
                    case psi:
                        return value * 14.5038;
                    default:
                        return value;
                }
            }
        }
    }

    /**
     * Sub-types of a modbusRTU1 input, keyed by the integer stored in mSubType. subSensors gives
     * the kind of each child sensor by position, and getType ties this enum back to
     * SensorType.modbusRTU1 (code 39).
     */
    public enum ModbusRTU1SensorType implements SensorSubType {
        undefined(0),

        ssoilmt02(1),

        jxctDepthMultiSoil(2),
        ;

        private int intValue;

        ModbusRTU1SensorType(int intValue) {
            this.intValue = intValue;
        }

        @Override
        public int getIntValue() {
            return intValue;
        }

        /**
         * Returns the constant's own name as a literal for the two devices and an empty string for
         * undefined.
         */
        @Override
        public String toString() {
            switch (this) {
                case ssoilmt02:
                    return "ssoilmt02";
                case jxctDepthMultiSoil:
                    return "jxctDepthMultiSoil";
                default:
                    return "";
            }
        }

        public static ModbusRTU1SensorType fromIntValue(int intValue) {
            ModbusRTU1SensorType[] values = ModbusRTU1SensorType.values();
            for (ModbusRTU1SensorType currentValue : values) {
                if (currentValue.getIntValue() == intValue)
                    return currentValue;
            }

            return undefined;
        }

        /**
         * Returns a new list on each call. For jxctDepthMultiSoil, the moisture, temperature and
         * conductivity triple repeats three times, giving nine entries whose positions 0 to 8 are
         * the child order. Undefined gives an empty list.
         */
        @Override
        public ArrayList<SensorType> subSensors() {
            ArrayList<SensorType> result = new ArrayList<>();

            switch (this) {
                case ssoilmt02:
                    result.add(SensorType.thermometer_analog);
                    result.add(SensorType.moistureSensor_passive);
                    result.add(SensorType.waterContent);
                    result.add(SensorType.soilSensor);
                    break;

                case jxctDepthMultiSoil:
                    result.add(SensorType.moistureSensor_passive);
                    result.add(SensorType.thermometer_analog);
                    result.add(SensorType.conductivitySensor);
                    result.add(SensorType.moistureSensor_passive);
                    result.add(SensorType.thermometer_analog);
                    result.add(SensorType.conductivitySensor);
                    result.add(SensorType.moistureSensor_passive);
                    result.add(SensorType.thermometer_analog);
                    result.add(SensorType.conductivitySensor);
                    break;

                case undefined:
                    return new ArrayList<>();
            }

            return result;
        }

        @Override
        public int getType() {
            return SensorType.modbusRTU1.getIntValue();
        }
    }

    /**
     * Sub-types of an sdi12_1 input. CS650 maps to no child sensor kinds, and getType reports code
     * 43.
     */
    public enum SDI12_1_SensorType implements SensorSubType {
        undefined(0),

        CS650(1),

        ;

        private int intValue;

        SDI12_1_SensorType(int intValue) {
            this.intValue = intValue;
        }

        @Override
        public int getIntValue() {
            return intValue;
        }

        @Override
        public String toString() {
            switch (this) {
                case CS650:
                    return "CS650";
                default:
                    return "";
            }
        }

        public static SDI12_1_SensorType fromIntValue(int intValue) {
            SDI12_1_SensorType[] values = SDI12_1_SensorType.values();
            for (SDI12_1_SensorType currentValue : values) {
                if (currentValue.getIntValue() == intValue)
                    return currentValue;
            }

            return undefined;
        }

        @Override
        public ArrayList<SensorType> subSensors() {
            ArrayList<SensorType> result = new ArrayList<>();

            switch (this) {
                case CS650:
                    return new ArrayList<>();

                case undefined:
                    return new ArrayList<>();
            }

            return result;
        }

        @Override
        public int getType() {
            return SensorType.sdi12_1.getIntValue();
        }
    }

    /******************************************************************************************************************/
    public static final String JSON_CTES_INPUT_NAME = "name";
    /**
     * Keys of the layout that jsonEncode writes and jsonDecode reads. That pair also uses several
     * JSON_CTES_WEB_ keys: the thresholds, the push alert flag, the calibration date and the id.
     */
    public static final String JSON_CTES_INPUT_TYPE = "type";
    public static final String JSON_CTES_INPUT_SENSORS_SUB_TYPE = "subType";
    public static final String JSON_CTES_INPUT_SENSORS = "sensors";

    public static final String JSON_CTES_INPUT_CHANNEL = "channel";
    public static final String JSON_CTES_INPUT_UNIT_TYPE = "unit";
    public static final String JSON_CTES_INPUT_INTERVAL = "interval";
    public static final String JSON_CTES_INPUT_FUNCTION = "expression";
    public static final String JSON_CTES_INPUT_FUNCTION_REVERSE = "expressionInverse";
    /**
     * Holds the raw integer reading. The web layout's lastValue instead carries a calculated value
     * plus a date.
     */
    public static final String JSON_CTES_INPUT_CURRENT_VALUE = "currentValue";
    public static final String JSON_CTES_INPUT_LAST_MEASURE_DATE = "lastMeasureDate";
    /**
     * Array of encoded InputMeasure objects; only this layout carries the measure history.
     */
    public static final String JSON_CTES_INPUT_DATA_COLLECTION = "dataCollection";
    public static final String JSON_CTES_INPUT_POOL_PRESSURE_ALERTS_VARIABLES = "poolPressureAlertsVariables";

    /**
     * One JSON object per settings slot or action slot, in slot order.
     */
    public static final String JSON_CTES_OUTPUTS_SETTINGS = "outputsSettings";
    public static final String JSON_CTES_OUTPUTS_ACTIONS = "outputsActions";

    /**
     * Push alert flag, used under this key by both layouts.
     */
    public static final String JSON_CTES_WEB_PUSH_NOTIFICATION_ALERT = "pushAlert";

    /**
     * Keys of the layout used by jsonIJCEncode and jsonIJCDecode. Most share their string with a
     * JSON_CTES_INPUT_ counterpart. Output settings and actions are named "settings" and "actions"
     * here, and the reading arrives as "lastValue".
     */
    public static final String JSON_CTES_WEB_INPUT_NAME = "name";
    public static final String JSON_CTES_WEB_INPUT_TYPE = "type";
    public static final String JSON_CTES_WEB_INPUT_SENSORS_SUB_TYPE = "subType";
    public static final String JSON_CTES_WEB_INPUT_SENSORS = "sensors";

    public static final String JSON_CTES_WEB_INPUT_CHANNEL = "channel";
    public static final String JSON_CTES_WEB_INPUT_UNIT_TYPE = "unit";
    public static final String JSON_CTES_WEB_INPUT_INTERVAL = "interval";
    public static final String JSON_CTES_WEB_INPUT_FUNCTION = "expression";
    public static final String JSON_CTES_WEB_INPUT_FUNCTION_REVERSE = "expressionInverse";
    public static final String JSON_CTES_WEB_LAST_VALUE = "lastValue";
    public static final String JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES = "poolPressureAlertsVariables";

    public static final String JSON_CTES_WEB_INPUT_LOWTHRESHOLD = "lowThreshold";
    public static final String JSON_CTES_WEB_INPUT_HIGHTHRESHOLD = "highThreshold";
    public static final String JSON_CTES_WEB_INPUT_THRESHOLD_WATER_LEVEL_LOW = "thresholdPercentageWaterLevelLow";
    public static final String JSON_CTES_WEB_INPUT_THRESHOLD_WATER_LEVEL_LOW_ALERT = "activeWaterLevelLowAlert";
    public static final String JSON_CTES_WEB_INPUT_FILTER_PRECLOGGED_MARGIN = "filterPreCloggedMargin";
    public static final String JSON_CTES_WEB_INPUT_FILTER_PRECLOGGED_MARGIN_ALERT = "activeFilterPreCloggedAlert";
    public static final String JSON_CTES_WEB_INPUT_FILTER_CLOGGED_MARGIN = "filterCloggedMargin";
    public static final String JSON_CTES_WEB_INPUT_FILTER_CLOGGED_MARGIN_ALERT = "activeFilterCloggedAlert";
    public static final String JSON_CTES_WEB_INPUT_ACTIVE_SUCTION_VALVE_CLOSED_ALERT = "activeSuctionValveClosedAlert";

    /**
     * Object decoded into mLastComputedMeasure; when it is absent, that field is left null.
     */
    public static final String JSON_CTES_WEB_LAST_COMPUTED_MEASURE = "lastComputedMeasure";

    public static final String JSON_CTES_WEB_LAST_CALIBRATED_AT = "lastCalibratedAt";
    public static final String JSON_CTES_WEB_UPDATED_AT = "realyUpdatedAt";
    public static final String JSON_CTES_WEB_SENT_AT = "sentAt";

    /**
     * Id key shared by both layouts and decoded by both decoders.
     */
    public static final String JSON_CTES_WEB_ID = "id";
    public static final String JSON_CTES_WEB_OUTPUTS_SETTINGS = "settings";
    public static final String JSON_CTES_WEB_OUTPUTS_ACTIONS = "actions";

    /**
     * Prefixes that checkTrads looks for at the start of a name; a match is replaced by the
     * localized R.string.flowMeter text. This list is searched before the rain sensor and
     * undefined lists.
     */
    private static String[] flowMeter_trads = new String[]{"Flowmeter", "Mjerač protoka", "Průtokoměr", "Débitmètre", "Durchflussmesser", "Μετρητής ροής", "Fogyasztásmérő", "Misuratore di flusso", "Przepływomierz", "Caudalímetro", "Debitmetru", "Medidor de corriente", "Akış ölçer"};
    /**
     * Prefixes replaced by the localized rain sensor text when no flowmeter prefix matched.
     */
    private static String[] rainSensor_trads = new String[]{"Rain Sensor", "Senzor za kišu", "Dešťový senzor", "Capteur de pluie", "Regensensor", "Αισθητήρας βροχής", "Esőérzékelő", "Sensore pioggia", "Czujnik deszczu", "Sensor de chuva", "Senzor de ploaie", "Sensor de lluvia", "Yağmur Sensörü"};
    /**
     * Prefixes replaced by the localized undefined text when neither list above matched.
     */
    private static String[] undefined_trads = new String[]{"Undefined", "Nedefiniran", "Nedefinováno", "Indéfini", "Nicht definiert", "Απροσδιόριστος", "Határozatlan", "Non definito", "Niezdefiniowany", "Indefinido", "Nedefinit", "Indefinido", "Tanımsız"};

    /******************************************************************************************************************/
    private String mId = "";

    /**
     * Stored name. getName may rewrite it in place through checkTrads.
     */
    private String mName;
    private SensorType mType;
    /**
     * Integer read by getSensorSubTypeOf according to mType. A value of 0 together with an
     * undefined mType is what isReset treats as reset.
     */
    private int mSubType;
    /**
     * Child inputs for multi-sensor kinds. Each child is a full Input, handled recursively by
     * every encoder, decoder, copy method and the Parcel writer.
     */
    private ArrayList<Input> sensors;
    /**
     * Replaced with a new object by resetAll and by a failed metadata decode in jsonIJCDecode;
     * copyFieldsTo makes the copy share this same object.
     */
    public InputMetaData metadata;

    /**
     * Integer.MAX_VALUE means unset; jsonIJCEncode writes that case as JSON null.
     */
    private int mChannel;
    private SensorUnit mUnitType;
    private int mInterval;
    /**
     * mXparser expression in x that maps a raw reading to a value in mUnitType. The setters
     * replace an empty string with the identity "x".
     */
    private String mFunction;
    /**
     * Expression in x that maps a value back to a raw reading; calculateRawValue uses it.
     */
    private String mReverseFunction;

    /**
     * THRESHOLD_DEFAULT marks an unset threshold in both fields.
     */
    private double mLowThreshold;
    private double mHighThreshold;
    private boolean mPushNotification;

    public String lastCalibratedAt;

    /**
     * Object whose "atmosphericPressure" and "nominalPressure" numbers feed the pressure helpers
     * near the end of the class. Both encoders write it only when it has at least one key, and
     * they call length() on it, so it must not be null.
     */
    private JSONObject poolPressureAlertsVariablesJson;

    /**
     * Twelve per-output settings slots and two action slots. Several per-input values, such as
     * debit percentages, leak volume and settling times, are written to every slot, and each is
     * read back from the first slot that holds a set value.
     */
    private InputOutputSettings[] inputOutputsSettings = new InputOutputSettings[12];
    public InputOutputsAction[] inputOutputsActions = new InputOutputsAction[2];

    /**
     * Latest raw reading; RAW_VALUE_DEFAULT means none has been received.
     */
    private int currentRawValue;
    private String lastMeasureDate;

    private ArrayList<InputMeasure> mDataCollection;

    /**
     * Null until a web decode finds a lastComputedMeasure object.
     */
    private InputMeasure mLastComputedMeasure = null;

    /**
     * The slot elements and the sensors list must exist before resetAll runs. resetAll calls
     * resetAll on every slot and iterates sensors, so running it first would throw a
     * NullPointerException.
     */
    public Input() {
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index] = new InputOutputSettings();
        }

        for (int index = 0; index < inputOutputsActions.length; index++) {
            inputOutputsActions[index] = new InputOutputsAction();
        }

        sensors = new ArrayList<>();

        resetAll();
    }

    public String getId() {
        return mId;
    }
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Reads currentRawValue as a soil class index: 0 to 3 map to four soil-type strings. Any other
     * value, including RAW_VALUE_DEFAULT, returns -1, which is not a resource id. mType is not
     * checked.
     */
    public int getValueInterpretation() {
        switch (currentRawValue) {
            case 0:
                return R.string.mineralSoil;
            case 1:
                return R.string.sand;
            case 2:
                return R.string.clay;
            case 3:
                return R.string.organicSoil;
        }

        return -1;
    }

    /******************************************************************************************************************/
    public static SensorSubType getSensorSubTypeOf(SensorType type, int subType) {
        // Dispatches on the parent kind. Only modbusRTU1 and sdi12_1 have sub-type enums, so any
        // other kind returns null, including modbusRTU2 to 4 and sdi12_2 to 4. An unknown subType
        // returns that enum's undefined constant.
        switch (type) {
            case modbusRTU1:
                return ModbusRTU1SensorType.fromIntValue(subType);

            case sdi12_1:
                return SDI12_1_SensorType.fromIntValue(subType);
        }

        return null;
    }

    public SensorType getType() {
        return mType;
    }
    public void setType(SensorType type) {
        mType = type;
    }

    public int getSubType() {
        return mSubType;
    }
    public void setSubType(int subType) {
        this.mSubType = subType;
    }

    public ArrayList<Input> getSensors() {
        return sensors;
    }
    public void setSensors(ArrayList<Input> sensors) {
        this.sensors = sensors;
    }

    public int getChannel() {
        return mChannel;
    }
    public void setChannel(int channel) {
        this.mChannel = channel;
    }

    public SensorUnit getUnitType() {
        return mUnitType;
    }
    public void setUnitType(SensorUnit unitType) {
        mUnitType = unitType;
    }

    public int getInterval() {
        return mInterval;
    }
    public void setInterval(int interval) {
        mInterval = interval;
    }

    public String getFunction() {
        return mFunction;
    }
    public double parseFactorFromFunction() {
        // Extracts the divisor from an expression of the form x/N. After spaces are removed, "x /
        // 10" becomes "x/10", the text after "x/" is "10", and the result is 10.0. An empty or
        // identity expression gives 1.0, as does any tail that Double.parseDouble rejects.
        String formattedFunction = mFunction.replace(" ", "");

        if (formattedFunction.isEmpty()) {
            return 1.0;
        }

        if (formattedFunction.equals("x")) {
            return 1.0;
        }

        // When "x/" is absent, indexOf returns -1, so the substring starts at index 1. For
        // example, "x*10" leaves "*10", which fails to parse and falls back to 1.0.
        int startIndex = formattedFunction.indexOf("x/") + 2;

        try {
            return Double.parseDouble(formattedFunction.substring(startIndex, formattedFunction.length()));
        }
        catch (Exception exception) {
            return 1.0;
        }
    }
    /**
     * An empty string becomes the identity "x", so getCalculatedValue always has an expression to
     * evaluate. A null argument throws at isEmpty.
     */
    public void setFunction(String function) {
        mFunction = function;

        if (mFunction.isEmpty()) {
            mFunction = "x";
        }
    }

    public String getReverseFunction() {
        return mReverseFunction;
    }
    public void setReverseFunction(String function) {
        mReverseFunction = function;

        if (mReverseFunction.isEmpty()) {
            mReverseFunction = "x";
        }
    }

    public double getHighThreshold() {
        return mHighThreshold;
    }
    public void setHighThreshold(double threshold) {
        mHighThreshold = threshold;
    }

    public boolean getPushNotificationAlert() {
        return mPushNotification;
    }
    public void setPushNotification(boolean iPushNotification) {
        mPushNotification = iPushNotification;
    }

    public double getLowThreshold() {
        return mLowThreshold;
    }
    public void setLowThreshold(double threshold) {
        mLowThreshold = threshold;
    }

    /**
     * Index 0 to 11 for an Input built by Input(). An Input built from a Parcel has whatever
     * length the parceled array had.
     */
    public InputOutputSettings getInputOutputsSettings(int index) {
        return inputOutputsSettings[index];
    }
    /**
     * Replaces the slot object itself. The copy methods later write into whatever object the slot
     * then holds.
     */
    public void setInputOutputSettings(int outputId, InputOutputSettings outputSettings) {
        inputOutputsSettings[outputId] = outputSettings;
    }

    public InputOutputSettings[] getInputsOutputsSettings() {
        return inputOutputsSettings;
    }
    /**
     * Replaces the whole array. Every loop in this class takes its bounds from the array's length,
     * so a shorter array means fewer slots are read and written.
     */
    public void setInputsOutputSettings(InputOutputSettings[] outputsSettings) {
        inputOutputsSettings = outputsSettings;
    }

    public ArrayList<InputMeasure> getDataCollection() {
        return mDataCollection;
    }
    /**
     * The list is kept by reference; jsonDecode appends to it and jsonEncode iterates it.
     */
    public void setDataCollection(ArrayList<InputMeasure> data) {
        mDataCollection = data;
    }

    public JSONObject getPoolPressureAlertsVariablesJson() {
        return poolPressureAlertsVariablesJson;
    }
    /**
     * Must not be null: both encoders call length() on it, and the pressure helpers call optDouble
     * on it.
     */
    public void setPoolPressureAlertsVariablesJson(JSONObject json) {
        poolPressureAlertsVariablesJson = json;
    }

    /******************************************************************************************************************/
    public void resetAll() {
        // Restores every field to the unset state: sentinels for thresholds, channel and raw
        // value, "x" for both expressions, and push alerts on. Slot objects and child sensors are
        // reset in place rather than replaced. The data collection, pool JSON and metadata get new
        // objects. mId is not touched, so a reset input keeps its id.
        mName = "";
        mType = SensorType.undefined;
        mSubType = 0;
        mUnitType = SensorUnit.undefined;
        mInterval = 0;
        mFunction = "x";
        mReverseFunction = "x";
        mLowThreshold = THRESHOLD_DEFAULT;
        mHighThreshold = THRESHOLD_DEFAULT;
        mPushNotification = true;

        mChannel = Integer.MAX_VALUE;

        mDataCollection = new ArrayList<>();

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].resetAll();
        }

        for (int index = 0; index < inputOutputsActions.length; index++) {
            inputOutputsActions[index].resetAll();
        }

        currentRawValue = RAW_VALUE_DEFAULT;
        lastMeasureDate = "";
        mLastComputedMeasure = null;

        poolPressureAlertsVariablesJson = new JSONObject();
        metadata = new InputMetaData();

        // Each child is reset before the list is emptied. removeAll(sensors) removes every
        // element, leaving an empty list that any caller holding a reference to it also sees.
        for (int i = 0; i < sensors.size(); i++) {
            sensors.get(i).resetAll();
        }
        sensors.removeAll(sensors);
    }

    /**
     * Checks only kind and sub-type, so a reset input that was later given a name or thresholds
     * still counts as reset.
     */
    public boolean isReset() {
        return (mType == SensorType.undefined && mSubType == 0);
    }

    /**
     * Replaces the first known prefix found with the current-language string and stops at that
     * match. replaceFirst treats the prefix as a regular expression, and none of the listed
     * prefixes contains a special character. For example, "Rain Sensor 2" becomes the localized
     * rain sensor text followed by " 2".
     */
    private void checkTrads() {
        for (String trad : flowMeter_trads) {
            if (mName.startsWith(trad)) {
                mName = mName.replaceFirst(trad, App.getInstance().getString(R.string.flowMeter));

                return;
            }
        }

        for (String trad : rainSensor_trads) {
            if (mName.startsWith(trad)) {
                mName = mName.replaceFirst(trad, App.getInstance().getString(R.string.rainSensor));

                return;
            }
        }

        for (String trad : undefined_trads) {
            if (mName.startsWith(trad)) {
                mName = mName.replaceFirst(trad, App.getInstance().getString(R.string.undefined));

                return;
            }
        }
    }

    /**
     * Not a pure getter: checkTrads rewrites mName before it is returned. After a call, the stored
     * name holds the localized text, and that is what jsonEncode, isDifferent and the copy methods
     * then see.
     */
    public String getName() {
        checkTrads();

        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Stores the reading as-is; RAW_VALUE_DEFAULT means no reading.
     */
    public void setCurrentRawValue(int currentValue) {
        currentRawValue = currentValue;
    }
    public int getCurrentRawValue() {
        return currentRawValue;
    }

    public String getLastCalibratedAt() {
        return lastCalibratedAt;
    }

    public void setLastCalibratedAt(String calibrationDate) {
        lastCalibratedAt = calibrationDate;
    }

    public String getLastMeasureDate() {
        return lastMeasureDate;
    }
    public void setLastMeasureDate(String date) {
        lastMeasureDate = date;
    }

    /**
     * Returns THRESHOLD_DEFAULT while no reading is stored, through the sentinel check in
     * getCalculatedValue.
     */
    public double getCalculatedCurrentValue() {
        return getCalculatedValue(getCurrentRawValue());
    }

    public InputMeasure getLastComputedMeasure() {
        return mLastComputedMeasure;
    }

    public void setLastComputedMeasure(InputMeasure measure) {
        mLastComputedMeasure = measure;
    }

    /******************************************************************************************************************/
    public void copyFieldsTo(Input inputCopy) {
        // Copies configuration and status into an existing Input. The expressions go through the
        // setters, so an empty expression becomes "x". mId and the data collection are not copied.
        // The metadata, last computed measure and pool JSON references are assigned, so both
        // Inputs then share those objects. Slots are copied element by element, which requires the
        // copy to have at least as many slots as this Input.
        inputCopy.mName = mName;
        inputCopy.mType = mType;
        inputCopy.mSubType = mSubType;
        inputCopy.mUnitType = mUnitType;
        inputCopy.mInterval = mInterval;
        inputCopy.setFunction(mFunction);
        inputCopy.setReverseFunction(mReverseFunction);
        inputCopy.mLowThreshold = mLowThreshold;
        inputCopy.mHighThreshold = mHighThreshold;
        inputCopy.mPushNotification = mPushNotification;
        inputCopy.lastCalibratedAt = lastCalibratedAt;

        inputCopy.mChannel = mChannel;

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].copyFieldsTo(inputCopy.inputOutputsSettings[index]);
        }

        for (int index = 0; index < inputOutputsActions.length; index++) {
            inputOutputsActions[index].copyFieldsTo(inputCopy.inputOutputsActions[index]);
        }

        inputCopy.currentRawValue = currentRawValue;
        inputCopy.lastMeasureDate = lastMeasureDate;

        inputCopy.mLastComputedMeasure = mLastComputedMeasure;
        inputCopy.poolPressureAlertsVariablesJson = poolPressureAlertsVariablesJson;

        inputCopy.metadata = metadata;

        // Shrinks the copy's child list until it is no longer than this one. When this list is
        // empty, each pass removes index 0 until the copy is empty too.
        for (; sensors.size() < inputCopy.sensors.size(); ) {
            int sensorsSize = sensors.size();

            if (sensors.size() > 0) {
                sensorsSize -= 1;
            }

            inputCopy.sensors.remove(sensorsSize);
        }

        // Then grows the copy with new Inputs where needed and copies each child recursively, so
        // afterwards both lists have equal length.
        for (int i = 0; i < sensors.size(); i++) {
            if (inputCopy.sensors.size() <= i) {
                inputCopy.sensors.add(new Input());
            }

            sensors.get(i).copyFieldsTo(inputCopy.sensors.get(i));
        }
    }

    /**
     * Copies only status: the status part of each slot, the raw reading and its date.
     * Configuration is left as it is.
     */
    public void copyStatusTo(Input inputCopy) {
        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].copyStatusTo(inputCopy.inputOutputsSettings[index]);
        }

        inputCopy.currentRawValue = currentRawValue;
        inputCopy.lastMeasureDate = lastMeasureDate;
    }

    /**
     * Copies name, kind, unit, interval, expressions, slot settings, actions and equipment type.
     * Unlike copyConfigurationTo, it skips sub-type, channel and children. Unlike copyFieldsTo, it
     * leaves thresholds, the push flag, readings and the shared objects alone.
     */
    public void copyConfigurationFieldsTo(Input inputCopy) {
        inputCopy.mName = mName;
        inputCopy.mType = mType;
        inputCopy.mUnitType = mUnitType;
        inputCopy.mInterval = mInterval;
        inputCopy.setFunction(mFunction);
        inputCopy.setReverseFunction(mReverseFunction);

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].copyFieldsTo(inputCopy.inputOutputsSettings[index]);
        }

        for (int index = 0; index < inputOutputsActions.length; index++) {
            inputOutputsActions[index].copyFieldsTo(inputCopy.inputOutputsActions[index]);
        }

        inputCopy.metadata.equipmentType = metadata.equipmentType;
    }

    /**
     * Compares the configuration and threshold fields, then each settings slot and action slot
     * over the shorter array, then the children over the shorter list. Readings, dates, id,
     * metadata and pool JSON are not compared. A difference only in the number of children does
     * not make it return true. Thresholds are compared with exact double equality.
     */
    public boolean isDifferent(Input inputCompared) {
        if ((inputCompared.mType != mType)
                || (inputCompared.mUnitType != mUnitType)
                || (inputCompared.mInterval != mInterval)
                || (inputCompared.mSubType != mSubType)
                || (!inputCompared.mFunction.equals(mFunction))
                || (!inputCompared.mReverseFunction.equals(mReverseFunction))
                || (!inputCompared.mName.equals(mName))
                || (inputCompared.mLowThreshold != mLowThreshold)
                || (inputCompared.mHighThreshold != mHighThreshold)
                || (inputCompared.mPushNotification != mPushNotification)
                || (inputCompared.mChannel != mChannel)
        ) {
            return true;
        }

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            if (index >= inputCompared.inputOutputsSettings.length) {
                break;
            } else if (inputCompared.inputOutputsSettings[index].isDifferent(inputOutputsSettings[index])) {
                return true;
            }
        }

        for (int index = 0; index < inputOutputsActions.length; index++) {
            if (index >= inputCompared.inputOutputsActions.length) {
                break;
            }

            if (inputCompared.inputOutputsActions[index].isDifferent(inputOutputsActions[index])) {
                return true;
            }
        }

        for (int i = 0; i < sensors.size() && i < inputCompared.sensors.size(); i++) {
            if (inputCompared.sensors.get(i).isDifferent(sensors.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares five fields only: kind, sub-type, interval, name and channel. The unit and
     * expressions are not compared, although copyConfigurationFieldsTo copies them.
     */
    public boolean isConfigurationDifferent(Input inputCompared) {
        if ((inputCompared.mType != mType)
                || (inputCompared.mSubType != mSubType)
                || (inputCompared.mInterval != mInterval)
                || (!inputCompared.mName.equals(mName))
                || (inputCompared.mChannel != mChannel)
        ) {
            return true;
        }

        return false;
    }

    /**
     * Copies name, kind, interval, sub-type, channel, slots, actions and equipment type, then
     * recurses into the children. It only adds children to the copy and never removes any, and it
     * copies neither the unit nor the expressions.
     */
    public void copyConfigurationTo(Input inputCopy) {
        inputCopy.mName = mName;
        inputCopy.mType = mType;
        inputCopy.mInterval = mInterval;
        inputCopy.mSubType = mSubType;
        inputCopy.mChannel = mChannel;

        for (int index = 0; index < inputOutputsSettings.length; index++) {
            inputOutputsSettings[index].copyFieldsTo(inputCopy.inputOutputsSettings[index]);
        }

        for (int index = 0; index < inputOutputsActions.length; index++) {
            inputOutputsActions[index].copyFieldsTo(inputCopy.inputOutputsActions[index]);
        }

        inputCopy.metadata.equipmentType = metadata.equipmentType;

        for (int i = 0; i < sensors.size(); i++) {
            if (inputCopy.sensors.size() <= i) {
                inputCopy.sensors.add(new Input());
            }

            sensors.get(i).copyConfigurationTo(inputCopy.sensors.get(i));
        }
    }

    /******************************************************************************************************************/
    public JSONObject jsonEncode() {
        // Writes the full state, including the raw reading and the history. Thresholds are written
        // as plain doubles, sentinel included, and the channel as Integer.MAX_VALUE when unset. A
        // JSONException skips the remaining puts, and the partly filled object is returned;
        // org.json's put throws for a NaN or infinite double.
        JSONObject json = new JSONObject();

        try {
            json.put(JSON_CTES_INPUT_NAME, mName);
            json.put(JSON_CTES_INPUT_TYPE, mType.getIntValue());
            json.put(JSON_CTES_INPUT_SENSORS_SUB_TYPE, mSubType);
            json.put(JSON_CTES_INPUT_UNIT_TYPE, mUnitType.getIntValue());
            json.put(JSON_CTES_INPUT_INTERVAL, mInterval);
            json.put(JSON_CTES_INPUT_FUNCTION, mFunction);
            json.put(JSON_CTES_INPUT_FUNCTION_REVERSE, mReverseFunction);
            json.put(JSON_CTES_WEB_INPUT_LOWTHRESHOLD, mLowThreshold);
            json.put(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD, mHighThreshold);
            json.put(JSON_CTES_INPUT_CURRENT_VALUE, currentRawValue);
            json.put(JSON_CTES_INPUT_LAST_MEASURE_DATE, lastMeasureDate);
            json.put(JSON_CTES_WEB_PUSH_NOTIFICATION_ALERT, mPushNotification);

            json.put(JSON_CTES_INPUT_CHANNEL, mChannel);

            JSONArray measures = new JSONArray();
            for (int i = 0; i < mDataCollection.size(); i++) {
                measures.put(mDataCollection.get(i).jsonEncode());
            }

            json.put(JSON_CTES_INPUT_DATA_COLLECTION, measures);

            JSONArray outputs = new JSONArray();
            for (int i = 0; i < inputOutputsSettings.length; i++) {
                outputs.put(inputOutputsSettings[i].jsonEncode());
            }

            json.put(JSON_CTES_OUTPUTS_SETTINGS, outputs);

            JSONArray outputActions = new JSONArray();
            for (int i = 0; i < inputOutputsActions.length; i++) {
                outputActions.put(inputOutputsActions[i].jsonEncode());
            }

            json.put(JSON_CTES_OUTPUTS_ACTIONS, outputActions);
            json.put(JSON_CTES_WEB_LAST_CALIBRATED_AT, lastCalibratedAt);
            json.put(JSON_CTES_WEB_ID, mId);

            // The pool object is omitted when empty; jsonDecode then keeps whatever object the
            // target already holds.
            if (poolPressureAlertsVariablesJson.length() != 0) {
                json.put(JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES, poolPressureAlertsVariablesJson);
            }

            JSONObject metadataJson = new JSONObject();
            metadata.jsonEncode(metadataJson);
            json.put("metadata", metadataJson);

            JSONArray sensorsJson = new JSONArray();
            // The "sensors" key is written only when there are children, so an input without
            // children has no such entry.
            if (!sensors.isEmpty()) {
                for (int i = 0; i < sensors.size(); i++) {
                    sensorsJson.put(sensors.get(i).jsonEncode());
                }

                json.put(JSON_CTES_INPUT_SENSORS, sensorsJson);
            }
        }
        catch (JSONException e) {
        }

        return json;
    }

    /**
     * Builds the web payload. Unset values become JSON null rather than sentinels: a threshold
     * equal to THRESHOLD_DEFAULT and a channel equal to Integer.MAX_VALUE. outputsLimit caps both
     * arrays: 4 gives four settings and two actions, since only two action slots exist, and 0
     * gives two empty arrays. No reading or history is included.
     */
    public JSONObject jsonIJCEncode(int outputsLimit) {
        JSONObject json = new JSONObject();

        try {
            // An empty id is left out entirely rather than sent as an empty string.
            if (!mId.isEmpty()) {
                json.put(JSON_CTES_WEB_ID, mId);
            }

            json.put(JSON_CTES_WEB_INPUT_NAME, mName);
            json.put(JSON_CTES_WEB_INPUT_TYPE, mType.getIntValue());
            json.put(JSON_CTES_WEB_INPUT_SENSORS_SUB_TYPE, mSubType);
            json.put(JSON_CTES_WEB_INPUT_UNIT_TYPE, mUnitType.getIntValue());
            json.put(JSON_CTES_WEB_INPUT_INTERVAL, mInterval);
            json.put(JSON_CTES_WEB_INPUT_FUNCTION, mFunction);
            json.put(JSON_CTES_WEB_INPUT_FUNCTION_REVERSE, mReverseFunction);
            json.put(JSON_CTES_WEB_INPUT_LOWTHRESHOLD, getLowThreshold() != THRESHOLD_DEFAULT ? getLowThreshold() : JSONObject.NULL);
            json.put(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD, getHighThreshold() != THRESHOLD_DEFAULT ? getHighThreshold() : JSONObject.NULL);
            json.put(JSON_CTES_WEB_PUSH_NOTIFICATION_ALERT, getPushNotificationAlert());
            json.put(JSON_CTES_WEB_INPUT_CHANNEL, mChannel != Integer.MAX_VALUE ? mChannel : JSONObject.NULL);

            JSONArray outputsJson = new JSONArray();
            for (int i = 0; i < inputOutputsSettings.length && i < outputsLimit; i++) {
                outputsJson.put(inputOutputsSettings[i].jsonIJCEncode());
            }

            json.put(JSON_CTES_WEB_OUTPUTS_SETTINGS, outputsJson);

            JSONArray actionsJson = new JSONArray();
            for (int i = 0; i < inputOutputsActions.length && i < outputsLimit; i++) {
                actionsJson.put(inputOutputsActions[i].jsonIJCEncode());
            }

            json.put(JSON_CTES_WEB_OUTPUTS_ACTIONS, actionsJson);

            if (poolPressureAlertsVariablesJson.length() != 0) {
                json.put(JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES, poolPressureAlertsVariablesJson);
            }

            // Metadata is included only when an equipment type is set.
            if (metadata.equipmentType != InputMetaData.EquipmentType.undefined) {
                JSONObject metadataJson = new JSONObject();
                metadata.jsonIJCEncode(metadataJson);
                json.put("metadata", metadataJson);
            }

            JSONArray sensorsJson = new JSONArray();
            if (!sensors.isEmpty()) {
                for (int i = 0; i < sensors.size(); i++) {
                    // Children are encoded with outputsLimit 0, so their settings and actions
                    // arrays are empty.
                    JSONObject sensorObject = sensors.get(i).jsonIJCEncode(0);
                    sensorObject.put("index", i + 1); // les capteurs secondaires ont tous un index à partir de 1.
                    sensorsJson.put(sensorObject);
                }

                json.put(JSON_CTES_WEB_INPUT_SENSORS, sensorsJson);
            }
        }
        catch (JSONException e) {
        }

        return json;
    }

    /**
     * Each field has its own try, so a missing or mistyped key leaves the current value in place
     * instead of aborting the rest. The expressions are assigned directly, so an empty string here
     * is kept rather than turned into "x".
     */
    public void jsonIJCDecode(JSONObject json) {
        try {
            mName = json.getString(JSON_CTES_WEB_INPUT_NAME);
        }
        catch (JSONException e) {
        }

        try {
            mType = SensorType.fromIntValue(json.getInt(JSON_CTES_WEB_INPUT_TYPE));
        }
        catch (JSONException e) {
        }

        try {
            mSubType = json.getInt(JSON_CTES_WEB_INPUT_SENSORS_SUB_TYPE);
        }
        catch (JSONException e) {
        }

        try {
            mUnitType = SensorUnit.fromIntValue(json.getInt(JSON_CTES_WEB_INPUT_UNIT_TYPE));
        }
        catch (JSONException e) {
        }

        try {
            mInterval = json.getInt(JSON_CTES_WEB_INPUT_INTERVAL);
        }
        catch (JSONException e) {
        }

        try {
            mFunction = json.getString(JSON_CTES_WEB_INPUT_FUNCTION);
        }
        catch (JSONException e) {
        }

        try {
            mReverseFunction = json.getString(JSON_CTES_WEB_INPUT_FUNCTION_REVERSE);
        }
        catch (JSONException e) {
        }

        // optDouble returns THRESHOLD_DEFAULT for a missing or null value, matching the null that
        // jsonIJCEncode writes for an unset threshold. A missing push flag defaults to true.
        mLowThreshold = json.optDouble(JSON_CTES_WEB_INPUT_LOWTHRESHOLD, THRESHOLD_DEFAULT);
        mHighThreshold = json.optDouble(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD, THRESHOLD_DEFAULT);
        mPushNotification = json.optBoolean(JSON_CTES_WEB_PUSH_NOTIFICATION_ALERT, true);

        try {
            JSONArray outputsJson = json.getJSONArray(JSON_CTES_WEB_OUTPUTS_SETTINGS);

            // Decodes into the existing slots, up to the shorter of the two lengths. A non-object
            // entry is skipped, and its slot keeps its values.
            for (int i = 0; i < outputsJson.length() && i < inputOutputsSettings.length; i++) {
                JSONObject outputJson = outputsJson.optJSONObject(i);

                if (outputJson != null) {
                    inputOutputsSettings[i].jsonIJCDecode(outputJson);
                }
            }
        }
        catch (JSONException e) {
        }

        try {
            JSONArray actionsJson = json.getJSONArray(JSON_CTES_WEB_OUTPUTS_ACTIONS);

            for (int i = 0; i < actionsJson.length() && i < inputOutputsActions.length; i++) {
                JSONObject actionJson = actionsJson.optJSONObject(i);

                if (actionJson != null) {
                    inputOutputsActions[i].jsonIJCDecode(actionJson);
                }
            }
        }
        catch (JSONException e) {
        }

        try {
            lastCalibratedAt = json.getString(JSON_CTES_WEB_LAST_CALIBRATED_AT);
        }
        catch (JSONException e) {
        }

        try {
            mId = json.getString(JSON_CTES_WEB_ID);
        }
        catch (JSONException e) {
        }

        try {
            poolPressureAlertsVariablesJson = json.getJSONObject(JSON_CTES_WEB_INPUT_POOL_PRESSURE_ALERTS_VARIABLES);
        }
        catch (JSONException e) {
        }

        // The reading arrives as a calculated value and is stored raw through calculateRawValue,
        // which uses mUnitType and mReverseFunction. Those are decoded earlier in this method, so
        // this block must stay after them. For example, 23.5 with reverse "x*10" in a metric
        // locale stores 235. If "date" is missing, the raw value is already updated while the date
        // keeps its old value.
        try {
            JSONObject measureJson = json.getJSONObject(JSON_CTES_WEB_LAST_VALUE);
            currentRawValue = calculateRawValue(measureJson.getDouble("value"));
            lastMeasureDate = measureJson.getString("date");
        }
        catch (JSONException e) {
        }

        try {
            // A fresh measure is created first and set back to null if the key is missing or its
            // decoding throws.
            mLastComputedMeasure = new InputMeasure();

            JSONObject measureJson = json.getJSONObject(JSON_CTES_WEB_LAST_COMPUTED_MEASURE);
            mLastComputedMeasure.jsonIJCDecode(measureJson);
        }
        catch (JSONException e) {
            mLastComputedMeasure = null;
        }

        try {
            metadata.jsonIJCDecode(json.getJSONObject("metadata"));
        }
        catch (JSONException e) {
            // Unlike jsonDecode, a missing or invalid metadata object here replaces metadata with
            // a new default one.
            metadata = new InputMetaData();
        }

        try {
            // A JSON null channel makes getInt throw, so the current channel is kept.
            mChannel = json.getInt(JSON_CTES_WEB_INPUT_CHANNEL);
        }
        catch (JSONException e) {
        }

        try {
            JSONArray sensorsJson = json.getJSONArray(JSON_CTES_WEB_INPUT_SENSORS);

            // Children are appended to the current list, which is not cleared first; each child is
            // a new Input decoded recursively.
            for (int i = 0; i < sensorsJson.length(); i++) {
                JSONObject jsonObject = sensorsJson.optJSONObject(i);

                if (jsonObject != null) {
                    Input input = new Input();
                    input.jsonIJCDecode(jsonObject);
                    sensors.add(input);
                }
            }
        }
        catch (JSONException e) {
        }
    }

    /**
     * Reads the layout jsonEncode writes. Thresholds use getDouble, so a missing key keeps the
     * current value instead of falling back to the sentinel as the web decoder does.
     */
    public void jsonDecode(JSONObject json) {
        try {
            mName = json.getString(JSON_CTES_INPUT_NAME);
        }
        catch (JSONException e) {
        }

        try {
            mType = SensorType.fromIntValue(json.getInt(JSON_CTES_INPUT_TYPE));
        }
        catch (JSONException e) {
        }

        try {
            mSubType = json.getInt(JSON_CTES_INPUT_SENSORS_SUB_TYPE);
        }
        catch (JSONException e) {
        }

        try {
            mUnitType = SensorUnit.fromIntValue(json.getInt(JSON_CTES_INPUT_UNIT_TYPE));
        }
        catch (JSONException e) {
        }

        try {
            mInterval = json.getInt(JSON_CTES_INPUT_INTERVAL);
        }
        catch (JSONException e) {
        }

        try {
            mFunction = json.getString(JSON_CTES_INPUT_FUNCTION);
        }
        catch (JSONException e) {
        }

        try {
            mReverseFunction = json.getString(JSON_CTES_INPUT_FUNCTION_REVERSE);
        }
        catch (JSONException e) {
        }

        try {
            mLowThreshold = json.getDouble(JSON_CTES_WEB_INPUT_LOWTHRESHOLD);
        }
        catch (JSONException e) {
        }

        try {
            mHighThreshold = json.getDouble(JSON_CTES_WEB_INPUT_HIGHTHRESHOLD);
        }
        catch (JSONException e) {
        }

        try {
            mPushNotification = json.getBoolean(JSON_CTES_WEB_PUSH_NOTIFICATION_ALERT);
        }
        catch (JSONException e) {
        }

        try {
            currentRawValue = json.getInt(JSON_CTES_INPUT_CURRENT_VALUE);
        }
        catch (JSONException e) {
        }

        try {
            lastMeasureDate = json.getString(JSON_CTES_INPUT_LAST_MEASURE_DATE);
        }
        catch (JSONException e) {
        }

        try {
            JSONArray measures = json.getJSONArray(JSON_CTES_INPUT_DATA_COLLECTION);

            // Measures are appended to mDataCollection without clearing it. A non-object element
            // makes the cast throw ClassCastException, which the JSONException handler below does
            // not catch.
            for (int i = 0; i < measures.length(); i++) {
                InputMeasure newMeasure = new InputMeasure();
                newMeasure.jsonDecode((JSONObject) measures.get(i));

                mDataCollection.add(newMeasure);
            }
        }
        catch (JSONException e) {
        }

        try {
            JSONArray outputs = json.getJSONArray(JSON_CTES_OUTPUTS_SETTINGS);

            // Unlike the web decoder, getJSONObject throws on a non-object entry, and that stops
            // decoding of the remaining slots.
            for (int i = 0; i < outputs.length() && i < inputOutputsSettings.length; i++) {
                inputOutputsSettings[i].jsonDecode(outputs.getJSONObject(i));
            }
        }
        catch (JSONException e) {
        }

        try {
            JSONArray outputsActions = json.getJSONArray(JSON_CTES_OUTPUTS_ACTIONS);

            for (int i = 0; i < outputsActions.length() && i < inputOutputsActions.length; i++) {
                inputOutputsActions[i].jsonDecode(outputsActions.getJSONObject(i));
            }
        }
        catch (JSONException e) {
        }

        try {
            lastCalibratedAt = json.getString(JSON_CTES_WEB_LAST_CALIBRATED_AT);
        }
        catch (JSONException e) {
        }

        try {
            mId = json.getString(JSON_CTES_WEB_ID);
        }
        catch (JSONException e) {
        }

        try {
            poolPressureAlertsVariablesJson = json.getJSONObject(JSON_CTES_INPUT_POOL_PRESSURE_ALERTS_VARIABLES);
        }
        catch (JSONException e) {
        }

        try {
            // On failure, the existing metadata object is left as it is.
            metadata.jsonDecode(json.getJSONObject("metadata"));
        }
        catch (JSONException e) {
        }

        try {
            mChannel = json.getInt(JSON_CTES_INPUT_CHANNEL);
        }
        catch (JSONException e) {
        }

        try {
            JSONArray sensorsJson = json.getJSONArray(JSON_CTES_INPUT_SENSORS);

            for (int i = 0; i < sensorsJson.length(); i++) {
                JSONObject jsonObject = sensorsJson.optJSONObject(i);

                if (jsonObject != null) {
                    Input input = new Input();
                    input.jsonDecode(jsonObject);
                    sensors.add(input);
                }
            }
        }
        catch (JSONException e) {
        }
    }

    /******************************************************************************************************************/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that Input(Parcel) reads back, so a new field has to be added
     * at the same position in both. The push flag, readings, history, pool JSON and last computed
     * measure are not written. writeList writes each child as a Parcelable, so children recurse
     * through this method.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(mName);
        dest.writeInt(mType.getIntValue());
        dest.writeInt(mUnitType.getIntValue());
        dest.writeInt(mSubType);
        dest.writeInt(mInterval);
        dest.writeString(mFunction);
        dest.writeDouble(mLowThreshold);
        dest.writeDouble(mHighThreshold);
        dest.writeString(lastCalibratedAt);
        dest.writeString(mId);
        // writeTypedArray records the array length, so the reading side rebuilds arrays of
        // whatever length they had here.
        dest.writeTypedArray(inputOutputsSettings, 0);

        dest.writeString(mReverseFunction);
        dest.writeTypedArray(inputOutputsActions, 0);

        dest.writeParcelable(metadata, 0);

        dest.writeList(sensors);

        dest.writeInt(mChannel);
    }

    public static final Parcelable.Creator<Input> CREATOR = new Parcelable.Creator<Input>() {
        @Override
        public Input createFromParcel(Parcel source) {
            return new Input(source);
        }

        @Override
        public Input[] newArray(int size) {
            return new Input[size];
        }
    };

    // Reads fields in the order written by writeToParcel
    private Input(Parcel parcel) {
        // This constructor calls neither Input() nor resetAll. Fields not read from the parcel
        // get the same values resetAll gives them; the last computed measure stays null.
        mPushNotification = true;
        currentRawValue = RAW_VALUE_DEFAULT;
        lastMeasureDate = "";
        mDataCollection = new ArrayList<>();
        poolPressureAlertsVariablesJson = new JSONObject();

        // Mirrors writeToParcel step by step. The reverse function and the actions are read after
        // the settings array because that is where writeToParcel puts them.
        mName = parcel.readString();
        mType = Input.SensorType.fromIntValue(parcel.readInt());
        mUnitType = Input.SensorUnit.fromIntValue(parcel.readInt());
        mSubType = parcel.readInt();
        mInterval = parcel.readInt();
        mFunction = parcel.readString();
        mLowThreshold = parcel.readDouble();
        mHighThreshold = parcel.readDouble();
        lastCalibratedAt = parcel.readString();
        mId = parcel.readString();
        // The slot arrays come from the parcel instead of being pre-filled as Input() does.
        inputOutputsSettings = parcel.createTypedArray(InputOutputSettings.CREATOR);

        mReverseFunction = parcel.readString();
        inputOutputsActions = parcel.createTypedArray(InputOutputsAction.CREATOR);

        metadata = parcel.readParcelable(InputMetaData.class.getClassLoader());

        sensors = new ArrayList<>();
        // Children are read with Input's class loader, which lets readList find this CREATOR for
        // each element.
        parcel.readList(sensors, Input.class.getClassLoader());

        mChannel = parcel.readInt();
    }

    /******************************************************************************************************************/
    public void setupRandomDataCollection(long timeStart, long timeEnd, int tabIndex) {
        // Replaces the history with generated data. getBarNumberForTab sets the number of points.
        // Each point gets a random value in a range chosen by mType, and a timestamp that starts
        // at timeStart and advances by one hour, day, week, month or year per point for tabs 0 to
        // 4.
        GregorianCalendar iCal = new GregorianCalendar();
        iCal.setTimeInMillis(timeStart);
        int valueNumber = getBarNumberForTab(tabIndex);

        ArrayList<InputMeasure> newValuesList = new ArrayList<>();
        for (int i = 0; i < valueNumber; i++) {
            InputMeasure inputMeasure = new InputMeasure();
            inputMeasure.setIndex(i);
            inputMeasure.setTimestamp(WFBLUtils.getTimeRepresentation(iCal.getTimeInMillis()));
            switch (mType) {
                case flowmeter:
                    inputMeasure.setValue((float) (Math.random() * 100));
                    break;

                case rainSensor:
                    // Rounding Math.random gives 0 or 1; the first two points are then forced to
                    // 1.
                    inputMeasure.setValue(Math.round(Math.random()));

                    if ((i == 0) || (i == 1)) {
                        inputMeasure.setValue(1);
                    }

                    break;

                case moistureSensor_passive:
                case moistureSensor_active:
                    inputMeasure.setValue((float) (Math.random() * 100));
                    break;

                case thermometer_analog:
                case thermometer_PT100:
                    inputMeasure.setValue((float) (Math.random() * 40));
                    break;

                case pHSensor:
                    inputMeasure.setValue((float) (Math.random() * 14));
                    break;

                case redoxSensor:
                    inputMeasure.setValue((float) (Math.random() * 800));
                    break;

                case pressureSensor:
                    inputMeasure.setValue((float) (Math.random() * 4));
                    break;

                case conductivitySensor:
                    inputMeasure.setValue((float) (Math.random() * 100));
                    break;

                case anemometer_pulse:
                case anemometer_threshold:
                    inputMeasure.setValue((float) (Math.random() * 100));
                    break;

                default:
                    inputMeasure.setValue((float) (Math.random() * 100));
                    break;
            }

            newValuesList.add(inputMeasure);

            // For any tab other than 0 to 4, the calendar is not advanced, so every point shares
            // the start timestamp.
            switch (tabIndex) {
                case 0:
                    iCal.add(GregorianCalendar.HOUR, 1);
                    break;

                case 1:
                    iCal.add(GregorianCalendar.DAY_OF_YEAR, 1);
                    break;

                case 2:
                    iCal.add(GregorianCalendar.WEEK_OF_YEAR, 1);
                    break;

                case 3:
                    iCal.add(GregorianCalendar.MONTH, 1);
                    break;

                case 4:
                    iCal.add(GregorianCalendar.YEAR, 1);
                    break;

                default:
                    break;
            }
        }

        setDataCollection(newValuesList);
    }

    /**
     * Non-cumulative kinds: tab 0 gives 1440 divided by the interval using integer division. An
     * interval of 15 gives 96, and an interval of 0 is treated as 1 and gives 1440. Tabs 1 and 2
     * give 168 and 672, and tabs 3 and 4 give 0. Cumulative kinds give 24, 7, 4, 12 and 3 for tabs
     * 0 to 4. Any other tab gives 0, so no points are generated.
     */
    public int getBarNumberForTab(int tabIndex) {
        if (!isCumulative(getType())) {
            switch (tabIndex) {
                case 0:
                    return 1440 / ((getInterval() != 0) ? getInterval() : 1);

                case 1:
                    return 168;

                case 2:
                    return 672;

                default:
                    return 0;
            }
        } else {
            switch (tabIndex) {
                case 0:
                    return 24;

                case 1:
                    return 7;

                case 2:
                    return 4;

                case 3:
                    return 12;

                case 4:
                    return 3;

                default:
                    return 0;
            }
        }
    }

    /******************************************************************************************************************/

    public static boolean isCumulative(SensorType type) {
        // Only flowmeter and pluviometer. This set drives the bar counts above and
        // isThresholdEvaluatedDaily.
        switch (type) {
            case flowmeter:
            case pluviometer:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for moistureSensor_active.
     */
    public static boolean isAlimentedType(SensorType type) {
        switch (type) {
            case moistureSensor_active:
                return true;
            default:
                return false;
        }
    }

    /**
     * Delegates, so the daily-evaluated kinds are exactly the cumulative ones.
     */
    public static boolean isThresholdEvaluatedDaily(SensorType type) {
        return isCumulative(type);
    }

    /******************************************************************************************************************/
    public int calculateLowDebitPercentage() {
        // Returns the first slot whose low-flow percentage is not Integer.MAX_VALUE, or
        // Integer.MAX_VALUE when no slot has one set. If slots disagree, slot order decides which
        // value wins.
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            if (inputOutputsSettings[i].getLowDebitPercentage() != Integer.MAX_VALUE) {
                return inputOutputsSettings[i].getLowDebitPercentage();
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Writes the same value into every slot, which keeps the read above independent of slot order.
     */
    public void setLowDebitPercentage(int alertPercentage) {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].setLowDebitPercentage(alertPercentage);
        }
    }

    /**
     * Same first-set-slot rule as the low percentage.
     */
    public int calculateHighDebitPercentage() {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            if (inputOutputsSettings[i].getHighDebitPercentage() != Integer.MAX_VALUE) {
                return inputOutputsSettings[i].getHighDebitPercentage();
            }
        }

        return Integer.MAX_VALUE;
    }

    public void setHighDebitPercentage(int alertPercentage) {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].setHighDebitPercentage(alertPercentage);
        }
    }

    /**
     * Returns the first action other than none, or none when every slot has none.
     */
    public InputOutputSettings.AlertActionType parseLowDebitAction() {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            if (inputOutputsSettings[i].getLowDebitAction() != InputOutputSettings.AlertActionType.none) {
                return inputOutputsSettings[i].getLowDebitAction();
            }
        }

        return InputOutputSettings.AlertActionType.none;
    }

    public void setLowDebitAction(InputOutputSettings.AlertActionType lowDebitAction) {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].setLowDebitAction(lowDebitAction);
        }
    }

    public InputOutputSettings.AlertActionType parseHighDebitAction() {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            if (inputOutputsSettings[i].getHighDebitAction() != InputOutputSettings.AlertActionType.none) {
                return inputOutputsSettings[i].getHighDebitAction();
            }
        }

        return InputOutputSettings.AlertActionType.none;
    }

    public void setHighDebitAction(InputOutputSettings.AlertActionType highDebitAction) {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].setHighDebitAction(highDebitAction);
        }
    }

    /******************************************************************************************************************/
    public int getLeakAlertVolumeRawValue() {
        // First slot whose leak volume is not Integer.MAX_VALUE; Integer.MAX_VALUE when none is
        // set.
        int leakAlertVolume = Integer.MAX_VALUE;

        for (int i = 0; i < inputOutputsSettings.length; i++) {
            leakAlertVolume = inputOutputsSettings[i].getOutputLeakAlertVolumeRawValue();

            if (leakAlertVolume != Integer.MAX_VALUE) {
                return leakAlertVolume;
            }
        }

        return leakAlertVolume;
    }

    public void setLeakAlertVolumeRawValue(int value) {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].setOutputLeakAlertVolumeRawValue(value);
        }
    }

    /**
     * Passes the raw volume through the expression and unit conversion; the unset sentinel comes
     * back as THRESHOLD_DEFAULT.
     */
    public double getLeakAlertVolumeCalculatedValue() {
        return getCalculatedValue(getLeakAlertVolumeRawValue());
    }

    /**
     * Inverse path: THRESHOLD_DEFAULT becomes the raw sentinel; any other value goes through
     * calculateRawValue and is then written to every slot.
     */
    public void setLeakAlertVolumeCalculatedValue(double value) {
        setLeakAlertVolumeRawValue(calculateRawValue(value));
    }

    /******************************************************************************************************************/
    public int getSettlingTimeOn() {
        // First non-zero settling time across slots; 0 when every slot holds 0.
        int settlingTime = 0;

        for (int i = 0; i < inputOutputsSettings.length; i++) {
            settlingTime = inputOutputsSettings[i].getOutputSettlingTimeOn();

            if (settlingTime != 0) {
                return settlingTime;
            }
        }

        return settlingTime;
    }

    public void setSettlingTimeOn(int time) {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].setOutputSettlingTimeOn(time);
        }
    }

    public int getSettlingTimeOff() {
        // Same first non-zero rule for the off delay.
        int settlingTime = 0;

        for (int i = 0; i < inputOutputsSettings.length; i++) {
            settlingTime = inputOutputsSettings[i].getOutputSettlingTimeOff();

            if (settlingTime != 0) {
                return settlingTime;
            }
        }

        return settlingTime;
    }

    public void setSettlingTimeOff(int time) {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].setOutputSettlingTimeOff(time);
        }
    }

    /******************************************************************************************************************/
    public boolean hasAlerts() {
        // True as soon as any slot reports alerts, false otherwise.
        boolean hasNewAlerts = false;

        for (int i = 0; i < inputOutputsSettings.length; i++) {
            hasNewAlerts = inputOutputsSettings[i].hasAlerts();

            if (hasNewAlerts) {
                return hasNewAlerts;
            }
        }

        return hasNewAlerts;
    }

    /**
     * Acknowledges alerts on every slot, not only the one that raised them.
     */
    public void ackAlerts() {
        for (int i = 0; i < inputOutputsSettings.length; i++) {
            inputOutputsSettings[i].ackAlerts();
        }
    }

    /******************************************************************************************************************/
    public int getNominalRawValueForOutput(int outputNumber) {
        // outputNumber indexes the slot array directly; a value outside 0 to length-1 throws
        // ArrayIndexOutOfBoundsException.
        return getInputOutputsSettings(outputNumber).getOutputNominalRawValue();
    }

    public void setNominalRawValueForOutput(int outputNumber, int value) {
        // Captures the shared alert percentages and actions before the nominal value changes, then
        // writes them back to every slot. Whatever the slot's own setter does to those values,
        // every slot afterwards holds what the first set slot held before this call.
        int alertLowPercentage = calculateLowDebitPercentage();
        int alertHighPercentage = calculateHighDebitPercentage();

        InputOutputSettings.AlertActionType alertLowAction = parseLowDebitAction();
        InputOutputSettings.AlertActionType alertHighAction = parseHighDebitAction();

        getInputOutputsSettings(outputNumber).setOutputNominalRawValue(value);

        setLowDebitPercentage(alertLowPercentage);
        setHighDebitPercentage(alertHighPercentage);

        setLowDebitAction(alertLowAction);
        setHighDebitAction(alertHighAction);
    }

    public void setNominalCalculatedValueForOutput(int outputNumber, double value) {
        // Same capture-and-restore sequence, with the nominal value converted first. For example,
        // 12.5 with reverse "x*10" in a metric locale stores 125.
        int alertLowPercentage = calculateLowDebitPercentage();
        int alertHighPercentage = calculateHighDebitPercentage();

        InputOutputSettings.AlertActionType alertLowAction = parseLowDebitAction();
        InputOutputSettings.AlertActionType alertHighAction = parseHighDebitAction();

        getInputOutputsSettings(outputNumber).setOutputNominalRawValue(calculateRawValue(value));

        setLowDebitPercentage(alertLowPercentage);
        setHighDebitPercentage(alertHighPercentage);

        setLowDebitAction(alertLowAction);
        setHighDebitAction(alertHighAction);
    }

    public double getNominalCalculatedValueForOutput(int outputNumber) {
        return getCalculatedValue(getInputOutputsSettings(outputNumber).getOutputNominalRawValue());
    }

    /******************************************************************************************************************/
    public double getCalculatedValue(int rawValue) {
        // Turns a raw reading into a displayed value. The sentinel short-circuits to
        // THRESHOLD_DEFAULT. Otherwise x is bound to the raw integer, the expression is evaluated
        // with mXparser, and the result goes through the unit-system conversion. Raw 235 with
        // "x/10" and degreeCelsius gives 23.5 in a metric locale and 74.3 in an imperial one. A
        // NaN result, which mXparser returns for an expression it cannot evaluate, also yields
        // THRESHOLD_DEFAULT.
        if (rawValue == RAW_VALUE_DEFAULT) {
            return THRESHOLD_DEFAULT;
        }

        // The argument is built from text such as "x = 235", so the expression must use x as its
        // variable.
        Argument argument = new Argument("x = " + rawValue);
        Expression expression = new Expression(getFunction(), argument);

        double calculatedValue = expression.calculate();
        if (Double.isNaN(calculatedValue)) {
            return THRESHOLD_DEFAULT;
        }

        calculatedValue = mUnitType.applyUnitSystemConversionIfNeeded(calculatedValue);

        return calculatedValue;
    }

    public int calculateRawValue(double calculatedValue) {
        // Inverse path: the sentinel maps to the sentinel. Otherwise the display conversion is
        // undone, the reverse expression is evaluated, and the result is rounded to the nearest
        // integer. For degreeCelsius in an imperial locale, 74.3 reverts to 23.5, and "x*10" then
        // gives 235. A NaN from the reverse expression gives RAW_VALUE_DEFAULT.
        if (calculatedValue == THRESHOLD_DEFAULT) {
            return RAW_VALUE_DEFAULT;
        }

        calculatedValue = mUnitType.revertUnitSystemConversionIfNeeded(calculatedValue);

        Argument argument = new Argument("x = " + calculatedValue);
        Expression expression = new Expression(getReverseFunction(), argument);

        double rawValue = expression.calculate();
        if (Double.isNaN(rawValue)) {
            return RAW_VALUE_DEFAULT;
        }

        return (int) Math.round(rawValue);
    }

    /**
     * Subtracts the stored atmospheric pressure, or 1.015 when it is absent: 2.5 gives 1.485.
     */
    public double calculatedPressureRelativeToAtmospheric(double calculatedValue) {
        return calculatedValue - poolPressureAlertsVariablesJson.optDouble("atmosphericPressure", 1.015);
    }

    /**
     * Shifts by the stored nominal gap minus atmospheric pressure. With nominalPressure 0.3 and
     * atmosphericPressure 1.015, 1.2 gives 0.485. reverseComputedThreshold undoes this.
     */
    public double nominalPressureRelativeToAtmospheric(double calculatedValue) {
        double atmosphericPressure = poolPressureAlertsVariablesJson.optDouble("atmosphericPressure", 1.015);
        double gapToNominalPressure = poolPressureAlertsVariablesJson.optDouble("nominalPressure", 0.0);

        return calculatedValue + gapToNominalPressure - atmosphericPressure;
    }

    /**
     * Inverse of nominalPressureRelativeToAtmospheric with the same stored values: 0.485 goes back
     * to 1.2.
     */
    public double reverseComputedThreshold(double threshold) {
        double atmosphericPressure = poolPressureAlertsVariablesJson.optDouble("atmosphericPressure", 1.015);
        double gapToNominalPressure = poolPressureAlertsVariablesJson.optDouble("nominalPressure", 0.0);

        return threshold - gapToNominalPressure + atmosphericPressure;
    }

    /**
     * Expresses a pressure as a percentage of (nominalPressure minus atmosphericPressure). With
     * 1.5 and 1.0 the span is 0.5, so 0.25 gives 50. Equal values make the span zero, and the
     * double division then returns infinity or NaN. With both keys absent the span is -1.015, so a
     * positive input gives a negative result.
     */
    public double lowWaterLevelPercentageThreshold(double calculatedValue) {
        double atmosphericPressure = poolPressureAlertsVariablesJson.optDouble("atmosphericPressure", 1.015);
        double gapToNominalPressure = poolPressureAlertsVariablesJson.optDouble("nominalPressure", 0.0);

        return (calculatedValue * 100) / (gapToNominalPressure - atmosphericPressure);
    }

    /**
     * Inverse of the percentage form: with a span of 0.5, 50 gives 0.25.
     */
    public double lowWaterLevelPressureThreshold(double percentage) {
        double atmosphericPressure = poolPressureAlertsVariablesJson.optDouble("atmosphericPressure", 1.015);
        double gapToNominalPressure = poolPressureAlertsVariablesJson.optDouble("nominalPressure", 0.0);

        return (percentage * (gapToNominalPressure - atmosphericPressure)) / 100;
    }

    /******************************************************************************************************************/
    public static class SensorData implements Parcelable {
        /**
         * Parcelable triple of input index, sensor index and value, written and read in that
         * order; the no-argument constructor sets all three to 0.
         */
        public int getInputIndex() { return inputIndex; }
        public void setInputIndex(int iInputIndex) { this.inputIndex = iInputIndex; }

        public int getSensorIndex() { return sensorIndex; }
        public void setSensorIndex(int iSensorIndex) { this.sensorIndex = iSensorIndex; }

        public int getValue() { return value; }
        public void setValue(int iValue) { value = iValue; }

        int inputIndex, sensorIndex, value;

        public SensorData(Parcel in) {
            inputIndex = in.readInt();
            sensorIndex = in.readInt();
            value = in.readInt();
        }

        public SensorData() {
            inputIndex = 0;
            sensorIndex = 0;
            value = 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(inputIndex);
            dest.writeInt(sensorIndex);
            dest.writeInt(value);
        }

        public static final Parcelable.Creator<SensorData> CREATOR = new Parcelable.Creator<SensorData>() {
            @Override
            public SensorData createFromParcel(Parcel source) {
                return new SensorData(source);
            }

            @Override
            public SensorData[] newArray(int size) {
                return new SensorData[size];
            }
        };
    }

    /**
     * Chooses imperial display when the default locale's country code is US, LR or MM, and metric
     * otherwise. It is consulted on every conversion and label, so a locale change alters what is
     * displayed while the stored values stay as they are.
     */
    public static enum UnitLocale {
        Metric,
        Imperial;
        public static UnitLocale getDefault() {
            return getFrom(Locale.getDefault());
        }
        public static UnitLocale getFrom(Locale loc) {
            final String     country        = loc.getCountry().toUpperCase();

            if ("US".equals(country)) {
                return Imperial;
            }

            if ("LR".equals(country)) {
                return Imperial;
            }

            if ("MM".equals(country)) {
                return Imperial;
            }

            return Metric;
        }
    }

    /**
     * Chart styles returned by SensorType.getChartType; each constant stores its own integer.
     */
    public enum ChartType {
        lineChart(1),
        barChart(2),
        torChart(3);

        private int intValue;

        ChartType(int intValue) {
            this.intValue = intValue;
        }
    }
}
