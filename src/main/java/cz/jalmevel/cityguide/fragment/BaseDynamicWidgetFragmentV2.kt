/*
 * Gives content screens a common base: a widget list that is set up in onViewCreated and filled in
 * onActivityCreated after the toolbar and bottom bar are prepared, an options menu kept for adding
 * items, and a per-fragment view model. DetailViewModel turns a guid or a list of guid strings
 * into LiveData rows that re-query whenever a new value is set. Subclasses override showData and
 * prepareNavigation.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.*
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.*
import com.google.android.material.snackbar.Snackbar
import cz.jalmevel.cityguide.*
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.widgetBase.*

/** An item by guid and the POIs by their guids, as LiveData. */
class DetailViewModel : ViewModel() {
    private val itemGuid = MutableLiveData<Long>()
    private val itemPoisUrls = MutableLiveData<List<String>>()
    // Nothing is queried until a guid is set; each new guid switches to a fresh query.
    private val itemEager = Transformations.switchMap(itemGuid) { DB.itemDao().loadByGuid(it) }
    // Strings that are not numbers are dropped: ["5", "x", "7"] queries guids 5 and 7.
    private val itemPois = Transformations.switchMap(itemPoisUrls) { guids -> DB.itemDao().loadByGuids(guids.mapNotNull { it.toLongOrNull() }) }

    fun getItemGuid() = itemGuid
    fun getItemPoisUrls() = itemPoisUrls
    fun getItemEager(): LiveData<ItemFull?> = itemEager
    fun getItemPois(): LiveData<List<ItemFull>> = itemPois
}

/** A screen built of dynamic widgets; [showBottomNavigation] says whether the bottom bar stays under it. */
open class BaseDynamicWidgetFragmentV2(private val showBottomNavigation: Boolean = true) : Fragment(R.layout.fragment_dynamic_widgets) {

    /**
     * loadData hands over to showData, so subclasses only override showData to fill the adapter.
     */
    open val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())
        override fun loadData() = showData()
    }

    /**
     * Created on first use and scoped to this fragment, so it survives configuration changes.
     */
    val viewModel: DetailViewModel by lazy { ViewModelProvider(this).get(DetailViewModel::class.java) }

    val navigator: Navigator? get() = (activity as? MainActivity)?.navigator

    private var sectionColorValue = etColor(R.color.defaultSectionColor)
    private var sectionColorDark: Int? = null
    private var menu: Menu? = null

    /**
     * The JvmName avoids a clash with getSectionColor() below, which would otherwise have the same
     * JVM signature.
     */
    @get:JvmName("sectionColorProperty")
    val sectionColor: Int get() = sectionColorValue

    fun getSectionColor() = sectionColorValue
    fun setSectionColor(color: Int) { sectionColorValue = color }
    fun setSectionColorDark(color: Int) { sectionColorDark = color }
    open fun getSectionTitle(): String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The widgets must be bound to the view before onActivityCreated calls loadData.
        w.init(view)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Navigation is prepared first, so a subclass can set the section color before showData
        // uses it.
        prepareNavigation(requireActivity())
        w.loadData()
    }

    open fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.handleBottomNavigation(showBottomNavigation)
        // The status bar changes only when setSectionColorDark was called.
        sectionColorDark?.let { activity.window.statusBarColor = it }
    }

    open fun showData() {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    /**
     * Returns null before onCreateOptionsMenu has stored the menu; the title is used as
     * accessibility text when none is given.
     */
    fun createMenuItem(title: String, icon: Drawable?, accessibilityText: String? = null, onClick: () -> Unit): MenuItem? =
        menu?.add(title)?.apply {
            this.icon = icon
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            MenuItemCompat.setContentDescription(this, accessibilityText ?: title)
            setOnMenuItemClickListener { onClick(); true }
        }

    fun showUndoSnackbar(text: String, undo: () -> Unit) {
        Snackbar.make(requireView(), text, Snackbar.LENGTH_LONG).setAction(R.string.undo) { undo() }.show()
    }
}
