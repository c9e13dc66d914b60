/*
 * Opens piseckem links inside the app: parseUrl wraps a url string in a VIEW intent and
 * handleSpecials picks the screen from the host and the guid in the last path segment.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.SectionFragment
import cz.jalmevel.et_kutils.observeOnce

/** In-app links: piseckem://detail/GUID opens a detail, piseckem://section/GUID a section. */
object SchemeHandler {
    fun parseUrl(url: String?): Intent? = url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }

    fun handleSpecials(intent: Intent?, navigator: Navigator): Boolean {
        val uri = intent?.data?.takeIf { it.scheme == "piseckem" } ?: return false
        val guid = uri.lastPathSegment?.toLongOrNull() ?: return false
        when (uri.host) {
            "detail" -> navigator.navigate(DetailFragment.newInstance(itemGuid = guid))
            "section" -> DB.sectionDao().loadBriefByGuid(guid).observeOnce { section ->
                section?.let { navigator.navigate(SectionFragment.newInstance(it)) }
            }
            else -> return false
        }
        // True means the link was taken, even when the section lookup later finds no row and
        // nothing opens.
        return true
    }
}
