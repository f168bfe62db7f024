/*
 * Shows the pool specialist screen as a sectioned list built from the fragment's
 * poolSpecialistSections. The adapter adds one ItemSection per section when it is constructed.
 * Each ItemSection binds a header row and its items. An item's type picks one of three row kinds:
 * a logo row for Header, a message row for Message, or a generic icon-and-text row for every other
 * type. Generic rows pass taps back to the fragment through handleSectionItemOnClick.
 */
package fr.welmevio.connectedpool.activities

import android.graphics.PorterDuff
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.toolbox.ImageLoader

import fr.welmevio.connectedpool.R
import fr.welmevio.connectedpool.activities.PoolSpecialistItemType.Advice
import fr.welmevio.connectedpool.activities.PoolSpecialistItemType.Header
import fr.welmevio.connectedpool.activities.PoolSpecialistItemType.Message
import fr.welmevio.connectedpool.activities.PoolSpecialistItemType.Shop
import fr.welmevio.connectedpool.custom_views.Section
import fr.welmevio.connectedpool.custom_views.SectionedRecyclerViewAdapter
import fr.welmevio.connectedpool.data_model.App
import fr.welmevio.connectedpool.data_model.Utilitaires

import org.json.JSONArray

/**
 * Sections are registered only here, so a PoolSpecialistSection added to the fragment later is not
 * shown.
 */
class PoolSpecialistAdapter(val fragment: MyProFragment) : SectionedRecyclerViewAdapter() {

    init {
        // Each section is keyed by its position as a string, so the first is "0" and the next "1".
        fragment.poolSpecialistSections.forEachIndexed { index, poolSpecialistSection ->
            this.addSection(index.toString(), ItemSection(fragment, poolSpecialistSection))
        }
    }

    /**
     * Rebinds every row from the section objects it already holds, so edits to their titles or
     * items show up.
     */
    fun update() = notifyDataSetChanged()

    class ItemSection(val fragment: MyProFragment, var poolSpecialistSection: PoolSpecialistSection) :
        Section(R.layout.custom_header, R.layout.account_custom_listitem) {

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            // A null title hides the header row instead of showing it empty.
            if (poolSpecialistSection.title != null) {
                val headerHolder = holder as HeaderViewHolder
                headerHolder.tvTitle.text = poolSpecialistSection.title
                headerHolder.tvTitle.isAllCaps = true
            } else {
                (holder as HeaderViewHolder).tvTitle.textSize = 0f
                holder.itemView.visibility = View.GONE
            }
        }

        override fun getContentItemsTotal(): Int {
            return poolSpecialistSection.items.size
        }

        // The position is relative to this section's items, not to the whole list, and the view
        // type is the enum's intValue.
        override fun getItemViewTypeForPosition(position: Int): Int {
            return poolSpecialistSection.items[position].type.intValue
        }

        // Company, Contact*, Advice and Shop all fall through to ItemViewHolder. An unknown view
        // type makes fromIntValue throw.
        override fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
            val type = PoolSpecialistItemType.fromIntValue(viewType)
            return when (type) {
                Header -> LogoViewHolder(view)
                Message -> MessageViewHolder(view)
                else -> ItemViewHolder(view)
            }
        }

        override fun getItemResourceId(viewType: Int): Int {
            val type = PoolSpecialistItemType.fromIntValue(viewType)
            return when (type) {
                Header -> R.layout.pool_specialist_header_item
                Message -> R.layout.pool_specialist_agency_message_item
                else -> R.layout.account_custom_listitem
            }
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemType = PoolSpecialistItemType.fromIntValue(getItemViewTypeForPosition(position))
            when (itemType) {
                Header -> {
                    (holder as LogoViewHolder).run {
                        // For Header items, data is the logo URL. Non-string data gives null.
                        // Volley shows no placeholder (0) while loading and R.drawable.logo_app on
                        // error.
                        val logo: String? = poolSpecialistSection.items[position].data as? String
                         App.getInstance().imageLoader
                            .get(logo, ImageLoader.getImageListener(companyLogo, 0, R.drawable.logo_app))
                    }
                }
                Message -> {
                    (holder as MessageViewHolder).run {
                        poolSpecialistSection.items[position].apply {
                            // For Message items, data must be a String or null, and null shows as
                            // an empty message. Any other type throws a ClassCastException.
                            message.text = (data as String?) ?: ""
                            message.setTextIsSelectable(true)
                            message.isFocusable = true
                            // The date field is filled from the item's text, not from its data.
                            date.text = text
                        }
                    }
                }
                else -> {
                    (holder as ItemViewHolder).run {
                        // The icon is a drawable resource id. A null icon clears the image so a
                        // recycled row doesn't keep an earlier icon.
                        val icon = this@ItemSection.poolSpecialistSection.items[position].icon
                        if (icon != null) {
                            itemImage.setImageResource(icon)
                            // The drawable is mutated before the tint so the color filter isn't
                            // shared with other uses of the same resource.
                            itemImage.drawable.mutate()
                            itemImage.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.primary), PorterDuff.Mode.SRC_ATOP)
                        } else {
                            itemImage.setImageDrawable(null)
                        }
                        // Every visual property is reset here because a recycled holder may still
                        // carry the dimmed state from a previous bind.
                        itemName.text = this@ItemSection.poolSpecialistSection.items[position].text
                        itemName.visibility = View.VISIBLE
                        itemName.isFocusable = true
                        itemView.isEnabled = true
                        itemName.layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        )
                        itemName.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL
                        itemName.alpha = 1.0f
                        itemImage.alpha = 1.0f
                        itemName.setTextColor(ContextCompat.getColor(itemView.context, R.color.blackcolor))

                        // Advice and Shop rows need a non-empty JSONArray in data. With data null
                        // or JSONArray() of length 0, the row is drawn at 0.5 alpha and can't be
                        // clicked.
                        if (this@ItemSection.poolSpecialistSection.items[position].type == Advice || this@ItemSection.poolSpecialistSection.items[position].type == Shop) {
                            if (this@ItemSection.poolSpecialistSection.items[position].data == null ||
                                (this@ItemSection.poolSpecialistSection.items[position].data as JSONArray).length() == 0
                            ) {
                                //deactivated option
                                itemName.alpha = 0.5f
                                itemImage.alpha = 0.5f
                                // Clearing the listener matters because the holder may keep one
                                // from an earlier, enabled item.
                                itemView.setOnClickListener(null)
                                return
                            }
                        }

                        // The listener captures the bind-time position and hands that item to the
                        // fragment.
                        itemView.setOnClickListener {
                            fragment.handleSectionItemOnClick(
                                this@ItemSection.poolSpecialistSection.items[position]
                            )
                        }
                    }
                }
            }
        }

        ///PARTIE VIEWHOLDER ///////////////////////////////////////
        internal inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            internal val tvTitle: TextView = view.findViewById(R.id.tvTitle)

            init {
                // Adds 8dp of top padding, converted to pixels for the device density.
                tvTitle.setPadding(0, Utilitaires.convertDpToPixel(8f, view.context).toInt(), 0, 0)
            }
        }

        internal inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val itemImage: ImageView = view.findViewById(R.id.productImageView)
            val itemName: TextView = view.findViewById(R.id.titleTextView)

            init {
                // These rows never show the alert icon from the shared list item layout.
                val alertView : ImageView = view.findViewById(R.id.alertImageView)
                alertView.visibility = View.GONE
            }
        }

         internal inner class LogoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            internal val companyLogo: ImageView = view.findViewById(R.id.logo)

        }

        internal inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val message: TextView = view.findViewById(R.id.message_text_view)
            val date: TextView = view.findViewById(R.id.date_text_view)

        }

    }
}
