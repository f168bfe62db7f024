/*
 * Holds one numbered advice step read from JSON, with a current flag and an expanded flag that can
 * change later.
 */
package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

class Preconization(
    var indexStep: Int,
    var title: String,
    var message: String,
    var isCurrent: Boolean,
    var expanded: Boolean
) {
    companion object {
        fun parseFromJson(jsonObject: JSONObject): Preconization = Preconization(
            indexStep = jsonObject.optInt("index"),
            title = jsonObject.optString("title"),
            isCurrent = jsonObject.optBoolean("isCurrent"),
            message = if (jsonObject.has("message")) jsonObject.optString("message") else "",
            expanded = jsonObject.optBoolean("isCurrent")
        )
    }
}
