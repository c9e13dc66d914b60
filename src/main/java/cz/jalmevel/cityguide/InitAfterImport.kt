/*
 * After an import, shows the tutorial if it has not been shown and pages exist; otherwise ensures
 * the dashboard exists and routes to at most one target, checking guid, ticket, survey and url in
 * that order.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_kutils.observeOnce

fun MainActivity.initAfterImport(guid: Long?, itemType: Int?, ticketId: String?, surveyId: String?, url: String?) {
    if (!CityguidePrefs.tutorialShown && c.onBoardingPages != null) {
        initTutorial()
    }
    else {
        if (!navigator.isDashboardAdded()) initDashboard()

        if (guid != null && guid > 0L) {
            when (itemType) {
                7 -> navigateToDefect(guid)
                else -> {
                    val pendingSection = DB.sectionDao().loadBriefByGuid(guid)
                    // The section arrives through an observer, so navigation waits for its first
                    // value and falls back to the detail screen when no section matches.
                    pendingSection.observeOnce {
                        if (it != null) navigateToSection(it)
                        else navigateToDetail(guid = guid)
                    }
                }
            }
        }
        else if (ticketId != null) {
            navigateToTicket(ticketId)
        }
        else if (surveyId != null) {
            navigateToSurvey(surveyId)
        }
        else if (!url.isNullOrEmpty()) {
            navigateToDetail(url = url)
        }
    }

    requestLocationPermissionForGeofencing()
    handlePromo()

    // Reset on every call, whichever branch ran.
    dbImported = false
}
