/*
 * Parses the blocks JSON with Gson and maps each block, in order, to a widget: header blocks go
 * through W.detailHeaderWidget, and any other type becomes an HTML TextWidgetWithChromeTab.
 */
package cz.jalmevel.et_kutils.html.utils

import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.BaseWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/** Renders blocks JSON ([{"type":"header","text":…},{"type":"paragraph","html":…}]) as widgets. */
object BlockRenderer {
    fun getWidgetsFromJson(json: String, textViewDelegateFun: ((String, View?) -> Boolean)? = null): List<BaseWidget> =
        Gson().fromJson<List<Map<String, String>>>(json, object : TypeToken<List<Map<String, String>>>() {}.type).map { block ->
            if (block["type"] == "header") W.detailHeaderWidget(block["text"] ?: "")
            else TextWidgetWithChromeTab().apply {
                html = true
                // A block without an html key renders as empty text.
                text = block["html"] ?: ""
                // Without a delegate, the widget keeps its own default onLinkClick.
                textViewDelegateFun?.let { onLinkClick = it }
            }
        }
}
