package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.BaseWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/** Renders blocks JSON ([{"type":"header","text":…},{"type":"paragraph","html":…}]) as widgets. */
object BlockRenderer {
    fun getWidgetsFromJson(json: String, textViewDelegateFun: ((String, View?) -> Boolean)? = null): List<BaseWidget> {
        val blocks: List<Map<String, String>> = Gson().fromJson(json, object : TypeToken<List<Map<String, String>>>() {}.type)
        return blocks.map { block ->
            if (block["type"] == "header") TextWidget().apply {
                text = block["text"] ?: ""
                typeface = Typeface.BOLD
                textSize = appContext.resources.getDimension(R.dimen.text_bigger)
            }
            else TextWidgetWithChromeTab().apply {
                html = true
                text = block["html"] ?: ""
                textViewDelegateFun?.let { onLinkClick = it }
            }
        }
    }
}
