package fr.welmevio.connectedpool.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.BaseActivity
import fr.welmevio.connectedpool.com.events.BluetoothEvent
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.events.GCMEvent
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.products.Product
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base of the pages that show devices: event handling, status polling, busy state and the
 * Bluetooth helpers of the host screen.
 */
abstract class WFBLFragment : BaseFragment() {

    /**
     * The page title. Kotlin pages may override this property, Java and Kotlin pages getTitle().
     * It is internal so that its getter does not clash with getTitle() on the JVM.
     */
    internal open val title: String
        get() = ""

    override fun getTitle(): String = title

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mStatusDetectHandler = Handler(Looper.getMainLooper())
        mStatusDetectRunnable = Runnable { fonctionRunnableStatusDetect() }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        mStatusDetectHandler.removeCallbacks(mStatusDetectRunnable)
        super.onPause()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Redraws the page from its data. Pages override it.
     */
    open fun updateUI() {
    }

    /**
     * Slot of the page in the host's navigation.
     */
    open fun getPositionInActivity(): Int = 0

    protected open fun showBusy(busy: Boolean) {
        if (busy) {
            App.getInstance().infoManager.showProgress(mActivity, getString(R.string.ui_pleaseWait))
        } else {
            App.getInstance().infoManager.hide()
        }
    }

    /**
     * One round of the status polling: asks the page's device for its state. Pages polling
     * several devices override it.
     */
    protected open fun fonctionRunnableStatusDetect() {
        val product = device
        if (isResumed && product != null && product.communicationData.isOnline()) {
            product.readState(null)
        }
    }

    /**
     * Compares the edited copies with the devices. Pages that edit override it.
     */
    protected open fun checkDifferences() {
    }

    /**
     * The device's data changed on the platform.
     */
    protected open fun handleDeviceUpdate(product: Product?) {
        if (isResumed && product != null && product == device) {
            updateUI()
        }
    }

    /**
     * Sends the edited copy of the page's device to the device.
     */
    open fun onClickTransmit(view: View?) {
        val product = device ?: return
        val cache = DataManager.getInstance().getDeviceCache(product) ?: return
        showBusy(true)
        product.writeConfiguration(cache, null)
    }

    open fun enableView(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        view.alpha = if (enabled) 1f else 0.5f
    }

    fun ensureBleIsAvailable() {
        mActivity?.ensureBleIsAvailable()
    }

    fun askBTActivation() {
        mActivity?.askBTActivation()
    }

    fun launchBleDfuActivity(product: Product?) {
        mActivity?.launchBleDfuActivity(product)
    }

    open fun onProductIdentification(product: Product?) {
        mActivity?.onProductIdentification(product)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        // Type 1: the pools were reloaded; the page in front follows the app's current pool.
        if (event.type == 1 && isResumed) {
            connectedPool = App.getInstance().currentConnectedPool
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onConnectedGardenEvent(event: ConnectedGardenEvent) {
        if (!isResumed) {
            return
        }
        if (event.type == 1) {
            connectedGarden = App.getInstance().currentGarden
        } else if (event.type == 2 && connectedGarden != null && event.connectedGarden != null
            && connectedGarden.remoteIdentifier == event.connectedGarden.remoteIdentifier) {
            connectedPool = BaseActivity.currentPoolOfGarden(connectedGarden)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onBluetoothEvent(event: BluetoothEvent) {
        // 2 / 3: Bluetooth turned on / off; what can be done with the devices changed.
        if ((event.type == 2 || event.type == 3) && isResumed) {
            updateUI()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onGCMEvent(event: GCMEvent) {
        if (event.action == "updateModule" && event.idIJC != null) {
            val product = DataManager.getInstance().getDeviceWithPlatformId(event.idIJC)
            if (product != null) {
                handleDeviceUpdate(product)
            }
        }
    }
}
