/*
 * Builds an agency record from a JSON object, reading each field with opt getters so a missing key
 * gives an empty string or false instead of throwing. The optional "products" array becomes a list
 * of WaterairProduct.
 */
package fr.welmevio.connectedpool.data_model.models

import org.json.JSONObject

class Agency(jsonObject: JSONObject) {
    val name: String
    val type: String
    val country: String
    val email: String
    val isEnabled: Boolean
    val useSSO: Boolean
    val isPublic: Boolean
    val createdAt: String
    val updatedAt: String
    val id: String
    /**
     * Declared lateinit, but both branches of init assign it, so it is always set once
     * construction finishes.
     */
    lateinit var products: List<WaterairProduct>

    init {
        name = jsonObject.optString("name")
        type = jsonObject.optString("type")
        country = jsonObject.optString("country")
        email = jsonObject.optString("email")
        // The JSON key here is "enable", not "isEnabled".
        isEnabled = jsonObject.optBoolean("enable")
        useSSO = jsonObject.optBoolean("useSSO")
        isPublic = jsonObject.optBoolean("isPublic")
        createdAt = jsonObject.optString("createdAt")
        updatedAt = jsonObject.optString("updatedAt")
        id = jsonObject.optString("id")
        if(jsonObject.optJSONArray("products") != null){
            val jsonArrayProducts = jsonObject.optJSONArray("products")
            val jsonObjectProducts: MutableList<JSONObject> = mutableListOf<JSONObject>()
            for (i in 0 until jsonArrayProducts.length()) {
                jsonObjectProducts.add(jsonArrayProducts.optJSONObject(i))
            }
            products = jsonObjectProducts.map {
                WaterairProduct(it)
            }
        }else{
            // Reached when "products" is absent or is not an array, leaving an empty list.
            products = mutableListOf<WaterairProduct>()
        }

    }
}
