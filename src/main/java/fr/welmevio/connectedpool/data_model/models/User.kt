/*
 * Wraps a user's raw JSON and reads each field through getters, so every access parses the stored
 * object again and nothing is cached. Missing or malformed entries do not throw out of these
 * getters: rights checks fall back to false, the consent check to true, and text fields and the
 * agency to null. Rights come from the codes in the userGroups array. The consent check compares
 * the user's stored condition version with the current one held by DataManager.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.data_model.DataManager
import org.json.JSONException
import org.json.JSONObject

class User(val jsonRepresentation: JSONObject) {
    val hasMaintenanceRights: Boolean
        get() {
            // Returns true as soon as any group object has the code. A missing userGroups array
            // throws into the catch and gives false, while entries that are not objects are
            // skipped.
            try {
                val userGroups = jsonRepresentation.getJSONArray("userGroups")
                for (i in 0 until userGroups.length()) {
                    val userGroup = userGroups.optJSONObject(i)
                    if (userGroup != null && userGroup.optString("code") == "bluetooth-module-maintenance") {
                        return true
                    }
                }
            } catch (e: Exception) {
            }
            return false
        }

    val hasCellularRights: Boolean
        get() {
            try {
                val userGroups = jsonRepresentation.getJSONArray("userGroups")
                for (i in 0 until userGroups.length()) {
                    val userGroup = userGroups.optJSONObject(i)
                    if (userGroup != null && userGroup.optString("code") == "cellular-bst-maintenance") {
                        return true
                    }
                }
            } catch (e: Exception) {
            }
            return false
        }

    /**
     * Uses the same scan as the two rights checks above, matching the code "professional".
     */
    val isProfessional: Boolean
        get() {
            try {
                val userGroups = jsonRepresentation.getJSONArray("userGroups")
                for (i in 0 until userGroups.length()) {
                    val userGroup = userGroups.optJSONObject(i)
                    if (userGroup != null && userGroup.optString("code") == "professional") {
                        return true
                    }
                }
            } catch (e: Exception) {
            }
            return false
        }

    fun needsToConsentDataUsage(): Boolean {
        try {
            val personaDataUsage = jsonRepresentation.getJSONObject("personalDataUsage")
            val currentVersion =
                DataManager.getInstance().getDataUsageCondition().optString("version", "")
            // Si pas de version, le user n'a pas à consentir
            // Si version différente, le user doit être consentant
            return currentVersion.isNotEmpty() && currentVersion != personaDataUsage.getString("conditionVersion")
        } catch (e : Exception) {
            // Any failure, such as no personalDataUsage object or no conditionVersion, means
            // consent is required. For example, a current "2" and a stored "1" give true, while an
            // empty current version gives false only when the stored object exists.
            return true
        }
    }

    val agency: Agency?
        get() {
            try {
                // Builds a new Agency on every read; a missing agency object or a failing
                // constructor gives null.
                return Agency(jsonRepresentation.getJSONObject("agency"))
            }catch (e: Exception){
                return null
            }
        }

    val id: String?
        get() {
            return try {
                jsonRepresentation.getString("id")
            }catch (e: JSONException) {
                null
            }
    }

    val firstName: String?
        get() {
            return try {
                jsonRepresentation.getString("firstName")
            }catch (e: JSONException) {
                null
            }
        }

    val lastName: String?
        get() {
            return try {
                jsonRepresentation.getString("lastName")
            }catch (e: JSONException) {
                null
            }
        }

    val userNameWithEmail: String?
        get() = try {
            jsonRepresentation.getString("getUserNameWithEmail")
        }catch (e: JSONException){
            null
        }
}
