package cz.jalmevel.cityguide

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path

/** Starts the app as a user would: the preparator stub, then MainActivity with launch extras. */
object Launcher {
    val server: HttpServer by lazy { PreparatorServer.start(0, Path.of("stubs/data")) }
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    /** A synchronous in-memory database, so that LiveData answers within one [settle]. */
    fun useTestDatabase() {
        App.database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().setQueryExecutor { it.run() }.build()
    }

    fun launch(extras: Map<String, Any> = emptyMap(), preparatorUrl: String = "$baseUrl/database.xml"): MainActivity {
        c.preparatorUrl = preparatorUrl
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        extras.forEach { (key, value) ->
            when (value) {
                is Long -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        repeat(200) {
            settle(1)
            if (activity.supportFragmentManager.findFragmentById(R.id.container) != null) return activity.also { settle() }
            Thread.sleep(50)
        }
        error("the app did not get past the import")
    }

    /** Lets background work (network, database) finish and runs what it posted to the main thread. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
