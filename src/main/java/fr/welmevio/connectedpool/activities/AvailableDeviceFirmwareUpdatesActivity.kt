/*
 * Shows the products that have a firmware update available. onCreate sets up the toolbar with a
 * back arrow, sets the header text, and attaches an AvailableDeviceFirmwareUpdatesAdapter to the
 * RecyclerView. On every onResume, updateUI refreshes the adapter, so the list follows the current
 * connectedPool and connectedGarden products.
 */
package fr.welmevio.connectedpool.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R

class AvailableDeviceFirmwareUpdatesActivity : WFBLActivity() {
   lateinit var firmwareUpdateAdapter: AvailableDeviceFirmwareUpdatesAdapter

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      setContentView(R.layout.activity_available_device_firmware_updates)

      // Toolbar management
      val toolbar: Toolbar = findViewById(R.id.toolbar)

      // add back arrow to toolbar
      setSupportActionBar(toolbar)
      if (supportActionBar != null) {
         supportActionBar?.setDisplayHomeAsUpEnabled(true)
      }
      if (supportActionBar != null) {
         supportActionBar?.setDisplayShowHomeEnabled(true)
      }

      // Manage the banner text
      mEnteteTextView = findViewById<TextView>(R.id.enteteTextView).apply {
         text = getString(R.string.updatesAvailable)
      }

      // Set up toolbar back button
      toolbar.setNavigationOnClickListener { onBackPressed() }
      // end of toolbar management

      val listRecyclerView: RecyclerView = findViewById(R.id.recyclerView)
      listRecyclerView.layoutManager = LinearLayoutManager(this)
      // The adapter is created once and kept in a lateinit field. updateUI reads it, so updateUI
      // must not run before onCreate has assigned it. The lifecycle's onCreate-then-onResume order
      // ensures this.
      firmwareUpdateAdapter =
         AvailableDeviceFirmwareUpdatesAdapter((mThisActivity as AvailableDeviceFirmwareUpdatesActivity))
      listRecyclerView.adapter = firmwareUpdateAdapter
   }

   override fun onResume() {
      super.onResume()
      updateUI()
   }

   override fun updateUI() {
      super.updateUI()
      firmwareUpdateAdapter.update()
   }
}
