/*
 * Flattens an ordered set of Section objects into the one row sequence a RecyclerView asks for. It
 * maps each row back to its section, to its role (header, item or footer) and to its position
 * inside the section. Every lookup walks the sections in order and adds up getSectionItemsTotal,
 * so positions follow each section's current visibility and size. A view type carries its
 * section's base, which onCreateViewHolder reads back through sectionsByViewTypeBase to find the
 * section that inflates the layout and builds the holder. Each added section gets ownerAdapter, so
 * Section.notifyChange can refresh the whole list.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Lays out the sections added to it, in the order they were added, in one RecyclerView. Each
 * visible section gives its header, its items and its footer.
 *
 * View types: every added section gets its own range of VIEW_TYPES_PER_SECTION types; inside it,
 * 0 is the header, 1 the footer and 2 + n the items of the section's view type n.
 */
public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum RecyclerViewSectionMode {
        /** Rows one under the other. */
        normal,
        /** Each section drawn as a card: inset, rounded, apart from the next one. */
        cardview
    }

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_FOOTER = 1;
    public static final int VIEW_TYPE_ITEM = 2;

    private static final int VIEW_TYPES_PER_SECTION = 1000;
    private static final int CARD_MARGIN_DP = 12;
    private static final int CARD_RADIUS_DP = 8;

    /**
     * The order in which tags were first added is the display order; putting a new section under
     * an existing tag keeps that tag's place.
     */
    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    /**
     * This map and the next one link a section and the first view type of its range in both
     * directions: section to base when computing types, base to section when creating holders.
     */
    private final HashMap<Section, Integer> viewTypeBases = new HashMap<>();
    private final HashMap<Integer, Section> sectionsByViewTypeBase = new HashMap<>();
    /**
     * Grows by VIEW_TYPES_PER_SECTION for each newly registered section and is never reset, even
     * by removeAllSections. The first section gets 0, the second 1000, the third 2000.
     */
    private int nextViewTypeBase = 0;

    private RecyclerViewSectionMode recyclerViewSectionMode = RecyclerViewSectionMode.normal;

    public SectionedRecyclerViewAdapter() {
    }

    /**
     * Adds a section after the others; a section already added under the tag is replaced in place.
     */
    public void addSection(String tag, Section section) {
        // put returns the section formerly held under the tag. Its view types are dropped unless
        // it is the same object, and forgetViewTypes also keeps them while the object is still
        // shown under another tag.
        Section previous = sections.put(tag, section);
        if (previous != null && previous != section) {
            forgetViewTypes(previous);
        }
        // A section already registered, under this tag or another, keeps its base, so one object
        // never owns two ranges.
        if (!viewTypeBases.containsKey(section)) {
            viewTypeBases.put(section, nextViewTypeBase);
            sectionsByViewTypeBase.put(nextViewTypeBase, section);
            nextViewTypeBase += VIEW_TYPES_PER_SECTION;
        }
        section.ownerAdapter = this;
    }

    public Section getSection(String tag) {
        return sections.get(tag);
    }

    public void removeAllSections() {
        for (Section section : sections.values()) {
            // Detached sections no longer refresh this adapter through notifyChange.
            section.ownerAdapter = null;
        }
        sections.clear();
        viewTypeBases.clear();
        sectionsByViewTypeBase.clear();
    }

    private void forgetViewTypes(Section section) {
        // A section still held under some tag keeps its base and its owner.
        if (sections.containsValue(section)) return;
        Integer base = viewTypeBases.remove(section);
        if (base != null) sectionsByViewTypeBase.remove(base);
        section.ownerAdapter = null;
    }

    /**
     * The sections by tag, in display order.
     */
    public LinkedHashMap<String, Section> getSectionsMap() {
        return sections;
    }

    public RecyclerViewSectionMode getRecyclerViewSectionMode() {
        return recyclerViewSectionMode;
    }

    public void setRecyclerViewSectionMode(RecyclerViewSectionMode recyclerViewSectionMode) {
        this.recyclerViewSectionMode = recyclerViewSectionMode;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) {
            // An invisible section adds 0, so it takes no row.
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    /**
     * The section showing the row at position, null past the end.
     */
    public Section getSectionForPosition(int position) {
        int start = 0;
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            // Example with two sections of 4 rows each: for position 7, the check 7 < 4 fails and
            // start becomes 4; then 7 < 8 picks the second section. A section with 0 rows is never
            // picked, and a position at or past getItemCount falls through to null.
            if (position < start + total) {
                return section;
            }
            start += total;
        }
        return null;
    }

    /**
     * First row of the section in the list, -1 when it is not shown.
     */
    private int getSectionStart(Section wanted) {
        int start = 0;
        for (Section section : sections.values()) {
            if (section == wanted) {
                // A section with no rows has no first row, hence -1.
                return section.getSectionItemsTotal() > 0 ? start : -1;
            }
            start += section.getSectionItemsTotal();
        }
        return -1;
    }

    /**
     * The type of the row inside its section: VIEW_TYPE_HEADER, VIEW_TYPE_FOOTER or
     * VIEW_TYPE_ITEM + the item's own view type.
     */
    public int getSectionItemViewType(int position) {
        // floorMod strips the section base: 1002 becomes 2, an item of the section's view type 0.
        return Math.floorMod(getItemViewType(position), VIEW_TYPES_PER_SECTION);
    }

    @Override
    public int getItemViewType(int position) {
        Section section = getSectionForPosition(position);
        if (section == null) {
            throw new IndexOutOfBoundsException("No row at position " + position);
        }
        int base = viewTypeBases.get(section);
        // Example: a section at base 1000 that follows a 4-row section and has a header, 2 items
        // and a footer. Position 5 gives positionInSection 1, which is item 0 once the header is
        // skipped (type 1002). Position 7 gives 3, then 2, which is past the 2 items, so it is the
        // footer (type 1001).
        int positionInSection = position - getSectionStart(section);

        if (section.getHasHeader()) {
            if (positionInSection == 0) return base + VIEW_TYPE_HEADER;
            positionInSection--;
        }
        // Any row past the items is taken as the footer. The row count from getSectionItemsTotal
        // leaves room for such a row only when hasFooter is true.
        if (positionInSection >= section.getContentItemsTotal()) {
            return base + VIEW_TYPE_FOOTER;
        }
        int itemViewType = section.getItemViewTypeForPosition(positionInSection);
        // The item type is folded into 0..997 so the result stays inside the section's range of
        // 1000. Type 0 gives base + 2, and type -1 gives base + 999.
        return base + VIEW_TYPE_ITEM + Math.floorMod(itemViewType, VIEW_TYPES_PER_SECTION - VIEW_TYPE_ITEM);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reverses getItemViewType: 2005 gives base 2000 and local type 5, which is item view type
        // 3. The section receives this folded item type, not necessarily the value its
        // getItemViewTypeForPosition returned.
        int base = viewType - Math.floorMod(viewType, VIEW_TYPES_PER_SECTION);
        int localType = viewType - base;
        Section section = sectionsByViewTypeBase.get(base);
        if (section == null) {
            // Reached when the base is no longer registered, for example after removeAllSections
            // or after a section was replaced under its tag.
            throw new IllegalStateException("No section for view type " + viewType);
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (localType) {
            case VIEW_TYPE_HEADER:
                // Inflating with the parent but without attaching gives the view the
                // RecyclerView's layout params while leaving the adding to RecyclerView.
                return section.getHeaderViewHolder(inflater.inflate(section.getHeaderResourceId(), parent, false));
            case VIEW_TYPE_FOOTER:
                return section.getFooterViewHolder(inflater.inflate(section.getFooterResourceId(), parent, false));
            default:
                int itemViewType = localType - VIEW_TYPE_ITEM;
                View view = inflater.inflate(section.getItemResourceId(itemViewType), parent, false);
                return section.getItemViewHolder(view, itemViewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Section section = getSectionForPosition(position);
        // Positions past the end bind nothing.
        if (section == null) return;
        int start = getSectionStart(section);
        int positionInSection = position - start;
        int rowsInSection = section.getSectionItemsTotal();

        // itemPosition is the position without the header row. The header test below uses
        // positionInSection, so with a header, row 0 binds the header and row 1 binds item 0.
        int itemPosition = positionInSection;
        if (section.getHasHeader()) {
            itemPosition--;
        }
        if (section.getHasHeader() && positionInSection == 0) {
            section.onBindHeaderViewHolder(holder);
        } else if (itemPosition >= section.getContentItemsTotal()) {
            section.onBindFooterViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, itemPosition);
        }

        // Styling runs on every bind, after the section's own bind, because a recycled view can
        // move between first, middle and last rows.
        if (recyclerViewSectionMode == RecyclerViewSectionMode.cardview) {
            // A one-row section is both first and last row, so it gets margins and rounded corners
            // at the top and at the bottom.
            styleAsCard(holder.itemView, positionInSection == 0, positionInSection == rowsInSection - 1);
        }
    }

    /**
     * Insets the row and gives it the rounded corners of its place in the card.
     */
    private void styleAsCard(View view, boolean firstRow, boolean lastRow) {
        Resources resources = view.getResources();
        // Converts dp to pixels. At density 2, the 12 dp margin becomes 24 px and the 8 dp radius
        // becomes 16 px; the int cast drops any fraction of the margin.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CARD_MARGIN_DP, resources.getDisplayMetrics());
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CARD_RADIUS_DP, resources.getDisplayMetrics());

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.leftMargin = margin;
            marginParams.rightMargin = margin;
            // Rows of one card touch each other. Only the first row has a top margin and only the
            // last row has half a margin below it, so two cards are 24 + 12 = 36 px apart at
            // density 2.
            marginParams.topMargin = firstRow ? margin : 0;
            marginParams.bottomMargin = lastRow ? margin / 2 : 0;
            // Setting the params again makes the view request a layout with the new margins.
            view.setLayoutParams(marginParams);
        }

        // Rows drawing their own background keep it.
        if (view.getBackground() == null || view.getBackground() instanceof CardBackground) {
            float top = firstRow ? radius : 0;
            float bottom = lastRow ? radius : 0;
            CardBackground background = new CardBackground();
            background.setColor(Color.WHITE);
            // GradientDrawable takes x,y radius pairs clockwise from the top-left corner, so the
            // first four values round the top corners and the last four round the bottom ones.
            background.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
            view.setBackground(background);
        }
    }

    /** Background set by styleAsCard, replaced on each bind. */
    private static class CardBackground extends GradientDrawable {
    }
}
