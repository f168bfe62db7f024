/*
 * Builds a two-section list of products whose Bluetooth firmware update is available. At
 * construction the adapter registers two ItemSection objects, each holding a reference to one of
 * its two lists. update() clears and refills those same lists in place, sets the second section's
 * visibility and calls notifyDataSetChanged, so the sections show the new content without being
 * rebuilt. Section "0" holds ordinary products. Section "1" holds those reporting version "6.0.0",
 * which need verification first.
 */
package fr.welmevio.connectedpool.activities

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.com.ble.BLDFU
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.VersionManager
import fr.welmevio.connectedpool.data_model.products.Product

class AvailableDeviceFirmwareUpdatesAdapter(val activity: AvailableDeviceFirmwareUpdatesActivity) :
    SectionedRecyclerViewAdapter() {

   var products = ArrayList<Product>()
   var productsWithDefaultVersion = ArrayList<Product>()

   /**
    * The sections receive the lists by reference. The lists must therefore be changed with clear
    * and add and never reassigned, or the sections would keep showing the old instances.
    */
   init {
      this.addSection(
         "0",
         ItemSection(products, 0)
      )

      this.addSection(
         "1",
         ItemSection(productsWithDefaultVersion, 1)
      )
   }

   internal fun update() {
      products.clear()
      productsWithDefaultVersion.clear()

      // Products from the pool and the garden are merged. If neither is set, this list stays empty
      // and both sections end up empty.
      val availableProducts = ArrayList<Product>()
      if (activity.connectedPool != null) {
         availableProducts.addAll(activity.connectedPool!!.products)
      }
      if (activity.connectedGarden != null) {
         availableProducts.addAll(activity.connectedGarden!!.products)
      }
      for (product in availableProducts) {
         if (VersionManager.isBleUpdateAvailable(App.instance, product, App.instance.packageName)) {
            // Products still on the default version need a verification first
            if (product.manufacturerData.vSoftString == "6.0.0") {
               productsWithDefaultVersion.add(product)
            } else {
               products.add(product)
            }
         }
      }

      // Only section "1" is hidden when empty. Section "0" is left as is, and its header binds the
      // no-update message when it has no products.
      getSection("1").isVisible = productsWithDefaultVersion.isNotEmpty()
      notifyDataSetChanged()
   }

   /**
    * One section of the list. The index chooses the header text: 0 for the updatable products, any
    * other value for the verification group.
    */
   class ItemSection(
      var products: ArrayList<Product>,
      val index: Int
   ) : Section(R.layout.custom_header, R.layout.custom_listitem) {

      override fun getContentItemsTotal(): Int {
         return products.size
      }

      override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
         return HeaderViewHolder(view)
      }

      override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
         val headerHolder = holder as HeaderViewHolder
         // An empty section 0 turns its header into a centered no-update message instead of the
         // list title.
         if (index == 0) {
            if (products.isNotEmpty()) {
               headerHolder.tvTitle.text = holder.itemView.context.getString(R.string.availableDeviceFirmwareUpdates)
            } else {
               headerHolder.tvTitle.text = holder.itemView.context.getString(R.string.noUpdateAvailable)
               headerHolder.tvTitle.gravity = Gravity.CENTER
            }
         } else {
            headerHolder.tvTitle.text = holder.itemView.context.getString(R.string.verificationRequired)
         }
      }

      override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
         return ItemViewHolder(view)
      }

      override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
         val itemHolder = holder as ItemViewHolder
         itemHolder.name.text = products[position].generalData.name
         itemHolder.name.visibility = View.VISIBLE
         itemHolder.name.isFocusable = true

         // The version text comes from BLDFU.donneVersions, using the product type and the package
         // name rather than the version the product reports.
         val textVersions: String = BLDFU.donneVersions(
            holder.itemView.context,
            products[position].manufacturerData.type,
            App.instance.packageName
         )
         itemHolder.version.text = textVersions
         itemHolder.version.visibility = View.VISIBLE
         itemHolder.version.isFocusable = true
      }

      override fun getItemViewTypeForPosition(position: Int): Int = 0

      inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
         internal val tvTitle: TextView = view.findViewById(R.id.tvTitle)
      }

      /**
       * The shared item layout has product and alert images, which are hidden here so each row
       * shows only the name and version text.
       */
      inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         val name: TextView
         val version: TextView

         init {
            name = itemView.findViewById(R.id.titleTextView)
            val image: ImageView = itemView.findViewById(R.id.productImageView)
            version = itemView.findViewById(R.id.infoTextView)
            val alertImage: ImageView = itemView.findViewById(R.id.alertImageView)
            image.visibility = View.GONE
            alertImage.visibility = View.GONE
         }

      }

   }

}
