package cz.jalmevel.cityguide.preparator

import android.util.Xml
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.*
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.network.api.*
import kotlinx.coroutines.*
import okhttp3.*
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.io.StringReader
import java.net.URL
import kotlin.concurrent.thread

class ImportedData(
    val url: String,
    val sections: List<SectionBrief>,
    val items: List<ItemFull>,
    val stackUrls: List<String>,
    val config: Map<String, String>
)

class RatingComment(val stars: Int, val comment: String?)

class Rating(val average: Double, val count: Int, val comments: List<RatingComment>?)

/** The preparator server; all urls are resolved against c.preparatorUrl. */
class CityguideClient private constructor() {
    companion object {
        val instance = CityguideClient()
        fun getEditorInstance() = instance
    }

    private val http = OkHttpClient()
    private val gson = Gson()

    private fun url(path: String) = URL(URL(c.preparatorUrl), path).toString()

    private fun download(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use {
        if (!it.isSuccessful) throw IOException("HTTP ${it.code} $url")
        it.body!!.bytes()
    }

    /** Downloads and parses one database.xml, then the files that its attributes name by path. */
    fun importSync(url: String): ImportedData {
        val data = parse(url, String(download(url)))
        data.items.flatMap { item -> item.attributes.mapNotNull { it.path } + listOfNotNull(item.thumbnailPath) }.forEach { path ->
            PreparatorUtils.localFile(path.value).apply { parentFile?.mkdirs() }.writeBytes(download(URL(URL(url), path.value).toString()))
        }
        return data
    }

    private fun parse(url: String, xml: String): ImportedData {
        val parser = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        fun attr(name: String): String? = parser.getAttributeValue(null, name)
        val sections = mutableListOf<SectionBrief>()
        val items = mutableListOf<ItemFull>()
        val stacks = mutableListOf<String>()
        val config = mutableMapOf<String, String>()
        var section: SectionBrief? = null
        var item = ItemFull()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "item") items.add(item)
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "database" -> for (i in 0 until parser.attributeCount) config[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                "stack" -> stacks.add(URL(URL(url), attr("url")).toString())
                "section" -> section = SectionBrief(attr("guid")!!.toLong(), attr("title"), attr("color"), attr("categories")).also { sections.add(it) }
                "item" -> item = ItemFull(
                    guid = attr("guid")!!.toLong(), sectionGuid = section?.guid, title = attr("title"),
                    url = attr("url"), place = attr("place"), latitude = attr("latitude")?.toDouble(),
                    longitude = attr("longitude")?.toDouble(), iconUrl = attr("iconUrl"), dateRaw = attr("dateRaw"),
                    parentSectionBrief = section
                )
                "text" -> item.text = parser.nextText()
                "time" -> item.time = parser.nextText()
                "textHtml" -> item.textHtml = parser.nextText()
                "textBlocks" -> item.textBlocks = parser.nextText()
                "date" -> item.dates = item.dates + parser.nextText()
                "thumbnail" -> item.thumbnailPath = Path(attr("path")!!)
                "attribute" -> item.attributes = item.attributes + Attribute(
                    attr("guid")!!.toLong(), attr("type")!!.toInt(), attr("value"), attr("text"), attr("url"), attr("path")?.let { Path(it) })
                "contact" -> item.contacts = item.contacts + Contact(attr("type")!!.toInt(), attr("title"), attr("value"))
                "editor" -> item.originaEditorItem = EditorItem(attr("id")?.toLong(), attr("creator"), attr("title"))
            }
        }
        return ImportedData(url, sections, items, stacks, config)
    }

    private fun <T> call(request: Request, read: (String) -> T): ApiResponse<T> = try {
        http.newCall(request).execute().use {
            if (it.isSuccessful) ApiSuccessResponse(read(it.body!!.string())) else ApiErrorResponse("HTTP ${it.code}")
        }
    } catch (e: IOException) {
        ApiErrorResponse(e.message ?: e.toString())
    }

    private fun get(path: String, vararg query: Pair<String, Any?>) = Request.Builder().url(url(path).toHttpUrl().newBuilder().apply {
        query.forEach { (name, value) -> value?.let { addQueryParameter(name, it.toString()) } }
    }.build()).build()

    private fun post(path: String, vararg fields: Pair<String, Any?>) = Request.Builder().url(url(path)).post(FormBody.Builder().apply {
        fields.forEach { (name, value) -> value?.let { add(name, it.toString()) } }
    }.build()).build()

    private fun <T> liveCall(request: Request, read: (String) -> T): LiveData<ApiResponse<T>> =
        MutableLiveData<ApiResponse<T>>().also { live -> thread { live.postValue(call(request, read)) } }

    fun getItemBriefDeferred(request: ItemBriefRequest): Deferred<ApiResponse<ItemBriefResponse>> = CoroutineScope(Dispatchers.IO).async {
        call(get("api/items", "guids" to request.itemGuids, "sectionId" to request.sectionId)) { ItemBriefResponse(Rss(parse(url("api/items"), it).items)) }
    }

    fun deleteItem(id: Int, creator: String?): LiveData<ApiResponse<EditorErrorResponse>> =
        liveCall(post("api/editor/delete", "id" to id, "creator" to creator)) { gson.fromJson(it, EditorErrorResponse::class.java) }

    fun saveItem(item: EditorItem, category: String?): LiveData<ApiResponse<EditorErrorResponse>> =
        liveCall(post("api/editor/save", "id" to item.id, "creator" to item.creator, "title" to item.title, "category" to category)) {
            gson.fromJson(it, EditorErrorResponse::class.java)
        }

    fun getRating(ratingId: String): ApiResponse<Rating> = call(get("api/rating", "id" to ratingId)) { gson.fromJson(it, Rating::class.java) }

    fun sendRating(ratingId: String, stars: Int, comment: String?): ApiResponse<EditorErrorResponse> =
        call(post("api/rating", "id" to ratingId, "stars" to stars, "comment" to comment)) { gson.fromJson(it, EditorErrorResponse::class.java) }

    fun getNotificationConfig(): ApiResponse<NotifBody> = call(get("notifications.json")) { gson.fromJson(it, NotifBody::class.java) }
}
