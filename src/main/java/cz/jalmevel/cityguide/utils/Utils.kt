package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.annotation.DimenRes
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.getRC
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.appContext
import com.google.firebase.auth.FirebaseAuth
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

data class EditorItem(val id: Long?, val creator: String?, val title: String?) : Serializable

fun ItemFull.extractAttrs(vararg types: AttributeType): List<Attribute> =
    attributes.filter { a -> types.any { it.value == a.type } }

fun SectionBrief.extractCategories(): List<String> =
    categories?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

fun etDimen(@DimenRes res: Int): Float? = appContext.resources.getDimension(res)

object CityguidePrefs {
    private val prefs get() = appContext.getSharedPreferences("cityguide", Context.MODE_PRIVATE)

    var tutorialShown: Boolean
        get() = prefs.getBoolean("tutorialShown", false)
        set(value) = prefs.edit().putBoolean("tutorialShown", value).apply()

    fun getFavoriteItems(): Set<Long> = prefs.getStringSet("favorites", emptySet())!!.map { it.toLong() }.toSet()
    fun addFavoriteItem(guid: Long) = putFavorites(getFavoriteItems() + guid)
    fun removeFavoriteItem(guid: Long) = putFavorites(getFavoriteItems() - guid)
    private fun putFavorites(guids: Set<Long>) = prefs.edit().putStringSet("favorites", guids.map { it.toString() }.toSet()).apply()

    fun getMplaCard(): String? = prefs.getString("mplaCard", null)

    fun itemOpened(guid: Long) = prefs.edit().putBoolean("opened_$guid", true).apply()

    fun isTopicEnabled(topic: String) = prefs.getBoolean("topic_$topic", false)
    fun setTopicEnabled(topic: String, enabled: Boolean) = prefs.edit().putBoolean("topic_$topic", enabled).apply()

    fun deviceId(): String = prefs.getString("deviceId", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).apply() }
}

object OneSignalUtils {
    fun getId(): String = CityguidePrefs.deviceId()
}

object FirebaseAuthUtils {
    fun isAuthorized() = FirebaseAuth.getInstance().currentUser != null
}

object IconStateType {
    /** An icon whose url asks for the openable state (`state=openable`) changes once the item has been opened. */
    fun openable2(iconUrl: String?): Boolean = iconUrl?.let { Uri.parse(it).getQueryParameter("state") } == "openable"
}

object MapUtils {
    private val names = mapOf("paper" to "Papír", "plastic" to "Plast", "glass" to "Sklo", "bio" to "Bioodpad", "mixed" to "Směsný odpad")

    fun getContainersTypeFromStringValue(value: String): List<String> =
        value.split(",").map { it.trim() }.filter { it.isNotEmpty() }.map { names[it] ?: it }
}

object CityguideDateUtils {
    private val input = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

    fun getFormattedDate(date: String): String =
        runCatching { SimpleDateFormat("d. M. yyyy H:mm", Locale("cs")).format(input.parse(date)!!) }.getOrDefault(date)

    /** An insert into the calendar with the item's title and place, or null when the date can't be read. */
    fun addToCalIntent(item: ItemFull, date: String): Intent? = runCatching { input.parse(date)!!.time }.getOrNull()?.let {
        Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, item.title)
            .putExtra(CalendarContract.Events.EVENT_LOCATION, item.place)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it)
    }
}

object DeepLinkHandler {
    fun shareItem(activity: FragmentActivity, item: ItemFull, done: () -> Unit) {
        val link = Uri.parse(getRC().dynamicLink.url ?: "").buildUpon().appendQueryParameter("guid", item.guid.toString()).build()
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title).putExtra(Intent.EXTRA_TEXT, link.toString())
        activity.startActivity(Intent.createChooser(intent, item.title))
        done()
    }
}
