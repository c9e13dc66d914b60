/*
 * Parses an HTML fragment with Jsoup, maps each top-level body child to a block map, and
 * serializes the list with Gson.
 */
package cz.jalmevel.et_kutils.html.parser

import com.google.gson.Gson
import org.jsoup.Jsoup

/** Turns HTML into the blocks JSON of BlockRenderer: headings become headers, other blocks paragraphs that keep their links. */
class HTMLParser {
    fun parseToString(html: String): String {
        val blocks = Jsoup.parseBodyFragment(html).body().children().mapNotNull { element ->
            when {
                element.tagName().matches(Regex("h[1-6]")) -> mapOf("type" to "header", "text" to element.text())
                // Only direct children are checked, so a heading nested in a div stays in that
                // paragraph's markup; a blank heading still passes the check above.
                element.text().isNotBlank() -> mapOf("type" to "paragraph", "html" to element.html())
                else -> null
            }
        }
        return Gson().toJson(blocks)
    }
}
