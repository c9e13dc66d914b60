/*
 * Builds a tutorial page as a dynamic widget list from the fragment arguments set by newInstance.
 * The widget provider's loadData decides whether to wait for the notification configuration before
 * calling showData. showData picks one of four layouts from which arguments are present, then
 * pushes the list to the adapter. In notification mode, showData hands the same list to
 * addNotification. That method fills the list in later from asynchronous callbacks and pushes it
 * to the adapter again, so the page is drawn twice.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity

import androidx.fragment.app.FragmentActivity

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.repository.NotificationRepository
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.TutorialImageWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class TutorialFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * These keys are used both to write the Bundle in newInstance and to read it back in showData,
     * so any renamed key must change in both places.
     */
    companion object {
        const val BUNDLE_TITLE = "BUNDLE_TITLE"
        const val BUNDLE_NOTIFICATION = "BUNDLE_NOTIFICATION"
        const val BUNDLE_TEXT = "BUNDLE_TEXT"
        const val BUNDLE_ACC_TEXT = "BUNDLE_ACC_TEXT"
        const val BUNDLE_IMAGE_RES_NAME = "BUNDLE_IMAGE_RES_NAME"

        /**
         * Null strings are left out of the Bundle, so getString returns null for them later. The
         * notification flag is always stored, and defaults to false.
         */
        fun newInstance(
            title: String? = null,
            text: String? = null,
            imageResName: String? = null,
            notification: Boolean = false,
            accessibilityText: String? = null
        ): TutorialFragment {
            val fragment = TutorialFragment()
            val bundle = Bundle()
            title?.let { bundle.putString(BUNDLE_TITLE, it) }
            bundle.putBoolean(BUNDLE_NOTIFICATION, notification)
            text?.let { bundle.putString(BUNDLE_TEXT, it) }
            accessibilityText?.let { bundle.putString(BUNDLE_ACC_TEXT, it) }
            imageResName?.let { bundle.putString(BUNDLE_IMAGE_RES_NAME, it) }
            fragment.arguments = bundle
            return fragment
        }
    }


    /**
     * Provider that creates the adapter and drives loading. Its loadData leads to showData, which
     * rebuilds the whole list each time it runs.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            // The fragment must be attached when the adapter is created; otherwise the non-null
            // assertion throws.
            return activity?.let { MyDynamicWidgetRecyclerAdapter(it, MyMapperContext()) }!!
        }

        override fun initAdditional() {
            super.initAdditional()
            scrollBarHeight = 0.dp
        }


        // In notification mode, the page is built only after the config request finishes. If the
        // finished resource has no data, showData is not called at all. Without the flag, the page
        // is built at once with no notification body.
        override fun loadData() {
            super.loadData()
            if (arguments?.getBoolean(BUNDLE_NOTIFICATION) == true) {
                NotificationRepository().notificationConfig().observeOnceWhenFinished(this@TutorialFragment) { resource ->
                   resource.data?.let { showData(it) }
                }
            } else {
                showData(null)
            }
        }
    }


    /**
     * The branches are checked in order. The notification flag wins over everything. Next comes
     * text with no image, then any image, and last the title alone. Example: title "A", text "B",
     * no image, flag false gives a centred bold "A", then centred "B" with weight 1, then a 140dp
     * spacer. Adding an image name swaps "B" for an image widget that carries "B".
     */
    fun showData(notifBody: NotifBody? = null) {
        super.showData()
        val title: String? = arguments?.getString(BUNDLE_TITLE)
        val text: String? = arguments?.getString(BUNDLE_TEXT)
        val accessibilityText: String? = arguments?.getString(BUNDLE_ACC_TEXT)
        val imageResName: String? = arguments?.getString(BUNDLE_IMAGE_RES_NAME)
        val notification: Boolean? = arguments?.getBoolean(BUNDLE_NOTIFICATION)

        var mainModel = MyDynamicWidgetListModel()

        // A Boolean? compared with true, so a missing Bundle counts as false.
        if (notification == true) {
            title?.let {
                mainModel.add(
                    TextWidget().apply {
                        setPaddingTopPx(32.dp)
                        setTypeface(Typeface.BOLD)
                        setText(it)
                        etDimen(R.dimen.text_bigger)?.let {
                            textSize = it
                        }
                    }
                )
            }
            text?.let {
                mainModel.add(
                    TextWidget().apply {
                        setText(it)
                        etDimen(R.dimen.text_normal)?.let { textSize = it }
                    }
                )
            }


            // The list is shown by updateData below before these asynchronous additions arrive.
            // addNotification appends to this same list instance and refreshes the adapter itself.
            addNotification(mainModel, notifBody)


        } else if (imageResName == null && text != null) {
            title?.let {
                mainModel.add(
                    TextWidget().apply {
                        setPaddingTopPx(32.dp)
                        setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                        setTypeface(Typeface.BOLD)
                        setText(it)
                        etDimen(R.dimen.text_bigger)?.let {
                            textSize = it
                        }
                    }
                )
            }
            mainModel.add(
                TextWidget().apply {
                    setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                    setText(text)
                    etDimen(R.dimen.text_normal)?.let { textSize = it }
                    weight = 1
                }
            )
            val bottomSpace = SpaceWidget()
            bottomSpace.heightPx = 140.dp
            mainModel.add(bottomSpace)
        } else if (imageResName != null) {
            title?.let {
                mainModel.add(
                    TextWidget().apply {
                        setPaddingTopPx(32.dp)
                        setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                        setTypeface(Typeface.BOLD)
                        setText(it)
                        etDimen(R.dimen.text_bigger)?.let {
                            textSize = it
                        }
                    }
                )
            }

            // The image is looked up by its resource name string from the arguments, not by a
            // resource id.
            val icon = Icon(imageResName)
            mainModel.add(
                TutorialImageWidget().apply {
                    setIcon(icon)
                    // text and accessibilityText may be null here; they are passed to the image
                    // widget as they are.
                    setText(text)
                    setAccessibilityText(accessibilityText)
                    weight = 1
                }
            )
            val bottomSpace = SpaceWidget()
            bottomSpace.heightPx = 140.dp
            mainModel.add(bottomSpace)
        } else {
            mainModel.add(
                TextWidget().apply {
                    setPaddingTopPx(32.dp)
                    setGravity(Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
                    setTypeface(Typeface.BOLD)
                    // Fallback layout when there is neither text nor image. It always adds one
                    // title widget, even when the title is empty.
                    setText(title ?: "")
                    etDimen(R.dimen.text_bigger)?.let {
                        textSize = it
                    }
                }
            )
        }


        w.adapter?.updateData(mainModel)
    }

    /**
     * The same notification config is requested again here, after the one in loadData. LOADING
     * shows the provider's spinner. SUCCESS hides it and appends one section per matching settings
     * category, plus a 140dp spacer. Any other status appends a fixed message. updateData runs
     * after every status handled by the callback, so mainModel must be the instance already given
     * to the adapter.
     */
    fun addNotification(mainModel: MyDynamicWidgetListModel, notifBody: NotifBody?) {
        // Only the first emission starts the config request, so the settings are appended to mainModel once.
        CityguidePreparatorRepository().getUpdateContentUrlLiveData().observeOnce {
            NotificationRepository().notificationConfig().observeOnceWhenFinished(this@TutorialFragment) { resource ->
                if (resource.status == Status.LOADING) {
                    w.showLoading()
                } else if (resource.status == Status.SUCCESS) {
                    w.hideLoading()
                    // Only the three listed keys produce widgets; any other category key is
                    // skipped. Because of type erasure, "as? Map<String, String>" only checks for
                    // a Map and gives null for any other value.
                    c.settingsCategories.map.forEach { (key, value) ->
                        when (key) {
                            "notifikace_fb" -> {
                                // The Facebook section is added only when notifBody is not null.
                                // On the loadData path it is always non-null, because showData is
                                // called there only with data.
                                notifBody?.let { it1 ->
                                    NotificationUtils.addNotificationsFB(
                                        mainModel,
                                        null,
                                        it1,
                                        requireActivity(),
                                        sectionColor
                                    )
                                }
                            }
                            "notifikace" -> addNotifications(mainModel, value as? Map<String, String>)
                            "notifikace_pisek" -> addNotificationsPisek(mainModel, value as? Map<String, String>)
                        }
                    }
                    mainModel.add(
                        SpaceWidget().apply {
                            heightPx = 140.dp
                        }
                    )
                } else {
                    mainModel.add(
                        W.baseTextWidget("Nepodařilo se načíst notifikace, pro nastavení notifikací přejděte do sekce nastavení.")
                    )
                }
                w.adapter?.updateData(mainModel)
            }
        }
    }

    private fun addNotifications(mainModel: MyDynamicWidgetListModel, values: Map<String, String>?) {
        // If the fragment is detached, nothing is appended for this category.
        activity?.let {
            NotificationUtils.addNotifications(
                mainModel,
                values,
                it,
                sectionColor
            )
        }
    }

    private fun addNotificationsPisek(mainModel: MyDynamicWidgetListModel, values: Map<String, String>?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    override fun prepareNavigation(activity: FragmentActivity) {

    }


}
