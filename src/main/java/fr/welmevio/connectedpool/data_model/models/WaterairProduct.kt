/*
 * Reads a product's name, code and sold flag once from JSON; missing keys give empty text or
 * false.
 */
package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

class WaterairProduct(jsonObject: JSONObject) {
    var name: String
        private set
    var code: String
        private set
    var sold: Boolean
        private set

    init {
        name = jsonObject.optString("name")
        code = jsonObject.optString("code")
        sold = jsonObject.optBoolean("sold")
    }
}
