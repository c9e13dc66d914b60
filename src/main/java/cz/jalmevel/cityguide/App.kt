/*
 * Starts the app: App.onCreate sets appContext, plants a debug Timber tree, opens the Room
 * database and fills c, which getC and DB then hand to the rest of the code.
 */
package cz.jalmevel.cityguide

import android.app.Application
import androidx.room.Room
import cz.jalmevel.et_kutils.appContext
import timber.log.Timber

lateinit var c: cz.allavia.app.Config

@JvmName("config")
fun getC() = c

val DB: AppDatabase get() = App.database

class App : Application() {
    companion object {
        lateinit var database: AppDatabase
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        // The count check keeps a second debug tree from being planted if a tree already exists.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // DB works only after this line; reading it earlier throws, because database is lateinit.
        database = Room.databaseBuilder(this, AppDatabase::class.java, "cityguide.db").allowMainThreadQueries().build()
        c = cz.allavia.app.Config()
    }
}
