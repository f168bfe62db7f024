/*
 * Displays the steps of a water chemistry correction protocol held as JSON on `connectedPool`, and
 * lets the user complete the current step, abort the protocol, or pause and resume it. Each
 * `updateUI` pass rebuilds `mList` from the JSON, switches between the placeholder and the list,
 * and tells the adapter to redraw; the nested section reads `mList` straight from the fragment.
 * Every user action sends one `Networking` request, and on success fetches the pool status again
 * before calling `updateUI`; `showBusy` is turned on before the request and off in each final
 * callback. The views must be bound in `onCreateView` and the adapter created in
 * `onActivityCreated` before `updateUI` can run. The companion object keeps one shared instance.
 */
package fr.welmevio.connectedpool.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.events.ConnectedPoolEvent
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.Preconization
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class PreconizationOcedisFragment : WFBLFragment() {

    /**
     * Replaced by a new list on each parse; the section reaches it through the fragment, so the
     * adapter must be notified after each rebuild.
     */
    private lateinit var mList: MutableList<Preconization>
    private lateinit var mDiagnosisTextView: TextView
    private lateinit var mHolder: ConstraintLayout
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewAdapter: PreconizationOcedisRecyclerViewAdapter
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var pauseButton: Button
    private lateinit var placeHolderTextView: TextView

    /**
     * All lateinit views are bound here; `onActivityCreated` and `updateUI` touch them and would
     * throw if this had not run first.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val result = inflater.inflate(R.layout.preconization_ocedis_fragment, container, false)

        mRecyclerView = result.findViewById(R.id.recyclerView)
        mDiagnosisTextView = result.findViewById(R.id.diagnosisTextView)
        mHolder = result.findViewById(R.id.placeHolderLayout)

        mSwipeRefreshLayout = result.findViewById(R.id.swipe_container)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
        pauseButton = result.findViewById(R.id.pause_button)
        placeHolderTextView = result.findViewById(R.id.placeHolderTextView)
        return result
    }

    /**
     * The parse runs before the adapter is created so that `getContentItemsTotal` never reads an
     * uninitialized `mList`.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        parseWaterChemistryCorrectionProtocol()
        mRecyclerViewAdapter = PreconizationOcedisRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = LinearLayoutManager(mActivity)
        mRecyclerView.adapter = mRecyclerViewAdapter

        mSwipeRefreshLayout.setOnRefreshListener { onRefresh() }
        pauseButton.setOnClickListener { onClickPause(it) }
    }

    override fun onResume() {
        super.onResume()
        updateUI()
    }

    /**
     * Order matters: parse first, then `showHolderView` (which reads the fresh `mList`), then
     * notify the adapter. For the pause button, a non-empty delay date wins and shows the resume
     * label even when a protocol is also present. A protocol alone shows the pause label, and
     * otherwise the button is hidden. This runs from `onResume`, so the adapter must already
     * exist.
     */
    override fun updateUI() {
        super.updateUI()
        parseWaterChemistryCorrectionProtocol()
        showHolderView()
        mRecyclerViewAdapter.update()

        if (connectedPool != null) {
            val delayDate = connectedPool.protocolDelayDate
            if (delayDate.isNotEmpty()) {
                pauseButton.text = getString(R.string.resumeAnalysis)
                pauseButton.visibility = View.VISIBLE
            } else if (connectedPool.waterChemistryCorrectionProtocol != null) {
                pauseButton.text = getString(R.string.pause)
                pauseButton.visibility = View.VISIBLE
            } else {
                pauseButton.visibility = View.GONE
            }
        } else {
            pauseButton.visibility = View.GONE
        }
    }

    override fun getTitle(): String {
        return ""
    }

    /**
     * Always starts from an empty list, so a pool without a protocol yields zero steps and the
     * placeholder. The diagnosis text is only written when a protocol exists, so otherwise it
     * keeps its previous value.
     */
    private fun parseWaterChemistryCorrectionProtocol() {
        mList = ArrayList()
        if (connectedPool.waterChemistryCorrectionProtocol != null) {
            val data = connectedPool.waterChemistryCorrectionProtocol
            // If the "diagnosis" object is missing, the safe call yields null and the TextView
            // shows nothing. If only "message" is missing, `optString` gives an empty string.
            mDiagnosisTextView.text = data!!.optJSONObject("diagnosis")?.optString("message")
            val steps = data.optJSONArray("steps")
            
            if (steps != null) {
                val length = steps.length()
                // For a zero-length array the range 0..-1 is empty and nothing is added. For three
                // steps, indices 0, 1 and 2 are parsed in order.
                for (i in 0..length - 1) {
                    // Each element is cast to `JSONObject`; an element of any other type would
                    // throw `ClassCastException` here.
                    val step = steps.get(i) as JSONObject
                    mList.add(Preconization.parseFromJson(step))
                }
            }
        }
    }

    /**
     * With no steps, the placeholder explains why: the paused-until date when a delay date is set,
     * otherwise the message that no action is needed.
     */
    private fun showHolderView() {
        if (mList.isEmpty()) {
            if (connectedPool.protocolDelayDate.isNotEmpty()) {
                // The stored date string is turned into milliseconds and then into a display form,
                // shown on its own line under the label.
                placeHolderTextView.text = getString(R.string.analysisPausedUntil) + "\n" + WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(connectedPool.protocolDelayDate))
            } else {
                placeHolderTextView.text = getString(R.string.enjoyYourPoolNoActionToTake)
            }
            mDiagnosisTextView.visibility = View.GONE
            mHolder.visibility = View.VISIBLE
            mRecyclerView.visibility = View.GONE
        } else {
            mDiagnosisTextView.visibility = View.VISIBLE
            mHolder.visibility = View.GONE
            mRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * The refresh spinner is stopped in both callbacks, so a failed request does not leave it
     * spinning.
     */
    private fun onRefresh() {

        Networking.getConnectedPoolStatus(connectedPool, {
            mSwipeRefreshLayout.isRefreshing = false
            updateUI()
        }) {
            mSwipeRefreshLayout.isRefreshing = false
            App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
        }
    }

    /**
     * Only events of type 2 cause a redraw here; all other types are passed to the superclass
     * alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onConnectedPoolEvent(event: ConnectedPoolEvent) {
        super.onConnectedPoolEvent(event)
        if (event.type == 2) {
            updateUI()
        }
    }

    /**
     * Works only while a protocol is present. On a successful cancel, the pool status is fetched
     * again so that `updateUI` sees the protocol removed.
     */
    private fun onClickAbort(v: View) {
        if (connectedPool != null && connectedPool.waterChemistryCorrectionProtocol != null) {

            showBusy(true)

            val params = JSONObject()
            try {
                params.put("id", connectedPool.remoteIdentifier)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // The success lambda nests the status request, so `showBusy(false)` runs only once
            // both requests have finished or one has failed.
            Networking.cancelCurrentWaterChemistryCorrectionProtocol(params, {
                // Refresh de la pool
                Networking.getConnectedPoolStatus(connectedPool, {
                    showBusy(false)
                    updateUI() }
                ) {
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                } },
            {
                showBusy(false)
                App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                })

        }
    }

    /**
     * The same button has two jobs: with a delay date set it resumes analysis at once, otherwise
     * it opens the duration picker.
     */
    private fun onClickPause(v: View) {
        if (connectedPool != null) {
            val delayDate = connectedPool.protocolDelayDate
            if (delayDate.isNotEmpty()) {
                showBusy(true)

                val params = JSONObject()
                try {
                    params.put("id", connectedPool.remoteIdentifier)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Networking.restartWaterChemistryCorrectionProtocolTriggering(params, {
                    Networking.getConnectedPoolStatus(connectedPool, { 
                        showBusy(false)
                        updateUI() },
                        {
                            showBusy(false)
                            App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                        })
                }) {
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                }
            } else {
                showPausePopup()
            }
        }
    }

    /**
     * The request body carries only the pool's remote id. A `JSONException` is printed, and the
     * request is still sent with whatever was put.
     */
    private fun onClickDone(v: View) {

        if (connectedPool != null) {
            showBusy(true)

            val params = JSONObject()

            try {
                params.put("id", connectedPool.remoteIdentifier)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            answerToProtocol(params)

        }
    }

    /**
     * The next-step request is sent only when a protocol is present, then the status is fetched
     * again so the list moves to the new current step.
     */
    private fun answerToProtocol(params: JSONObject) {
        showBusy(true)
        if (connectedPool.waterChemistryCorrectionProtocol != null) {
            Networking.executeNextWaterChemistryCorrectionProtocolStep(params, {
                // Refresh de la pool
                Networking.getConnectedPoolStatus(connectedPool, {
                    showBusy(false)
                    updateUI() }
                ) { 
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                    } },
            {
                showBusy(false)
                App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                })
        }
    }

    /**
     * Four choices map to offsets from now: 1 day, 2 days, 1 week and 2 weeks. The chosen index is
     * kept in the list view's tag.
     */
    private fun showPausePopup() {
        val popup  = AlertDialog.Builder(mActivity)
        popup.setTitle(R.string.pause)
        val items = ArrayList<String>()
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xDays, 1, 1))
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xDays, 2, 2))
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xWeeks, 1, 1))
        items.add(getString(R.string.suspend) + " " + resources.getQuantityString(R.plurals.xWeeks, 2, 2))

        // -1 means nothing is preselected. Each tap stores the index in the tag and enables OK,
        // because the dialog has no other place to keep the choice.
        popup.setSingleChoiceItems(items.toTypedArray(), -1) { dlg, index ->
             (dlg as AlertDialog).listView.tag = index
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
        }
        popup.setNegativeButton(R.string.cancel) { _, _ ->
        }
        // OK stays disabled until an item is tapped, so the tag holds an `Int` by the time it is
        // read. For example, index 2 adds one `WEEK_OF_YEAR`, so the date sent is now plus 7 days.
        popup.setPositiveButton(R.string.ok) { dlg, which ->
            val index = (dlg as AlertDialog).listView.tag as Int
            showBusy(true)

            val params = JSONObject()
            try {
                params.put("id", connectedPool.remoteIdentifier)
                // `Calendar.add` carries into larger fields, so adding one day on December 31
                // gives January 1 of the next year.
                val calendar = Calendar.getInstance()
                if (index == 0) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                    params.put("date", WFBLUtils.getTimeRepresentation(calendar.timeInMillis))
                } else if (index == 1) {
                    calendar.add(Calendar.DAY_OF_YEAR, 2)
                    params.put("date", WFBLUtils.getTimeRepresentation(calendar.timeInMillis))
                } else if (index == 2) {
                    calendar.add(Calendar.WEEK_OF_YEAR , 1)
                    params.put("date", WFBLUtils.getTimeRepresentation(calendar.timeInMillis))
                } else if (index == 3) {
                    calendar.add(Calendar.WEEK_OF_YEAR , 2)
                    params.put("date", WFBLUtils.getTimeRepresentation(calendar.timeInMillis))
                }

                Networking.preventWaterChemistryCorrectionProtocolTriggering(params, {
                    Networking.getConnectedPoolStatus(connectedPool, {
                        showBusy(false)
                        updateUI() },
                        {
                            showBusy(false)
                            App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                        })
                },
                {
                    showBusy(false)
                    App.getInstance().infoManager.showPopupCross(mActivity as AppCompatActivity, mActivity.getString(R.string.errorInternetNotAvailable))
                })
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Not cancelable, so the dialog closes only through Cancel or OK.
        popup.setCancelable(false)
        val dialog = popup.show()
        // `getButton` returns null until the dialog has been shown, so button state and colors can
        // only be set after `show()`.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        // OK is only usable once a duration is selected
        dialog.listView.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            }
        })

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mActivity, R.color.primary))
    }


    // Liste des étapes d'un protocole de correction chimique
    class PreconizationOcedisRecyclerViewAdapter(context: PreconizationOcedisFragment) : SectionedRecyclerViewAdapter() {

        // region Constructor

        init {
            // The list has a single section, so section positions equal indices in `mList`.
            addSection("1", PreconizationSection(context))
        }

        // endregion

        fun update() {
            notifyDataSetChanged()
        }
    }


    /**
     * Holds a reference to the fragment rather than a copy of the list, so it always sees the
     * latest `mList`.
     */
    class PreconizationSection(val mPreconizationOcedisFragment: PreconizationOcedisFragment)
        : Section(R.layout.preconization_listitem) {

        override fun getContentItemsTotal(): Int {
            return mPreconizationOcedisFragment.mList.size
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return PreconizationItemViewHolder(view, mPreconizationOcedisFragment)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val item = holder as PreconizationItemViewHolder
            val preconizationStep = mPreconizationOcedisFragment.mList[position]
            item.bind(preconizationStep)

            // The listener is reset on every bind. The current step cannot be collapsed by a tap.
            // The expanded flag lives on the `Preconization` object, so it survives rebinding but
            // is lost when `updateUI` parses fresh objects.
            item.itemView.setOnClickListener {
                if (!preconizationStep.isCurrent) {
                    preconizationStep.expanded = !preconizationStep.expanded
                    mPreconizationOcedisFragment.mRecyclerViewAdapter.notifyItemChanged(position)
                }
            }
        }

        /**
         * Every row uses the same layout, so one view type is enough.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }


        /**
         * Views are looked up once per holder and reused across binds.
         */
        class PreconizationItemViewHolder(view: View, private val mPreconizationOcedisFragment: PreconizationOcedisFragment)
            : RecyclerView.ViewHolder(view) {

            private val mIndex = view.findViewById<TextView>(R.id.indexTextView) as TextView
            private val mIndexLayout = view.findViewById<ConstraintLayout>(R.id.index_layout) as ConstraintLayout
            private val mTitle = view.findViewById<TextView>(R.id.titleTextView) as TextView
            private val mSubItem = view.findViewById<ConstraintLayout>(R.id.subItemLayout) as ConstraintLayout
            private val mMessage = view.findViewById<TextView>(R.id.messageTextView) as TextView
            private val mPreconizatioContainer = view.findViewById<ConstraintLayout>(R.id.containerPreconization) as ConstraintLayout
            private val mDoneButton = view.findViewById<Button>(R.id.done_button) as Button
            private val mAbortButton = view.findViewById<Button>(R.id.abort_button) as Button


            /**
             * Every view property is set on each call, because recycled holders would otherwise
             * keep state from another step.
             */
            fun bind(preconization: Preconization) {

                val expanded = preconization.expanded

                // 90 on the 0–255 drawable alpha scale, applied on top of the view alpha set just
                // below.
                mPreconizatioContainer.background.alpha = 90
                mPreconizatioContainer.alpha = if (expanded) 1.0f else 0.35f

                // `indexStep` is zero-based, so step 0 is shown as "1".
                mIndex.text = (preconization.indexStep + 1).toString()
                mIndexLayout.alpha = if (!expanded) 0.35f else 1.0f

                mTitle.text = preconization.title

                if (preconization.message.isEmpty()) {
                    mMessage.visibility =  View.GONE
                } else {
                    mMessage.visibility =  View.VISIBLE
                    mMessage.text = preconization.message
                }

                mSubItem.visibility =  if (expanded) View.VISIBLE else View.GONE
                mAbortButton.background.alpha = 90
                // Done and Abort appear only on the current step; both call back into the
                // fragment, which sends the request for the whole pool rather than for this row.
                mDoneButton.visibility =  if (preconization.isCurrent) View.VISIBLE else View.GONE
                mDoneButton.setOnClickListener { mPreconizationOcedisFragment.onClickDone(it) }

                mAbortButton.visibility =  if (preconization.isCurrent) View.VISIBLE else View.GONE
                mAbortButton.setOnClickListener { mPreconizationOcedisFragment.onClickAbort(it) }
            }
        }
    }

    /**
     * Keeps one shared fragment. `initInstance` creates it only when absent, and `clearInstance`
     * drops the reference so the next `initInstance` builds a new one.
     */
    companion object {

        var instance: PreconizationOcedisFragment? = null

        fun initInstance(): PreconizationOcedisFragment {
            if (instance == null) {
                instance = PreconizationOcedisFragment()
            }
            return instance!!
        }

        fun clearInstance() {
            if (instance != null) {

                instance = null
            }
        }
    }
}
