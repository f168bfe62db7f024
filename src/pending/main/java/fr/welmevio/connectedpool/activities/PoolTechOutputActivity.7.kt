package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.models.WFBLUtils
import fr.welmevio.connectedpool.data_model.products.Product
import java.util.Locale

/**
 * Manages a PoolTech output ([Output])
 */
class PoolTechOutputActivity : WFBLActivity() {

    /**
     * Must be set before any section binds or handles a click. Reading a lateinit property too
     * early throws.
     */
    private lateinit var output: Output
    private lateinit var poolTechDevice: Product
    private lateinit var input: Input
    private lateinit var pumpProgram: PoolProgramming.PoolProgram

    /**
     * Last setpoints confirmed by the device. They are shown when nothing is pending.
     */
    private lateinit var poolTechOutput: PoolTech.Output
    /**
     * Setpoints edited here that are not yet synced. A non-null field overrides the matching field
     * of the confirmed output.
     */
    private lateinit var pendingPoolTechOutput: PoolTech.Output

    /**
     * UV ratio section.
     */
    class UVRatioSection(val activity: PoolTechOutputActivity, val title: String, val index: Int)
        : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            holder as HeaderViewHolder
            holder.tvTitle.isAllCaps = true
            val device = activity.poolTechDevice
            // Shows the date of the last IPX communication if there is one. Otherwise it says the
            // device never talked to its relay.
            device.ipxData.getLastIPXCommunication()?.let {
                holder.tvTitle.text = App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(it)))
            } ?: run {
                holder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
            }
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            holder as FooterViewHolder
            val pendingOutput = activity.pendingPoolTechOutput
            // A non-null pending setpoint means the edit has not reached the device yet. The
            // footer stays visible until it is cleared.
            if (pendingOutput.uvRatioPercentageSetpoint != null) {
                holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                holder.tvTitle.visibility = View.VISIBLE
            } else {
                holder.tvTitle.visibility = View.GONE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RatioViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as RatioViewHolder
            holder.tvTitle.text = activity.getString(R.string.uvRatio)
            // The pending setpoint wins over the confirmed one, so an edit shows at once, before
            // the device confirms it. If both are null, the status text is left as it was.
            val uvPercentage = activity.pendingPoolTechOutput.uvRatioPercentageSetpoint ?: activity.poolTechOutput.uvRatioPercentageSetpoint
            uvPercentage?.let {
                // Zero or a negative value shows as "off". A positive value shows as a number,
                // e.g. 40 becomes "40 %".
                if (it > 0) {
                    holder.tvStatus.text = String.format(Locale.getDefault(), "%d", it) + " %"
                } else {
                    holder.tvStatus.text = activity.getString(R.string.off)
                }
            }

            holder.itemView.setOnClickListener {
                // Alarms, always a priority:
                activity.poolTechOutput.stateAlarms?.let {
                    // Any active alarm blocks editing and shows the alert popup instead. A null or
                    // empty alarm list falls through to the setpoint popup.
                    if (it.isNotEmpty()) {
                        activity.deviceAlertPopup()
                        return@setOnClickListener
                    }
                }

                //if the pump is stopped on demand or temporarily
                if(activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    // Reached only when the pump program state is not inactive. Both sections take
                    // their bounds from the percentage mode for this input.
                    val mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    val min = mode.getMin(activity.input)
                    val max = mode.getMax(activity.input)
                    val regEx = mode.getRegularExpression(activity.input)
                    // If the mode gives no min, max or pattern for this input, the click does
                    // nothing.
                    if (min != null && max != null && regEx != null) {
                        // The key must match the property read above and checked by the footer.
                        activity.setpointPopup(true, min, max, regEx ,"uvRatioPercentageSetpoint")
                    }
                }
            }

        }

        override fun getContentItemsTotal(): Int {
            // Each section holds a single row with one view type.
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class RatioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch : Switch = view.findViewById(R.id.infoSwitch)
            val container : LinearLayout = view.findViewById(R.id.container)
            init {
                // The shared list item layout has a switch and a product image that these rows do
                // not use.
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

    }

    /**
     * Electrolysis ratio setpoint section.
     */
    class ElectrolysisRatioSection(val activity: PoolTechOutputActivity, val title: String, val index: Int)
        : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            holder as PoolTechOutputActivity.ElectrolysisRatioSection.HeaderViewHolder
            // Only the UV section shows a header, so the communication status appears once on the
            // screen.
            holder.tvTitle.visibility = View.GONE
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            holder as PoolTechOutputActivity.ElectrolysisRatioSection.FooterViewHolder
            val pendingOutput = activity.pendingPoolTechOutput
            // A non-null pending setpoint means the edit has not reached the device yet. The
            // footer stays visible until it is cleared.
            if (pendingOutput.electrolysisRatioPercentageSetpoint != null) {
                holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                holder.tvTitle.visibility = View.VISIBLE
            } else {
                holder.tvTitle.visibility = View.GONE
            }
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return RatioViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as PoolTechOutputActivity.ElectrolysisRatioSection.RatioViewHolder
            holder.tvTitle.text = activity.getString(R.string.electrolysisRatio)

            // The pending setpoint wins over the confirmed one, so an edit shows at once. If both
            // are null, the status text is left as it was.
            val hardwiredPercentage = activity.pendingPoolTechOutput.electrolysisRatioPercentageSetpoint ?: activity.poolTechOutput.electrolysisRatioPercentageSetpoint
            hardwiredPercentage?.let {
                if (it > 0) {
                    holder.tvStatus.text = String.format(Locale.getDefault(), "%d", it) + " %"
                } else {
                    holder.tvStatus.text = activity.getString(R.string.off)
                }
            }

            holder.itemView.setOnClickListener {
                // Alarms, always a priority:
                activity.poolTechOutput.stateAlarms?.let {
                    // Any active alarm blocks editing and shows the alert popup instead. A null or
                    // empty alarm list falls through to the setpoint popup.
                    if (it.isNotEmpty()) {
                        activity.deviceAlertPopup()
                        return@setOnClickListener
                    }
                }

                //if the pump is stopped on demand or temporarily
                if(activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                    val mode = PoolTech.ElectrolyzerMode.PERCENTAGE
                    val min = mode.getMin(activity.input)
                    val max = mode.getMax(activity.input)
                    val regEx = mode.getRegularExpression(activity.input)
                    if (min != null && max != null && regEx != null) {
                        // The key must match the property read above and checked by the footer.
                        activity.setpointPopup(true, min, max, regEx  ,"electrolysisRatioPercentageSetpoint")
                    }
                }
            }
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        class RatioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch : Switch = view.findViewById(R.id.infoSwitch)
            val container : LinearLayout = view.findViewById(R.id.container)
            init {
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }
        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

    }


}
