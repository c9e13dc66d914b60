/*
 * Supplies one app's fixed settings by subclassing the shared guide Config and overriding its
 * properties with literal values. The data URLs are built from dataBaseUrl.
 */
package cz.allavia.app

import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.model.Dashboard

class Config : cz.jalmevel.cityguide.config.Config() {

    val dataBaseUrl: String = "https://preparator.vendor.example/data/town"
    val zavadyBaseUrl: String = "http://ticketing.vendor.example/services/template"
    /**
     * Kotlin runs property initialisers in declaration order, so this must stay below dataBaseUrl;
     * placed above it, the template would read it before it is set.
     */
    override var preparatorUrl: String = "$dataBaseUrl/output/current/cs/database.xml"
    override var oneSignalId: String? = "none"
    override var showBottomTabBar: Boolean = true
    /**
     * The first entry equals preparatorUrl; the second differs only by the extra test path
     * segment.
     */
    override var importDebugUrls: List<String> = listOf(
        "$dataBaseUrl/output/current/cs/database.xml",
        "$dataBaseUrl/test/output/current/cs/database.xml",
        "https://gitlab.com/example-team/playground/raw/master/template/database.xml"
    )
    override var dashboard = Dashboard()

    override var toolbarType: Int = 1
    override var toolbarSize: Int = dp(116)
    override var showToolbarDefaultColor: Boolean = true
    override var bigToolbarOnlyDashboard: Boolean = true
    override var defectClient: String = "allavia"
    override var hideFilterImage: Boolean = true
    override var iconBackgroundIconUrl: String? = "assets://oval_square?tint=F2F7EE"
    /**
     * Each category name is paired with null, and the list order is passed unchanged to
     * SettingsCategories.
     */
    override var settingsCategories = SettingsCategories(
        listOf(
            "notifikace_fb" to null,
            "aplikace" to null,
            "debug" to null,
            "verze" to null
        )
    )
}
