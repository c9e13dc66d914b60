/*
 * Shows simple lists of rows: showList observes a LiveData and rebuilds the widget list on every
 * emission, DashboardFragment lists all sections, and SectionFragment lists one section's items
 * tinted with that section's color.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.*
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/** A row per entry of [rows]: its title and icon, and a tap. */
fun <T> BaseDynamicWidgetFragmentV2.showList(rows: LiveData<List<T>>, row: (T) -> Triple<String?, Icon, () -> Unit>) =
    rows.observe(viewLifecycleOwner) { list ->
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            // Each emission replaces the whole list model, so rows removed from the table
            // disappear too.
            list.map(row).forEach { (title, icon, onClick) ->
                add(ListItemWidgetPoi().apply {
                    titleText = title ?: ""
                    this.icon = icon
                    setOnClickListener { onClick() }
                })
            }
        })
        // The loading indicator is hidden once data arrives, even when the list is empty.
        w.hideLoading()
    }

/**
 * A null color falls back to the default section color; the stored value must be a format
 * Color.parseColor accepts, or it throws.
 */
private fun SectionBrief.colorInt() = color?.let { Color.parseColor(it) } ?: etColor(R.color.defaultSectionColor)

class DashboardFragment : BaseDynamicWidgetFragmentV2() {
    companion object {
        const val TAG = "dashboard"
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(etColor(R.color.colorPrimary), appContext.getString(R.string.app_name), false)
    }

    override fun showData() = showList(DB.sectionDao().loadAll()) {
        Triple(it.title, Icon("assets://poi", it.colorInt())) { (activity as? MainActivity)?.navigateToSection(it) }
    }
}

class SectionFragment : BaseDynamicWidgetFragmentV2() {
    companion object {
        fun newInstance(section: SectionBrief) = SectionFragment().withArgs("section" to section)
    }

    private val section get() = arg("section") as SectionBrief

    override fun getSectionTitle() = section.title ?: ""

    override fun prepareNavigation(activity: FragmentActivity) {
        // Set before the toolbar and before showData, both of which read getSectionColor.
        setSectionColor(section.colorInt())
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(getSectionColor(), getSectionTitle(), true)
    }

    override fun showData() = showList(DB.itemDao().loadBySection(section.guid)) {
        // The same section color tints the item icon and is passed to the detail screen.
        Triple(it.title, Icon(it.iconUrl, getSectionColor())) { navigator?.navigateToDetail(it, sectionColor = getSectionColor()) }
    }
}
