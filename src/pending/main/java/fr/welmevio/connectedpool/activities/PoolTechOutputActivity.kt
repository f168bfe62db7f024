package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.web.Networking
import fr.welmevio.connectedpool.custom_views.CurvesView
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.models.Input
import fr.welmevio.connectedpool.data_model.models.Output
import fr.welmevio.connectedpool.data_model.models.PoolProgramming
import fr.welmevio.connectedpool.data_model.models.PoolTech
import fr.welmevio.connectedpool.data_model.products.Product
import org.json.JSONArray
import org.json.JSONObject

class PoolTechOutputActivity : WFBLActivity() {

    private lateinit var toolbar: Toolbar
    private var poolTechDeviceSerialNumber: String? = null
    private var pumpControllerSerialNumber: String? = null
    private lateinit var poolTechDevice: Product
    private lateinit var pumpController: Product
    private var inputIndex: Int? = null
    private var outputIndex: Int? = null
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mRecyclerViewAdapter: PoolTechOutputRecyclerViewAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var curvesView : CurvesView? = null

    private lateinit var output: Output
    private lateinit var poolTechOutput: PoolTech.Output
    private lateinit var pendingPoolTechOutput: PoolTech.Output
    private var input: Input? = null
    private lateinit var pumpProgram: PoolProgramming.PoolProgram

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pooltech_output_activity)

        // A saved state takes precedence over the launching intent. Bundle.getInt returns 0 for a
        // missing key, so the indices default to the first entry.
        if (savedInstanceState != null) {
            poolTechDeviceSerialNumber = savedInstanceState.getString("poolTechDeviceSerialNumber")
            pumpControllerSerialNumber = savedInstanceState.getString("pumpControllerSerialNumber")
            inputIndex = savedInstanceState.getInt("inputIndex")
            outputIndex = savedInstanceState.getInt("outputIndex")
        }
        else if (intent != null && intent.getExtras() != null) {
            poolTechDeviceSerialNumber = intent.getStringExtra("poolTechDeviceSerialNumber")
            pumpControllerSerialNumber = intent.getStringExtra("pumpControllerSerialNumber")
            inputIndex = intent.getIntExtra("inputIndex", 0)
            outputIndex = intent.getIntExtra("outputIndex", 0)
        }

        val Uid_poolTech = poolTechDeviceSerialNumber
        val Uid_controller = pumpControllerSerialNumber

        if (Uid_poolTech != null && Uid_controller != null) {
            poolTechDevice = DataManager.getInstance().getDevice(Uid_poolTech)
            pumpController = DataManager.getInstance().getDevice(Uid_controller)

            // An inputIndex of -1 means this output has no input, and input stays null. A null
            // index falls back to input 0.
            if(inputIndex == null || inputIndex!! != -1) {
                input = poolTechDevice!!.inputsData.mInputs.get(inputIndex?: 0)
            }
            output = poolTechDevice!!.outputsWithIpxDataSetted().get(outputIndex?: 0)

            if (pumpController.poolProgramming != null) {
                // first throws if poolProgramming has no pool pump program. When poolProgramming
                // is null, pumpProgram stays uninitialized, so any read of it would throw.
                pumpProgram = pumpController!!.poolProgramming.mPrograms.first { it.programType == PoolProgramming.PoolProgram.PoolProgramType.poolPump }
            }
        } else {
            finish()
        }

        // This must run before the header is set, because the header text reads
        // poolTechOutput.type.
        parsePoolTechOutput()

        toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        if (getSupportActionBar() != null) {
            getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()?.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener(View.OnClickListener { onBackPressed() })

        mEnteteTextView = findViewById(R.id.enteteTextView)
        mEnteteTextView.text = poolTechOutput.type?.displayName()

        // When both configuration codes match these values and the output is an electrolyzer, the
        // header shows the UV treatment title instead of the type name.
        if(poolTechDevice.ipxData.parseConfigurationCodeBCValue() == "42" && poolTechDevice.ipxData.parseConfigurationCodeGHValue() == "34" && poolTechOutput.type == IpxOutputType.ELECTROLYZER) {
            mEnteteTextView.text = getString(R.string.uvTreatment)
        }

        mRecyclerView = findViewById(R.id.recyclerView)
        mRecyclerViewAdapter= PoolTechOutputRecyclerViewAdapter(this)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mRecyclerViewAdapter

        swipeRefreshLayout = findViewById(R.id.swipe_container)
        swipeRefreshLayout.setOnRefreshListener({ onClickRefresh() })
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark)
    }

    override fun onResume() {
        super.onResume()
        // Re-parsing on every resume means changes made on other screens show up when the user
        // returns.
        updateUI()
    }
    
    override fun updateUI() {
        parsePoolTechOutput()

        mRecyclerViewAdapter.update()

        // In limited access mode, touches on the list are intercepted
        if (connectedPool.limitedAccess == true) {
            mRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent?): Boolean {
                    // The popup is shown only if this activity is the visible one. Returning true
                    // still swallows every touch, so list items never react.
                    val activity = App.getInstance().activityVisible as? PoolTechOutputActivity

                    activity?.showUpdatingPopupAndHideItAfter3s()

                    return true
                }
                override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { }
                override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
            })
        }
    }

    fun parsePoolTechOutput() {
        poolTechOutput = PoolTech.Output.parseFromJson(output.ipxDataJSON)
        // A missing pending payload is parsed from an empty object, so pendingPoolTechOutput is
        // always initialized.
        pendingPoolTechOutput = PoolTech.Output.parseFromJson(output.pendingIpxDataJson ?: JSONObject())
    }

    fun onClickRefresh() {
        // Both callbacks stop the refresh spinner. Only success redraws the screen, and failure
        // shows the no-internet popup.
        Networking.getModule(
            poolTechDevice,
            {
                swipeRefreshLayout.isRefreshing = false
                updateUI()
            },
            {
                swipeRefreshLayout.isRefreshing = false
                App.getInstance().infoManager.showPopupCross(mThisActivity as AppCompatActivity?, mThisActivity.getString(R.string.errorInternetNotAvailable))
        }
        )
    }

    fun showAlarms(alarms: JSONArray) {
        val intent = Intent(this, ElectrolyzerAlarmsActivity::class.java)
        // The alarms travel as their JSON text, so the receiving screen must parse them back.
        intent.putExtra("alarms", alarms.toString())
        startActivity(intent)
        // This must follow startActivity directly to apply to this transition.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
    }
}
