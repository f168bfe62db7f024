/*
 * Models the outputs of a connected pool system and the setpoint rules for each of their operating
 * modes. Four mode enums (electrolyzer, controller, pH, dispenser) turn a device mode integer,
 * plus for three of them an optional sensor input, into a display label, numeric bounds, an
 * input-validation pattern and the name of the setpoint field to edit. That name is both a JSON
 * key and a property of Output. BoostCommand does the same for boost durations, and
 * Output.parseFromJson fills an Output from a device JSON object, leaving every key that is absent
 * or null as null.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.IpxOutputType
import fr.welmevio.connectedpool.data_model.App
import org.json.JSONObject

class PoolTech {

    /**
     * The enums below repeat these numbers as literals instead of reading the constants, so a
     * bound change must be made in both places.
     */
    companion object {
        // Setpoint bounds of the setpoint editors: chlorine in ppm, pH, and ORP in mV (the
        // controller and dispenser range; electrolyzers accept 600..960 only).
        const val MIN_CHLORINE_SETPOINT = 0.1
        const val MAX_CHLORINE_SETPOINT = 5.0
        const val MIN_PH_SETPOINT = 6.8
        const val MAX_PH_SETPOINT = 7.8
        const val MIN_ORP_SETPOINT = 200
        const val MAX_ORP_SETPOINT = 900
    }

    // Electrolyzer
    enum class ElectrolyzerMode(val mode: Int) {
        /**
         * mode is the integer the device JSON carries under "electrolyzerMode". fromIntValue maps
         * it back to a constant.
         */
        OFF(0),
        PERCENTAGE(1),
        AUTO(2);

        /**
         * The AUTO label depends on which sensor drives regulation. With a null input, or a sensor
         * that is neither ORP nor chlorine, AUTO gives null, so callers must handle a missing
         * label.
         */
        fun displayName(input: Input?): String? {
            return when (this) {
                OFF -> "OFF"
                PERCENTAGE -> "%"
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "AUTO (ORP)"
                        Input.SensorType.chlorine -> "AUTO (CL)"
                        else -> null
                    }
                }
            }
        }

        /**
         * getMin and getMax give the editor range for the current mode. PERCENTAGE spans 0..100,
         * and AUTO with an ORP sensor spans 600..960, narrower at the bottom than the 200 used by
         * the controller and dispenser. OFF has no setpoint and gives null.
         */
        fun getMin(input: Input?): Double? {
            return when (this) {
                OFF -> null
                PERCENTAGE -> 0.0
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> 600.0
                        Input.SensorType.chlorine -> 0.1
                        else -> null
                    }
                }
            }
        }

        fun getMax(input: Input?): Double? {
            return when (this) {
                OFF -> null
                PERCENTAGE -> 100.0
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> 960.0
                        Input.SensorType.chlorine -> 5.0
                        else -> null
                    }
                }
            }
        }


        /**
         * The pattern checks only the text shape, while getMin and getMax bound the value.
         * "^[0-9]*0$" needs a trailing zero: "650" passes and "655" fails. "^[0-9][.][0-9]$" needs
         * exactly one digit, a dot and one digit: "1.5" passes, while "1" and "1.55" fail.
         */
        fun getRegularExpression(input: Input?): String? {
            return when (this) {
                ElectrolyzerMode.OFF -> null
                ElectrolyzerMode.PERCENTAGE -> "^[0-9]*$"
                ElectrolyzerMode.AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "^[0-9]*0$"
                        Input.SensorType.chlorine -> "^[0-9][.][0-9]$"
                        else -> null
                    }
                }
            }
        }

        /**
         * The returned key matches both the JSON key read by parseFromJson and the Output property
         * of the same name, for example "orpSetpoint".
         */
        fun getSetpointKey(input: Input?): String? {
            return when (this) {
                ElectrolyzerMode.OFF -> null
                ElectrolyzerMode.PERCENTAGE -> "percentageSetpoint"
                ElectrolyzerMode.AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "orpSetpoint"
                        Input.SensorType.chlorine -> "chlorineSetpoint"
                        else -> null
                    }
                }
            }
        }

        companion object {
            /**
             * first throws NoSuchElementException when no constant has the given mode, so an
             * unknown integer aborts the caller.
             */
            fun fromIntValue(value: Int): ElectrolyzerMode = ElectrolyzerMode.values().first { it.mode == value }
        }
    }

    /**
     * Only AUTO has a setpoint. Every helper returns null for ON and OFF, as it does for AUTO
     * without an ORP or chlorine input.
     */
    enum class ControllerMode(val mode: Int) {
        OFF(0),
        ON(1),
        AUTO(2);

        fun displayName(input: Input?): String? {
            return when (this) {
                OFF -> "OFF"
                ON -> "ON"
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "AUTO (ORP)"
                        Input.SensorType.chlorine -> "AUTO (CL)"
                        else -> null
                    }
                }
            }
        }

        fun getMin(input: Input?): Double? {
            return when (this) {
                OFF -> null
                ON -> null
                AUTO -> {
                    when(input?.type) {
                        // The AUTO ORP range of 200..900 and the chlorine range of 0.1..5.0 are
                        // the same values as the companion constants.
                        Input.SensorType.redoxSensor -> 200.0
                        Input.SensorType.chlorine -> 0.1
                        else -> null
                    }
                }
            }
        }

        fun getMax(input: Input?): Double? {
            return when (this) {
                OFF -> null
                ON -> null
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> 900.0
                        Input.SensorType.chlorine -> 5.0
                        else -> null
                    }
                }
            }
        }


        fun getRegularExpression(input: Input?): String? {
            return when (this) {
                ControllerMode.OFF -> null
                ControllerMode.ON -> null
                ControllerMode.AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "^[0-9]*0$"
                        Input.SensorType.chlorine -> "^[0-9][.][0-9]$"
                        else -> null
                    }
                }
            }
        }

        fun getSetpointKey(input: Input?): String? {
            return when (this) {
                ControllerMode.OFF -> null
                ControllerMode.ON -> null
                ControllerMode.AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "orpSetpoint"
                        Input.SensorType.chlorine -> "chlorineSetpoint"
                        else -> null
                    }
                }
            }
        }
        companion object {
            fun fromIntValue(value: Int): ControllerMode = ControllerMode.values().first { it.mode == value }
        }
    }


    // PH
    enum class PHMode(val mode: Int) {
        /**
         * Unlike the other mode enums, pH regulation does not depend on a sensor input, so its
         * helpers take no parameter.
         */
        OFF(0),
        ON(1);

        fun displayName(): String {
            return when (this) {
                OFF -> "OFF"
                ON -> "ON"
            }
        }

        fun getMin(): Double? {
            return when (this) {
                OFF -> null
                // The range 6.8..7.8 mirrors MIN_PH_SETPOINT and MAX_PH_SETPOINT. A value such as
                // 7.2 fits both this range and the one-decimal pattern below.
                ON -> 6.8
            }
        }

        fun getMax(): Double? {
            return when (this) {
                OFF -> null
                ON -> 7.8
            }
        }

        fun getRegularExpression(): String? {
            return when (this) {
                OFF -> null
                // Exactly one digit, a dot and one digit: "7.2" passes, "7" and "7.25" fail.
                ON -> "^[0-9][.][0-9]$"
            }
        }

        fun getSetpointKey(): String? {
            return when (this) {
                OFF -> null
                ON -> "pHSetpoint"
            }
        }

        companion object {
            fun fromIntValue(value: Int): PHMode = PHMode.values().first { it.mode == value }
        }
    }

    // Dispenser
    enum class DispenserMode(val mode: Int) {
        /**
         * MANUAL regulates by a dosage value stored in dosageSetpoint, not by a sensor reading, so
         * it is the one mode here whose bounds and pattern ignore the input.
         */
        OFF(0),
        MANUAL(1),
        AUTO(2);

        fun displayName(input: Input?): String? {
            return when (this) {
                OFF -> "OFF"
                MANUAL -> "MANU"
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "AUTO (ORP)"
                        Input.SensorType.chlorine -> "AUTO (CL)"
                        else -> null
                    }
                }
            }
        }

        fun getMin(input: Input?): Double? {
            return when (this) {
                OFF -> null
                // The manual dosage spans 10..990. Combined with the trailing-zero pattern, only
                // multiples of ten are accepted: 10, 20 and so on up to 990.
                MANUAL -> 10.0
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> 200.0
                        Input.SensorType.chlorine -> 0.1
                        else -> null
                    }
                }
            }
        }

        fun getMax(input: Input?): Double? {
            return when (this) {
                OFF -> null
                MANUAL -> 990.0
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> 900.0
                        Input.SensorType.chlorine -> 5.0
                        else -> null
                    }
                }
            }
        }


        fun getRegularExpression(input: Input?): String? {
            return when (this) {
                OFF -> null
                MANUAL -> "^[0-9]*0$"
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "^[0-9]*0$"
                        Input.SensorType.chlorine -> "^[0-9][.][0-9]$"
                        else -> null
                    }
                }
            }
        }

        fun getSetpointKey(input: Input?): String? {
            return when (this) {
                OFF -> null
                MANUAL -> "dosageSetpoint"
                AUTO -> {
                    when(input?.type) {
                        Input.SensorType.redoxSensor -> "orpSetpoint"
                        Input.SensorType.chlorine -> "chlorineSetpoint"
                        else -> null
                    }
                }
            }
        }

        companion object {
            fun fromIntValue(value: Int): DispenserMode = DispenserMode.values().first { it.mode == value }
        }
    }


    // Boost
    enum class BoostCommand(var intValue: Int) {
        /**
         * intValue is the boost duration in hours, and 0 cancels a running boost. UNDEFINED (-1)
         * is the value fromIntValue returns for any other integer.
         */
        UNDEFINED(-1),
        CANCELCURRENTBOOST(0),
        BOOST12H(12),
        BOOST24H(24);

        fun displayName(): String {
            return when(this) {
                // The labels come from the application's string resources through App.instance.
                // BOOST12H, for example, is the boost string, then " 12", then the compact hour
                // string. UNDEFINED returns a fixed literal instead.
                CANCELCURRENTBOOST -> App.instance.getString(R.string.Arret)
                BOOST12H -> App.instance.getString(R.string.boost) + " 12" + App.instance.getString(R.string.compactHour)
                BOOST24H -> App.instance.getString(R.string.boost) + " 24" + App.instance.getString(R.string.compactHour)
                UNDEFINED -> "unknown"
            }
        }

        companion object {
            /**
             * Unlike the mode enums, an unmatched value falls back to UNDEFINED rather than
             * throwing, so an unexpected boost code never aborts parsing.
             */
            fun fromIntValue(value: Int): BoostCommand = BoostCommand.values().firstOrNull { it.intValue == value }?: UNDEFINED
        }
    }


    /**
     * Mutable holder for one output's state. Every field is nullable, and null means the JSON had
     * no usable value for it. Which fields are filled depends on the keys the device sends.
     */
    class Output {

        var type: IpxOutputType? = null

        // Electrolyzer
        var electrolyzerMode: ElectrolyzerMode? = null
        var percentageSetpoint: Int? = null
        var orpSetpoint: Int? = null
        var isWintered: Boolean? = null
        /**
         * Alarm identifiers kept as plain strings, in the order of the JSON array.
         */
        var stateAlarms: ArrayList<String>? = null

        var boostCommand: BoostCommand? = null
        var boostRemainingTime: Int? = null
        var boostEnabled: Boolean? = null

        var saltValue: Double? = null

        var controllerMode: ControllerMode? = null


        // Dispenser
        var dispenserMode: DispenserMode? = null
        /**
         * The chlorine and pH setpoints are decimals (one decimal place in the editors), while the
         * ORP, percentage and dosage setpoints are integers.
         */
        var chlorineSetpoint: Double? = null
        var dosageSetpoint: Int? = null

        // PH
        var pHMode: PHMode? = null
        var pHSetpoint: Double? = null

        var uvRatioPercentageSetpoint: Int? = null

        var electrolysisRatioPercentageSetpoint: Int? = null


        // Parsing

        companion object {
            /**
             * Each key is read only when it exists and is not JSON null. Without that guard,
             * optInt, optBoolean and optDouble would store their defaults (0, false, NaN) and hide
             * the fact that the value was missing.
             */
            fun parseFromJson(json: JSONObject): Output {

                val output = Output()

                if (json.has("type") && !json.isNull("type")) {
                    output.type = IpxOutputType.fromIntValue(json.optInt("type"))
                }

                // Electrolyzer
                if (json.has("electrolyzerMode") && !json.isNull("electrolyzerMode")) {
                    // The mode fromIntValue calls throw on unknown integers, so an unexpected
                    // electrolyzer, controller, dispenser or pH mode makes the whole parse fail
                    // instead of leaving that field null.
                    output.electrolyzerMode = ElectrolyzerMode.fromIntValue(json.optInt("electrolyzerMode"))
                }
                if (json.has("percentageSetpoint") && !json.isNull("percentageSetpoint")) {
                    output.percentageSetpoint = json.optInt("percentageSetpoint")
                }
                if (json.has("orpSetpoint") && !json.isNull("orpSetpoint")) {
                    output.orpSetpoint = json.optInt("orpSetpoint")
                }
                if (json.has("isWintered") && !json.isNull("isWintered")) {
                    output.isWintered = json.optBoolean("isWintered")
                }
                if (json.has("stateAlarms") && !json.isNull("stateAlarms")) {
                    val jsonArray = json.optJSONArray("stateAlarms")
                    // The array is copied element by element with optString, which turns
                    // non-string elements into text, so a number 3 becomes "3".
                    output.stateAlarms = ArrayList((0 until jsonArray.length()).map { jsonArray.optString(it) })
                }

                if (json.has("boostCommand") && !json.isNull("boostCommand")) {
                    // Unknown boost codes become BoostCommand.UNDEFINED rather than null or an
                    // exception.
                    output.boostCommand = BoostCommand.fromIntValue(json.optInt("boostCommand"))
                }
                if (json.has("boostRemainingTime") && !json.isNull("boostRemainingTime")) {
                    output.boostRemainingTime = json.optInt("boostRemainingTime")
                }
                if (json.has("boostEnabled") && !json.isNull("boostEnabled")) {
                    output.boostEnabled = json.optBoolean("boostEnabled")
                }

                if (json.has("saltValue") && !json.isNull("saltValue")) {
                    // optDouble accepts numbers and numeric strings. A value that cannot be read
                    // as a number yields NaN, which is then stored.
                    output.saltValue = json.optDouble("saltValue")
                }

                if (json.has("controllerMode") && !json.isNull("controllerMode")) {
                    output.controllerMode = ControllerMode.fromIntValue(json.optInt("controllerMode"))
                }

                // Dispenser
                if (json.has("dispenserMode") && !json.isNull("dispenserMode")) {
                    output.dispenserMode = DispenserMode.fromIntValue(json.optInt("dispenserMode"))
                }
                if (json.has("chlorineSetpoint") && !json.isNull("chlorineSetpoint")) {
                    output.chlorineSetpoint = json.optDouble("chlorineSetpoint")
                }
                if (json.has("dosageSetpoint") && !json.isNull("dosageSetpoint")) {
                    output.dosageSetpoint = json.optInt("dosageSetpoint")
                }

                // PH
                if (json.has("pHMode") && !json.isNull("pHMode")) {
                    output.pHMode = PHMode.fromIntValue(json.optInt("pHMode"))
                }
                if (json.has("pHSetpoint") && !json.isNull("pHSetpoint")) {
                    output.pHSetpoint = json.optDouble("pHSetpoint")
                }

                if (json.has("uvRatioPercentageSetpoint") && !json.isNull("uvRatioPercentageSetpoint")) {
                    output.uvRatioPercentageSetpoint = json.optInt("uvRatioPercentageSetpoint")
                }

                if (json.has("electrolysisRatioPercentageSetpoint") && !json.isNull("electrolysisRatioPercentageSetpoint")) {
                    output.electrolysisRatioPercentageSetpoint = json.optInt("electrolysisRatioPercentageSetpoint")
                }

                // The returned Output is freshly built, so later edits to it do not touch the
                // source JSONObject.
                return output
            }
        }
    }
}
