/*
 * Hosts one demo screen fragment and removes the demo data when the user leaves. onCreate sets up
 * the toolbar and then chooses the fragment. For connected-pool-based apps it is
 * IndicatorsFragment or PoolProgrammingFragment, depending on whether the device is a
 * pool-programming product; otherwise it is MergedPoolFragment. setFragment swaps the fragment in
 * and shows or hides a full-screen background image. onBackPressed removes the demo pools and demo
 * devices, clears the matching fragment singleton, and then performs the normal back navigation.
 */
package fr.welmevio.connectedpool.activities

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.DataManager
import fr.welmevio.connectedpool.data_model.Utilitaires
import fr.welmevio.connectedpool.fragments.BaseFragment
import fr.welmevio.connectedpool.fragments.IndicatorsFragment
import fr.welmevio.connectedpool.fragments.MergedPoolFragment
import fr.welmevio.connectedpool.fragments.PoolProgrammingFragment

class DemoFragmentActivity : BaseActivity() {

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)

      setContentView(R.layout.activity_demo_fragment)

      fragmentContainer = findViewById(R.id.fragmentContainerView)
      background = findViewById(R.id.background)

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

      // Set up toolbar back button
      toolbar.setNavigationOnClickListener { onBackPressed() }
      // end of toolbar management

      // Test mode : check if it is a connected pool or not
      if (App.instance.isConnectedPoolBased) {
         if (!device.isPoolProgrammingProduct) {
            setFragment(IndicatorsFragment.getInstance())
         } else {
            setFragment(PoolProgrammingFragment.getInstance())
         }
      } else {
         setFragment(MergedPoolFragment.getInstance())
      }
   }

   /**
    * Holds the fragment currently shown. onBackPressed checks its type to decide which singleton
    * to clear.
    */
   private var fragment: BaseFragment? = null
   private lateinit var fragmentContainer: FrameLayout
   private var background: ImageView? = null

   /**
    * Sets the correct fragment
    *
    * @param newFragment Fragment to set
    */
   fun setFragment(newFragment: BaseFragment?): Boolean {
      this.fragment = newFragment
      supportFragmentManager
         .beginTransaction()
         .replace(R.id.fragmentContainerView, this.fragment!!)
         .commit()

      return if (newFragment != null) {

         // If the new fragment declares a background resource, it is decoded for the current
         // display size and shown. For example, a 1080x2340 display passes width 1080 and height
         // 2340. Otherwise the background view is hidden.
         if (this@DemoFragmentActivity.fragment?.background != null) {
            val point =
               Point()
            windowManager.defaultDisplay.getSize(
               point
            )
            val width = point.x
            val height = point.y
            background?.setImageBitmap(
               Utilitaires.decodeSampledBitmapFromResource(
                  resources,
                  this@DemoFragmentActivity.fragment!!.background!!,
                  width,
                  height
               )
            )
            background?.visibility = View.VISIBLE
         } else {
            background?.visibility = View.GONE
         }
         true
      } else {
         false
      }
   }

   override fun onBackPressed() {
      // After the demo pools are removed, the first remaining pool, if any, becomes current.
      // A demo without a pool (watering) has none.
      if (connectedPool?.isDemo == true) {
         // The loop iterates over a copy because removePoolFromList changes the underlying list
         // during the loop.
         val pools = ArrayList(DataManager.instance.connectedPoolsList)
         for (pool in pools) {
            if (pool.isDemo) {
               DataManager.instance.removePoolFromList(pool)
            }
         }
         // If no pool remains, connectedPool keeps its previous demo value, so the device loop
         // below still calls removeDevice on it.
         if (DataManager.instance.connectedPoolsList.isNotEmpty()) {
            connectedPool = DataManager.instance.connectedPoolsList[0]
         }
      }
      val devices = DataManager.instance.devicesList
      // Every demo device in the global list is removed from the current pool. When connectedPool
      // is null, nothing is removed.
      for (device in devices) {
         if (device.isDemo) {
            connectedPool?.removeDevice(device)
         }
      }

      // Only the singleton matching the type of the fragment shown is cleared. Any other type
      // clears nothing.
      if (fragment is MergedPoolFragment) {
         MergedPoolFragment.clearInstance()
      } else if (fragment is PoolProgrammingFragment) {
         PoolProgrammingFragment.clearInstance()
      } else if (fragment is IndicatorsFragment) {
         IndicatorsFragment.clearInstance()
      }

      super.onBackPressed()
   }
}
