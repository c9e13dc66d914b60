package cz.jalmevel.cityguide.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.*
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.model.ContainerProgress
import cz.jalmevel.cityguide.preparator.RatingComment
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.BaseWidget

private fun Context.textWithBar(text: String, max: Int, progress: Int) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    addView(TextView(context).apply { this.text = text })
    addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        this.max = max
        this.progress = progress
    })
}

/** Parking occupancy: "value/fullValue postfix" when a postfix is given, else free spaces out of max. */
class ParkingProgressBarWidget : BaseWidget() {
    var max = 0
    var value = 0
    var progress = 0
    var fullValue: Int? = null
    var postfixText: String? = null

    override fun createView(context: Context): View =
        context.textWithBar(postfixText?.let { "$value/$fullValue $it" } ?: "$value/$max volných míst", max, progress)
}

class ContainerProgressBarWidget : BaseWidget() {
    var containerProgress: ContainerProgress? = null

    override fun createView(context: Context): View =
        context.textWithBar("${containerProgress?.title ?: ""} ${containerProgress?.percent ?: 0} %".trim(), 100, containerProgress?.percent ?: 0)
}

class ContainerWidget : BaseWidget() {
    var containerTypes: List<String> = emptyList()

    override fun createView(context: Context): View = TextView(context).apply { text = containerTypes.joinToString(", ") }
}

class ListItemWidgetPoi : BaseWidget() {
    var titleText: String = ""
    var iconUrl: String? = null
    var icon: Icon? = null
    var iconTintColor: Int? = null

    override fun createView(context: Context): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(context).apply {
            iconUrl?.let { loadImage(PreparatorUtils.getLocalFilePath(it) ?: it) } ?: setImageDrawable(icon?.drawable)
        }, LinearLayout.LayoutParams(40.dp, 40.dp).apply { rightMargin = 16.dp })
        addView(TextView(context).apply { text = titleText })
    }
}

/** The comments of a rating, loaded from the server when first shown and on [reload]. */
class RatingCommentaryWidget : BaseWidget() {
    var guid: String? = null
    private var comments: List<RatingComment>? = null

    private fun text() = comments?.joinToString("\n") { "★".repeat(it.stars) + " " + (it.comment ?: "") } ?: ""

    fun reload() {
        guid?.let { id ->
            loadRating(id) {
                comments = it.comments ?: emptyList()
                (view as? TextView)?.text = text()
            }
        }
    }

    override fun createView(context: Context): View = TextView(context).apply {
        text = text()
        if (comments == null) reload()
    }
}

class SlideWidget(private val items: List<SliderItem>) : BaseWidget() {
    class SliderItem(val title: String, val text: String, val icon: Icon?, val url: String?, val path: String?, val onClick: View.OnClickListener?)

    var cornerRadiusPx = 0f
    var spaceBetweenImagesPx = 0

    override fun createView(context: Context): View = HorizontalScrollView(context).apply {
        addView(LinearLayout(context).apply {
            items.forEach { item ->
                addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = GradientDrawable().apply { cornerRadius = cornerRadiusPx }
                    clipToOutline = true
                    item.icon?.drawable?.let { setImageDrawable(it) } ?: loadImage(item.path?.let { PreparatorUtils.getLocalFilePath(it) } ?: item.url)
                    contentDescription = item.title
                    setOnClickListener(item.onClick)
                }, LinearLayout.LayoutParams(heightPx, heightPx).apply { rightMargin = spaceBetweenImagesPx })
            }
        })
    }
}

class TutorialImageWidget : BaseWidget() {
    private var icon: Icon? = null
    private var text: String? = null
    private var accessibilityText: String? = null

    fun setIcon(icon: Icon) { this.icon = icon }
    fun setText(text: String?) { this.text = text }
    fun setAccessibilityText(text: String?) { accessibilityText = text }

    override fun createView(context: Context): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(ImageView(context).apply {
            setImageDrawable(icon?.drawable)
            contentDescription = accessibilityText
        }, LinearLayout.LayoutParams(160.dp, 160.dp))
        text?.let { addView(TextView(context).apply { this.text = it; gravity = Gravity.CENTER_HORIZONTAL }) }
    }
}
