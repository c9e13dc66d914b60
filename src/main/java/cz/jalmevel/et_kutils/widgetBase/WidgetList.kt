/*
 * MyDynamicWidgetRecyclerAdapter shows a snapshot of a MyDynamicWidgetListModel and builds each
 * widget's view afresh inside a reusable FrameLayout on every bind. BaseWidgetProvider2 finds the
 * RecyclerView and ProgressBar in a fragment view and creates the adapter through its subclass. It
 * then lets initAdditional set the layout and only after that attaches the adapter; loadData by
 * default just hides the progress bar.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.dp

class MyDynamicWidgetListModel : ArrayList<BaseWidget>()

class MyMapperContext

class MyDynamicWidgetRecyclerAdapter(private val activity: FragmentActivity, mapperContext: MyMapperContext) :
    RecyclerView.Adapter<MyDynamicWidgetRecyclerAdapter.Holder>() {

    class Holder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

    private var widgets: List<BaseWidget> = emptyList()

    fun updateData(model: MyDynamicWidgetListModel) {
        /**
         * The model is copied, so later changes to it do not show until the next updateData call.
         */
        widgets = model.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = widgets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(FrameLayout(activity).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A recycled holder may still hold another position's widget, so the old view is dropped
        // before the new one is built.
        holder.frame.removeAllViews()
        holder.frame.addView(widgets[position].getView(activity))
    }
}

/** Binds a widget list to the fragment's RecyclerView and ProgressBar; [loadData] fills it. */
abstract class BaseWidgetProvider2 {
    var adapter: MyDynamicWidgetRecyclerAdapter? = null
    var scrollBarHeight = 4.dp
    private var recyclerView: RecyclerView? = null
    private var progressBar: ProgressBar? = null

    abstract fun createAdapter(): MyDynamicWidgetRecyclerAdapter

    fun init(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)
        adapter = createAdapter()
        // Runs before the adapter is set, so a subclass may replace the layout manager;
        // recyclerView is null when the view lacks that id.
        initAdditional()
        recyclerView?.isVerticalScrollBarEnabled = scrollBarHeight > 0
        recyclerView?.adapter = adapter
    }

    open fun initAdditional() {
        recyclerView?.layoutManager = LinearLayoutManager(recyclerView?.context)
    }

    open fun loadData() {
        hideLoading()
    }

    fun showLoading() {
        progressBar?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        progressBar?.visibility = View.GONE
    }
}
