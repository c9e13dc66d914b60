/*
 * Reads launch extras from system properties and starts MainActivity through Launcher. It prints
 * the current fragment, the visible texts, any open dialogs and the started intents, then draws
 * the window into a PNG.
 */
package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.fragment.app.DialogFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (README): prints the screen and what it opened, saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // Only properties that are set become extras: guid is parsed as a Long, itemType as an
        // Int, and the rest stay strings; launchUrl is passed under the key url. A non-numeric
        // guid or itemType throws.
        val extras = listOf("guid", "itemType", "ticketId", "surveyId", "launchUrl", "promoCode").mapNotNull { key ->
            System.getProperty(key)?.let { (if (key == "launchUrl") "url" else key) to when (key) { "guid" -> it.toLong(); "itemType" -> it.toInt(); else -> it } }
        }.toMap()
        val activity = Launcher.launch(extras, System.getProperty("url") ?: "${Launcher.baseUrl}/database.xml")
        Launcher.settle(30)
        println("Screen: " + Launcher.screen(activity)?.javaClass?.simpleName)
        Launcher.texts(activity.window.decorView).forEach { println("  | $it") }
        activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().forEach {
            println("Dialog: " + Launcher.texts(it.dialog!!.window!!.decorView).joinToString(" | "))
        }
        Launcher.intents().forEach { println("Opened: ${it.action} ${it.dataString ?: ""}") }
        val root = activity.window.decorView
        // The window must already be laid out, because createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
