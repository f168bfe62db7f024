/*
 * Represents a site with its owner, three lists of user ids and two timestamps, built either from
 * explicit values or from a JSON object. The JSON constructor and toJson use the same keys, so a
 * site read from JSON can be written back in the same shape. Fields can only be set inside the
 * class, so once constructed a site stays as built. save hands the object to the DataManager
 * singleton for storage.
 */
package fr.welmevio.connectedpool.data_model.models

import fr.welmevio.connectedpool.data_model.DataManager
import org.json.JSONArray
import org.json.JSONObject

class Site {
    //------------------------------- CONSTRUCTORS
    constructor(
        id: String,
        name: String,
        type: SiteType,
        ownerId: String,
        adminUsersId: List<String>,
        contractorUsersId: List<String>,
        staffUsersId: List<String>,
        createdAt: String,
        updatedAt: String
    ) {
        this.id = id
        this.name = name
        this.type = type
        this.ownerId = ownerId
        this.adminUsersId = adminUsersId
        this.contractorUsersId = contractorUsersId
        this.staffUsersId = staffUsersId
        this.createdAt = createdAt
        this.updatedAt = updatedAt
    }

    /**
     * Missing string keys come back as empty text through optString, so this constructor does not
     * fail on absent fields.
     */
    constructor(jsonRepresentation: JSONObject) {
        id = jsonRepresentation.optString("id")
        name = jsonRepresentation.optString("name")
        // An unrecognised or missing type falls back to UNKNOWN instead of failing.
        type = SiteType.fromString(jsonRepresentation.optString("type"))
        ownerId = jsonRepresentation.optString("owner")
        // Each absent user array yields an empty list; a present array is copied element by
        // element in its original order.
        adminUsersId = jsonRepresentation.optJSONArray("adminUsers")?.let { admins ->
            val adminsList = mutableListOf<String>()
            for (i in 0 until admins.length()) {
                adminsList.add(admins.optString(i))
            }
            adminsList
        } ?: ArrayList()

        contractorUsersId = jsonRepresentation.optJSONArray("contractorUsers")?.let { contractors ->
            val contractorsList = mutableListOf<String>()
            for (i in 0 until contractors.length()) {
                contractorsList.add(contractors.optString(i))
            }
            contractorsList
        } ?: ArrayList()

        staffUsersId = jsonRepresentation.optJSONArray("staffUsers")?.let { staffList ->
            val staffs = mutableListOf<String>()
            for (i in 0 until staffList.length()) {
                staffs.add(staffList.optString(i))
            }
            staffs
        } ?: ArrayList()

        createdAt = jsonRepresentation.optString("createdAt")
        updatedAt = jsonRepresentation.optString("updatedAt")
    }

    //------------------------------- MEMBERS
    var id: String
        private set
    var name: String
        private set
    var type: SiteType
        private set
    var ownerId: String
        private set
    var adminUsersId: List<String>
        private set
    var contractorUsersId: List<String>
        private set
    var staffUsersId: List<String>
        private set
    var createdAt: String
        private set
    var updatedAt: String
        private set

    /**
     * Pairs each site type with the lowercase text used in JSON.
     */
    enum class SiteType(rawValue: String) {
        RESORT("resort"),
        UNKNOWN("unknown");

        val value: String

        init {
            value = rawValue
        }

        companion object {
            /**
             * Scans the values in order and compares the text exactly, so "Resort" or an empty
             * string both give UNKNOWN.
             */
            fun fromString(string: String): SiteType {
                for (siteType in SiteType.values()) {
                    if (siteType.value == string) {
                        return siteType
                    }
                }
                return UNKNOWN
            }
        }
    }

    /**
     * Writes type by its text value, so a site whose JSON type was unrecognised is written back as
     * "unknown".
     */
    fun toJson(): JSONObject = JSONObject(
        mapOf(
            "id" to id,
            "name" to name,
            "type" to type.value,
            "owner" to ownerId,
            "adminUsers" to JSONArray().apply {
                adminUsersId.forEach { put(it) }
            },
            "contractorUsers" to JSONArray().apply {
                contractorUsersId.forEach { put(it) }
            },
            "staffUsers" to JSONArray().apply {
                staffUsersId.forEach { put(it) }
            },
            "createdAt" to createdAt,
            "updatedAt" to updatedAt
        )
    )

    /**
     * Leaves all storage to DataManager, which decides whether this adds a new site or replaces an
     * existing one.
     */
    fun save(){
        DataManager.getInstance().addOrUpdateSite(this)
    }
}
