package cz.jalmevel.cityguide.widget

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.*
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.*
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.Rating
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.BaseWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import java.net.URL
import kotlin.concurrent.thread

object W {
    fun baseTextWidget(text: String) = TextWidget().apply { this.text = text }

    fun detailHeaderWidget(text: String) = TextWidget().apply {
        this.text = text
        setTypeface(Typeface.BOLD)
        textSize = appContext.resources.getDimension(R.dimen.text_bigger)
        accessibilityIsHeader = true
    }

    fun detailHeaderWidget(@StringRes text: Int) = detailHeaderWidget(appContext.getString(text))

    fun separatorWidget() = SpaceWidget().apply { heightPx = 16.dp }

    fun detailHeaderSeparatorWidget() = SpaceWidget().apply { heightPx = 8.dp }

    fun basicButtonWidget() = BasicButtonWidget()

    fun detailButtonWidget(title: String, iconUrl: String, color: Int, onClick: () -> Unit) = BasicButtonWidget().apply {
        this.title = title
        this.iconUrl = iconUrl
        tintColor = color
        setOnClickListener { onClick() }
    }

    fun detailImageWidget(path: String, scaleType: ImageView.ScaleType) = ImageWidget(path, scaleType)

    fun detailCommentWidget(key: String, text: String) = TextWidget().apply { this.text = "$key\n$text" }

    fun slideWidget(items: List<SlideWidget.SliderItem>) = SlideWidget(items)

    fun ratingWidget(ratingId: String) = RatingWidget(ratingId)

    /** The item of that guid as a card, null when there is none; the first card sits right under the header. */
    fun businessCardWidget(guid: String, index: Long): BaseWidget? = guid.toLongOrNull()?.let { DB.itemDao().getByGuid(it) }?.let { item ->
        TextWidget().apply {
            text = listOfNotNull(item.title, item.place).joinToString("\n")
            if (index == 0L) paddingTopPx = 0
        }
    }
}

/** Shows a local file, or downloads an http(s) image off the main thread. */
fun ImageView.loadImage(pathOrUrl: String?) {
    if (pathOrUrl == null) return
    if (!pathOrUrl.startsWith("http")) return setImageBitmap(BitmapFactory.decodeFile(pathOrUrl))
    thread {
        val bitmap = runCatching { URL(pathOrUrl).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        post { setImageBitmap(bitmap) }
    }
}

/** Loads a rating from the server and hands it over on the main thread. */
fun loadRating(ratingId: String, onLoaded: (Rating) -> Unit) = thread {
    (CityguideClient.instance.getRating(ratingId) as? ApiSuccessResponse)?.body?.let { Handler(Looper.getMainLooper()).post { onLoaded(it) } }
}

class BasicButtonWidget : BaseWidget() {
    var title: String = ""
    var iconUrl: String? = null
    var tintColor: Int? = null
    var textColor: Int? = null
    var typeFace = Typeface.NORMAL
    var iconSize = 24.dp
    var iconRightMargin = 16.dp
    var hideArrow = false

    override fun createView(context: Context): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(ImageView(context).apply { setImageDrawable(Icon(iconUrl, tintColor).drawable) },
            LinearLayout.LayoutParams(iconSize, iconSize).apply { rightMargin = iconRightMargin })
        addView(TextView(context).apply {
            text = title
            setTypeface(null, typeFace)
            textColor?.let { setTextColor(it) }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (!hideArrow) addView(TextView(context).apply { text = "›" })
    }
}

class ImageWidget(private val path: String, private val scaleType: ImageView.ScaleType) : BaseWidget() {
    init {
        heightPx = 200.dp
        paddingLeftPx = 0
        paddingRightPx = 0
    }

    override fun createView(context: Context): View = ImageView(context).apply {
        scaleType = this@ImageWidget.scaleType
        loadImage(path)
    }
}

class RatingWidget(private val ratingId: String) : BaseWidget() {
    private var rating: Rating? = null

    private fun text() = rating?.let { "★ %.1f (%d)".format(it.average, it.count) } ?: ""

    fun reload() = loadRating(ratingId) {
        rating = it
        (view as? TextView)?.text = text()
    }

    override fun createView(context: Context): View = TextView(context).apply {
        text = text()
        if (rating == null) reload()
    }
}
