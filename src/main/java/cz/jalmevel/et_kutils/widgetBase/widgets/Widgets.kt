/*
 * TextWidget builds a plain TextView from its text, size, typeface style and gravity.
 * TextWidgetWithChromeTab extends it by parsing the text as HTML or linkifying it, then replacing
 * each URL span with a clickable span that hands the URL to onLinkClick. RoundedButtonWidget draws
 * a centred label on a GradientDrawable background, and SpaceWidget is an empty view sized only by
 * BaseWidget.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidget

open class TextWidget : BaseWidget() {
    /**
     * The renamed JVM setter avoids a clash with setText(CharSequence) below.
     */
    @set:JvmName("text") var text: CharSequence = ""
    var textSize = 0f
    var typedValue = TypedValue.COMPLEX_UNIT_PX
    private var typeface = Typeface.NORMAL
    private var gravity = Gravity.START

    fun setText(text: CharSequence) { this.text = text }
    fun setTypeface(typeface: Int) { this.typeface = typeface }
    fun setGravity(gravity: Int) { this.gravity = gravity }

    override fun createView(context: Context): View = TextView(context).apply {
        text = this@TextWidget.text
        // A size of zero or less keeps the TextView's default size; typedValue gives the unit,
        // which is pixels by default.
        if (textSize > 0) setTextSize(typedValue, textSize)
        setTypeface(null, this@TextWidget.typeface)
        gravity = this@TextWidget.gravity
    }
}

/** Text whose links (web addresses, or the anchors of [html] text) go to [onLinkClick], by default a Chrome tab. */
class TextWidgetWithChromeTab : TextWidget() {
    var html = false
    var linkColor: Int? = null
    var textSizePx: Float? = null
    var toolbarColor: Int = 0
    var lineSpacingMultiplier = 1f
    /**
     * The default lambda reads toolbarColor when a link is clicked, not when the widget is built.
     */
    var onLinkClick: (String, View?) -> Boolean = { url, _ -> ChromeTabUtils.launch(url, toolbarColor); true }

    override fun createView(context: Context): View = (super.createView(context) as TextView).apply {
        // In HTML mode, HtmlCompat turns anchors into URLSpans; in plain mode the text is wrapped
        // as it is, and Linkify then adds URLSpans for web addresses.
        val spannable = SpannableString(if (html) HtmlCompat.fromHtml(text.toString(), HtmlCompat.FROM_HTML_MODE_COMPACT) else text)
        if (!html) Linkify.addLinks(spannable, Linkify.WEB_URLS)
        // Each URLSpan is replaced over the same range, so taps go to onLinkClick with the span's
        // URL instead of the default link handling.
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { span ->
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) { onLinkClick(span.url, widget) }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text = spannable
        // LinkMovementMethod is required for the ClickableSpans to receive taps.
        movementMethod = LinkMovementMethod.getInstance()
        linkColor?.let { setLinkTextColor(it) }
        // Applied after the base size, so textSizePx overrides textSize when both are set.
        textSizePx?.let { setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
        setLineSpacing(0f, lineSpacingMultiplier)
    }
}

class RoundedButtonWidget : BaseWidget() {
    var text: String = ""
    var fillColor: Int? = null
    var textColorRes: Int? = null
    var strokeColorRes: Int? = null
    var strokeWidthPx = 0
    var roundRadiusPx = 0f
    var typeface = Typeface.BOLD

    override fun createView(context: Context): View = TextView(context).apply {
        text = this@RoundedButtonWidget.text
        gravity = Gravity.CENTER
        setTypeface(null, this@RoundedButtonWidget.typeface)
        // Colour resources go through etColor, while fillColor is used as given; a stroke of
        // strokeWidthPx is drawn only when strokeColorRes is set.
        textColorRes?.let { setTextColor(etColor(it)) }
        background = GradientDrawable().apply {
            cornerRadius = roundRadiusPx
            fillColor?.let { setColor(it) }
            strokeColorRes?.let { setStroke(strokeWidthPx, etColor(it)) }
        }
    }
}

class SpaceWidget : BaseWidget() {
    override fun createView(context: Context): View = View(context)
}
