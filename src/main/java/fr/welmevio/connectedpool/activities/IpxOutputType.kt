/*
 * Maps integer output-type codes to output kinds, with a localized display name and a drawable for
 * every kind except UNDEFINED.
 */
package fr.welmevio.connectedpool.activities

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App

enum class IpxOutputType(val type: Int) {
    UNDEFINED(0),
    PHREGULATOR(1),
    CONTROLLER(2),
    CHLORINEDISPENSER(3),
    ELECTROLYZER(4);

    /**
     * UNDEFINED falls into the else branch here and in icon(), so both return null for it.
     */
    fun displayName(): String? {
        return when (this) {
            PHREGULATOR -> App.instance.getString(R.string.phRegulation)
            CONTROLLER -> App.instance.getString(R.string.electrolysisController)
            CHLORINEDISPENSER -> App.instance.getString(R.string.chlorineDosing)
            ELECTROLYZER -> App.instance.getString(R.string.saltChlorinator)
            else -> null
        }
    }

    fun icon(): Int? {
        return when (this) {
            PHREGULATOR -> R.drawable.ph_regulation
            CONTROLLER -> R.drawable.controller_electrolysis
            CHLORINEDISPENSER -> R.drawable.doser
            ELECTROLYZER -> R.drawable.picto_electrolyseur
            else -> null
        }
    }

    companion object {
        /**
         * Looks up a kind by its stored code; for example, 3 gives CHLORINEDISPENSER. A code with
         * no match, such as 7, makes first throw NoSuchElementException.
         */
        fun fromIntValue(value: Int): IpxOutputType {
            return values().first { it.type == value }
        }
    }
}
