/*
 * Subclasses supply createView, and getView calls it and then applies the shared padding, size,
 * click listener and accessibility settings before keeping the result in view. The settings must
 * be set before getView, because later changes do not reach a view that is already built.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import cz.jalmevel.et_kutils.Defaults

/** One row of a dynamic widget list: it keeps its settings and builds its own view in code. */
abstract class BaseWidget {
    /**
     * The JvmName setters avoid a JVM signature clash with the explicit setPaddingTopPx and
     * setAccessibilityClickText methods below.
     */
    @set:JvmName("paddingTop") var paddingTopPx = Defaults.paddingTop
    var paddingBottomPx = Defaults.paddingBottom
    var paddingLeftPx = Defaults.paddingRight
    var paddingRightPx = Defaults.paddingRight
    var heightPx = ViewGroup.LayoutParams.WRAP_CONTENT
    var widthPx = ViewGroup.LayoutParams.MATCH_PARENT
    var weight = 0
    @set:JvmName("accessibilityClick") var accessibilityClickText: String? = null
    var accessibilityContentDescription: String? = null
    var accessibilityIsHeader = false
    private var clickListener: View.OnClickListener? = null
    protected var view: View? = null

    protected abstract fun createView(context: Context): View

    fun setPaddingTopPx(px: Int) { paddingTopPx = px }
    fun setAccessibilityClickText(text: String?) { accessibilityClickText = text }
    fun setOnClickListener(listener: View.OnClickListener?) { clickListener = listener }

    fun getView(context: Context): View = createView(context).apply {
        view = this
        setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx)
        // Uses FrameLayout params because the list adds each widget view to a FrameLayout holder.
        layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
        clickListener?.let { setOnClickListener(it) }
        accessibilityContentDescription?.let { contentDescription = it }
        // Only the spoken label of the click action changes; with a null command, the click still
        // reaches the listener.
        accessibilityClickText?.let { ViewCompat.replaceAccessibilityAction(this, AccessibilityActionCompat.ACTION_CLICK, it, null) }
        ViewCompat.setAccessibilityHeading(this, accessibilityIsHeader)
    }
}
