package fr.welmevio.connectedpool.activities

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product

class PoolTechOutputActivity : WFBLActivity() {
    private lateinit var poolTechDevice: Product

    private var input: Input? = null
    private lateinit var poolTechOutput: PoolTech.Output
    private lateinit var pendingPoolTechOutput: PoolTech.Output
    private lateinit var pumpProgram: PoolProgramming.PoolProgram
    
    class SetpointSection(private val activity: PoolTechOutputActivity) : Section() {
        companion object {
            /**
             * Opens the setpoint popup for the output's current mode. It returns without a popup
             * when the pump program is inactive, the mode is unset or OFF, the output type is
             * unhandled, or any bound, pattern or key is null. When alarms are present, it shows
             * the alert popup instead.
             */
            private fun handleSetpointClick(section: SetpointSection, view: View) {
                // Block if device in alert
                if (section.activity.poolTechOutput.stateAlarms.isNullOrEmpty().not()) {
                    section.activity.deviceAlertPopup()
                    return
                }
                // Block if the pump program is inactive
                if (section.activity.pumpProgram.state == PoolProgramming.PoolProgram.PoolProgramState.inactive) return
                section.activity.apply {
                    val setpointKey: String
                    val setpointValue: Boolean
                    // This is a var because the electrolyzer AUTO branch may replace the mode's
                    // pattern after it is assigned.
                    var regularExpression: String
                    val min: Double
                    val max: Double
                    if (poolTechOutput.type == IpxOutputType.CONTROLLER) {
                        // The pending (unsaved) mode wins over the stored one, so bounds and key
                        // follow the mode the user just picked.
                        val controllerMode = pendingPoolTechOutput.controllerMode ?: poolTechOutput.controllerMode
                        controllerMode ?: return
                        if (controllerMode == PoolTech.ControllerMode.OFF) return
                        val minSetpoint = controllerMode.getMin(input)
                        val maxSetpoint = controllerMode.getMax(input)
                        val modeRegularExpression = controllerMode.getRegularExpression(input)
                        val modeSetpointKey = controllerMode.getSetpointKey(input)
                        // Each missing parameter aborts silently. A mode without a min, max,
                        // pattern or key for this input never opens the popup.
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        // This flag is passed as isIntSetpoint. AUTO counts as an integer setpoint
                        // only when a redox sensor is attached.
                        setpointValue = when (controllerMode) {
                            PoolTech.ControllerMode.AUTO -> input?.type == Input.SensorType.redoxSensor
                            else -> false
                        }
                    } else if (poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
                        val electrolyzerMode = pendingPoolTechOutput.electrolyzerMode ?: poolTechOutput.electrolyzerMode
                        electrolyzerMode ?: return
                        if (electrolyzerMode == PoolTech.ElectrolyzerMode.OFF) return
                        val minSetpoint = electrolyzerMode.getMin(input)
                        val maxSetpoint = electrolyzerMode.getMax(input)
                        val modeRegularExpression = electrolyzerMode.getRegularExpression(input)
                        val modeSetpointKey = electrolyzerMode.getSetpointKey(input)
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        setpointValue = when (electrolyzerMode) {
                            // Percentage setpoints are always entered as integers.
                            PoolTech.ElectrolyzerMode.PERCENTAGE -> true
                            PoolTech.ElectrolyzerMode.AUTO -> input?.type == Input.SensorType.redoxSensor
                            else -> false
                        }
                        // Only AUTO with no attached input, and only when configuration code B
                        // reads "3", overrides the mode's pattern.
                        if (electrolyzerMode == PoolTech.ElectrolyzerMode.AUTO && input == null) {
                            if (poolTechDevice.ipxData.parseConfigurationCodeBValue() == "3") {
                                // Only values ending in 0 or 5
                                regularExpression = "^[0-9]*[05]$"
                            }
                        }
                    } else if (poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER) {
                        val dispenserMode = pendingPoolTechOutput.dispenserMode ?: poolTechOutput.dispenserMode
                        dispenserMode ?: return
                        if (dispenserMode == PoolTech.DispenserMode.OFF) return
                        val minSetpoint = dispenserMode.getMin(input)
                        val maxSetpoint = dispenserMode.getMax(input)
                        val modeRegularExpression = dispenserMode.getRegularExpression(input)
                        val modeSetpointKey = dispenserMode.getSetpointKey(input)
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        setpointValue = when (dispenserMode) {
                            // Manual dispenser setpoints are always integers.
                            PoolTech.DispenserMode.MANUAL -> true
                            PoolTech.DispenserMode.AUTO -> input?.type == Input.SensorType.redoxSensor
                            else -> false
                        }
                    } else if (poolTechOutput.type == IpxOutputType.PHREGULATOR) {
                        val phMode = pendingPoolTechOutput.pHMode ?: poolTechOutput.pHMode
                        phMode ?: return
                        if (phMode == PoolTech.PHMode.OFF) return
                        // The pH bounds, pattern and key come from the mode alone and never depend
                        // on the attached input.
                        val minSetpoint = phMode.min
                        val maxSetpoint = phMode.max
                        val modeRegularExpression = phMode.regularExpression
                        val modeSetpointKey = phMode.setpointKey
                        min = minSetpoint ?: return
                        max = maxSetpoint ?: return
                        regularExpression = modeRegularExpression ?: return
                        setpointKey = modeSetpointKey ?: return
                        // pH setpoints are never treated as integers.
                        val isINTSetpoint = false
                        setpointValue = isINTSetpoint
                    } else return
                    
                    section.activity.setpointPopup(
                        isIntSetpoint = setpointValue,
                        min,
                        max,
                        regularExpression,
                        setpointKey
                    )
                }
            }
        }
        
        /**
         * All content rows share the single view type 0.
         */
        override fun getItemViewTypeForPosition(position: Int): Int {
            return 0
        }

        /**
         * The section always holds exactly one row, the setpoint entry.
         */
        override fun getContentItemsTotal(): Int {
            return 1
        }

        class SetpointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.container)
            val ivProduct: ImageView = view.findViewById(R.id.productImageView)
            val tvTitle: TextView = view.findViewById(R.id.titleTextView)
            val tvStatus: TextView = view.findViewById(R.id.infoTextView)
            val ivAlert: ImageView = view.findViewById(R.id.alertImageView)
            val onOffSwitch: Switch = view.findViewById(R.id.infoSwitch)

            /**
             * The switch and product image are hidden at creation, so this row shows only text and
             * the alert icon.
             */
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
