package fr.welmevio.connectedpool.custom_views

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * One section of a SectionedRecyclerViewAdapter: an optional header, the items, an optional
 * footer. The layouts are given to the constructor; a section built without an item layout gives
 * it per view type through getItemResourceId.
 */
abstract class Section(headerResourceId: Int, footerResourceId: Int, itemResourceId: Int) {

    private val headerLayout = headerResourceId
    private val footerLayout = footerResourceId
    private val itemLayout = itemResourceId

    constructor() : this(0, 0, 0)

    constructor(itemResourceId: Int) : this(0, 0, itemResourceId)

    constructor(headerResourceId: Int, itemResourceId: Int) : this(headerResourceId, 0, itemResourceId)

    /** The adapter holding the section, set by SectionedRecyclerViewAdapter.addSection. */
    @JvmField
    internal var ownerAdapter: SectionedRecyclerViewAdapter? = null

    /**
     * A header is shown only when asked for and a header layout is known.
     */
    var hasHeader: Boolean = headerResourceId != 0
        get() = field && headerLayout != 0

    var hasFooter: Boolean = footerResourceId != 0
        get() = field && footerLayout != 0

    /**
     * An invisible section takes no row.
     */
    var isVisible: Boolean = true

    /**
     * Number of items, header and footer excluded.
     */
    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    /**
     * View type of the item at position (within the section), 0 or more.
     */
    open fun getItemViewTypeForPosition(position: Int): Int = 0

    /**
     * Layout of the items of a view type.
     */
    open fun getItemResourceId(viewType: Int): Int = itemLayout

    fun getHeaderResourceId(): Int = headerLayout

    fun getFooterResourceId(): Int = footerLayout

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = PlainViewHolder(view)

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
    }

    open fun getFooterViewHolder(view: View): RecyclerView.ViewHolder = PlainViewHolder(view)

    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {
    }

    /**
     * Rows taken by the section: header, items and footer; none when invisible.
     */
    fun getSectionItemsTotal(): Int {
        if (!isVisible) return 0
        return (if (hasHeader) 1 else 0) + getContentItemsTotal() + (if (hasFooter) 1 else 0)
    }

    /**
     * Redraws the section after its data changed.
     */
    fun notifyChange() {
        ownerAdapter?.notifyDataSetChanged()
    }

    private class PlainViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
