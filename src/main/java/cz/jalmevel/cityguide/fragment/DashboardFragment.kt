package cz.jalmevel.cityguide.fragment

import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

private fun SectionBrief.colorInt() = color?.let { Color.parseColor(it) } ?: etColor(R.color.defaultSectionColor)

/** The sections from the database; a tap opens the section. */
class DashboardFragment : BaseDynamicWidgetFragmentV2() {
    companion object {
        const val TAG = "dashboard"
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(etColor(R.color.colorPrimary), appContext.getString(R.string.app_name), false)
    }

    override fun showData() {
        DB.sectionDao().loadAll().observe(viewLifecycleOwner) { sections ->
            w.adapter?.updateData(MyDynamicWidgetListModel().apply {
                sections.forEach { section ->
                    add(ListItemWidgetPoi().apply {
                        titleText = section.title ?: ""
                        icon = cz.jalmevel.cityguide.Icon("assets://poi", section.colorInt())
                        setOnClickListener { (activity as? MainActivity)?.navigateToSection(section) }
                    })
                }
            })
            w.hideLoading()
        }
    }
}

/** The items of one section; a tap opens the item's detail. */
class SectionFragment : BaseDynamicWidgetFragmentV2() {
    companion object {
        private const val SECTION = "SECTION"

        fun newInstance(section: SectionBrief) = SectionFragment().apply { arguments = Bundle().apply { putSerializable(SECTION, section) } }
    }

    private val section get() = requireArguments().getSerializable(SECTION) as SectionBrief

    override fun getSectionTitle() = section.title ?: ""

    override fun prepareNavigation(activity: FragmentActivity) {
        setSectionColor(section.colorInt())
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.showToolbar(getSectionColor(), getSectionTitle(), true)
    }

    override fun showData() {
        DB.itemDao().loadBySection(section.guid).observe(viewLifecycleOwner) { items ->
            w.adapter?.updateData(MyDynamicWidgetListModel().apply {
                items.forEach { item ->
                    add(ListItemWidgetPoi().apply {
                        titleText = item.title ?: ""
                        icon = cz.jalmevel.cityguide.Icon(item.iconUrl, getSectionColor())
                        setOnClickListener { navigator?.navigateToDetail(item, sectionColor = getSectionColor()) }
                    })
                }
            })
            w.hideLoading()
        }
    }
}
