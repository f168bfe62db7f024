/*
 * Keeps a garden device group that links connected pools by remote identifier, reads and writes
 * that link in both a local JSON format and the IJC format, and builds notification cards from its
 * own products and its pools. The identifier list is the stored state: connectedPools is rebuilt
 * from it through DataManager on each read. importAccountData chains network calls to attach the
 * account's first pool and inventory its gateway, then hands over to importMyWelmevioDataAccount.
 * That method decides whether the account's devices can form this garden and, if so, adds them.
 */
package fr.welmevio.connectedpool.data_model.models

import android.os.Handler
import android.os.Looper

import fr.welmevio.connectedpool.com.DeviceCommunicationWrapper
import fr.welmevio.connectedpool.com.Worker
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product

import java.util.concurrent.CountDownLatch

import org.json.JSONArray
import org.json.JSONObject

class ConnectedGarden: DeviceGroup() {
    var connectedPoolRemoteIdentifiers: ArrayList<String> = ArrayList()
    var currentDailyWaterConsumption: Double? = null
    var dailyWateringTime: Int? = null
    var notifications: JSONObject? = null

    /**
     * The getter never reads the backing field. Each access builds a new list from
     * connectedPoolRemoteIdentifiers, skipping empty identifiers and any that DataManager cannot
     * resolve.
     */
    var connectedPools: ArrayList<ConnectedPool> = ArrayList()
        get() {
            val pools: ArrayList<ConnectedPool> = ArrayList()
            for (id in connectedPoolRemoteIdentifiers.filter({it.isNotEmpty()})
                    .filter { DataManager.getInstance().getConnectedPool(it) != null }) {
                pools.add(DataManager.getInstance().getConnectedPool(id))
            }
            return pools
        }

    /**
     * Writes only the identifiers of pools that resolve right now, so an identifier unknown to
     * DataManager is lost on encode. Any exception is swallowed, which leaves the pools key
     * absent.
     */
    override fun jsonEncode(json: JSONObject) {
        super.jsonEncode(json)

        try {
            val poolsSN: ArrayList<String> = ArrayList()
            for (pool in connectedPools.filter({it.remoteIdentifier.isNotEmpty()})) {
                poolsSN.add(pool.remoteIdentifier)
            }
            json.put(JSON_CTES_POOLS, JSONArray(poolsSN))
        } catch (e: Exception) {}
    }

    override fun jsonDecode(jsonRepresentation: JSONObject) {
        super.jsonDecode(jsonRepresentation)

        // Any failure, such as a missing key or a non-string element, gives an empty list rather
        // than a partial one. Empty strings are dropped, so ["A","","B"] decodes to [A, B].
        connectedPoolRemoteIdentifiers = try {
            val array: JSONArray = jsonRepresentation.getJSONArray(JSON_CTES_POOLS)
            val poolsSN: ArrayList<String> = ArrayList()
            for (i in 0 until array.length()) {
                val sn: String = array.getString(i)
                if (sn.isNotEmpty()) {
                    poolsSN.add(sn)
                }
            }
            poolsSN
        } catch (e: Exception) {
            ArrayList()
        }
    }

    /**
     * Writes a flat array of identifier strings. Unlike jsonEncode, exceptions are not caught
     * here.
     */
    override fun jsonIJCEncode(json: JSONObject) {
        super.jsonIJCEncode(json)

        val poolsIdentifiers: ArrayList<String> = ArrayList()
        for (pool in connectedPools.filter({it.remoteIdentifier.isNotEmpty()})) {
            poolsIdentifiers.add(pool.remoteIdentifier)
        }
        json.put(JSON_CTES_POOLS, JSONArray(poolsIdentifiers))
    }

    override fun jsonIJCDecode(jsonRepresentation: JSONObject) {
        super.jsonIJCDecode(jsonRepresentation)

        // Each element must be an object with an "id" field, and ids unknown to DataManager are
        // skipped. One malformed element discards the whole list.
        connectedPoolRemoteIdentifiers = try {
            val remoteIdentifiers: ArrayList<String> = ArrayList()
            val pools: JSONArray = jsonRepresentation.getJSONArray(JSON_CTES_POOLS)
            for (i in 0 until pools.length()) {
                val pool: JSONObject = pools.getJSONObject(i)
                if (DataManager.getInstance().getConnectedPool(pool.getString(JSON_CTES_ID)) != null) {
                    remoteIdentifiers.add(pool.getString(JSON_CTES_ID))
                }
            }
            remoteIdentifiers
        } catch (e: Exception) {
            ArrayList()
        }
        // A missing or non-numeric value becomes null, not 0.
        currentDailyWaterConsumption = try {
            jsonRepresentation.getDouble(JSON_CTES_CURRENT_DAILY_WATER_CONSUMPTION)
        } catch (e: Exception) {
            null
        }
        dailyWateringTime = try {
            jsonRepresentation.getInt(JSON_CTES_DAILY_WATERING_TIME)
        } catch (e: Exception) {
            null
        }
        // optJSONObject gives null when the key is absent or is not an object.
        notifications = jsonRepresentation.optJSONObject(JSON_CTES_NOTIFICATIONS)
    }

    /**
     * Copies by a JSON round trip, so the clone carries only what jsonEncode writes: the
     * superclass fields plus the resolvable pool ids.
     */
    override fun clone(): ConnectedGarden {
        val gardenJSON = JSONObject()
        this.jsonEncode(gardenJSON)
        return DataManager.getInstance().initConnectedGardenFromJSON(gardenJSON)
    }

    fun copyFieldsTo(other: ConnectedGarden) {
        super.copyFieldsTo(other)

        // The identifier list is copied so the two gardens do not share it, but the notifications
        // object is shared by reference. The water consumption and watering time are not copied.
        other.connectedPoolRemoteIdentifiers = connectedPoolRemoteIdentifiers.clone() as ArrayList<String>
        other.notifications = notifications
    }

    fun getRelayProduct(): Product? {
        // Returns the first relay in products order, or null if there is none.
        return products.firstOrNull { it.isRelayProduct() }
    }

    fun getWateringProducts(): ArrayList<Product> {
        return ArrayList(products.filter { Product.getWateringTypes().contains(it.manufacturerData.mType) })
    }

    fun getLightingProducts(): ArrayList<Product> {
        return ArrayList(products.filter { Product.getLightingTypes().contains(it.manufacturerData.mType) })
    }

    /**
     * Lists the garden's own cards first, then appends pool cards that are not already in the
     * list.
     */
    fun getNotificationCards(): ArrayList<ConnectedPool.NotificationCard> {
        val notificationCards: ArrayList<ConnectedPool.NotificationCard> = ArrayList()

        notifications?.run {
            for (key in keys()) {
                val json = getJSONObject(key)
                val notificationCard: ConnectedPool.NotificationCard =
                        ConnectedPool.NotificationCard(key, json)
                val device = DataManager.getInstance()
                        .getDeviceWithPlatformId(notificationCard.moduleIdentifier)
                // Drops a card whose module cannot be found, is not one of this garden's products,
                // or has an Unknown type.
                if (device == null || !products.contains(device)
                        || notificationCard.type == ConnectedPool.NotificationCard.NotificationCardType.Unknown) {
                    continue
                }
                notificationCards.add(notificationCard)
            }
        }

        for (pool in connectedPools) {
            // contains compares against the list built so far, so a card shared by two pools is
            // added once.
            notificationCards += pool.getNotificationCards().filter { !notificationCards.contains(it) }
        }

        return notificationCards
    }

    /**
     * Uses only the first pool in connectedPoolsList. A failure at any network step calls
     * errorRunnable and stops the chain.
     */
    fun importAccountData(successRunnable: Runnable, errorRunnable: Runnable) {
        Networking.getConnectedPools(Runnable {
            if (DataManager.getInstance().connectedPoolsList.isNotEmpty()) {
                val pool = DataManager.getInstance().connectedPoolsList[0]
                Networking.getConnectedPoolStatus(pool, Runnable {
                    Networking.addConnectedPoolToConnectedGarden(pool, this, Runnable {
                        // Copies the garden's location onto the pool before updateIJCLocation
                        // sends it.
                        pool.locationLabel = locationLabel
                        pool.longitude = longitude
                        pool.latitude = latitude
                        DataManager.getInstance().addConnectedPoolToList(pool)
                        connectedPools.add(pool)
                        Networking.updateIJCLocation(pool, Runnable {
                            // A pool without a gateway skips the inventory and goes straight to
                            // importMyWelmevioDataAccount.
                            pool.getGateway()?.run {
                                // Records the gateway serial in this garden before the inventory
                                // runs.
                                productsSerialNumbers.add(this.manufacturerData.sn)
                                val deviceCommunication = DeviceCommunicationWrapper(this, Runnable {
                                    importMyWelmevioDataAccount(successRunnable, errorRunnable)
                                }) { errorRunnable.run() }
                                deviceCommunication.inventory()
                            } ?: importMyWelmevioDataAccount(successRunnable, errorRunnable)
                        }) { errorRunnable.run() }
                    }) { errorRunnable.run() }
                }) { errorRunnable.run() }
            } else {
                importMyWelmevioDataAccount(successRunnable, errorRunnable)
            }
        }) { errorRunnable.run() }
    }

    /**
     * Returns through successRunnable, not errorRunnable, without adding anything when a device is
     * neither pool-addable, watering, lighting nor relay, or when there is a second relay. In both
     * cases the loop stops at that device.
     */
    fun importMyWelmevioDataAccount(successRunnable: Runnable, errorRunnable: Runnable) {
        val devices = DataManager.getInstance().devicesList.clone() as ArrayList<Product>
        val wateringProducts: ArrayList<Product> = ArrayList()
        val lorawanProducts: ArrayList<Product> = ArrayList()
        var gardenRelayProduct: Product? = null
        for (product in devices) {
            if (Product.getWateringTypes().contains(product.manufacturerData.type)
                    || product.isLightingProduct()) {
                wateringProducts.add(product)
            }
            if (!product.canBeAddedToPool() && !Product.getWateringTypes()
                            .contains(product.manufacturerData.type) && !product.isLightingProduct()
                    && !product.isRelayProduct()) {
                successRunnable.run()
                return
            }
            if (product.isRelayProduct()) {
                if (gardenRelayProduct == null) {
                    gardenRelayProduct = product
                } else {
                    successRunnable.run()
                    return
                }
            }
        }
        if (gardenRelayProduct != null) {
            for (wateringProduct in wateringProducts) {
                // A product listed in the relay's inventory passes as well, and the else branch
                // collects every passing product, not only LoRaWAN ones. For example, a
                // non-LoRaWAN S1 found in the relay inventory is still added to lorawanProducts.
                if (!gardenRelayProduct.relayInventory.containsSN(wateringProduct.manufacturerData.sn) && !wateringProduct.isLoRaWANProduct()) {
                    successRunnable.run()
                    return
                } else {
                    lorawanProducts.add(wateringProduct)
                }
            }
            // The count is one per module to add, and each add counts down on success and on
            // failure alike. With no modules the count starts at zero.
            val countDownLatch: CountDownLatch = CountDownLatch(lorawanProducts.size)
            val t: Thread = Thread(Worker(countDownLatch, Runnable {
                // Posts success to the main looper because the Worker runs on its own thread.
                Handler(Looper.getMainLooper()).post {
                    successRunnable.run()
                }
            }))
            // The relay is added first. The thread starts and the module adds begin only once that
            // add succeeds.
            Networking.addModuleToGarden(gardenRelayProduct, this, Runnable {
                t.start()
                for (lorawanProduct in lorawanProducts) {
                    Networking.addModuleToGarden(lorawanProduct, this, Runnable {
                        // Only a successful add records the module's serial in the garden.
                        productsSerialNumbers.add(lorawanProduct.manufacturerData.sn)

                        countDownLatch.countDown()
                    }, Runnable {
                        countDownLatch.countDown()
                    })
                }
            }, Runnable {
                // If adding the relay fails, the thread is never started and only errorRunnable
                // runs.
                errorRunnable.run()
            })
        } else {
            successRunnable.run()
        }
    }

    companion object {
        /**
         * These are the JSON keys used by both the local and the IJC encode and decode methods.
         */
        private const val JSON_CTES_POOLS = "pools"
        private const val JSON_CTES_ID = "id"
        private const val JSON_CTES_CURRENT_DAILY_WATER_CONSUMPTION = "currentDailyWaterConsumption"
        private const val JSON_CTES_DAILY_WATERING_TIME = "dailyWateringTime"
        const val JSON_CTES_NOTIFICATIONS = "notifications"
    }
}
