/*
 * Holds app-wide settings with their defaults; the properties are open so a subclass can override
 * any of them.
 */
package cz.jalmevel.cityguide.config

import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.OnBoardingPage
import cz.jalmevel.et_kutils.dp

open class Config {
    open var preparatorUrl: String = ""
    open var oneSignalId: String? = null
    open var showBottomTabBar: Boolean = false
    open var importDebugUrls: List<String> = emptyList()
    open var dashboard = Dashboard()
    open var toolbarType: Int = 0
    /**
     * The default toolbar height, 56 converted to pixels by the dp extension when the Config is
     * constructed.
     */
    open var toolbarSize: Int = dp(56)
    open var showToolbarDefaultColor: Boolean = false
    open var bigToolbarOnlyDashboard: Boolean = false
    open var defectClient: String = ""
    open var hideFilterImage: Boolean = false
    open var iconBackgroundIconUrl: String? = null
    open var settingsCategories = SettingsCategories(emptyList())
    open var onBoardingPages: List<OnBoardingPage>? = null
    open val isReleaseBuild: Boolean = !cz.jalmevel.template.BuildConfig.DEBUG
    open val computeStatusBarColorDetail: Boolean = true

    fun dp(value: Int): Int = value.dp
}

class SettingsCategories(list: List<Pair<String, Any?>>) {
    /**
     * With a duplicate key the later pair wins, as toMap keeps the last value.
     */
    val map: Map<String, Any?> = list.toMap()
}
