package fr.welmevio.connectedpool.activities

import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.PoolTech
import java.util.Locale

class PoolTechOutputActivity : WFBLActivity() {

    /** The input the output we are configuring reflects. */
    private var input : Input? = null

    /**
     * Shows one setpoint row whose text and editor depend on the output type, its mode and the
     * reflected input's sensor type. Pending values are shown and edited in place of applied ones.
     */
    class SetpointSection(private val activity : PoolTechOutputActivity) : Section() {

        override fun onBindItemViewHolder(holder : RecyclerView.ViewHolder, position : Int) {
            // The cast throws ClassCastException if this section is bound with any other holder
            // type.
            val newHolder = holder as SetpointViewHolder
            newHolder.tvTitle.text = activity.getString(R.string.setpoint)
            // Pending (not yet applied) values take precedence over the output's current ones.
            when (activity.poolTechOutput.type) {
                IpxOutputType.CONTROLLER -> {
                    val cMode = activity.pendingPoolTechOutput.controllerMode ?: activity.poolTechOutput.controllerMode
                    when (cMode) {
                        PoolTech.ControllerMode.AUTO -> {
                            // With a null input or any other sensor type, the status text is not
                            // set in AUTO mode.
                            when (activity.input?.type) {
                                // If both setpoints are null, the formatter prints "null", giving
                                // "null mV".
                                Input.SensorType.redoxSensor -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) +" mV"
                                Input.SensorType.chlorine -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) +" ppm"
                                else -> {}
                            }
                        }
                        PoolTech.ControllerMode.OFF -> newHolder.tvStatus.text = activity.getString(R.string.off)
                        else -> newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
                IpxOutputType.ELECTROLYZER -> {
                    val eMode = activity.pendingPoolTechOutput.electrolyzerMode ?: activity.poolTechOutput.electrolyzerMode
                    when (eMode) {
                        PoolTech.ElectrolyzerMode.AUTO -> {
                            when (activity.input?.type) {
                                Input.SensorType.redoxSensor -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) +" mV"
                                Input.SensorType.chlorine -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) +" ppm"
                                else -> {}
                            }
                        }
                        PoolTech.ElectrolyzerMode.OFF -> newHolder.tvStatus.text = activity.getString(R.string.off)
                        PoolTech.ElectrolyzerMode.PERCENTAGE -> {
                            val percentage = activity.pendingPoolTechOutput.percentageSetpoint ?: activity.poolTechOutput.percentageSetpoint
                            // If neither value is set, tvStatus is left untouched and keeps
                            // whatever text the holder last displayed.
                            if (percentage != null) {
                                // A percentage of zero reads as off, so 0 shows the "off" string
                                // and 45 shows "45 %".
                                if (percentage > 0) {
                                    newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", percentage) + " %"
                                }
                                else {
                                    newHolder.tvStatus.text = activity.getString(R.string.off)
                                }
                            }
                        }
                        else -> newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
                IpxOutputType.CHLORINEDISPENSER -> {
                    val dMode = activity.pendingPoolTechOutput.dispenserMode ?: activity.poolTechOutput.dispenserMode
                    when (dMode) {
                        PoolTech.DispenserMode.AUTO -> {
                            when (activity.input?.type) {
                                Input.SensorType.redoxSensor -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint) +" mV"
                                Input.SensorType.chlorine -> newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint) +" ppm"
                                else -> {}
                            }
                        }
                        PoolTech.DispenserMode.OFF -> newHolder.tvStatus.text = activity.getString(R.string.off)
                        PoolTech.DispenserMode.MANUAL -> {
                            val dosage =activity.pendingPoolTechOutput.dosageSetpoint ?: activity.poolTechOutput.dosageSetpoint
                            // A null dosage formats as "null mL/h" instead of falling back to
                            // waitingForData.
                            newHolder.tvStatus.text = String.format(Locale.getDefault(), "%d", dosage) + " mL/h"
                        }
                        else -> newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                    }
                }
                IpxOutputType.PHREGULATOR -> {
                    val pHSetpoint = activity.pendingPoolTechOutput.pHSetpoint ?: activity.poolTechOutput.pHSetpoint
                    if (pHSetpoint != null)
                        // One decimal place with rounding, so 7.26 shows as "7.3".
                        newHolder.tvStatus.text = String.format(Locale.getDefault(), "%.1f", pHSetpoint)
                    else
                        newHolder.tvStatus.text = activity.getString(R.string.waitingForData)
                }
                else -> {}
            }
            newHolder.itemView.setOnClickListener {
                // Checked first, so any CHLORINEDISPENSER edits the chlorine setpoint whatever its
                // input type. The redox branch below therefore only takes effect for CONTROLLER
                // and ELECTROLYZER outputs.
                if ((activity.poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER) || (activity.poolTechOutput.type == IpxOutputType.CONTROLLER && activity.input?.type == Input.SensorType.chlorine) || (activity.poolTechOutput.type == IpxOutputType.ELECTROLYZER && activity.input?.type == Input.SensorType.chlorine)) {
                    val initialValue = activity.pendingPoolTechOutput.chlorineSetpoint ?: activity.poolTechOutput.chlorineSetpoint
                    val message = activity.getString(R.string.chlorineSetpoint) + " (ppm)"
                    activity.enterFloatValue (
                        PoolTech.MIN_CHLORINE_SETPOINT,
                        PoolTech.MAX_CHLORINE_SETPOINT,
                        object : SetFloatValueInterface {
                            override fun setFloatValue(value: Float) {
                                // And if the user chooses a value, we configure the output.
                                activity.pendingPoolTechOutput.chlorineSetpoint = value.toDouble()
                                // Rebinds the section so the status line shows the new pending
                                // value before it is applied.
                                notifyChange()
                            }
                        },
                        initialValue,
                        message
                    )
                }
                else if (activity.poolTechOutput.type == IpxOutputType.PHREGULATOR) {
                    // Despite its name, this holds the pH setpoint.
                    val orpSetpoint = activity.pendingPoolTechOutput.pHSetpoint ?: activity.poolTechOutput.pHSetpoint
                    activity.enterFloatValue(PoolTech.MIN_PH_SETPOINT, PoolTech.MAX_PH_SETPOINT, object: SetFloatValueInterface {
                        override fun setFloatValue(value: Float) {
                            activity.pendingPoolTechOutput.pHSetpoint = value.toDouble()
                            notifyChange()
                        }
                    }, orpSetpoint)
                }
                else if ((activity.poolTechOutput.type == IpxOutputType.ELECTROLYZER && activity.poolTechOutput.electrolyzerMode == PoolTech.ElectrolyzerMode.PERCENTAGE)) {
                    // The branch above tests the applied electrolyzerMode, not the pending one. A
                    // pending switch to PERCENTAGE opens this editor only once it has been
                    // applied. The !! below throws if neither pending nor current percentage is
                    // set.
                    val initialPercentage = activity.pendingPoolTechOutput.percentageSetpoint ?: activity.poolTechOutput.percentageSetpoint
                    // The percentage is limited to the range 0 to 100, where 0 is shown as off.
                    activity.enterIntegerValue(0, 100, object : SetIntegerValueInterface {
                        override fun setIntegerValue(value : Int) {
                            activity.pendingPoolTechOutput.percentageSetpoint = value
                            notifyChange()
                        }
                    }, initialPercentage!!, activity.getString(R.string.setpoint)+" (%)")
                }
                else if ((activity.poolTechOutput.type == IpxOutputType.ELECTROLYZER && activity.input?.type == Input.SensorType.redoxSensor) || (activity.poolTechOutput.type == IpxOutputType.CONTROLLER && activity.input?.type == Input.SensorType.redoxSensor) || (activity.poolTechOutput.type == IpxOutputType.CHLORINEDISPENSER && activity.input?.type == Input.SensorType.redoxSensor)) {
                    // The !! below throws when neither a pending nor a current ORP setpoint
                    // exists.
                    val initialValue = activity.pendingPoolTechOutput.orpSetpoint ?: activity.poolTechOutput.orpSetpoint
                    activity.enterIntegerValue (
                        PoolTech.MIN_ORP_SETPOINT,
                        PoolTech.MAX_ORP_SETPOINT,
                        object : SetIntegerValueInterface {
                            override fun setIntegerValue(value : Int) {
                                activity.pendingPoolTechOutput.orpSetpoint = value
                                notifyChange()
                            }
                        },
                        initialValue!!,
                        activity.getString(R.string.orpSetpoint)+" (mV)"
                    )
                }
            }
        }
    }
}
