/*
 * Draws the theme's list divider between the rows of a linear RecyclerView: below a row in
 * vertical lists, to its right otherwise. getItemOffsets and onDraw both ask drawDividerFor for
 * each row, so space is reserved exactly where a line is drawn. With a
 * SectionedRecyclerViewAdapter, rows are classified by their local section view type, which keeps
 * lines away from headers, footers and the boundary between two sections.
 */
package fr.welmevio.connectedpool.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider lines between the rows of a list (the theme's list divider). With a
 * SectionedRecyclerViewAdapter, a line separates two items of the same section only; subclasses
 * choose otherwise through drawDividerFor.
 */
public class SectionedRecyclerViewDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Null when the theme defines no list divider; then no space is reserved and nothing is drawn.
     */
    private final Drawable divider;
    private final int orientation;
    /**
     * Reused for each child in onDraw, filled by getDecoratedBoundsWithMargins.
     */
    private final Rect bounds = new Rect();

    public SectionedRecyclerViewDividerItemDecoration(Context context, int orientation) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
        this.orientation = orientation;
    }

    /**
     * Whether a line follows this row.
     */
    public boolean drawDividerFor(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // NO_POSITION covers views without an adapter position, such as rows removed while they
        // still animate. The last row never gets a line, which also keeps position + 1 inside the
        // adapter for the lookups below.
        if (position == RecyclerView.NO_POSITION || adapter == null || position >= adapter.getItemCount() - 1) {
            return false;
        }
        if (adapter instanceof SectionedRecyclerViewAdapter) {
            SectionedRecyclerViewAdapter sectionedAdapter = (SectionedRecyclerViewAdapter) adapter;
            // A local type of VIEW_TYPE_ITEM or more is an item row. Two items of one section get
            // a line between them; an item followed by a footer gets none. The last item of one
            // section followed by the first item of the next also gets none.
            return sectionedAdapter.getSectionItemViewType(position) >= SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM
                    && sectionedAdapter.getSectionItemViewType(position + 1) >= SectionedRecyclerViewAdapter.VIEW_TYPE_ITEM
                    && sectionedAdapter.getSectionForPosition(position) == sectionedAdapter.getSectionForPosition(position + 1);
        }
        return true;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null || !drawDividerFor(view, parent)) {
            outRect.setEmpty();
            return;
        }
        // Any orientation other than vertical is handled as horizontal.
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null || parent.getLayoutManager() == null) {
            return;
        }
        canvas.save();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!drawDividerFor(child, parent)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The translation keeps the line with a row that moves during an item animation.
                // The line fills the bottom of the decorated bounds, which is the space
                // getItemOffsets reserved.
                int bottom = bounds.bottom + Math.round(child.getTranslationY());
                // The line spans the list's width inside its left and right padding.
                divider.setBounds(parent.getPaddingLeft(), bottom - divider.getIntrinsicHeight(), parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                int right = bounds.right + Math.round(child.getTranslationX());
                divider.setBounds(right - divider.getIntrinsicWidth(), parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
        canvas.restore();
    }
}
