package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException

/**
 * Screen for one pool tech output, listing its state and salt level as single-row sections.
 */
class PoolTechOutputActivity() : WFBLActivity() {

    /**
     * These lateinit fields are read by the sections' bind and click code. They must be assigned
     * before the list binds, or access throws UninitializedPropertyAccessException.
     */
    private lateinit var output: Output
    private lateinit var pumpProgram: PoolProgramming.PoolProgram
    private lateinit var poolTechOutput: PoolTech.Output

    // SECTIONS

    class StateSection(val activity:PoolTechOutputActivity, val title:String, val index: Int) : Section(
        headerResourceId = R.layout.custom_header,
        footerResourceId = R.layout.custom_footer,
        itemResourceId = R.layout.pool_programming_listitem
    )
    {
        class HeaderViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getHeaderViewHolder(view: View): ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            // The header text is hidden, so the title passed to the section is not displayed here.
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        // Footer ViewHolder, will be contained in view on bind time
        class FooterViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder
        }

        // Sample ViewHolder, will be contained in view on bind time
        class StateViewHolder(view: View): ViewHolder(view)
        {
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            var container: LinearLayout = view.findViewById(R.id.container)

            /**
             * This row shows only the title, status and alert icon. The switch and product image
             * are hidden once when the holder is created.
             */
            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        /**
         * Each section holds exactly one row.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        /**
         * Single row type, so every position maps to view type 0.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return StateViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemViewHolder = holder as StateViewHolder

            itemViewHolder.tvTitle.text = activity.getString(R.string.state)
            // Holders are recycled, so the alert icon is hidden on every bind. Only the non-empty
            // alarm branch shows it again.
            itemViewHolder.ivAlert.visibility = View.GONE

            // Branch order sets priority: an inactive program hides the wintered state, and
            // wintering hides alarms. Null alarms mean no data yet. An empty alarm list reads as
            // OK.
            when {
                activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive -> {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.turnedOff)
                }
                // isWintered() is nullable, so null is treated like not wintered here.
                activity.poolTechOutput.isWintered() != null && activity.poolTechOutput.isWintered() == true -> {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.wintered)
                }
                activity.poolTechOutput.getStateAlarms() != null -> {
                    val alarms = activity.poolTechOutput.getStateAlarms()
                    if(alarms != null) {
                        if (alarms.size > 0) {
                            itemViewHolder.ivAlert.visibility = View.VISIBLE
                            itemViewHolder.tvStatus.text = activity.getString(R.string.alarm)
                        } else itemViewHolder.tvStatus.text = activity.getString(R.string.ok)
                    }
                }
                else -> {
                    itemViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }

            // A tap shows alarms only when the program is active, the alarm list is non-empty and
            // wintering is known to be false. A null wintered value or an empty list does nothing.
            itemViewHolder.itemView.setOnClickListener {

                try {
                    if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {

                        val alarms = activity.poolTechOutput.getStateAlarms()
                        val wintered: Boolean? = activity.poolTechOutput.isWintered()

                        if(alarms != null) {
                            if (wintered != null && (alarms.size > 0 && !wintered)) {
                                // If JSONArray construction throws JSONException, it is swallowed
                                // below and the tap has no effect.
                                activity.showAlarms(JSONArray(alarms))
                            }
                        }
                    } else {
                        // Tapping an inactive program always opens this popup, whatever the alarm
                        // or wintered state.
                        activity.inactiveFiltrationAlertPopup()
                    }

                } catch (e: JSONException) {
                }
            }
        }
    }

    /**
     * Single-row section showing the salt reading, or a waiting message until a value is
     * available.
     */
    class SaltSection(val activity: PoolTechOutputActivity, val title:String, val index: Int) : Section(
        headerResourceId = R.layout.custom_header,
        footerResourceId = R.layout.custom_footer,
        itemResourceId = R.layout.pool_programming_listitem
    )
    {
        class HeaderViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getHeaderViewHolder(view: View): ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: ViewHolder) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.tvTitle.visibility = View.GONE
        }

        // Footer ViewHolder, will be contained in view on bind time
        class FooterViewHolder(view: View): ViewHolder(view)
        {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        override fun getFooterViewHolder(view: View): ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: ViewHolder) {
            val footerViewHolder = holder as FooterViewHolder
            footerViewHolder.tvTitle.visibility = View.GONE
        }

        // Sample ViewHolder, will be contained in view on bind time
        class SaltViewHolder(view: View): ViewHolder(view)
        {
            val ivProduct: ImageView
            val tvTitle: TextView
            val tvStatus: TextView
            val ivAlert: ImageView
            val onOffSwitch: Switch
            val container: LinearLayout
            init {
                ivProduct = view.findViewById(R.id.productImageView)
                tvTitle = view.findViewById(R.id.titleTextView)
                tvStatus = view.findViewById(R.id.infoTextView)
                ivAlert = view.findViewById(R.id.alertImageView)
                onOffSwitch = view.findViewById(R.id.infoSwitch)
                container = view.findViewById(R.id.container)

                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        override fun getItemViewHolder(view: View, viewType: Int): ViewHolder {
            return SaltViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: ViewHolder, position: Int) {
            val itemViewHolder = holder as SaltViewHolder

            itemViewHolder.tvTitle.text = activity.getString(R.string.salt)
            itemViewHolder.ivAlert.visibility = View.GONE

            // One decimal in the device locale, e.g. 3.46 gives "3.5 g/L", or "3,5 g/L" where a
            // comma is the decimal separator. A null value shows the waiting text instead.
            activity.poolTechOutput.getSaltValue()?.let { value ->

                itemViewHolder.tvStatus.text = "${String.format(
                    Locale.getDefault(),
                    "%.1f",
                    value
                )} g/L"
            } ?: run {
                itemViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
            }

            itemViewHolder.itemView.setOnClickListener {
                println("click section 4")
            }
        }
    }
}
