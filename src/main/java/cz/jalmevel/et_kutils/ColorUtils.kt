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
    // With an alpha given, the attribute is read as a color resource and the alpha (0..1) is applied to it
    alpha?.let { return ContextCompat.getColor(this@getThemeColor, value.resourceId).withAlpha((alpha * 255).toInt()) }
    return value.data
}
