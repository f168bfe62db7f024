/*
 * Lists the user's connected gardens or connected pools, depending on
 * App.instance.isConnectedGardenBased, grouped into sections by site, and lets the user pick one
 * as the current device group. On resume the list is fetched through Networking and an event is
 * posted; on success updateUI rebuilds the adapter. The adapter reads the DataManager lists only
 * when it is constructed, so the list changes only through a new adapter. Tapping a row stores the
 * choice in App.instance, fetches its status and then closes the activity.
 */
package fr.welmevio.connectedpool.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ConnectedGardenEvent
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.events.ProductEvent
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden
import fr.welmevio.connectedpool.data_model.models.ConnectedPool
import fr.welmevio.connectedpool.data_model.models.DeviceGroup
import fr.welmevio.connectedpool.data_model.models.User
import org.greenrobot.eventbus.EventBus

class AvailableDeviceGroupsActivity : WFBLActivity() {
    internal lateinit var toolbar: Toolbar
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var mRecyclerView: RecyclerView
    /**
     * Replaced by a new instance on every updateUI call, so it never carries state from one
     * rebuild to the next.
     */
    internal lateinit var mRecyclerViewAdapter: DeviceGroupsRecyclerViewAdapter
    internal lateinit var curvesView: CurvesView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.available_device_groups_activity)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // The header wording follows the same garden-or-pool mode that decides which list the
        // adapter shows.
        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = getString(if (App.instance.isConnectedGardenBased) R.string.myGardens else R.string.myPools)

        mRecyclerView = findViewById(R.id.recyclerView)
        // This first adapter shows whatever DataManager already holds; onResume replaces it once
        // the network fetch succeeds.
        mRecyclerViewAdapter = DeviceGroupsRecyclerViewAdapter(this)
        mRecyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview)
        mRecyclerView.layoutManager = LinearLayoutManager(mThisActivity)
        mRecyclerView.adapter = mRecyclerViewAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        // Pull-to-refresh goes through onClickRefresh, which also stops the spinner, rather than
        // through updateData.
        swipeRefreshLayout.setOnRefreshListener {
            onClickRefresh()
        }
        swipeRefreshLayout.setColorSchemeResources(
            R.color.primary,
            R.color.primary_dark
        )
    }

    override fun onResume() {
        super.onResume()
        // updateUI runs only after a successful fetch; on failure the list stays as built and a
        // blocking error dialog opens instead.
        updateData{
            updateUI()
        }
    }

    /**
     * Posts a ProductEvent with null and 16 before any fetch, then loads the list for the current
     * mode. On success it posts the matching event with code 1 before calling onSuccess, so
     * listeners see the new data before the UI is rebuilt. The default onSuccess does nothing.
     */
    private fun updateData(onSuccess: () -> Unit = { }) {
        EventBus.getDefault().post(ProductEvent(null, 16))
        if (App.instance.isConnectedGardenBased) {
            Networking.getConnectedGardens(onSuccess = {
                EventBus.getDefault()
                    .post(ConnectedGardenEvent(null, 1))
                onSuccess()
            }, onFailure = {
                showErrorNetworkNotAvailablePopup()
            })
        } else {
            Networking.getConnectedPools(onSuccess = {
                EventBus.getDefault()
                    .post(ConnectedPoolEvent(null, 1))
                onSuccess()
            }, onFailure = {
                showErrorNetworkNotAvailablePopup()
            })
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the retry button. A failed retry
     * opens this same dialog again, which repeats until a retry succeeds. The retry calls
     * retrievePlatformData with a null onSuccess, so this path does not call updateUI itself.
     */
    private fun showErrorNetworkNotAvailablePopup() {
        val context = this@AvailableDeviceGroupsActivity
        AlertDialog.Builder(context)
            .setTitle(getString(R.string.errorInternetNotAvailable))
            .setMessage(getString(R.string.errorInternetNotAvailableMessage))
            .setPositiveButton(R.string.tryAgain) { dialog, _ ->
                dialog.dismiss()
                // Posting to a Handler defers the retry until the dialog's click handling has
                // returned.
                Handler().post {
                    retrievePlatformData(onSuccess = null, onFailure = {
                        showErrorNetworkNotAvailablePopup()
                    })
                }
            }
            .setCancelable(false)
            .show()
            .getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, R.color.primary))
    }

    /**
     * Builds a fresh adapter because grouping and sorting happen only in the adapter's init block;
     * notifyDataSetChanged alone would redraw the old grouping.
     */
    override fun updateUI() {
        mRecyclerViewAdapter = DeviceGroupsRecyclerViewAdapter(this)
        mRecyclerViewAdapter.setRecyclerViewSectionMode(SectionedRecyclerViewAdapter.RecyclerViewSectionMode.cardview)
        mRecyclerView.adapter = mRecyclerViewAdapter
    }

    /**
     * Repeats the fetch in updateData but posts no ProductEvent. It clears the refresh spinner on
     * both outcomes, and a failure shows a simple popup with no retry loop.
     */
    fun onClickRefresh() {
        if (App.instance.isConnectedGardenBased) {
            Networking.getConnectedGardens(onSuccess = {
                swipeRefreshLayout.isRefreshing = false
                EventBus.getDefault()
                    .post(ConnectedGardenEvent(null, 1))
                updateUI()
            }, onFailure = {
                swipeRefreshLayout.isRefreshing = false
                App.instance.infoManager.showPopupCross(
                    mThisActivity as AppCompatActivity,
                    mThisActivity.getString(R.string.errorInternetNotAvailable)
                )
            })
        } else {
            Networking.getConnectedPools(onSuccess = {
                swipeRefreshLayout.isRefreshing = false
                EventBus.getDefault()
                    .post(ConnectedPoolEvent(null, 1))
                updateUI()
            }, onFailure = {
                swipeRefreshLayout.isRefreshing = false
                App.instance.infoManager.showPopupCross(
                    mThisActivity as AppCompatActivity,
                    mThisActivity.getString(R.string.errorInternetNotAvailable)
                )
            })
        }
    }
    /**
     * Groups the current DataManager list by site identifier, with one Section per key, when it is
     * constructed.
     */
    class DeviceGroupsRecyclerViewAdapter(deviceGroupsActivity: AvailableDeviceGroupsActivity) :
        SectionedRecyclerViewAdapter() {

        /**
         * Map key for device groups with an empty siteIdentifier. When there are several sections,
         * this key is looked up in siteList like a site id, and if no site has that id the header
         * falls back to R.string.noSite.
         */
        val noSiteKey = "No site"

        init {
            // A HashMap, so sections come out in hash order of their keys rather than sorted.
            // Order inside each list is the order in which groups were appended.
            val map = hashMapOf<String, ArrayList<DeviceGroup>>()

            // Pools are sorted by their owner's full name
            val connectedGardensList: List<DeviceGroup> = if (App.instance.isConnectedGardenBased) {
                // Gardens keep DataManager's order; only pools are sorted.
                DataManager.instance.connectedGardensList
            } else {
                // The sort key is "firstName lastName", so owners "Anne Roy" and "Luc Bas" sort
                // Anne first. The key is null when the owner is not in customerList, and sortedBy
                // puts null keys before all names.
                DataManager.instance.connectedPoolsList.sortedBy { pool: ConnectedPool ->
                    val user = if (pool.ownerIdentifier != App.instance.userJSON.optString("id")) {
                        DataManager.instance.customerList.find { it.id == pool.ownerIdentifier }
                    } else {
                        User(App.instance.userJSON)
                    }
                    user?.let { "${it.firstName} ${it.lastName}" }
                }
            }

            // Group the device groups by site; groups without a site share the noSiteKey entry
            for (deviceGroup in connectedGardensList) {
                // An empty siteIdentifier sends the group to the shared noSiteKey list instead of
                // creating a key "".
                if (deviceGroup.siteIdentifier.length==0) {
                    addDeviceGroupToKey(map, deviceGroup, noSiteKey)
                } else {
                    addDeviceGroupToKey(map, deviceGroup, deviceGroup.siteIdentifier)
                }
            }

            // With a single key there is one section titled "" under tag "0". This applies even
            // when that key is a real site, so a user whose groups all share one site sees no site
            // header text.
            if (map.keys.size == 1) {
                for(key in map.keys) {
                    val list = map[key]!!
                    addSection("0", DeviceGroupsSection(deviceGroupsActivity, "", 0, list))
                }
            } else {
                // The index i follows the HashMap's iteration order.
                for ((i, key) in map.keys.withIndex()) {
                    val site = DataManager.instance.siteList.find { it.id == key }
                    val siteName = site?.name ?: deviceGroupsActivity.getString(R.string.noSite)
                    val list = map[key]!!
                    addSection(key, DeviceGroupsSection(deviceGroupsActivity, siteName, i, list))
                }
            }

        }

        /**
         * Creates the list for a key the first time it is seen, then appends, so duplicates of a
         * group are kept as separate rows.
         */
        private fun addDeviceGroupToKey(map: HashMap<String, ArrayList<DeviceGroup>>, deviceGroup: DeviceGroup, key: String) {
            if (map[key]==null) {
                map[key] = arrayListOf()
            }
            map[key]?.add(deviceGroup)
        }

        /**
         * Only redraws the existing sections; it does not re-read DataManager.
         */
        fun update() {
            notifyDataSetChanged()
        }
    }

    /**
     * Holds its own list of device groups, fixed when the adapter builds it; title is the text
     * bound into the header.
     */
    class DeviceGroupsSection(var activity: AvailableDeviceGroupsActivity, var title: String, var index: Int, val deviceGroupList: ArrayList<DeviceGroup>) :
        Section(R.layout.available_device_group_listheader, R.layout.custom_footer, R.layout.available_device_group_listitem) {

        override fun getContentItemsTotal() = deviceGroupList.size

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = DeviceGroupsViewHolder(view)
        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = DeviceGroupsViewHolderHeader(view)
        /**
         * The footer uses the base Section's holder and has no binding here.
         */
        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return super.getFooterViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            (holder as DeviceGroupsViewHolderHeader).titleTextView.text = title
        }

        /**
         * Both branches resolve the owner the same way as the pool sort does, show "firstName
         * lastName" or a mode-specific fallback when the owner is unknown, and install a click
         * handler that selects the group. The subtitle is set after the branches.
         */
        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val deviceGroupsViewHolder = holder as DeviceGroupsViewHolder

            val connectedGardenBased = App.instance.isConnectedGardenBased

            val deviceGroup: DeviceGroup
            if (connectedGardenBased) {
                deviceGroup = deviceGroupList[position] as ConnectedGarden
                val user = if (deviceGroup.ownerIdentifier != App.instance.userJSON.optString("id")) {
                    DataManager.instance.customerList.find { it.id == deviceGroup.ownerIdentifier }
                } else {
                    User(App.instance.userJSON)
                }

                // The check mark is shown by equality with App.instance.currentGarden.
                deviceGroupsViewHolder.rightIndicatorImageView.visibility = if (App.instance.currentGarden== deviceGroup) View.VISIBLE else View.INVISIBLE
                deviceGroupsViewHolder.titleTextView.text = user?.let  { "${it.firstName} ${user.lastName}" } ?: activity.getString(R.string.myGarden)

                deviceGroupsViewHolder.container.setOnClickListener {
                    // Tapping a row acts only when the activity has no garden yet or the tapped
                    // garden differs from the current one; tapping the already-selected garden
                    // does nothing.
                    if (activity.connectedGarden == null || App.instance.currentGarden != deviceGroup) {
                        // DataManager is cleared before the switch so data from the previous
                        // garden is not shown.
                        DataManager.instance.clearDatas()
                        activity.showBusy(true)

                        App.instance.currentUserId = deviceGroup.ownerIdentifier
                        App.instance.currentGarden = deviceGroup as ConnectedGarden

                        // The success and failure callbacks are identical. Each selects the
                        // garden's first pool, fetches its status and finishes on either outcome;
                        // a garden with no pools clears currentConnectedPool and finishes at once.
                        Networking.getConnectedGardenStatus(deviceGroup, {
                            if (!deviceGroup.connectedPools.isEmpty()) {
                                App.instance.currentConnectedPool = deviceGroup.connectedPools[0]
                                Networking.getConnectedPoolStatus(deviceGroup.connectedPools[0], onSuccess = {
                                    activity.finish()
                                }, onFailure = {
                                    activity.finish()
                                })
                            } else {
                                App.instance.currentConnectedPool = null
                                activity.finish()
                            }
                        }, {
                            if (!deviceGroup.connectedPools.isEmpty()) {
                                App.instance.currentConnectedPool = deviceGroup.connectedPools[0]
                                Networking.getConnectedPoolStatus(deviceGroup.connectedPools[0], onSuccess = {
                                    activity.finish()
                                }, onFailure = {
                                    activity.finish()
                                })
                            } else {
                                App.instance.currentConnectedPool = null
                                activity.finish()
                            }
                        })
                    }
                }
            } else {
                deviceGroup = deviceGroupList[position] as ConnectedPool
                val user = if (deviceGroup.ownerIdentifier != App.instance.userJSON.optString("id")) {
                    DataManager.instance.customerList.find { it.id == deviceGroup.ownerIdentifier }
                } else {
                    User(App.instance.userJSON)
                }

                // Pool selection is shown by matching remoteIdentifier, so a different instance
                // with the same remote id still gets the check mark.
                deviceGroupsViewHolder.rightIndicatorImageView.visibility = if (App.instance.currentConnectedPool?.remoteIdentifier != deviceGroup.remoteIdentifier) View.INVISIBLE else View.VISIBLE
                deviceGroupsViewHolder.titleTextView.text =
                    user?.let { "${it.firstName} ${it.lastName}" } ?: activity.getString(R.string.myPool)

                deviceGroupsViewHolder.container.setOnClickListener {
                    // Unlike the garden branch, DataManager is not cleared here before the switch.
                    if (activity.connectedPool == null || App.instance.currentConnectedPool != deviceGroup) {
                        App.instance.currentUserId = deviceGroup.ownerIdentifier
                        activity.showBusy(true)
                        App.instance.currentConnectedPool = deviceGroup as ConnectedPool
                        // The activity closes whether or not the status fetch succeeds; the chosen
                        // pool is already stored in App.instance.
                        Networking.getConnectedPoolStatus(deviceGroup, onSuccess = {
                            activity.finish()
                        }, onFailure = {
                            activity.finish()
                        })
                    }
                }
            }

            // deviceGroup is assigned in both branches, so the location label is bound for gardens
            // and pools alike.
            deviceGroupsViewHolder.subtitleTextView.text = deviceGroup.locationLabel
        }

        /**
         * Every item uses one view type, which matches the single item layout passed to Section.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * Looks up each view once per holder; the ids must exist in
         * available_device_group_listitem.
         */
        inner class DeviceGroupsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val container: View = view.findViewById(R.id.container)
            internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
            internal val subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)
            internal val rightIndicatorImageView: ImageView = view.findViewById(R.id.rightIndicatorImageView)
        }

        /**
         * Binds only titleTextView; the ids must exist in available_device_group_listheader.
         */
        inner class DeviceGroupsViewHolderHeader(view: View) : RecyclerView.ViewHolder(view) {
            internal val container: View = view.findViewById(R.id.container)
            internal val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        }
    }
}
