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

class PoolTechOutputActivity : WFBLActivity() {
  private lateinit var poolTechDevice: Product
  private var input: Input? = null
  private var output: Output? = null
  private lateinit var poolTechOutput: PoolTech.Output

  /**
   * Non-null fields are shown in place of the matching poolTechOutput values, and any non-null one
   * makes a footer read "waiting for synchronization".
   */
  private lateinit var pendingPoolTechOutput: PoolTech.Output

  private lateinit var mRecyclerViewAdapter: PoolTechOutputRecyclerViewAdapter

  private lateinit var pumpProgram: PoolProgramming.PoolProgram

  /**
   * Section with a single row that shows the current mode of this output and opens the mode or
   * alert popup when tapped.
   */
  class ModeSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) :
    Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
      return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
      val headerViewHolder = holder as HeaderViewHolder
      headerViewHolder.tvTitle.isAllCaps = true

      // Only the section registered under tag "0" shows a header, so the last-communication line
      // appears once, above the first section; every other section hides its header.
      if (activity.mRecyclerViewAdapter.getSection("0") == this) {
        activity.poolTechDevice.ipxData.lastIPXCommunication?.let { lastIPXCommunication ->
          headerViewHolder.tvTitle.text =
            App.getInstance().resources.getString(R.string.lastCommunicationOn, WFBLUtils.getRepresentation(WFBLUtils.getDateMillis(lastIPXCommunication)))
        } ?: run {
          headerViewHolder.tvTitle.text = activity.getString(R.string.yourDeviceNeverCommunicatedWithItsRelay)
        }
        headerViewHolder.tvTitle.visibility = View.VISIBLE
      } else {
        headerViewHolder.tvTitle.visibility = View.GONE
      }
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
      return FooterViewHolder(view)
    }

    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
      val footerViewHolder = holder as FooterViewHolder
      val pendingPoolTechOutput = activity.pendingPoolTechOutput

      // Any pending mode field that is still set means a change has not been confirmed yet; the
      // notice is hidden only when all four are null.
      if (!((pendingPoolTechOutput.controllerMode == null) &&
                    (pendingPoolTechOutput.electrolyzerMode == null) &&
                    (pendingPoolTechOutput.pHMode == null) &&
                    (pendingPoolTechOutput.dispenserMode == null)
                  )
      ) {
        footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
        footerViewHolder.tvTitle.visibility = View.VISIBLE
      } else {
        footerViewHolder.tvTitle.visibility = View.GONE
      }
    }

    class ModeViewHolder(listItem: View) : RecyclerView.ViewHolder(listItem) {
      val ivProduct: ImageView = itemView.findViewById(R.id.productImageView)
      val tvTitle: TextView = itemView.findViewById(R.id.titleTextView)
      val tvStatus: TextView = itemView.findViewById(R.id.infoTextView)
      val ivAlert: ImageView = itemView.findViewById(R.id.alertImageView)
      val onOffSwitch: Switch = itemView.findViewById(R.id.infoSwitch)
      val container: LinearLayout = itemView.findViewById(R.id.container)
      /**
       * The row layout also has a switch and a product image; this row uses neither.
       */
      init {
        onOffSwitch.visibility = View.GONE
        ivProduct.visibility = View.GONE
      }
    }

    override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
      return ModeViewHolder(view)
    }

    override fun getItemViewTypeForPosition(position: Int): Int {
      return 0
    }

    /**
     * Always exactly one row, so position is never read when binding.
     */
    override fun getContentItemsTotal(): Int {
      return 1
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
      val modeViewHolder = holder as ModeViewHolder

      modeViewHolder.tvTitle.text = activity.getString(R.string.mode)
      // For each output type the pending mode is shown first, then the confirmed mode, then a
      // "waiting for data" placeholder when both are null.
      if (activity.poolTechOutput.type == IpxOutputType.CONTROLLER) {
        activity.pendingPoolTechOutput.controllerMode?.let { controllerMode ->
          modeViewHolder.tvStatus.text  = controllerMode.displayName(activity.input)
        } ?: run {
          activity.poolTechOutput.controllerMode?.let { controllerMode ->
            modeViewHolder.tvStatus.text = controllerMode.displayName(activity.input)
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      else if (activity.poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
        activity.pendingPoolTechOutput.electrolyzerMode?.let { electrolyzerMode ->
          modeViewHolder.tvStatus.text = electrolyzerMode.displayName(activity.input)
        } ?: run {
          activity.poolTechOutput.electrolyzerMode?.let { electrolyzerMode ->
            modeViewHolder.tvStatus.text = electrolyzerMode.displayName(activity.input)
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      else if (activity.poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER) {
        activity.pendingPoolTechOutput.dispenserMode?.let { dispenserMode ->
          modeViewHolder.tvStatus.text = dispenserMode.displayName(activity.input)
        } ?: run {
          activity.poolTechOutput.dispenserMode?.let { dispenserMode ->
            modeViewHolder.tvStatus.text = dispenserMode.displayName(activity.input)
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      else if (activity.poolTechOutput.type == IpxOutputType.PHREGULATOR) {
        // The pH mode label does not depend on the input, unlike the other modes.
        activity.pendingPoolTechOutput.pHMode?.let { pHMode ->
          modeViewHolder.tvStatus.text = pHMode.displayName()
        } ?: run {
          activity.poolTechOutput.pHMode?.let { pHMode ->
            modeViewHolder.tvStatus.text = pHMode.displayName()
          } ?: run {
            modeViewHolder.tvStatus.text = activity.getString(R.string.waitingForData)
          }
        }
      }
      // Without alarms the mode can be changed (unless the pump program is inactive); otherwise show the alarms
      modeViewHolder.itemView.setOnClickListener { view ->
        val stateAlarms = activity.poolTechOutput.stateAlarms
        // A null alarm list counts the same as an empty one.
        if ((stateAlarms == null) || stateAlarms.isEmpty()) {
         // While the pump program is inactive, tapping with no alarms does nothing.
         if (activity.pumpProgram.state != PoolProgramming.PoolProgram.PoolProgramState.inactive) {
           activity.modePopup()
         }
        }
        else{
          // Any alarm takes priority, so the mode cannot be changed while alarms are present.
          activity.deviceAlertPopup()
        }
      }
    }
  }

  /**
   * Section listing the setpoints of this output; it never shows a header.
   */
  class SetpointSection(val activity: PoolTechOutputActivity, val title: String, val index: Int) :
    Section(R.layout.custom_header, R.layout.custom_footer, R.layout.pool_programming_listitem) {
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }
    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
      return HeaderViewHolder(view)
    }
    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
      val headerViewHolder = holder as HeaderViewHolder
      headerViewHolder.tvTitle.visibility = View.GONE
    }
    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }
    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
      return FooterViewHolder(view)
    }

    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
      val footerViewHolder = holder as FooterViewHolder
      val pendingPoolTechOutput = activity.pendingPoolTechOutput

      // Same rule as the mode footer: any pending setpoint still set shows the synchronization
      // notice.
      if (!((pendingPoolTechOutput.orpSetpoint == null) &&
                    (pendingPoolTechOutput.percentageSetpoint == null) &&
                    (pendingPoolTechOutput.pHSetpoint == null) &&
                    (pendingPoolTechOutput.chlorineSetpoint == null) &&
                    (pendingPoolTechOutput.dosageSetpoint == null)
                    )) {
        footerViewHolder.tvTitle.text = activity.getString(R.string.waitingForSynchronization)
        footerViewHolder.tvTitle.visibility = View.VISIBLE
      } else {
        footerViewHolder.tvTitle.visibility = View.GONE
      }
    }

    override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
      return SetpointViewHolder(view)
    }
  }
}
