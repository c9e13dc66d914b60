/*
 * Changes screens for MainActivity: most calls build a fragment and swap it into R.id.container
 * with a back-stack entry, while bookings open in a Chrome tab and ratings open as a dialog.
 */
package cz.jalmevel.cityguide

import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.fragment.*
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.etColor

class Navigator(private val activity: MainActivity) {
    /**
     * Read again on each use, so it always is the activity's current fragment manager.
     */
    private val fragments get() = activity.supportFragmentManager

    fun navigate(fragment: Fragment) {
        // The back-stack entry lets back restore the previous screen; commitAllowingStateLoss does
        // not throw when the activity state is already saved.
        fragments.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss()
    }

    /**
     * Relies on the tag that MainActivity.initDashboard gives the dashboard.
     */
    fun isDashboardAdded() = fragments.findFragmentByTag(DashboardFragment.TAG) != null

    fun navigateToDetail(item: ItemFull, sectionColor: Int = etColor(R.color.defaultSectionColor)) =
        navigate(DetailFragment.newInstance(item, sectionColor = sectionColor))

    fun navigateToSectionMapFragment(items: ArrayList<ItemFull>, title: String, mapColor: Int, path: String? = null) =
        navigate(SectionMapFragment.newInstance(items, title, mapColor, path))

    fun navigateToBookings(item: ItemFull) {
        // Uses only the first BOOKING attribute; with none, or with a null url, nothing opens.
        item.extractAttrs(AttributeType.BOOKING).firstOrNull()?.url?.let { ChromeTabUtils.launch(it, etColor(R.color.colorPrimary), activity) }
    }

    fun navigateToEditorItemFragment(editorItem: EditorItem, categories: List<String>) =
        navigate(EditorItemFragment.newInstance(editorItem, categories))

    fun navigateToRatingDialogFragment(ratingId: String, delegate: IRefreshDelegate) =
        RatingDialogFragment.newInstance(ratingId, delegate).show(fragments, "rating")
}
