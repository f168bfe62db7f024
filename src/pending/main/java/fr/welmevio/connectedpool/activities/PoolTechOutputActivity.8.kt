package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech

/**
 * The lateinit fields must be set before any section binds; reading one earlier throws
 * UninitializedPropertyAccessException.
 */
class PoolTechOutputActivity : WFBLActivity() {
    private lateinit var output: Output
    private lateinit var poolTechOutput: PoolTech.Output
    private lateinit var pendingPoolTechOutput : PoolTech.Output
    private lateinit var pumpProgram: PoolProgramming.PoolProgram

    class BoostSection(
        val activity: PoolTechOutputActivity,
        val title: String,
        val index: Int
    ) : Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {


        /**
         * The section always holds exactly one boost row.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
            return FooterViewHolder(view)
        }

        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            return BoostViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            holder as HeaderViewHolder
            holder.tvTitle.visibility = View.GONE
        }

        override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
            holder as FooterViewHolder
            val poolTechOutput = activity.pendingPoolTechOutput
            // The footer shows the synchronization notice only while a boost command is pending,
            // matching the status the row shows.
            if (poolTechOutput.boostCommand != null) {
                holder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
                holder.tvTitle.visibility = View.VISIBLE
            } else {
                holder.tvTitle.visibility = View.GONE
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)  {

            holder as BoostViewHolder
            holder.tvTitle.text = activity.getText(R.string.boost)

            val pendingPoolTechOutput = activity.pendingPoolTechOutput
            val pendingBoostCommand = pendingPoolTechOutput.boostCommand
            val boostRemainingTime = activity.poolTechOutput.boostRemainingTime
            val boostEnabled = activity.poolTechOutput.boostEnabled

            // A pending command takes precedence over the live state, so the row shows what was
            // requested until the device reports back.
            if (pendingBoostCommand != null) {
                holder.tvStatus.text =
                    pendingBoostCommand.displayName()
            } else if (boostEnabled != null && boostRemainingTime != null) {
                if (boostEnabled && boostRemainingTime > 0) {
                    // Splits the remaining time into two zero-padded fields, e.g. 125 gives
                    // "02:05" and 59 gives "00:59".
                    holder.tvStatus.text =
                        String.format("%02d:%02d", boostRemainingTime / 60, boostRemainingTime % 60)
                } else {
                    holder.tvStatus.text = activity.getString(R.string.off)
                }
            } else {
                // With no boost fields, whether any device data has arrived decides between
                // showing "off" and "waiting for data".
                if (activity.output.ipxDataJSON != null) {
                    holder.tvStatus.text = activity.getString(R.string.off)
                } else {
                    holder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
            }


            holder.itemView.setOnClickListener {
                val poolTechOutput = activity.poolTechOutput
                val stateAlarm = poolTechOutput.stateAlarms
                // Any state alarm blocks the boost popup and opens the device alert popup instead.
                if (stateAlarm == null || stateAlarm.isEmpty()) {

                    val pumpProgram = activity.pumpProgram
                    // An inactive pump program also makes the tap do nothing.
                    if (pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
                        val winterlyPump = activity.poolTechOutput.isWintered()
                        // An unknown wintering state (null) counts as not allowed, so the tap does
                        // nothing.
                        if (winterlyPump != null && winterlyPump == false) {
                            activity.boostPopup()
                        }
                    }

                } else {
                    activity.deviceAlertPopup()
                }

            }

        }



        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }


        class BoostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var ivProduct: ImageView = view.findViewById(R.id.productImageView)
            var tvTitle: TextView = view.findViewById(R.id.titleTextView)
            var tvStatus: TextView = view.findViewById(R.id.infoTextView)
            var ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            var onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)
            var container: LinearLayout = view.findViewById(R.id.container)

            init {
                // The boost row shows status text only, so the shared list item's switch and
                // product image are hidden.
                onOffSwitch.visibility = View.GONE
                ivProduct.visibility = View.GONE
            }


        }

        class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)  {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

        class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)  {

            val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        }

    }
}
