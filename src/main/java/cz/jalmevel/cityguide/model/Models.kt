package cz.jalmevel.cityguide.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import cz.jalmevel.cityguide.preparatorHost
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Path
import cz.jalmevel.cityguide.utils.EditorItem
import java.io.Serializable

@Entity
data class ItemFull(
    @PrimaryKey var guid: Long = 0,
    var sectionGuid: Long? = null,
    var title: String? = null,
    var text: String? = null,
    var textHtml: String? = null,
    var textBlocks: String? = null,
    var time: String? = null,
    var url: String? = null,
    var place: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var iconUrl: String? = null,
    var thumbnailPath: Path? = null,
    var dateRaw: String? = null,
    var dates: List<String> = emptyList(),
    var attributes: List<Attribute> = emptyList(),
    var contacts: List<Contact> = emptyList(),
    var originaEditorItem: EditorItem? = null,
    var parentSectionBrief: SectionBrief? = null
) : Serializable {
    /** Makes root-relative attribute urls absolute against the preparator's host. */
    fun fixMediaUrlPrefix(): ItemFull {
        attributes = attributes.map { if (it.url?.startsWith("/") == true) it.copy(url = preparatorHost() + it.url) else it }
        return this
    }
}

@Entity
data class SectionBrief(
    @PrimaryKey var guid: Long = 0,
    var title: String? = null,
    var color: String? = null,
    var categories: String? = null
) : Serializable

/** type 1 phone, 2 email, 3 web */
data class Contact(val type: Int, val title: String?, val value: String?) : Serializable

class Dashboard

data class OnBoardingPage(
    val title: String? = null,
    val text: String? = null,
    val imageResName: String? = null,
    val notification: Boolean = false,
    val accessibilityText: String? = null
)

data class NotifTopic(val id: String, val title: String)

data class NotifBody(val topics: List<NotifTopic> = emptyList())

data class ContainerProgress(val title: String?, val percent: Int?)

data class Payment(val account: String?, val amount: String?, val message: String?) : Serializable

data class SmsPayment(val text: String?, val phone: String?)
