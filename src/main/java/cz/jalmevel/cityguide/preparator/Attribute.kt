package cz.jalmevel.cityguide.preparator

import java.io.Serializable

data class Path(val value: String) : Serializable

data class Attribute(
    val guid: Long,
    val type: Int,
    val value: String? = null,
    val text: String? = null,
    val url: String? = null,
    val path: Path? = null
) : Serializable

data class ItemBriefRequest(
    val parentGuid: Long?,
    val subItemGuidsToExclude: String?,
    val categoryIds: String?,
    val sectionId: Long?,
    val linear: Boolean,
    val itemGuids: String?,
    val dateFrom: String?,
    val dateTo: String?,
    val onlyFavorites: Boolean,
    val itemNameFilter: String?
)

class Rss(val items: List<cz.jalmevel.cityguide.model.ItemFull>?)

class ItemBriefResponse(val rss: Rss?)

class EditorErrorResponse(val errorCode: Int?, val message: String?)
