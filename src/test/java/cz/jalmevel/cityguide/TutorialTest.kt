/*
 * Launches with a single onboarding page and checks its layouts: an image with a title, a title
 * alone, and notification switches whose choices persist across launches. It also checks the
 * message shown when the notification topics fail to load.
 */
package cz.jalmevel.cityguide

import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import cz.jalmevel.cityguide.Launcher.launch
import cz.jalmevel.cityguide.Launcher.rows
import cz.jalmevel.cityguide.Launcher.screen
import cz.jalmevel.cityguide.Launcher.tap
import cz.jalmevel.cityguide.Launcher.views
import cz.jalmevel.cityguide.model.OnBoardingPage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TutorialFragment pages, shown by MainActivity's tutorial. */
@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private fun tutorial(page: OnBoardingPage, url: String = "${Launcher.baseUrl}/database.xml") =
        launch(preparatorUrl = url.also { c.onBoardingPages = listOf(page) })

    @Test
    fun imageAndTitleLayouts() {
        val image = tutorial(OnBoardingPage("Mapa", "Na mapě", "assets://map", accessibilityText = "Mapa města"))
        assertEquals(listOf("Mapa", "Na mapě", "Pokračovat"), rows(image))
        val view = views(screen(image)!!.requireView()).filterIsInstance<ImageView>().single()
        assertEquals("Mapa města", view.contentDescription)
        assertNotNull(view.drawable)
        assertEquals(listOf("Jen titulek", "Pokračovat"), rows(tutorial(OnBoardingPage("Jen titulek"))))
    }

    @Test
    fun notificationSwitchesKeptAndFailedLoadMessage() {
        val page = OnBoardingPage("Notifikace", "Vyberte témata", notification = true)
        val activity = tutorial(page)
        assertEquals(listOf("Notifikace", "Vyberte témata", "Kultura", "Doprava", "Pokračovat"), rows(activity))
        tap(activity, "Kultura")
        // A new launch shows the switch turned on by the tap and leaves the other one off.
        val again = views(screen(tutorial(page))!!.requireView()).filterIsInstance<SwitchCompat>()
        assertEquals(listOf(true, false), again.map { it.isChecked })
        // An unreachable preparator URL makes loading fail, and the third row becomes the failure
        // message.
        assertEquals("Nepodařilo se načíst notifikace, pro nastavení notifikací přejděte do sekce nastavení.",
            rows(tutorial(page, "http://127.0.0.1:9/database.xml"))[2])
    }
}
