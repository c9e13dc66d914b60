/*
 * Lets Room store lists and objects as JSON text columns, using one Gson instance for both
 * directions.
 */
package cz.jalmevel.cityguide

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cz.jalmevel.cityguide.model.*
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.Path
import cz.jalmevel.cityguide.utils.EditorItem

class TypeConvertors {
    private val gson = Gson()

    /**
     * The reified TypeToken keeps the element type, so List<Attribute> reads back as Attribute
     * objects rather than generic maps; a null column gives null.
     */
    private inline fun <reified T> fromJson(json: String?): T? = json?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

    /**
     * Gson writes a null value as the text null, which reads back as null through fromJson.
     */
    @TypeConverter fun toJson(value: List<String>?): String? = gson.toJson(value)
    @TypeConverter fun stringsFromJson(json: String?): List<String>? = fromJson(json)
    @TypeConverter fun attributesToJson(value: List<Attribute>?): String? = gson.toJson(value)
    @TypeConverter fun attributesFromJson(json: String?): List<Attribute>? = fromJson(json)
    @TypeConverter fun contactsToJson(value: List<Contact>?): String? = gson.toJson(value)
    @TypeConverter fun contactsFromJson(json: String?): List<Contact>? = fromJson(json)
    @TypeConverter fun pathToJson(value: Path?): String? = gson.toJson(value)
    @TypeConverter fun pathFromJson(json: String?): Path? = fromJson(json)
    @TypeConverter fun editorItemToJson(value: EditorItem?): String? = gson.toJson(value)
    @TypeConverter fun editorItemFromJson(json: String?): EditorItem? = fromJson(json)
    @TypeConverter fun sectionToJson(value: SectionBrief?): String? = gson.toJson(value)
    @TypeConverter fun sectionFromJson(json: String?): SectionBrief? = fromJson(json)

    fun containerProgressFromJson(json: String?): ContainerProgress? = fromJson(json)
    fun paymentFromJson(json: String?): Payment? = fromJson(json)
    fun smsFromJson(json: String?): SmsPayment? = fromJson(json)
}
