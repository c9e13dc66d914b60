/*
 * Turns the stored ConfigValue rows into typed settings: each call to getRC or getAC reads the
 * whole table again and applies defaults for keys that are missing.
 */
package cz.jalmevel.cityguide

import java.net.URL

class DynamicLink(val url: String?)

/** The remote config: attributes of the imported database.xml's root element. */
class RemoteConfig(values: Map<String, String>) {
    val dynamicLink = DynamicLink(values["dynamicLinkUrl"])
    /**
     * toBoolean is true only for "true" in any case, so a value such as "yes" gives false, while a
     * missing key gives true.
     */
    val hasFavorites = values["hasFavorites"]?.toBoolean() ?: true
    val hasScalableFont = values["hasScalableFont"]?.toBoolean() ?: false
    val defaultAbsoluteBaseUrl = values["defaultAbsoluteBaseUrl"] ?: preparatorHost()
}

class AppConfig(values: Map<String, String>) {
    val ongoingEventsSectionId = values["ongoingEventsSectionId"]?.toLongOrNull()
}

/** The scheme and host of c.preparatorUrl. */
fun preparatorHost() = URL(URL(c.preparatorUrl), "/").toString().removeSuffix("/")

/**
 * With duplicate keys the last row wins; the query runs on the calling thread.
 */
private fun configValues() = DB.controlDao().configValues().associate { it.key to it.value }

fun getRC() = RemoteConfig(configValues())

fun getAC() = AppConfig(configValues())
