/*
 * Starts the stub preparator server once per JVM on a free port, then launches MainActivity
 * against it and polls until the shown fragment has text. The other helpers read the screen as
 * visible views and texts, tap by text, pump the main looper and drain started intents. Tests call
 * them after launch.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path

/** Starts the preparator stub, then MainActivity with launch extras. */
object Launcher {
    /**
     * Port 0 lets the system pick a free port, and lazy means the first baseUrl use starts the
     * server.
     */
    val server by lazy { PreparatorServer.start(0, Path.of("stubs/data")) }
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val app get() = RuntimeEnvironment.getApplication()

    fun launch(extras: Map<String, Any> = emptyMap(), preparatorUrl: String = "$baseUrl/database.xml"): MainActivity {
        c.preparatorUrl = preparatorUrl
        val intent = Intent(app, MainActivity::class.java)
        // Long and Int extras keep their types; any other value is put as its string form.
        extras.forEach { (key, value) -> if (value is Long) intent.putExtra(key, value) else if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, "$value") }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs up to 200 single-round settles of at least 30 ms each, so it waits about 6 s before
        // giving up; the first screen with text then gets a full settle.
        repeat(200) {
            settle(1)
            if (screen(activity)?.view?.let { texts(it) }?.isNotEmpty() == true) return activity.also { settle() }
        }
        error("the app did not get past the import")
    }

    /** Lets background work finish and runs what it posted to the main thread. */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives background threads time to post their results, and the second idle runs
        // them.
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** The shown views under [view], in order. */
    fun views(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Blank texts are dropped, so spacer TextViews do not appear as rows.
     */
    fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun rows(activity: MainActivity) = texts(screen(activity)!!.requireView())

    /** Taps the row that shows [text] on the screen, or in [root]. */
    fun tap(activity: MainActivity, text: String, root: View = activity.window.decorView) {
        var view = views(root).firstOrNull { it is TextView && it.text.toString() == text } ?: error("no '$text' in ${texts(root)}")
        // Climbs from the matched text to its nearest clickable ancestor, which receives the
        // click.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        settle()
    }

    /** The activities started since the last call, the latest first. */
    fun intents() = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
