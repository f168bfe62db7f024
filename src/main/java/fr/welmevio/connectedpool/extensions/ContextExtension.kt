package fr.welmevio.connectedpool.extensions

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

/**
 * The color a theme attribute points to (for example android.R.attr.textColorPrimary), whether the
 * theme gives a color resource or a plain color value.
 */
@ColorInt
fun Context.getColorResCompat(@AttrRes attr: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attr, typedValue, true)
    return if (typedValue.resourceId != 0) {
        ContextCompat.getColor(this, typedValue.resourceId)
    } else {
        typedValue.data
    }
}
