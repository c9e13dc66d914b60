package cz.jalmevel.cityguide

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): MainActivity against the preparator stub, or -Durl=..., with the launch
 * extras -Dguid, -DitemType, -DticketId, -DsurveyId, -DlaunchUrl, -DpromoCode. Prints the screen, saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val extras = listOf("guid", "itemType", "ticketId", "surveyId", "launchUrl", "promoCode").mapNotNull { key ->
            System.getProperty(key)?.let { value ->
                (if (key == "launchUrl") "url" else key) to when (key) { "guid" -> value.toLong(); "itemType" -> value.toInt(); else -> value }
            }
        }.toMap()
        val activity = Launcher.launch(extras, System.getProperty("url") ?: "${Launcher.baseUrl}/database.xml")
        Launcher.settle(30)
        println("Screen: " + activity.supportFragmentManager.findFragmentById(R.id.container)?.javaClass?.simpleName)
        println("Toolbar: " + (activity.supportActionBar?.title ?: ""))
        Launcher.texts(activity.window.decorView).forEach { println("  | $it") }
        activity.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().forEach {
            println("Dialog: " + Launcher.texts(it.dialog!!.window!!.decorView).joinToString(" | "))
        }
        shadowOf(activity).nextStartedActivity?.let { println("Opened: ${it.action} ${it.data ?: ""}") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
