/*
 * Implements CommunicationProtocol for a product that supports only inventory; every other
 * operation runs the error callback at once. inventory() subscribes this wrapper to the default
 * EventBus and asks the product to run its inventory. The result comes back later as a
 * ProductEvent on the main thread. onProductEvent matches that event to this product,
 * unsubscribes, and picks the success or error callback. The product and both callbacks are
 * lateinit, so they must be set, through the three-argument constructor or directly, before any
 * method runs.
 */
package fr.welmevio.connectedpool.com

import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.http.Hotspot
import fr.welmevio.connectedpool.com.http.traitements.CommandeAssociation
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnAP
import fr.welmevio.connectedpool.com.http.traitements.InstalleWFEnClient
import fr.welmevio.connectedpool.com.requesters.CommunicationProtocol
import fr.welmevio.connectedpool.com.requesters.Requester
import fr.welmevio.connectedpool.data_model.models.GeneralData
import fr.welmevio.connectedpool.data_model.products.Product
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

open class DeviceCommunicationWrapper() : CommunicationProtocol {
    /**
     * Matched against event.product with ==, so Product's equals decides which posted events
     * belong to this wrapper.
     */
    lateinit var product : Product
    lateinit var successRunnable : Runnable
    /**
     * Runs synchronously on the caller's thread from each unsupported operation, and from the main
     * thread when an inventory fails.
     */
    lateinit var errorRunnable : Runnable

    /**
     * The primary constructor leaves all three fields unset, and reading them then throws
     * UninitializedPropertyAccessException, so this constructor is the complete way to build a
     * usable wrapper.
     */
    constructor(product : Product, successRunnable : Runnable, errorRunnable : Runnable) : this() {
        this.product = product
        this.successRunnable = successRunnable
        this.errorRunnable = errorRunnable
    }

    /**
     * Unsupported operations do not throw; the caller learns of the failure only through
     * errorRunnable, which has already run by the time the call returns.
     */
    override fun identification() {
        notifyError()
    }
    override fun identificationInstall() {
        notifyError()
    }
    override fun exitBleInstall(newName: String?, newKey: Int) {
        notifyError()
    }
    override fun exitBleInstall(newName: String?, newKey: Int, isMisting: Boolean) {
        notifyError()
    }
    override fun getHotspots() {
        notifyError()
    }
    override fun wifiConfig(name: String?, hotspot: Hotspot?, password: String?) {
        notifyError()
    }

    override fun writeName(newName: String?) {
        notifyError()
    }

    override fun writeInternetParams(data: GeneralData?, blacklistOperation: Boolean) {
        notifyError()
    }

    override fun inventory() {
        // Registering before product.inventory() matters because an event posted before
        // registration is not delivered here. Calling inventory() again before the matching event
        // arrives registers a subscriber that is still registered, which greenrobot EventBus
        // rejects with an exception.
        EventBus.getDefault().register(this)
        product.inventory()
    }

    override fun readSecurityCode() {
        notifyError()
    }

    override fun writeSecurityCode(cle: Int) {
        notifyError()
    }

    override fun readConfiguration() {
        notifyError()
    }

    override fun writeConfiguration(product: Product?, requesterType: Requester.RequesterType?) {
        notifyError()
    }

    override fun readState(requesterType: Requester.RequesterType?) {
        notifyError()
    }

    override fun readWifiStatus() {
        notifyError()
    }

    override fun association(commande: CommandeAssociation?) {
        notifyError()
    }

    override fun dissociation(commande: CommandeAssociation?) {
        notifyError()
    }

    override fun maintenanceDissociation(commande: CommandeAssociation?) {
        notifyError()
    }

    override fun testLora(serialNumber: String?) {
        notifyError()
    }

    override fun readSensorValue(inputIndex: Int) {
        notifyError()
    }

    override fun readSensorsValue() {
        notifyError()
    }

    override fun resetSensorData(inputIndex: Int) {
        notifyError()
    }

    override fun ackInputsAlerts() {
        notifyError()
    }

    override fun writeCellularConfiguration(product: Product?) {
        notifyError()
    }

    override fun calibrate(parameters: JSONObject?) {
        notifyError()
    }

    override fun eraseSensorCalibration(parameters: JSONObject?) {
        notifyError()
    }

    override fun writeExternalSensorCalibration(parameters: JSONObject?) {
        notifyError()
    }

    override fun setupRead() {
        notifyError()
    }

    override fun setupWrite() {
        notifyError()
    }

    override fun readNetworkConfiguration() {
        notifyError()
    }

    override fun writeNetworkConfiguration(product: Product?) {
        notifyError()
    }
    
    override fun sendManualCommand(command: JSONObject?) {
        notifyError()
    }

    override fun sensorPreFeed(inputIndex: Int, isStartCommand: Boolean) {
        notifyError()
    }

    override fun exitWiFiInstall() {
        notifyError()
    }

    override fun exitWiFiInstall(apInfo: InstalleWFEnAP?) {
        notifyError()
    }

    override fun exitWiFiInstall(clientInfo: InstalleWFEnClient?) {
        notifyError()
    }

    override fun ackOutputsAlerts() {
        notifyError()
    }

    override fun cellularMaintenance(action: Int) {
        notifyError()
    }

    override fun writeLoRaWANConfiguration(product: Product?) {
        notifyError()
    }

    override fun writePowerSourceType(product: Product?) {
        notifyError()
    }

    override fun changeMode(mistingMode: Boolean?) {
        notifyError()
    }

    override fun postIpxInventory(name: String?, ipxModule: Int) {
        notifyError()
    }

    override fun getIpxInventory() {
        notifyError()
    }

    override fun dissociateIpx(index: Int) {
        notifyError()
    }

    override fun factoryReset() {
        notifyError()
    }

    override fun maintenanceRead() {
        notifyError()
    }

    /**
     * Protected so subclasses that override only some operations can still fail the rest through
     * the same callback.
     */
    protected fun notifyError() {
        errorRunnable.run()
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver on the Android main thread, so both callbacks may
     * touch the UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onProductEvent(event: ProductEvent) {
        // Events for other products are ignored and leave the subscription in place until this
        // product's event arrives.
        if (event.product == this.product) {
            // Unregistering on the first matching event gives one callback per inventory() call,
            // and doing it before the callbacks lets them start another inventory.
            EventBus.getDefault().unregister(this)
            // type 1 signals a failed inventory
            if (event.type == 1) {
                errorRunnable.run()
            } else {
                // Any type other than 1 counts as success; for example, 0 or 2 both reach
                // successRunnable.
                successRunnable.run()
            }
        }
    }
}
