/*
 * Declares the Room schema and its queries, and writes imported content to it. StackUrl rows track
 * which content stacks are known and which are already stored, ConfigValue rows hold key/value
 * settings, and SectionBrief and ItemFull hold the content. The LiveData queries re-emit whenever
 * their tables change. saveImported is the single writer of imported data.
 */
package cz.jalmevel.cityguide

import androidx.lifecycle.LiveData
import androidx.room.*
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.ImportedData

@Entity
data class StackUrl(@PrimaryKey val url: String, val imported: Boolean = false)

@Entity
data class ConfigValue(@PrimaryKey val key: String, val value: String)

@Dao
interface ControlDao {
    @Query("SELECT url FROM StackUrl WHERE imported = 0")
    fun getNewStackUrls(): List<String>

    /**
     * IGNORE keeps existing rows as they are, so a url already marked imported is not reset to
     * false when another stack lists it again.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertStackUrls(urls: List<StackUrl>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertStackUrl(url: StackUrl)

    @Query("SELECT * FROM ConfigValue")
    fun configValues(): List<ConfigValue>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertConfigValues(values: List<ConfigValue>)

    /**
     * Emits null when no updateContentUrl row exists, and emits again after each config write.
     */
    @Query("SELECT value FROM ConfigValue WHERE `key` = 'updateContentUrl'")
    fun getUpdateContentUrl(): LiveData<String?>
}

@Dao
interface SectionDao {
    @Query("SELECT * FROM SectionBrief WHERE guid = :guid")
    fun loadBriefByGuid(guid: Long): LiveData<SectionBrief?>

    @Query("SELECT * FROM SectionBrief ORDER BY guid")
    fun loadAll(): LiveData<List<SectionBrief>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(sections: List<SectionBrief>)
}

@Dao
interface ItemDao {
    @Query("SELECT * FROM ItemFull WHERE guid = :guid")
    fun loadByGuid(guid: Long): LiveData<ItemFull?>

    /**
     * The same query as loadByGuid, but answered at once on the calling thread instead of as
     * LiveData.
     */
    @Query("SELECT * FROM ItemFull WHERE guid = :guid")
    fun getByGuid(guid: Long): ItemFull?

    @Query("SELECT * FROM ItemFull WHERE guid IN (:guids)")
    fun loadByGuids(guids: List<Long>): LiveData<List<ItemFull>>

    @Query("SELECT * FROM ItemFull WHERE sectionGuid = :sectionGuid ORDER BY guid")
    fun loadBySection(sectionGuid: Long): LiveData<List<ItemFull>>

    /**
     * REPLACE overwrites an item with the same guid, so re-importing updates items in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(items: List<ItemFull>)
}

@Database(entities = [ItemFull::class, SectionBrief::class, StackUrl::class, ConfigValue::class], version = 1, exportSchema = false)
@TypeConverters(TypeConvertors::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun controlDao(): ControlDao
    abstract fun sectionDao(): SectionDao
    abstract fun itemDao(): ItemDao
}

/** Writes what importSync returned in one transaction; a saved stack is not offered again. */
fun saveImported(stacks: List<ImportedData>) = DB.runInTransaction {
    // Runs inside one transaction, so a failing insert rolls back every stack in the list, not
    // only the current one.
    stacks.forEach { data ->
        DB.sectionDao().insert(data.sections)
        DB.itemDao().insert(data.items)
        // REPLACE means a key given by a later stack overwrites the same key from an earlier one.
        DB.controlDao().insertConfigValues(data.config.map { ConfigValue(it.key, it.value) })
        DB.controlDao().insertStackUrls(data.stackUrls.map { StackUrl(it) })
        // This stack's own url comes last and uses REPLACE, so it ends up imported even if step
        // 109 of this or an earlier stack had just inserted it as not imported.
        DB.controlDao().insertStackUrl(StackUrl(data.url, imported = true))
    }
}
