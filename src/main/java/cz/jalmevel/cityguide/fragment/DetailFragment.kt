/*
 * Builds the detail screen for one item as a list of widgets and fills the toolbar menu for it.
 * newInstance stores the item, its guid, the section color and two flags in the arguments, and
 * every later step reads them back from there. showData picks one of three paths: render a passed
 * item directly, publish its guid and possibly wait for POI items, or load the item by guid
 * through the view model. logic turns the item's attributes into widgets in a fixed order and
 * hands the whole list to the adapter in one updateData call. Loading is shown in onViewCreated
 * and hidden at the end of logic.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.TypeConvertors
import cz.jalmevel.cityguide.getAC
import cz.jalmevel.cityguide.getC
import cz.jalmevel.cityguide.getRC
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.fragment.SectionMapFragment.Companion.MapType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorErrorResponse
import cz.jalmevel.cityguide.preparator.ItemBriefRequest
import cz.jalmevel.cityguide.utils.CityguideDateUtils
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.DeepLinkHandler
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.FirebaseAuthUtils
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.MapUtils
import cz.jalmevel.cityguide.utils.OneSignalUtils
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.utils.extractCategories
import cz.jalmevel.cityguide.widget.ContainerProgressBarWidget
import cz.jalmevel.cityguide.widget.ContainerWidget
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.ParkingProgressBarWidget
import cz.jalmevel.cityguide.widget.RatingCommentaryWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.NetworkUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.pxToDp
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.spaceAfterChar
import cz.jalmevel.et_kutils.startSafe
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.network.api.ApiSuccessResponse
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Detail screen of a single item, whose content comes from the arguments and from the shared
 * viewModel of the base class.
 */
class DetailFragment : BaseDynamicWidgetFragmentV2(false) {

	companion object {
		/**
		 * Argument keys written by newInstance and read by onCreateOptionsMenu, onActivityCreated,
		 * logic and showData.
		 */
		const val ITEM_FULL = "ITEM_FULL"
		const val ITEM_GUID = "ITEM_GUID"
		const val SECTION_COLOR = "SECTION_COLOR"
		const val SHARABLE = "SHARABLE"
		const val FROM_MAP = "FROM_MAP"

		/**
		 * Packs the inputs into the arguments bundle. Passing item stores the object and its guid.
		 * An explicit itemGuid is written after that, so it wins: item.guid 5 with itemGuid 9
		 * leaves ITEM_GUID at 9 while ITEM_FULL still holds item 5. SHARABLE is stored only when
		 * it is non-null, so that the menu can fall back to the remote config. FROM_MAP and
		 * SECTION_COLOR are always stored.
		 */
		fun newInstance(
			item: ItemFull? = null,
			itemGuid: Long? = null,
			sectionColor: Int = etColor(R.color.defaultSectionColor),
			sharable: Boolean? = null,
            fromMap: Boolean = false
		): DetailFragment {
			val instance = DetailFragment()

			// Missing input is only logged. The instance is still created and returned.
			if (item == null && itemGuid == null) {
				Timber.e("Inicializujes Detail bez vstupnich dat")
			}

			val bundle = Bundle()
			item?.let {
				bundle.putSerializable(ITEM_FULL, item)
				bundle.putLong(ITEM_GUID, item.guid)
			}
			itemGuid?.let {
				bundle.putLong(ITEM_GUID, itemGuid)
			}
			sharable?.let {
				bundle.putBoolean(SHARABLE, sharable)
			}
			bundle.putBoolean(FROM_MAP, fromMap)
			bundle.putInt(SECTION_COLOR, sectionColor)

			instance.arguments = bundle
			return instance
		}
	}

	/**
	 * Shows the section-colored toolbar and then replaces its title with the generic detail
	 * string. The second statement uses a hard cast, so this method expects a MainActivity host.
	 */
	override fun prepareNavigation(activity: FragmentActivity) {
		super.prepareNavigation(activity)
		//show toolbar with section color
		(activity as? MainActivity)?.showToolbar(getSectionColor(), getSectionTitle(), true)
		(activity as MainActivity).supportActionBar?.title = appContext.getString(R.string.detail)
		//hide bottom navigation bar under fragment
		activity.handleBottomNavigation(false)
	}

	/**
	 * Kept so that the click lambda created in onCreateOptionsMenu can change the icon of its own
	 * menu item. It stays null until the menu is built.
	 */
	var favItem: MenuItem? = null

	/**
	 * Adds up to four toolbar items: share, favourite, and for editor items created by this device
	 * also delete and edit. Each of the early returns below ends the whole method, so the items
	 * that come after it are skipped.
	 */
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		super.onCreateOptionsMenu(menu, inflater)

		//share icon in toolbar in right menu
		if (arguments?.getBoolean(SHARABLE, !getRC().dynamicLink.url.isNullOrBlank()) ?: !getRC().dynamicLink.url.isNullOrBlank()) {
			val shareDrawable = Icon("assets://share", appContext.getETColor(R.color.toolbarMenuItemTint)).drawable
			createMenuItem(appContext.getString(R.string.share), shareDrawable) {
				share()
			}
		}

		if (getRC().hasFavorites) {
			arguments?.let {
				val itemGuid = it.getLong(ITEM_GUID)
                // Both heart drawables are resolved once and reused by the toggle and by undo. If
                // either one is missing, the method returns here and no delete or edit items are
                // created.
                val noFav = etDrawable(R.drawable.icon_srdce_00, etColor(R.color.toolbarMenuItemTint)) ?: return
                val fav = etDrawable(R.drawable.icon_srdce_full, etColor(R.color.toolbarMenuItemTint)) ?: return

				// The content description names the action the next tap will do. An item that is
				// already a favourite gets the "remove" text.
				val accessTextFavourites =
					if (CityguidePrefs.getFavoriteItems().contains(itemGuid)) R.string.access_favourites_remove
					else R.string.access_favourites_add

				favItem = createMenuItem(appContext.getString(R.string.favourite),
					noFav, getString(accessTextFavourites)){
					// Toggles the stored favourite state and the icon together. The undo snackbar
					// reverses both the pref and the icon.
					favItem?.let { menuItem ->
						//fav logic
						if (CityguidePrefs.getFavoriteItems().contains(itemGuid)) {
							CityguidePrefs.removeFavoriteItem(itemGuid)
							menuItem.icon = noFav
							//snackbar
							showUndoSnackbar(appContext.getString(R.string.remove_from_fav)) {
								CityguidePrefs.addFavoriteItem(itemGuid)
								menuItem.icon = fav
							}
							MenuItemCompat.setContentDescription(menuItem, getString(R.string.access_favourites_add))
						}
						else {
							CityguidePrefs.addFavoriteItem(itemGuid)
							menuItem.icon = fav
							//snackbar
							showUndoSnackbar(appContext.getString(R.string.add_to_fav)) {
								CityguidePrefs.removeFavoriteItem(itemGuid)
								menuItem.icon = noFav
							}
							MenuItemCompat.setContentDescription(menuItem, getString(R.string.access_favourites_remove))
						}
					}

				}

				//set fav icon state
                favItem?.icon = if (CityguidePrefs.getFavoriteItems().contains(itemGuid)) fav else noFav

			}
		}

		arguments?.getSerializable(ITEM_FULL)?.let {
			// Delete and edit appear only for an item that carries both its original editor item
			// and its parent section.
			if (it is ItemFull && it.originaEditorItem != null &&  it.parentSectionBrief != null) {
				val editorItem = it.originaEditorItem!!
				val parent = it.parentSectionBrief!!
				// Only the creator can delete or edit. The creator is compared with the OneSignal
				// id, which is also sent with the delete request.
				if (editorItem.creator == OneSignalUtils.getId()) {
					val deleteDrawable = etDrawable(R.drawable.ic_delete, etColor(R.color.toolbarMenuItemTint))?: return
					createMenuItem("Smazat", deleteDrawable) {


						// One dialog builder serves the local show function. The builder is also
						// used as the context receiver for the toasts.
						val builder = AlertDialog.Builder(requireActivity())

						fun show(item: EditorItem) {
							builder.setTitle("Smazat")
							builder.setMessage("Opravdu chcete smazat " + item.title)

							builder.setNegativeButton("Ne") { dialog, _ ->
							}
							// Confirming shows loading and sends deleteItem with the id converted
							// to Int. The answer is observed once.
							builder.setPositiveButton("Ano") { dialog, _ ->
								w.showLoading()
								item.id?.let {
									CityguideClient.getEditorInstance().deleteItem(item.id!!.toInt(), OneSignalUtils.getId()).observeOnce { result ->
										val responseBody = (result as? ApiSuccessResponse)?.body as? EditorErrorResponse
										// The delete counts as failed when the result is not an
										// ApiSuccessResponse, or when the body has no errorCode,
										// or when the code is not 200. A body with errorCode 500
										// hides loading and shows the error toast. A code of 200
										// leaves the screen with onBackPressed.
										when ((result as? ApiSuccessResponse) == null || responseBody?.errorCode == null || responseBody.errorCode != 200) {
											true -> {
												w.hideLoading()
												builder.toast("Došlo k neznámé chybě a nepodařilo se odstranit položku. Kontaktujte, prosím, vývojáře nebo akci opakujte později.", Toast.LENGTH_LONG)
											}
											else -> {
												builder.toast("Úspěšně smazáno")
												activity?.onBackPressed()
											}
										}

									}
								}

							}

							builder.show()
						}

						show(editorItem)

					}

					//edit icon
					val editDrawable = etDrawable(R.drawable.ic_edit_black, etColor(R.color.toolbarMenuItemTint))?: return
					createMenuItem("Editovat", editDrawable) {
						// Opens the editor for the same item, with the categories taken from the
						// parent section.
						navigator?.navigateToEditorItemFragment(editorItem, parent.extractCategories())
					}
				}
			}
		}

	}

	//creates link and opens dialog
	fun share() {
		// Works only when online. observeOnce waits for the first value of the eager item and then
		// reads its current value. Loading is hidden in the callback of DeepLinkHandler.shareItem.
		if (NetworkUtils.isOnline){
			viewModel.getItemEager().observeOnce {
				w.showLoading()
				viewModel.getItemEager().value?.let { item ->
					activity?.let {
						DeepLinkHandler.shareItem(it, item) {
							w.hideLoading()
						}
					}
				}
			}
		}
		else {
			Toast.makeText(appContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
		}
	}

	/**
	 * The section color from the arguments is applied before super.onActivityCreated is called. A
	 * darker variant, darkened by 12, is computed only when the config flag asks for it.
	 */
	override fun onActivityCreated(savedInstanceState: Bundle?) {

		arguments?.apply {
			val sectionColor = getInt(SECTION_COLOR)
			setSectionColor(sectionColor)
			if (getC().computeStatusBarColorDetail) {
				setSectionColorDark(ColorsUtils.darken(sectionColor, 12))
			}
		}

		super.onActivityCreated(savedInstanceState)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Tints the indeterminate spinner with the section color. The loading started here stays
		// visible until logic calls hideLoading.
		view.findViewById<ProgressBar>(R.id.progressBar)
			.indeterminateDrawable?.setColorFilter(
				getSectionColor(),
				PorterDuff.Mode.SRC_IN
			)

		w.showLoading()
	}

	/**
	 * Returns a listener that hides the toolbar and replaces the container with the photo pager,
	 * opened at selectedPhotoId and put on the back stack. commitAllowingStateLoss lets a click
	 * that comes after the state was saved still commit instead of throwing.
	 */
	fun getOpenGalleryClickListener(photos: ArrayList<PhotoPagerFragment.Photo>,
									selectedPhotoId: Long
	) =
		View.OnClickListener {
			(activity as? MainActivity)?.hideToolbar()
			activity?.supportFragmentManager
				?.beginTransaction()
				?.addToBackStack("PhotoPagerFragment")
				?.replace(
					R.id.container,
					PhotoPagerFragment.newInstance(photos, selectedPhotoId, true),
					"PhotoPagerFragment")
				?.commitAllowingStateLoss()
		}

	/**
	 * Icon, action and accessibility strings for one contact, so that both contact loops can share
	 * the same widget setup.
	 */
	private data class ContactButton(val iconUrl: String, val click: View.OnClickListener, val accessContentDescription: String, @StringRes val accessClickTextRes: Int)

	/**
	 * Builds every widget of the detail in display order: image, title, parking, MPLA, containers,
	 * dates, location, action buttons, route, text, events, timetable, slider, web link, custom
	 * link, POIs, promo codes, attachments, contacts, business cards, comments, ratings, payments
	 * and map containers. The list is handed to the adapter in one call at the end. It can run
	 * more than once for the same item when POI data is emitted again.
	 */
	protected open fun logic(
		item: ItemFull,
		poiItems: List<ItemFull>? = null
	) {

		val widgets = MyDynamicWidgetListModel()

		//DEFAULT: before everything we want to show image from attribute SLIDER_IMAGE
		val slidePhotos = item.extractAttrs(AttributeType.SLIDER_IMAGE)
		/**
		 * Gallery list with every usable slider photo, used by the featured image and by the
		 * slider strip.
		 */
		val photos = arrayListOf<PhotoPagerFragment.Photo>()
		/**
		 * Holds the guid, the image source and the scale hint taken from the attribute value of
		 * the first usable slider photo.
		 */
		var featuredPhotoPath: Triple<Long?, String?, String?>? = null
		slidePhotos.forEachIndexed { index, attr ->
			if (attr.path?.value?.isNotBlank() != true && attr.url.isNullOrBlank()) {
				return@forEachIndexed
			}
			val filePath = when {
				// A local file wins over the url. An attribute with both a path and a url is shown
				// from the local file, and one with only a url is loaded from the url.
				attr.path?.value?.isNotBlank() == true -> PreparatorUtils.getLocalFilePath(attr.path!!.value)?.let { Uri.parse(it).toString() }
				else -> null
			}
			if (featuredPhotoPath == null) {
				if (filePath != null || attr.url != null) {
					featuredPhotoPath = Triple(
						attr.guid,
						filePath ?: attr.url ?: "",
						attr.value
					)
				}
			}
			// Each usable photo goes into the gallery, with either a local path or a remote url,
			// never both.
			photos.add(PhotoPagerFragment.Photo().apply {
				id = attr.guid
				filePath?.let {
					path = filePath
				} ?: kotlin.run {
					url = attr.url
				}
			})
		}

		featuredPhotoPath?.let {
			// The scale hint "centerInside" selects CENTER_INSIDE. Any other value, null included,
			// selects CENTER_CROP.
			val scaleType = if (it.third == "centerInside") ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
			val imageWidget = W.detailImageWidget(it.second!!, scaleType)
			imageWidget.setOnClickListener(getOpenGalleryClickListener(photos, it.first!!))
			imageWidget.setAccessibilityClickText(getString(R.string.access_show_gallery))
			widgets.add(imageWidget)
		}

		//general title in all cases
		val titleWidget = TextWidget().apply {
			text = item.title ?: appContext.getString(R.string.detail)
			if (getRC().hasScalableFont) {
				typedValue = TypedValue.COMPLEX_UNIT_SP
				textSize = appContext.resources.getDimension(R.dimen.text_biggest).pxToDp
			}
			else
				textSize = appContext.resources.getDimension(R.dimen.text_biggest)
			// The title has no click action and is marked as a header for accessibility.
			setOnClickListener(null)
			accessibilityIsHeader = true
		}
		widgets.add(titleWidget)

		/**
		 * A parking value has the form "free/capacity", for example "33/330". The display mode
		 * comes from the PARKING_TYPE attribute matched against MapType.type, and falls back to
		 * FREE_SPACES.
		 */
		item.attributes
			.firstOrNull { a -> a.type == AttributeType.PARKING_FREE_SPOTS.value }?.let { calculatedAttribute ->
				//attribute Parking free spaces and CAPACITY
				item.attributes.firstOrNull{ a -> a.type == AttributeType.PARKING_TYPE.value}.also { typeAttribute ->
					//parking category type
					val parkingType = MapType.values()
						.find{t -> t.type == typeAttribute?.value } ?: MapType.FREE_SPACES
					//format: 33/330 Free / Capacity
					val freeToMax = (calculatedAttribute.value)?.split("/")
					// The value is used only when it splits into exactly two parts. Otherwise no
					// parking widget is added.
					if (freeToMax?.size == 2) {
						when (parkingType) {
							// For "33/330" the occupied mode shows 330 - 33 = 297 with the
							// "obsazeno" label, and both progress and value are set to 297.
							MapType.OCCUPIED -> ParkingProgressBarWidget().apply {
								max = freeToMax[1].toInt()
								//max - free
								value = max - freeToMax[0].toInt()
								paddingLeftPx = 32.dp
								postfixText = "obsazeno"
								progress = value
								//max
								fullValue = max
								paddingRightPx = 32.dp
							}

							else -> ParkingProgressBarWidget().apply { // MapType.FREE_SPACES
								max = freeToMax[1].toInt()
								value = freeToMax[0].toInt()
								progress = max - value
								paddingLeftPx = 32.dp
								paddingRightPx = 32.dp
							}
						}
						.let {
							widgets.add(it)
						}
					}

				}

			}


		//MPLA
		item.attributes.firstOrNull { a -> a.type == AttributeType.MPLA_PARKING.value}?.also {
			it.value?.let {
				val parkingId = it
				val mplaButton = RoundedButtonWidget().apply {
			    	fillColor = context?.getETColor(R.color.colorPrimary)
                    textColorRes = R.color.white
					heightPx = 50.dp
					widthPx = MATCH_PARENT
					roundRadiusPx = 30f.dp
					text = "MPLA platba"
					setOnClickListener(View.OnClickListener {
						if (CityguidePrefs.getMplaCard() == null) {
							navigator?.navigate(ProfileFragmentEmailNotVerified())
							context?.showOkDialog("Připojit MPLA účet", "Je potřeba se přihlásit a přidat MPLA platební prostředek")
						}
						else {
							navigator?.navigate(MplaPriceListFragment.newInstance(parkingId, item.title ?: ""))
						}

					})
                }
                widgets.add(mplaButton)
            }
		}

		//CONTAINER_STATE
		item.extractAttrs(AttributeType.CONTAINER_STATE).forEach {
			val containerProgress = TypeConvertors().containerProgressFromJson(it.value)
			val containerProgressWidget = ContainerProgressBarWidget().apply {
				this.containerProgress = containerProgress
			}
			widgets.add(containerProgressWidget)
		}

		//DATES
		item.dates.forEach { date ->
			val widget = W.basicButtonWidget().apply {
				this.iconUrl = "assets://time"
				this.tintColor = getSectionColor()
				this.title = CityguideDateUtils.getFormattedDate(date)
				textColor = (R.color.gray_darker).EtColorRes()
				accessibilityClickText = getString(R.string.access_save_calendar)
				setOnClickListener(View.OnClickListener {
					//simple to open calendar app with text
					val cal = CityguideDateUtils.addToCalIntent(item, date)
					cal?.also {
						startActivity(it)
					}
				})
			}
			widgets.add(widget)
		}

		//ITEM LOCATION AND ROUTES
		val hasMaps = item.extractAttrs(AttributeType.GPX).firstOrNull()?.path?.value?.isNotBlank() == true
		//location shown as map button when coordinates exist, otherwise as place text
		if (!(arguments != null && requireArguments().getBoolean(FROM_MAP))
			&& lets(item.longitude, item.latitude) { _, _ ->
				if (!hasMaps) {
					W.basicButtonWidget().apply {
						//HARDCODED :(
						iconUrl = "assets://map"
						tintColor = getSectionColor()
						textColor = R.color.gray_darker.EtColorRes()
						title = getString(R.string.show_on_map)
						setOnClickListener(View.OnClickListener {
							showMap(item.title ?: getString(R.string.route), item)
						})
					}.let {
						widgets.add(it)
					}
				}
			} == null) {
			item.place?.let {
				if (it.isNotBlank()) {
					W.basicButtonWidget().apply {
						//HARDCODED :(
						iconUrl = "assets://poi"
						tintColor = getSectionColor()
						textColor = R.color.gray_darker.EtColorRes()
						title = it.trim()
						hideArrow = true

					}.also {
						widgets.add(it)
					}
				}
			}
		}


		/**
		 * All ACTION_BUTTON attributes come first and all BOOKING attributes after them, whatever
		 * their order in the item.
		 */
		val orderedActionAttributes = arrayListOf<Attribute>().apply {
			addAll(item.extractAttrs(AttributeType.ACTION_BUTTON))
			addAll(item.extractAttrs(AttributeType.BOOKING))
		}
		//order of action element buttons
		orderedActionAttributes.forEach { attr ->
			//open attribute url
			if (attr.type == AttributeType.ACTION_BUTTON.value) {
				// Action buttons need a url and a host activity. On click, special scheme targets
				// go to the navigator, and anything SchemeHandler does not handle opens in a
				// Chrome tab.
				attr.url?.let { url ->
					activity?.let { a ->
						val textCTA = attr.text ?: url
						widgets.add(
							getRoundedCTA(textCTA,
								View.OnClickListener {
									navigator?.let { n ->
										val intent = SchemeHandler.parseUrl(url)
										if(!SchemeHandler.handleSpecials(intent, n))
											ChromeTabUtils.launch(url, getSectionColor(), a)
									}
								}
							))
					}
				}
			}
			//booking
			if (attr.type == AttributeType.BOOKING.value) {
				// Every BOOKING attribute adds the same "book" button, which opens bookings for
				// the whole item.
				val textCTA = appContext.getString(R.string.book)
				widgets.add(getRoundedCTA(textCTA, View.OnClickListener {
					navigator?.navigateToBookings(item)
				}))

			}
		}

		//detail gpx -> show route button
		item.extractAttrs(AttributeType.GPX).firstOrNull()?.let { gpxAttribute ->
			gpxAttribute.path?.let { path ->
				widgets.add(getRoundedCTA(appContext.getString(R.string.show_on_map), View.OnClickListener {
					val title = item.title ?: appContext.getString(R.string.route)
					showMap(title, path.value, poiItems as? ArrayList<ItemFull>)
				}))
			}
		}

		//TEXT - BLOCKS, HTML OR SIMPLE TEXT
		val textBlocks = item.textBlocks
		val html = item.textHtml
		val text = item.text
		/**
		 * Only one kind of text is shown, in this priority: JSON blocks first, then HTML, then
		 * plain text. The first non-blank one is used.
		 */
		if (!textBlocks.isNullOrBlank()) {
			widgets.addAll(BlockRenderer.getWidgetsFromJson(textBlocks))
		}
		else if (!html.isNullOrBlank()) {
			// HTML is first converted to a string by HTMLParser and then rendered by
			// BlockRenderer. Links go through the delegate below.
			val parser = HTMLParser()
			val unescaped = parser.parseToString(html)
			widgets.addAll(BlockRenderer.getWidgetsFromJson(
				unescaped, textViewDelegateFun = { url, _ ->
					try {
						// "tel:123" dials "123" and "mailto:a@b" mails "a@b", after cutting off
						// the 4 or 7 prefix characters. A path such as "/page" is joined to
						// defaultAbsoluteBaseUrl. Everything else opens in a Chrome tab. Each
						// click returns true, and a failure shows a toast.
						when {
							url.startsWith("tel:") -> {
								try {
									IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(url.substring(4)))
								} catch (t: Throwable) {
									Toast.makeText(appContext, appContext.getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
								}
							}
							url.startsWith("mailto:") -> {
								try {
									IntentUtils.startSafe(appContext, IntentUtils.sendEmail(url.substring(7)))
								} catch (e: Exception) {}
							}
							url.startsWith("/") -> {ChromeTabUtils.launch(getRC().defaultAbsoluteBaseUrl + url, getSectionColor())}
							else -> {
								ChromeTabUtils.launch(url, getSectionColor())
							}
						}
					} catch (t: Throwable) {
						Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_target), Toast.LENGTH_SHORT).show()
					}
					return@getWidgetsFromJson true
				}))
		}
		else if (!text.isNullOrBlank()) {
			widgets.add(TextWidgetWithChromeTab().apply {
				this.text = text ?: appContext.getString(R.string.text)
				linkColor = getSectionColor()
				// Plain text uses 14sp converted to pixels and 1.5 line spacing. Its links open in
				// a Chrome tab with the section color.
				textSizePx = DisplayUtils.spToPx(14f)
				toolbarColor = getSectionColor()
				lineSpacingMultiplier = 1.5f
				onLinkClick = { url, _ ->
					ChromeTabUtils.launch(url, toolbarColor)
					true
				}
			})
		}

		//events
		val events = item.extractAttrs(AttributeType.ITEM_EVENTS)
		if (events.firstOrNull() != null) {
			// The event requests run in the fragment's scope, and their buttons are put in place here.
			var at = widgets.size
			// The coroutine suspends on each request, so the updateData at the end of logic shows
			// the list first. In release builds, each event found is inserted at "at". That starts
			// at the list size right after the text block, so the event buttons land there even
			// though later sections were appended meanwhile. Other builds only post each event
			// guid to the view model.
			lifecycleScope.launch {
				if (getC().isReleaseBuild) {
					//get timetable value
					item.extractAttrs(AttributeType.ITEM_EVENTS).forEach { attribute ->
						attribute.value?.let { eventGuid ->
							(CityguideClient.instance.getItemBriefDeferred(ItemBriefRequest(
								parentGuid = null,
								subItemGuidsToExclude = null,
								categoryIds = null,
								sectionId = getAC().ongoingEventsSectionId,
								linear = true,
								itemGuids = eventGuid,
								dateFrom =  null,
								dateTo = null,
								onlyFavorites = false,
								itemNameFilter = null
							)).await()
								as? ApiSuccessResponse)?.run {
								// Only the first rss item of the answer is used, after its media
								// url prefix is fixed. An empty answer adds nothing.
								body.rss?.items?.firstOrNull()?.fixMediaUrlPrefix()
							}?.let { event ->
								//add widget with change date
								widgets.add(at++, W.basicButtonWidget().apply {
									this.iconUrl = "assets://time"
									this.tintColor = getSectionColor()
									this.title = event.dateRaw ?: ""
									textColor = (R.color.gray_darker).EtColorRes()
									accessibilityClickText = getString(R.string.access_show_event)
									setOnClickListener(View.OnClickListener {
										navigator?.navigateToDetail(event)
									})
								})
							}

						}
					}

				} else {
					item.extractAttrs(AttributeType.ITEM_EVENTS).forEach { eventAttribute ->
						if (eventAttribute.value?.isBlank() == false) {

							viewModel.getItemGuid().postValue(eventAttribute.value!!.toLong())
						}
					}

				}
				// Second refresh, so that the inserted event buttons appear.
				w.adapter?.updateData(widgets)
			}
		}

		//timetable
		item.time?.takeIf { it.isNotEmpty() }?.let {
			widgets.add(W.detailHeaderSeparatorWidget())
			widgets.add(W.detailHeaderWidget(appContext.getString(R.string.office_hours)))
			widgets.add(TextWidgetWithChromeTab().apply {
				this.text = it
				linkColor = getSectionColor()
				lineSpacingMultiplier = 1.5f
			})
		}

		//SLIDER (do not dublicate image from first attribute)
		val sliderPhotos = arrayListOf<SlideWidget.SliderItem>()
		/**
		 * Starts at index 1, so slidePhotos[0] is left out of the strip. Each entry opens the
		 * gallery at its own guid.
		 */
		for (i in 1 until slidePhotos.size) {
			val url = slidePhotos[i].url
			val ppath = slidePhotos[i].path?.value
			sliderPhotos.add(
				SlideWidget.SliderItem("", "", null, url, ppath,
					getOpenGalleryClickListener(photos, slidePhotos[i].guid)))
		}
		if (sliderPhotos.isNotEmpty()) {
			W.slideWidget(sliderPhotos).apply {
				paddingTopPx = Defaults.paddingTop
				paddingBottomPx = Defaults.paddingBottom
				heightPx = 100.dp
				cornerRadiusPx = 10f.dp
				spaceBetweenImagesPx = Defaults.paddingRight
			}.also {
				widgets.add(it)
			}
		}

		//ITEM WEB LINK
		item.url?.let { url ->
			if (url.isNotBlank() && !url.startsWith("piseckem://")) {
				W.basicButtonWidget().apply {
					//HARDCODED :(
					iconUrl = "assets://globe"
					textColor = this@DetailFragment.getSectionColor()
					typeFace = Typeface.BOLD
					tintColor = this@DetailFragment.getSectionColor()
					iconSize = 32.dp
					iconRightMargin = 8.dp
					title = appContext.getString(R.string.show_online_detail)
					// The click listener and the accessibility text are set only when a host
					// activity exists at build time.
					activity?.let { a ->
						setOnClickListener(View.OnClickListener {
							ChromeTabUtils.launch(url, getSectionColor(), a)
						})
						accessibilityClickText = getString(R.string.access_show_online)
					}

				}.also {
					widgets.add(it)
				}
			}
		}

		/**
		 * Only the first CUSTOM_LINK attribute is used. Its url goes to SchemeHandler first and,
		 * if not handled, opens in a Chrome tab with a null url replaced by "".
		 */
		item.attributes.firstOrNull { a -> a.type == AttributeType.CUSTOM_LINK.value }?.let { customLink ->
			//custom link cta
			val customLinkCTA = RoundedButtonWidget().apply {
				fillColor = context?.getETColor(R.color.colorPrimary)
                textColorRes = R.color.white
				heightPx = 50.dp
				widthPx = MATCH_PARENT
				roundRadiusPx = 30f.dp
				this.text = customLink.text ?: ""
				setOnClickListener(View.OnClickListener {
					navigator?.let { n ->
						val intent = SchemeHandler.parseUrl(customLink.url)
						if(!SchemeHandler.handleSpecials(intent, n))
							ChromeTabUtils.launch(customLink.url ?: "", getSectionColor(), appContext)
					}
				})
            }
            widgets.add(customLinkCTA)
        }

		//ITEM CONTACTS
		val attributeContacts = item.extractAttrs(
			AttributeType.CONTACT_EMAIL,
			AttributeType.CONTACT_PHONE,
		    AttributeType.CONTACT_WEB,
			AttributeType.CONTACT_DATOVA_SCHRANKA
		)
		/**
		 * Contacts come from two sources: typed attributes and the item's own contact list, where
		 * entries with empty values are dropped. The header check uses both, while the buttons
		 * themselves are added much further down.
		 */
		val contacts = item.contacts.filterNot { it.value.isNullOrEmpty() }
		var hasContacts = !(contacts.isEmpty() && attributeContacts.isEmpty())

		//POIS
		//only when we have attribute POIS pre-loaded in param
		if (poiItems != null && poiItems.isNotEmpty()){

			widgets.add(W.detailHeaderSeparatorWidget())
			val poiHeader = W.detailHeaderWidget(R.string.detail_header_pois)
			widgets.add(poiHeader)

			//generate CTAs for POIs
			poiItems.forEachIndexed { _, poiItem ->
				val poiWidget = ListItemWidgetPoi().apply {
					paddingRightPx = 8.dp
					paddingLeftPx = 8.dp
					paddingTopPx = 8.dp
					paddingBottomPx = 8.dp
					titleText = poiItem.title ?: appContext.getString(R.string.poi)
					// A POI with a thumbnail shows it. Otherwise its icon url is tinted with the
					// section color.
					poiItem.thumbnailPath?.let {
						iconUrl = it.value
					} ?: kotlin.run {
						icon = Icon(poiItem.iconUrl, getSectionColor())
					}
					iconTintColor = getSectionColor()
				}
				poiWidget.setOnClickListener(View.OnClickListener click@{
					activity?.let {
						navigator?.navigateToDetail(poiItem, sectionColor = getSectionColor())
					}
				})
				poiWidget.setAccessibilityClickText(getString(R.string.access_show_poi_detail))
				widgets.add(poiWidget)
			}
		}

		/**
		 * Each promo code with a value gets a button that opens PromoDialog in the child fragment
		 * manager.
		 */
		val promoAttributes = item.extractAttrs(AttributeType.PROMO_CODE)
		if (promoAttributes.isNotEmpty()) {
			widgets.add(W.detailHeaderSeparatorWidget())
			val promoHeader = W.detailHeaderWidget(R.string.detail_header_promo)
			widgets.add(promoHeader)
			//generate click widgets
			promoAttributes.forEach { attr ->
				attr.value?.also { promoCode ->
					W.basicButtonWidget().apply {
						textColor = R.color.gray_darker.EtColorRes()
						title = promoCode
						tintColor = getSectionColor()
						iconUrl = "assets://spoon"
						setOnClickListener(View.OnClickListener {
							//show dialog
							PromoDialog.newInstance(promoCode)
								.show(childFragmentManager, "promo_dialog")
						})
						accessibilityClickText = getString(R.string.access_show_poi_detail)
					}.also {
						widgets.add(it)
					}
				}
			}
		}

		/**
		 * PDF, online image and online file attachments share one section. A title falls back to a
		 * numbered label, for example "3" for the third attachment (index 2 + 1).
		 */
		val attachmentAttributes = item.extractAttrs(AttributeType.ATTACHMENT_PDF, AttributeType.ONLINE_IMAGE, AttributeType.FILE_ONLINE).takeIf { it.isNotEmpty() }
		if (attachmentAttributes != null){
			widgets.add(W.detailHeaderSeparatorWidget())
			widgets.add(W.detailHeaderWidget(R.string.detail_header_attachments))
			attachmentAttributes.forEachIndexed { index, attr ->
				val title = attr.text.notBlank() ?: appContext.getString(R.string.attachment_number_INT_ARG, index+1)
				//on click open PDF
				if (attr.type == AttributeType.ATTACHMENT_PDF.value) {
					widgets.add(W.detailButtonWidget(title, "assets://web", getSectionColor()){
						// The intent is started from the application context, which is why it
						// carries FLAG_ACTIVITY_NEW_TASK.
						IntentUtils.startSafe(appContext, Intent(Intent.ACTION_VIEW, Uri.parse(attr.url ?: ""))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
					})
				}
				else {
					widgets.add(W.detailButtonWidget(title, "assets://spoon", getSectionColor()){
						// An online image opens a gallery of all ONLINE_IMAGE attachments,
						// positioned on the tapped one. Any other file opens in a Chrome tab.
						if (attr.type == AttributeType.ONLINE_IMAGE.value) {
							//gallery of all online images among attachments
							val images = arrayListOf<PhotoPagerFragment.Photo>()
							attachmentAttributes.filter { it.type == AttributeType.ONLINE_IMAGE.value }.forEach { image ->
								images.add(PhotoPagerFragment.Photo().apply {
									id = image.guid
									url = image.url
								})
							}
							getOpenGalleryClickListener(images, attr.guid).onClick(null)
						}
						else {
							ChromeTabUtils.launch(attr.url ?: "", getSectionColor(), requireActivity())
						}
					})
				}

			}
		}

		//ITEM CONTACTS
		if (hasContacts) {
			// The contact header is added just before the contact buttons, so it appears after
			// attachments rather than at the place where hasContacts was computed.
			widgets.add(W.separatorWidget())
			widgets.add(W.detailHeaderWidget(appContext.getString(R.string.contact_information)))}
		attributeContacts.forEach { attr ->
			activity?.let { a ->
				if (attr.value.isNullOrBlank()) return@forEach

				// The accessibility text gets a "text. " prefix only when the text differs from
				// the value. Text "Reception" with value "123" gives "Reception. ". Text equal to
				// the value gives no prefix.
				val accesSepar = if (attr.text.isNullOrBlank() || attr.text == attr.value) "" else "${attr.text}. "
				// Each of the four contact attribute types maps to an icon, an action and
				// accessibility strings. Any other type throws.
				val button = when {
					attr.type == AttributeType.CONTACT_PHONE.value ->
						ContactButton("assets://phone", View.OnClickListener {
							widgets.startSafe(this@DetailFragment, IntentUtils.callPhoneNumber(attr.value!!))
						} , accesSepar + getString(R.string.access_phone_text, attr.value.spaceAfterChar()), R.string.access_phone_click)

					attr.type == AttributeType.CONTACT_EMAIL.value ->
						ContactButton("assets://email", View.OnClickListener {
							widgets.startSafe(this@DetailFragment, IntentUtils.sendEmail(attr.value))
						} , accesSepar + getString(R.string.access_email_text, attr.value), R.string.access_email_click)

					attr.type == AttributeType.CONTACT_WEB.value ->
						ContactButton("assets://spoon", View.OnClickListener {
							ChromeTabUtils.launch(attr.value!!, getSectionColor(), requireActivity())
						} , accesSepar + getString(R.string.access_www_text, attr.value), R.string.access_www_click)

					attr.type == AttributeType.CONTACT_DATOVA_SCHRANKA.value ->
						ContactButton("assets://email", View.OnClickListener {
							// A data-box contact is shared as plain text through a chooser instead
							// of being opened directly.
							val intent = Intent()
							intent.action = Intent.ACTION_SEND
							intent.type = "text/plain"
							intent.putExtra(Intent.EXTRA_TEXT, attr.value)
							startActivity(Intent.createChooser(intent, "Sdílet pomocí"))
						} , accesSepar + getString(R.string.access_datova_zprava_text, attr.value.spaceAfterChar()), R.string.access_datova_zprava_click)

					else ->
						throw UnsupportedOperationException()
				}


				//one button for each contact
				W.basicButtonWidget().apply {
					textColor = R.color.gray_darker.EtColorRes()
					//could contain text with address etc
					title = if(attr.text.isNullOrBlank()) attr.value!! else attr.text!!
					tintColor = getSectionColor()
					iconUrl = button.iconUrl
					setOnClickListener(button.click)
					accessibilityContentDescription = button.accessContentDescription
					accessibilityClickText = getString(button.accessClickTextRes)
				}.also {
					widgets.add(it)
				}

			}

		}
		/**
		 * Same button building as above for the item's own contacts. Blank values and unknown type
		 * codes add nothing.
		 */
		item.contacts.forEach { contact ->
			activity?.let { a ->
				if (contact.value.isNullOrBlank()) return@forEach

				val accesSepar = if (contact.title.isNullOrBlank() || contact.title == contact.value) "" else "${contact.title}. "
				// Contact type codes: 1 phone, 2 email, 3 web. Any other code is skipped.
				val button: ContactButton = when (contact.type) {
					1 -> ContactButton("assets://phone", View.OnClickListener {
						widgets.startSafe(this@DetailFragment, IntentUtils.callPhoneNumber(contact.value!!))
					}, accesSepar + getString(R.string.access_phone_text, contact.value.spaceAfterChar()), R.string.access_phone_click)

					2 -> ContactButton("assets://email", View.OnClickListener {
						widgets.startSafe(this@DetailFragment, IntentUtils.sendEmail(contact.value))
					}, accesSepar + getString(R.string.access_email_text, contact.value), R.string.access_email_click)

					3 -> ContactButton("assets://spoon", View.OnClickListener {
						ChromeTabUtils.launch(contact.value!!, getSectionColor(), requireActivity())
					}, accesSepar + getString(R.string.access_www_text, contact.value), R.string.access_www_click)
					else -> return@forEach
				}


				//one button for each contact
				W.basicButtonWidget().apply {
					textColor = R.color.gray_darker.EtColorRes()
					//could contain text with address etc
					title = if (contact.title.isNullOrBlank()) contact.value!! else contact.title!!
					tintColor = getSectionColor()
					iconUrl = button.iconUrl
					setOnClickListener(button.click)
					accessibilityContentDescription = button.accessContentDescription
					accessibilityClickText = getString(button.accessClickTextRes)
				}.also {
					widgets.add(it)
				}

			}
		}

		//ITEM BUSINESS CARD ATTRIBUTES
		//could be several, therefore we need to show all of them
		item.extractAttrs(AttributeType.BUSINESS_CARD).takeIf { it.isNotEmpty() }?.let {

			widgets.add(W.detailHeaderSeparatorWidget())
			val contactHeader = W.detailHeaderWidget(R.string.detail_header_contacts)
			widgets.add(contactHeader)

			// The comparator returns 1 when o1.guid is smaller, so the business cards come out in
			// descending guid order. Each card receives its position as index.
			it.sortedWith { o1, o2 -> (if (o1.guid < o2.guid) 1 else -1) }.forEachIndexed { index, attribute ->
				attribute.value?.let { guid ->
					W.businessCardWidget(guid, index = index.toLong())?.let {
						widgets.add(it)
					}
				}
			}
		}

		//defect request key attribute and its comment
		item.extractAttrs(AttributeType.DEFECT_COMMENT).takeIf { it.isNotEmpty() }?.let {
			widgets.add(W.detailHeaderSeparatorWidget())
			widgets.add(W.detailHeaderWidget(appContext.getString(R.string.comments)))

			// A comment widget is added only when the attribute has both a key in value and a
			// comment in text.
			it.forEach { defectComment ->
				defectComment.value?.let { key ->
					defectComment.text?.let { text ->
						widgets.add(W.detailCommentWidget(key, text))
					}
				}
			}

		}

		//rating widget
		if (item.extractAttrs(AttributeType.RATING).isNotEmpty()) {
			//ET_GUID_STRING
			val ratingGuids = item.extractAttrs(AttributeType.ET_GUID_STRING)

			// The rating section needs a RATING attribute and at least one ET_GUID_STRING
			// attribute. Each guid with a value adds a header, a rating widget, a rate button, a
			// comments header and a commentary list.
			if (ratingGuids.isNotEmpty()) {
				widgets.add(W.detailHeaderSeparatorWidget())

				ratingGuids.forEachIndexed { index, ratingGuid ->
					ratingGuid.value?.let {
						val header = W.detailHeaderWidget(appContext.getString(R.string.rating)).apply {
							paddingBottomPx = 0.dp
						}
						widgets.add(header)
						//rating
						val ratingWidget = W.ratingWidget(it)
						widgets.add(ratingWidget)

						//pre-load
						val ratingCommentaryWidget = RatingCommentaryWidget().apply {
							guid = ratingGuid.value
						}
						//rate cta
						val rateButton = RoundedButtonWidget().apply {
							fillColor = context?.getETColor(R.color.colorPrimary)
                            textColorRes = R.color.white
							heightPx = 50.dp
							widthPx = MATCH_PARENT
							roundRadiusPx = 30f.dp
							paddingBottomPx = 24.dp
							this.text = appContext.getString(R.string.rate)
							// A signed-out user is offered the profile screen. A signed-in user
							// opens the rating dialog, whose refresh reloads both the rating and
							// the commentary for this guid.
							setOnClickListener(View.OnClickListener {
								//check if is authorized
								if (!FirebaseAuthUtils.isAuthorized()) {
									context?.showYesNoDialog(
										getString(R.string.no_authorized_title),
										appContext.getString(R.string.no_authorized_text_rating),
										{ _, _ ->
											navigator?.navigate(ProfileFragmentEmailNotVerified())
										}
									)
								} else {
									ratingGuid.value?.let { ratingId ->
										navigator?.navigateToRatingDialogFragment(ratingId, object : IRefreshDelegate{
											override fun refresh() {
												ratingWidget.reload()
												ratingCommentaryWidget.reload()
											}
										})
									}
								}
							})
                        }
                        widgets.add(rateButton)
						//commentary
						val commentsHeader = W.detailHeaderWidget(appContext.getString(R.string.comments)).apply {
							paddingBottomPx = 0.dp
						}
						widgets.add(commentsHeader)
						widgets.add(ratingCommentaryWidget)
                    }
				}
			}
		}

		//Platby
		val qrAttribute = item.extractAttrs(AttributeType.QR_CODE)
		//DMS Platba
		val smsAttribute = item.extractAttrs(AttributeType.SMS_PAYMENT)
		//header
		if (smsAttribute.isNotEmpty() || qrAttribute.isNotEmpty()){
			// A single "Platby" header is added when QR payments, SMS payments or both exist.
			val header = W.detailHeaderWidget("Platby").apply {
				paddingBottomPx = 0.dp
			}
			widgets.add(header)
		}

		if (qrAttribute.isNotEmpty()) {
			//make a button
			qrAttribute.forEach { attri ->
				W.basicButtonWidget().apply {
					iconUrl = "assets://penize"
					tintColor = getSectionColor()
					title = attri.text ?: "QR platba"
					textColor = R.color.gray_darker.EtColorRes()
					accessibilityClickText = getString(R.string.access_qr_pay)
					setOnClickListener(View.OnClickListener {
						//get payment info from json
						val payment = TypeConvertors().paymentFromJson(attri.value)
						navigator?.navigate(QrCodeFragment.newInstance(payment, null))
					})
				}.also {
					widgets.add(it)
				}
			}
		}

		//DMS Platba
		if (smsAttribute.isNotEmpty()) {
			smsAttribute.forEach { attribute ->
				val smsInfo = TypeConvertors().smsFromJson(attribute.value)
				smsInfo?.also {
					W.basicButtonWidget().apply {
						iconUrl = "assets://penize"
						tintColor = getSectionColor()
						title = attribute.text ?: "DMS platba"
						textColor = R.color.gray_darker.EtColorRes()
						accessibilityClickText = getString(R.string.access_qr_pay)
						setOnClickListener(View.OnClickListener { buttonWidget ->
							startActivity(IntentUtils.sendSms(it.text ?: "", it.phone ?: ""))
						})
					}.also {
						widgets.add(it)
					}
				}
			}
		}

		//container object like type...
		val mapAttributes = item.extractAttrs(AttributeType.MAP_CONTAINER)
		if (mapAttributes != null) {
			// Each MAP_CONTAINER attribute adds a separator, a header and a widget with the
			// container types parsed from its value, where a null value becomes "".
			mapAttributes.forEach { attr ->
				val containerTypes = MapUtils.getContainersTypeFromStringValue(attr.value ?: "")
				widgets.add(W.separatorWidget())
				val header = W.detailHeaderWidget(R.string.container_types).apply {
					paddingBottomPx = 0
				}
				widgets.add(header)
				val containerWidget = ContainerWidget().apply {
					this.containerTypes = containerTypes
				}
				widgets.add(containerWidget)

			}
		}

		//refresh all at once after binding all widgets
		w.adapter?.updateData(widgets)

		/**
		 * Hides the loading indicator shown in onViewCreated. Event buttons from the coroutine can
		 * still be inserted after this.
		 */
		w.hideLoading()

		/**
		 * The item is recorded as opened only when IconStateType.openable2 accepts its icon url.
		 */
		if (IconStateType.openable2(item.iconUrl))
			CityguidePrefs.itemOpened(item.guid)
	}

	/**
	 * Picks the data source for logic. A passed item with guid -1 is rendered as it is. A passed
	 * item with another guid publishes that guid and renders either at once or whenever POI items
	 * arrive. Without an item, the guid is loaded through the eager item LiveData.
	 */
	override fun showData() {

		val item = arguments?.getSerializable(ITEM_FULL) as? ItemFull
		if (item != null && item.guid == -1L) {
			logic(item)
		}
		else if (item?.guid != null && item.guid != -1L) {
			//send to subscriber
			viewModel.getItemGuid().postValue(item.guid)
			//POI Items
			val poisPlainValue = item.extractAttrs(AttributeType.POIS).firstOrNull()?.value
			// The POIS value is a comma-separated list that is trimmed piece by piece. "12, 15"
			// becomes ["12", "15"]. Without such a list, the item is rendered at once without
			// POIs.
			val poiItemStrings = poisPlainValue?.split(",")?.map { it.trim() }
			if (poiItemStrings.isNullOrEmpty()) {
				logic(item)
				return
			}
			viewModel.getItemPoisUrls().postValue(poiItemStrings)
			// logic runs again on every POI emission and rebuilds the whole list each time.
			viewModel.getItemPois().observe(this, Observer {
				logic(item, it)
			})
		}
		else {
			// getLong gives 0 when the key is missing, so guid is null only when there are no
			// arguments at all.
			val guid = arguments?.getLong(ITEM_GUID)
			guid?.let {
				//send to subscriber
				viewModel.getItemGuid().postValue(guid)
				//verify values, if empty, stop, fetch otherwise
				viewModel.getItemEager().observe(this, Observer { item ->
					if (item == null) {
						Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
						activity?.onBackPressed()
						return@Observer
					}
					val poisPlainValueFromItem = item.extractAttrs(AttributeType.POIS).firstOrNull()?.value
					val poiItemStringsFromItem = poisPlainValueFromItem?.split(",")?.map { it.trim() }
					if (poiItemStringsFromItem.isNullOrEmpty()) {
						logic(item)
						return@Observer
					}
					viewModel.getItemPoisUrls().postValue(poiItemStringsFromItem)
					// The eager item can be emitted more than once. Removing the previous POI
					// observers keeps a single one, so logic does not run several times per POI
					// emission.
					viewModel.getItemPois().removeObservers(this)
					viewModel.getItemPois().observe(this, Observer {
						logic(item, it)
					})

				})
			} ?: kotlin.run {
				// Reached without arguments. The screen shows the unavailable toast and goes back.
				Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
				activity?.onBackPressed()
			}
		}
	}

	/**
	 * Opens the section map with just this item, using the section color. It is open so that
	 * subclasses can replace the map target.
	 */
	open fun showMap(title: String, item: ItemFull) {
		navigator?.navigateToSectionMapFragment(arrayListOf(item), title = title, mapColor = getSectionColor())
	}

	/**
	 * Route variant: the GPX path plus the POI items, or an empty list when there are no POIs.
	 */
	private fun showMap(title: String, path: String?, pois: ArrayList<ItemFull>?) {
		navigator?.navigateToSectionMapFragment(pois ?: arrayListOf(), title = title, mapColor = getSectionColor(), path = path)
	}

	/**
	 * Section-colored call-to-action with a grey stroke. A radius of 23dp on a 46dp height rounds
	 * the ends fully. The accessibility text defaults to "".
	 */
	private fun getRoundedCTA(textCTA: String, onCLick: View.OnClickListener, accessibilityText : String = "") = RoundedButtonWidget().apply {
		accessibilityClickText = accessibilityText
		setOnClickListener(onCLick)
		text = textCTA
		heightPx = 46.dp
		roundRadiusPx = 23f.dp
		widthPx = MATCH_PARENT
		strokeWidthPx = 1.dp
		fillColor = getSectionColor()
		textColorRes = R.color.white
		strokeColorRes = R.color.gray
		typeface = Typeface.NORMAL
	}

	/**
	 * Only delegates to the base class.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
	}

}
