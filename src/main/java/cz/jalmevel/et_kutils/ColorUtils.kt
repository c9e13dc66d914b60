package cz.jalmevel.et_kutils

import android.content.Context
import android.util.TypedValue

import androidx.core.content.ContextCompat

import org.jetbrains.anko.withAlpha

/**
 * An alpha of 0.5 becomes 127 out of 255.
 */
fun Context.getThemeColor(attr: Int, alpha: Float? = null): Int {
    val value = TypedValue()
    // Passing true follows attribute references, so data holds the final color value.
    theme.resolveAttribute(attr, value, true)
    // With an alpha given, the color (read as a resource when the attribute names one) gets the alpha (0..1)
    alpha?.let { return (if (value.resourceId != 0) ContextCompat.getColor(this@getThemeColor, value.resourceId) else value.data).withAlpha((alpha * 255).toInt()) }
    return value.data
}
