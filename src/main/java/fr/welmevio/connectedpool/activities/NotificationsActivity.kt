/*
 * Shows the action-to-take notifications of the current connected garden or pool as a list of
 * cards, each of which runs an action when tapped. updateUI is the single refresh path: it calls
 * updateNotifications to rebuild the shared notifications list from the notification cards, then
 * has the adapter rebind, and the section reads that same list directly for counts, view types and
 * binding. Taps open a dialog or a step-by-step screen, or delete the card through
 * removePoolNotification, which sends the remaining notifications to the server and reloads
 * status. Network callbacks, onConnectedPoolEvent and the swipe-to-refresh handler clear the busy
 * indicator and rebuild the list.
 */
package fr.welmevio.connectedpool.activities

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.com.web.networking.NetworkingGarden
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.data_model.models.ConnectedPool.NotificationCard.NotificationCardType
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class NotificationsActivity : WFBLActivity() {

    private lateinit var mRecyclerView: RecyclerView
    internal lateinit var mRecyclerViewAdapter: NotificationsRecyclerViewAdapter
    /**
     * Shared with NotificationsSection, which reads it on every count and bind.
     * updateNotifications clears and refills it in place, so the adapter must be notified after
     * each rebuild.
     */
    var notifications = ArrayList<Notification>()
    internal lateinit var curvesView: CurvesView
    /**
     * updateUI shows this only while the list is empty.
     */
    internal lateinit var noNotificationPlaceHolder: TextView
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    internal lateinit var toolbar: Toolbar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.notifications_activity)

        toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // Up navigation is enabled only when the action bar exists; the toolbar's navigation click
        // then behaves like the back button.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // mEnteteTextView is inherited; here it gets the screen title.
        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(R.string.notifications)

        noNotificationPlaceHolder = findViewById(R.id.noNotificationPlaceHolderTextView)

        mRecyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        // The adapter receives the activity itself, so its one section reads notifications
        // straight from it instead of holding a copy.
        mRecyclerViewAdapter = NotificationsRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = LinearLayoutManager(mThisActivity)
        mRecyclerView.setAdapter(mRecyclerViewAdapter)

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        // A pull runs onClickRefresh, which is also where the spinner is stopped on both outcomes.
        swipeRefreshLayout.setOnRefreshListener({ onClickRefresh() })
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)

    }


    override fun onResume() {
        super.onResume()
        // Rebuilding on each resume also picks up changes made by the step-by-step screens that
        // this activity opens.
        updateUI()
    }

    override fun updateUI() {
        // Order matters: the list must be rebuilt before notifyDataSetChanged, because the section
        // counts and binds from it at that point.
        updateNotifications()
        mRecyclerViewAdapter.update()
        if(notifications.isEmpty())
            noNotificationPlaceHolder.visibility = View.VISIBLE
        else
            noNotificationPlaceHolder.visibility = View.GONE
    }

    private fun updateNotifications() {

        // Cleared first so that cards are never listed twice across rebuilds.
        notifications.clear()
        // The garden's cards win when a garden is set and returns a list; otherwise the pool's are
        // used. With neither, the loop runs zero times and the placeholder shows.
        val poolNotificationsCardList = connectedGarden?.getNotificationCards() ?: connectedPool?.getNotificationCards() ?: ArrayList()
        for (card in poolNotificationsCardList){
            // Cards whose module identifier maps to no known device are skipped.
            val device = DataManager.getInstance().getDeviceWithPlatformId(card.moduleIdentifier) ?: continue
            // A device must belong to the garden's or the pool's products. A null product list
            // counts as not containing it, since != true holds for both false and null.
            if(connectedGarden?.products?.contains(device) != true){
                if(connectedPool?.products?.contains(device) != true){
                    continue
                }
            }
            // Each handled type builds one Notification with a title, a subtitle, the card date
            // and a tap action. Types not listed fall into the empty else branch and show nothing.
            when(card.type!!){
                NotificationCardType.GatewayConnectivityLost -> {
                    val notification = Notification()
                    notification.title = getString(R.string.XDisconnected, Product.getDisplayName(device.manufacturerData.type) )
                    notification.subtitle = getString(R.string.checkYourSetup)
                    notification.date = card.date
                    // Tapping simply deletes the card on the server.
                    notification.clickEventRunnable = Runnable {
                        removePoolNotification(card.key)
                    }
                    notifications.add(notification)
                }
                NotificationCardType.LoraConnectivityLost -> {
                    val notification = Notification()
                    notification.title = getString(R.string.XDisconnected, Product.getDisplayName(device.manufacturerData.type) )
                    // The card is listed only when the title text is non-empty.
                    if( notification.title.length > 0 ) {
                        // 16: default gateway type
                        notification.subtitle = getString(R.string.yourXNoLongerCommunicatesWithTheY, Product.getDisplayName(device.manufacturerData.type), Product.getDisplayName(  connectedPool?.getGateway()?.manufacturerData?.type ?: 16 ) )
                        notification.date = card.date
                        notification.clickEventRunnable = Runnable {
                            // The dialog message is assembled at tap time: first the gateway
                            // unplug step, then one line that depends on whether the device runs
                            // on batteries, then a closing note after a blank line.
                            var message = getString(R.string.unplugReconnectPowerCableFromYourX, Product.getDisplayName(  connectedPool?.getGateway()?.manufacturerData?.type ?: 16 ))
                            if(device.isBattery()){
                                message += "\n" + getString(R.string.checkTheConditionOfYourXsBatteries, Product.getDisplayName(device.manufacturerData.type))
                            }else{
                                message += "\n" + getString(R.string.rebootYourXByCuttingOffThePower, Product.getDisplayName(device.manufacturerData.type))
                            }
                            message += "\n\n" + getString(R.string.thisNotificationWillDisappearOnItsOwn24hAfterYourIntervention)
                            val x  = AlertDialog.Builder(mThisActivity)
                            x.setTitle(getString(R.string.checkYourSetup))
                            x.setMessage(message)

                            // The OK button has an empty listener. AlertDialog dismisses on any
                            // button press, so the button only closes the dialog.
                            x.setPositiveButton(R.string.ok) { dialog, which -> }

                            val dialog = x.show()
                            if (dialog.window != null) {
                                dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                            }
                            // getButton returns null until the dialog is shown, so the button
                            // colour can only be set after show().
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary))


                        }
                        notifications.add(notification)
                    }
                }
                NotificationCardType.BatteryLow -> {
                    val notification = Notification()
                    notification.title = Product.getDisplayName(device.manufacturerData.type)
                    notification.subtitle = getString(R.string.theBatteriesAreAlmostEmpty) +"\n"+ getString(R.string.changeTheBatteries)
                    notification.date = card.date
                    notification.clickEventRunnable = Runnable {
                        // The busy indicator set here is cleared by the second status callback.
                        // The first callback goes on to removePoolNotification instead, which
                        // shows busy again and reloads.
                        showBusy(true)

                        // battery voltage is cleared during the status update and restored by the second callback
                        val batteryVoltageSaved = device.generalData.batteryVoltage
                        device.generalData.batteryVoltage = null

                        Networking.updateIJCModuleStatus(device, {
                            removePoolNotification(card.key)
                        }, {
                            device.generalData.batteryVoltage = batteryVoltageSaved
                            showBusy(false)
                            updateUI()
                        })

                    }
                    notifications.add(notification)
                }

                // Notifications qui ont une fiche step by step:

                NotificationCardType.ShouldBePutBackIntoOperation -> {
                    val notification = Notification()
                    notification.title = Product.getDisplayName(device.manufacturerData.type)
                    notification.subtitle = getString(R.string.yourXCanBePutBackIntoOperation, Product.getDisplayName(device.manufacturerData.type))
                    notification.date = card.date
                    notification.clickEventRunnable = Runnable{
                        // Both step-by-step cards hand over only the device serial number, under
                        // the deviceSerialNumber key; the card itself is not removed here.
                        val i = Intent(mThisActivity, StepByStepBackIntoOperationActivity::class.java)
                        i.putExtra("deviceSerialNumber", device.manufacturerData.getSN())
                        startActivity(i)
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    }
                    notifications.add(notification)
                }
                NotificationCardType.ShouldBeWintered -> {
                    val notification = Notification()
                    notification.title = Product.getDisplayName(device.manufacturerData.type)
                    notification.subtitle = getString(R.string.yourXShouldBeWintered,  Product.getDisplayName(device.manufacturerData.type) )
                    notification.date = card.date
                    notification.clickEventRunnable = Runnable{
                        val i = Intent(mThisActivity, StepByStepWinteringActivity::class.java)
                        i.putExtra("deviceSerialNumber", device.manufacturerData.getSN())
                        startActivity(i)
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
                    }
                    notifications.add(notification)
                }

                // These six alerts share one builder whose subtitle comes from a string resource
                // named by the card type's stringValue.
                NotificationCardType.SuctionValveClosedAlert,
                NotificationCardType.DischargeValveClosedAlert,
                NotificationCardType.FilterCloggedAlert,
                NotificationCardType.PreFilterBasketCloggedAlert,
                NotificationCardType.WaterLevelLowAlert,
                NotificationCardType.FilterAlmostCloggedAlert -> {
                    try {
                        val notification = Notification()
                        notification.title = Product.getDisplayName(device.manufacturerData.type)
                        when(card.type!!){
                            NotificationCardType.FilterAlmostCloggedAlert -> {
                                // The filter percentage from the card's JSON variables is rounded
                                // to a whole number and passed as the resource's format argument;
                                // for example, 87.6 becomes "88".
                                notification.subtitle = Utilitaires.getStringResourceByName(card.type!!.stringValue, String.format("%.0f", card.jsonRepresentation.getJSONObject("variables").getDouble("filterCloggingPercentage")))
                            }
                            else -> notification.subtitle = Utilitaires.getStringResourceByName(card.type!!.stringValue)
                        }
                        notification.date = card.date
                        notification.clickEventRunnable = Runnable{ removePoolNotification(card.key) }
                        notifications.add(notification)
                    }
                    catch (e:Exception){
                        // Any failure, such as missing variables or a missing resource, skips only
                        // this card instead of aborting the rebuild.
                        continue
                    }
                }

                NotificationCardType.PumpHasStartedAlert -> {
                    // Uses the same skip-on-failure rule as the alerts above; the subtitle names
                    // the pool controller.
                    try {
                        val notification = Notification()
                        notification.title = Product.getDisplayName(device.manufacturerData.type)
                        // 21: default pool controller type
                        notification.subtitle = getString(R.string.pumpHasStartedWhenYourXDidNotOrderIt,   Product.getDisplayName(  connectedPool?.getPoolController()?.manufacturerData?.type ?: 21 ))
                        notification.date = card.date
                        notification.clickEventRunnable = Runnable{ removePoolNotification(card.key) }
                        notifications.add(notification)
                    }
                    catch (e:Exception){
                        continue
                    }
                }
                else -> {}
            }
        }

        // sort notifs from most recent, to least
        notifications.sortWith(Comparator { n1, n2 ->
            val date1 = WFBLUtils.getDateMillis(n1.date)
            val date2 = WFBLUtils.getDateMillis(n2.date)
            // Sorts in descending order: with millis of 2000 and 1000 the comparator returns -1,
            // so the 2000 card comes first. Equal dates keep their relative order, because the
            // list sort is stable.
            if(date1>date2) -1 else if(date1==date2) 0 else +1
        })


    }

    /**
     * Both the success and failure callbacks, and any exception along the way, end in
     * updateData(), or for a garden's own card in a garden status. The shown list is always
     * rebuilt from a fresh status rather than patched locally.
     */
    fun removePoolNotification(key: String) {
        try {
            // A card of the garden's own is removed from the garden's notifications, sent whole
            // the same way, and the list is rebuilt from a fresh garden status.
            val garden = connectedGarden
            // == true makes a null garden, a garden with no notifications object or one without
            // this key fall through to the pool branch.
            if (garden?.notifications?.has(key) == true) {
                garden.notifications!!.remove(key)
                showBusy(true)
                // done is shared by both status callbacks, so busy is cleared and the list rebuilt
                // whatever the network result.
                val done = Runnable {
                    showBusy(false)
                    updateUI()
                }
                val reload = Runnable { Networking.getConnectedGardenStatus(garden, done, done) }
                NetworkingGarden.updateConnectedGarden(garden, JSONObject().put("notifications", garden.notifications), reload, reload)
                // Returning here leaves the pool's notifications untouched when the key belonged
                // to the garden.
                return
            }
            // This local shadows the activity's notifications list; it is the pool's notification
            // object. A null one throws, and the catch turns that into a reload.
            val notifications = connectedPool.notifications!!
            notifications.remove(key)
            showBusy(true)
            // The request body carries the whole remaining notifications object, not only the
            // removed key.
            val body = JSONObject()
            body.put("notifications", notifications)
            Networking.updateConnectedPool(connectedPool, body, {
                updateData()
            }, {
                updateData()
            })
        }
        catch (e:Exception){
            // the notification could not be removed, reload the data
            updateData()
        }
    }

    private fun updateData() {
        // Does nothing when there is no pool, so in that case no busy indicator is shown either.
        if(connectedPool!=null) {
            showBusy(true)
            // No success callback and an empty failure callback are passed, so this method neither
            // clears the busy indicator nor rebuilds the list itself. In this file that happens in
            // onConnectedPoolEvent.
            Networking.getConnectedPoolStatus(connectedPool, null, {
            })
        }
    }


    /**
     * Plain holder for one displayed card. A null date, a null illustration or an empty subtitle
     * makes the binder hide that view.
     */
    class Notification {

        var title: String = ""
        var subtitle: String = ""
        var date: String? = null
        var illustration: Drawable? = null
        var backgroundColor: Int? = null
        /**
         * Run on card tap; when null, the card gets no click listener.
         */
        var clickEventRunnable: Runnable? = null

    }

    class NotificationsRecyclerViewAdapter(notificationsActivity: NotificationsActivity) : SectionedRecyclerViewAdapter() {

        init {
            // Holds a single section, keyed "0" with index 0, that reads the activity's list.
            addSection("0", NotificationsSection(notificationsActivity, "", 0))
        }

        fun update() {
            // Always a full rebind, since the list is mutated in place and no item-level changes
            // are tracked.
            notifyDataSetChanged()
        }

    }

    class NotificationsSection(var activity: NotificationsActivity, var title:String, var index:Int) : Section(R.layout.notification_listitem) {

        override fun getContentItemsTotal(): Int {
            // Equivalent to the list size, so there are zero content items when the list is empty.
            return if (activity.notifications.isEmpty()) 0 else activity.notifications.size
        }

        override fun getItemResourceId(viewType: Int): Int {
            return if (viewType==0) R.layout.notification_listitem else R.layout.no_notification_listitem
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            // View type 1 is used whenever the list is empty and selects the no-notification
            // layout and NoActionViewHolder. Otherwise type 0 selects the notification card
            // layout.
            return if (activity.notifications.isEmpty()) 1 else 0
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType==1) NoActionViewHolder(view) else NotificationsViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (activity.notifications.isEmpty()){
                val h = holder as NoActionViewHolder
                if(index==0){
                    h.titleTextView.text = activity.getString(R.string.enjoyYourPoolNoActionToTake)
                }
            }else{
                val h = holder as NotificationsViewHolder
                // position is relative to the section's content, so it indexes the shared list
                // directly.
                val n = activity.notifications[position]
                h.titleTextView.text = n.title
                if(n.subtitle.length>0) {
                    h.subtitleTextView.text = n.subtitle
                    h.subtitleTextView.visibility = View.VISIBLE
                }
                else
                    h.subtitleTextView.visibility = View.GONE
                if(n.illustration!=null) {
                    h.illustration.setImageDrawable(n.illustration)
                    h.illustration.visibility = View.VISIBLE
                }
                else
                    h.illustration.visibility = View.GONE

                // The date row is shown only when there is a date string whose parsed millis are
                // not 0.
                if((n.date!=null) && (WFBLUtils.getDateMillis(n.date!!)!=0L)) {
                    h.dateTextView.text = WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(n.date!!))
                    h.dateTextView.visibility = View.VISIBLE
                }
                else
                    h.dateTextView.visibility = View.GONE

                // The listener is set or cleared on every bind because holders are recycled and
                // would otherwise keep the previous card's action.
                if(n.clickEventRunnable!=null)
                    h.cardView.setOnClickListener {
                        n.clickEventRunnable!!.run()
                    }
                else
                    h.cardView.setOnClickListener(null)

                // Without a colour, the card keeps whatever background it already has.
                if(n.backgroundColor!=null)
                    h.cardView.setCardBackgroundColor(n.backgroundColor!!)
            }
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val h : HeaderViewHolder = holder as HeaderViewHolder
            h.tvTitle.setText(R.string.actionsToTake)
            // The actionsToTake header appears only when there is at least one card.
            if(!activity.notifications.isEmpty()) {
                h.tvTitle.setVisibility(View.VISIBLE)
            } else {
                h.tvTitle.setVisibility(View.GONE)
            }
        }

        inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        inner class NotificationsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val cardView: CardView = view.findViewById(R.id.cardView)
            internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
            internal val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)
            internal val dateTextView: TextView = view.findViewById(R.id.dateTextView)
            internal val illustration: ImageView = view.findViewById(R.id.illustration)

            init {
                // A default subtitle that onBindItemViewHolder overwrites or hides on every bind.
                subtitleTextView.text = activity.getString(R.string.resolve)
            }
        }

        inner class NoActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
            internal val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)

            init {
                // The no-action row shows only its title.
                subtitleTextView.visibility = View.GONE
            }
        }
    }

    /**
     * EventBus delivers this on the main thread, so the UI can be touched directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        super.onConnectedPoolEvent(event)
        // Only type 2 events arriving while the activity is resumed hide busy and rebuild the
        // list. Other types, and events while paused, only reach the base handler, and onResume
        // rebuilds anyway.
        if ((isResumed)) {
            if (event.type == 2) {
                showBusy(false)
                updateUI()
            }
        }
    }


    fun onClickRefresh() {
        // Both callbacks stop the pull-to-refresh spinner. Only success rebuilds the list; failure
        // keeps the current list and shows a no-internet popup.
        Networking.getConnectedPoolStatus(connectedPool, {
            swipeRefreshLayout.isRefreshing = false
            updateUI()
        }, {
            swipeRefreshLayout.isRefreshing = false
            App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity, mThisActivity.getString(R.string.errorInternetNotAvailable))
        })
    }

}
