/*
 * Holds a group of products identified by their serial numbers, along with owner and site
 * identifiers, a geocoded location and weather payloads, and converts it to and from two JSON
 * layouts. The standard layout lists modules by serial number; the IJC layout lists them by
 * platform id, and its decoder updates only the keys that are present. Products are not stored;
 * they are looked up in DataManager each time from productsSerialNumbers. Each instance registers
 * itself on the default EventBus. The two batch methods start work on the first queued product,
 * and onProductEvent then advances the queue one product per matching event until it posts a
 * completion event.
 */
package fr.welmevio.connectedpool.data_model.models

import android.location.Address
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.requesters.Requester
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

public open class DeviceGroup() {
    var remoteIdentifier: String = ""
    var ownerIdentifier: String = ""
    var siteIdentifier: String = ""
    /**
     * The list that defines group membership; products is derived from it, and both decoders
     * replace it.
     */
    var productsSerialNumbers: ArrayList<String> = ArrayList()
    /**
     * The getter builds a new list on every read, skipping empty serials and serials DataManager
     * does not know. Assigning stores into _products, but reads still resolve from
     * productsSerialNumbers.
     */
    var products: ArrayList<Product>
        get() {
            val result = ArrayList<Product>()
            for (productSn in productsSerialNumbers.filter { it.isNotEmpty() && DataManager.getInstance().getDevice(it) != null }) {
                result.add(DataManager.getInstance().getDevice(productSn))
            }
            return result
        }
        set(value) {
            _products = value
        }

    /**
     * Work queue for the running batch; index 0 is the product currently being processed. While it
     * is null, onProductEvent ignores all events.
     */
    var batchProducts: ArrayList<Product>? = null
    /**
     * Set to 3 by batchDevicesStatus and 4 by batchDevicesWrite; onProductEvent uses it to choose
     * the next action.
     */
    var batchPhase: Int = 0
    private var _products: ArrayList<Product>
    var locationLabel: String = ""
    /**
     * Double.MAX_VALUE marks an unset coordinate; isLocationSet and both decoders rely on this
     * sentinel.
     */
    var latitude: Double = Double.MAX_VALUE
    var longitude: Double = Double.MAX_VALUE
    var dailyWeather: JSONObject? = null
    var hourlyWeather: JSONObject? = null
    var weeklyWeather: JSONObject? = null
    var name: String? = null
    var limitedAccess: Boolean? = null

    init {
        // Registering here means every instance receives product events from construction onward,
        // including the ones that clone creates.
        EventBus.getDefault().register(this)
        _products = ArrayList()
    }

    open fun getLocationString(address: Address): String {
        var str = ""
        for (i in 0..address.maxAddressLineIndex) {
            str += address.getAddressLine(i)
            if (i < address.maxAddressLineIndex) {
                str += ", "
            }
        }
        return str
    }
    open fun getLocationStringWithoutFirst(address: Address): String {
        var str = ""
        for (i in 1..address.maxAddressLineIndex) {
            str += address.getAddressLine(i)
            if (i < address.maxAddressLineIndex) {
                str += ", "
            }
        }
        return str
    }
    open fun setLocation(address: Address) {
        locationLabel = getLocationString(address)
        latitude = address.latitude
        longitude = address.longitude
    }
    /**
     * A location counts as set only when the label is non-empty and neither coordinate holds the
     * sentinel. A coordinate of 0.0 counts as set.
     */
    fun isLocationSet(): Boolean {
        if (locationLabel.isEmpty()) {
            return false
        }
        if (latitude == Double.MAX_VALUE) {
            return false
        }
        if (longitude == Double.MAX_VALUE) {
            return false
        }
        return true
    }

    /**
     * Writes ids only when they are non-empty, name and limitedAccess only when they are non-null,
     * and the address trio only when isLocationSet holds. Any exception is swallowed, so json may
     * be left partly filled.
     */
    open fun jsonEncode(json: JSONObject) {
        try {
            if (remoteIdentifier.isNotEmpty()) json.put("id", remoteIdentifier)
            if (ownerIdentifier.isNotEmpty()) json.put("owner", ownerIdentifier)
            if (siteIdentifier.isNotEmpty()) json.put("site", siteIdentifier)
            val serialsArray: JSONArray = JSONArray()
            for (product in products.filter { it.manufacturerData.sn.isNotEmpty() && DataManager.getInstance().getDevice(it) != null }) {
                serialsArray.put(product.manufacturerData.sn)
            }
            json.put("modules", serialsArray)
            if (isLocationSet()) {
                json.put("address", locationLabel)
                json.put("latitude", latitude)
                json.put("longitude", longitude)
            }
            name?.apply { json.put("name", this) }
            limitedAccess?.apply { json.put("limitedAccess", this) }
        } catch (exc: Exception) {
        }
    }
    open fun jsonDecode(jsonRepresentation: JSONObject) {
        // optString returns "" for a missing key, so a payload without "id" clears
        // remoteIdentifier.
        remoteIdentifier = jsonRepresentation.optString("id")
        var owner: String? = null
        // Owner may arrive as a nested object with an "id" field or as a plain string.
        // optJSONObject yields null for the plain form.
        jsonRepresentation.optJSONObject("owner")?.apply {
            owner = this.optString("id")
        }
        // When no nested id was found, the elvis branch reads "owner" as a string, which gives ""
        // if the key is absent.
        owner?.apply {
            ownerIdentifier = this
        } ?: jsonRepresentation.apply {
            ownerIdentifier = this.optString("owner")
        }
        var site: String? = null
        jsonRepresentation.optJSONObject("site")?.apply {
            site = this.optString("id")
        }
        site?.apply {
            siteIdentifier = this
        } ?: jsonRepresentation.apply {
            siteIdentifier = this.optString("site")
        }
        // If "modules" is missing or malformed, the list ends up empty. Empty serial strings are
        // dropped.
        try {
            productsSerialNumbers = ArrayList()
            val jsonArray = jsonRepresentation.getJSONArray("modules")
            for (i in 0..jsonArray.length() - 1) {
                val serial = jsonArray.getString(i)
                if (serial.isNotEmpty()) productsSerialNumbers.add(serial)
            }
        } catch (exc: Exception) {
            productsSerialNumbers = ArrayList()
        }
        // The address and coordinates are overwritten unconditionally, so a payload without them
        // resets the location to unset.
        locationLabel = jsonRepresentation.optString("address")
        latitude = jsonRepresentation.optDouble("latitude", Double.MAX_VALUE)
        longitude = jsonRepresentation.optDouble("longitude", Double.MAX_VALUE)
        // Unlike the fields above, name and limitedAccess keep their previous values when their
        // keys are absent.
        if (jsonRepresentation.has("name")) {
            name = jsonRepresentation.optString("name")
        }
        if (jsonRepresentation.has("limitedAccess")) {
            limitedAccess = jsonRepresentation.optBoolean("limitedAccess")
        }
    }

    /**
     * Mirrors jsonEncode, except that modules are listed by manufacturerData.idIJC and
     * limitedAccess is not written. Exceptions from put are not caught here.
     */
    open fun jsonIJCEncode(json: JSONObject) {
        if (remoteIdentifier.isNotEmpty()) json.put("id", remoteIdentifier)
        if (ownerIdentifier.isNotEmpty()) json.put("owner", ownerIdentifier)
        if (siteIdentifier.isNotEmpty()) json.put("site", siteIdentifier)
        val serialsArray: JSONArray = JSONArray()
        for (product in products.filter { it.manufacturerData.idIJC.length > 0 }) {
            serialsArray.put(product.manufacturerData.idIJC)
        }
        json.put("modules", serialsArray)
        if (isLocationSet()) {
            json.put("address", locationLabel)
            json.put("latitude", latitude)
            json.put("longitude", longitude)
        }
        name?.apply { json.put("name", this) }
    }
    /**
     * Partial update: only the keys present in the payload change fields. For example, a payload
     * holding only "name" leaves the serials and location untouched.
     */
    open fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        if (jsonRepresentation.has("id")) {
            remoteIdentifier = jsonRepresentation.optString("id")
        }
        if (jsonRepresentation.has("owner")) {
            var owner: String? = null
            jsonRepresentation.optJSONObject("owner")?.apply {
                owner = this.optString("id")
            }
            owner?.apply {
                ownerIdentifier = this
            } ?: jsonRepresentation.apply {
                ownerIdentifier = this.optString("owner")
            }
        }
        if (jsonRepresentation.has("site")) {
            var site: String? = null
            jsonRepresentation.optJSONObject("site")?.apply {
                site = this.optString("id")
            }
            site?.apply {
                siteIdentifier = this
            } ?: jsonRepresentation.apply {
                siteIdentifier = this.optString("site")
            }
        }
        // Each module entry is an object whose "id" is a platform id; DataManager turns it into a
        // serial. Ids it cannot resolve are skipped.
        if (jsonRepresentation.has("modules")) {
            try {
                productsSerialNumbers = ArrayList()
                val jsonArray = jsonRepresentation.getJSONArray("modules")
                for (i in 0..jsonArray.length() - 1) {
                    val item = jsonArray.optJSONObject(i)
                    if (item != null) {
                        val idIjc = item.optString("id")
                        if (idIjc.isNotEmpty() && DataManager.getInstance().getDeviceWithPlatformId(idIjc) != null) {
                            val serial = DataManager.getInstance().getDeviceWithPlatformId(idIjc).manufacturerData.sn
                            productsSerialNumbers.add(serial)
                        }
                    }
                }
            } catch (exc: Exception) {
                productsSerialNumbers = ArrayList()
            }
        }
        if (jsonRepresentation.has("address")) {
            locationLabel = jsonRepresentation.optString("address")
        }
        if (jsonRepresentation.has("latitude")) {
            // The sentinel default applies only when the value is present but not numeric.
            latitude = jsonRepresentation.optDouble("latitude", Double.MAX_VALUE)
        }
        if (jsonRepresentation.has("longitude")) {
            longitude = jsonRepresentation.optDouble("longitude", Double.MAX_VALUE)
        }
        if (jsonRepresentation.has("name")) {
            name = jsonRepresentation.optString("name")
        }
        // This layout carries the flag under "limited" rather than "limitedAccess".
        if (jsonRepresentation.has("limited")) {
            limitedAccess = jsonRepresentation.optBoolean("limited")
        }
    }

    /**
     * Copies by round-tripping through jsonEncode and jsonDecode, so the copy holds only what
     * jsonEncode writes. The weather objects do not carry over, and modules include only products
     * that resolve at this moment.
     */
    open fun clone(): DeviceGroup {
        val json = JSONObject()
        this.jsonEncode(json)
        return DeviceGroup().apply { jsonDecode(json) }
    }
    /**
     * Copies fields directly instead of through JSON. The serial list is duplicated, while the
     * daily and hourly weather objects are shared references. weeklyWeather and limitedAccess are
     * left as they are on other.
     */
    open fun copyFieldsTo(other: DeviceGroup) {
        other.remoteIdentifier = remoteIdentifier
        other.ownerIdentifier = ownerIdentifier
        other.siteIdentifier = siteIdentifier
        other.productsSerialNumbers = ArrayList(productsSerialNumbers)
        other.locationLabel = locationLabel
        other.latitude = latitude
        other.longitude = longitude
        other.dailyWeather = dailyWeather
        other.hourlyWeather = hourlyWeather
        other.name = name
    }

    /**
     * Snapshots the group's products, sets phase 3, optionally narrows the queue, then starts a
     * remote readState on the head and returns. onProductEvent carries the batch forward from
     * there. An empty queue posts event 18 at once.
     */
    open fun batchDevicesStatus(parameters: JSONObject?) {
        batchProducts = ArrayList(products)
        batchPhase = 3
        val serials = parameters?.optJSONArray("serialNumbers")
        // Keeps the products whose serial appears anywhere in the "serialNumbers" array. The queue
        // follows the group's product order, not the array's.
        serials?.apply {
            val productsFiltered: ArrayList<Product> = ArrayList()
            for (product in batchProducts!!) {
                var containSn = false
                for (i in 0..this.length()) {
                    val serial = this.optString(i)
                    if (serial == product.manufacturerData.sn) containSn = true
                }
                if (containSn) {
                    productsFiltered.add(product)
                }
            }
            batchProducts = productsFiltered
        }
        batchProducts?.apply {
            if (this.size > 0) {
                this[0].readState(Requester.RequesterType.remote)
                return
            }
        }
        // 18: batch status finished
        EventBus.getDefault().post(ProductEvent(null, 18))
    }
    /**
     * Same queue setup with phase 4. Each product is sent the configuration that DataManager
     * caches for it, via a remote writeConfiguration.
     */
    open fun batchDevicesWrite(parameters: JSONObject?) {
        batchProducts = ArrayList(products)
        batchPhase = 4
        val serials = parameters?.optJSONArray("serialNumbers")
        serials?.apply {
            val productsFiltered: ArrayList<Product> = ArrayList()
            for (product in batchProducts!!) {
                var containSn = false
                for (i in 0..this.length()) {
                    val serial = this.optString(i)
                    if (serial == product.manufacturerData.sn) containSn = true
                }
                if (containSn) {
                    productsFiltered.add(product)
                }
            }
            batchProducts = productsFiltered
        }
        batchProducts?.apply {
            if (this.size > 0) {
                val product = this[0]
                product.writeConfiguration(DataManager.getInstance().getDeviceCache(batchProducts!![0]), Requester.RequesterType.remote)
                return
            }
        }
        // 19: batch write finished
        EventBus.getDefault().post(ProductEvent(null, 19))
    }
    /**
     * Reacts only to events whose product equals the queue head. Types 1, 4 and 6 remove the head
     * and start the next product; any other type leaves the head in flight. Example in phase 3
     * with queue [A, B]: event (A, 1) removes A and reads B, then event (B, 4) empties the queue
     * and posts 18. Events are delivered on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onProductEvent(event: ProductEvent) {
        if (batchProducts == null) {
            return
        }
        if (batchProducts!!.size > 0 && event.product != null && event.product.equals(batchProducts!![0])) {
            when (event.type) {
                1, 4, 6 -> {
                    batchProducts!!.removeAt(0)
                    when (batchPhase) {
                        3 -> {
                            if (batchProducts!!.size > 0) {
                                batchProducts!![0].readState(Requester.RequesterType.remote)
                            } else EventBus.getDefault().post(ProductEvent(null, 18))
                        }
                        4 -> {
                            // During a write batch, type 6 also reports module and program data
                            // for the finished product through Networking before the next write
                            // starts.
                            if (event.type == 6) {
                                Networking.IJCReportModuleDatasSent(event.product)
                                Networking.IJCReportProgramsDatasSent(event.product)
                            }
                            if (batchProducts!!.size > 0) {
                                batchProducts!![0].writeConfiguration(DataManager.getInstance().getDeviceCache(batchProducts!![0]), Requester.RequesterType.remote)
                            } else EventBus.getDefault().post(ProductEvent(null, 19))
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Maps a numeric weather icon id to a one-character glyph string. Ids not listed, such as
         * 9, 10, 27, 28 or anything above 44, get the fallback glyph.
         */
        fun getWeatherIconString(weatherIconId: Int): String {
            when(weatherIconId) {
                1, 2 -> return "\uf00d"
                3, 4 -> return "\uf00c"
                5 -> return "\uf0b6"
                6, 7 -> return "\uf002"
                8 -> return "\uf07d"
                11 -> return "\uf003"
                12, 13, 14 -> return "\uf009"
                15, 16, 17 -> return "\uf010"
                18, 26 -> return "\uf019"
                19, 22 -> return "\uf01b"
                20, 21, 23 -> return "\uf00a"
                24 -> return "\uf076"
                25 -> return "\uf0b5"
                29 -> return "\uf017"
                30 -> return "\uf055"
                31 -> return "\uf053"
                32 -> return "\uf021"
                33, 34 -> return "\uf02e"
                35, 36 -> return "\uf083"
                37 -> return "\uf031"
                38 -> return "\uf080"
                39, 40 -> return "\uf029"
                41, 42 -> return "\uf02d"
                43, 44 -> return "\uf02a"
                else -> return "\uf07b"
            }
        }
    }
}
