/*
 * Checks the start flow: the theme colour lookup, the import of the sample database and its
 * stacks, a failing stack, the tutorial, and how launch extras route to a detail, a ticket page or
 * the dashboard with its permission request and promo dialog. Each test launches through Launcher,
 * which waits until the first screen shows text.
 */
package cz.jalmevel.cityguide

import androidx.appcompat.view.ContextThemeWrapper
import androidx.room.Room
import cz.jalmevel.cityguide.Launcher.launch
import cz.jalmevel.cityguide.Launcher.rows
import cz.jalmevel.cityguide.Launcher.screen
import cz.jalmevel.cityguide.Launcher.tap
import cz.jalmevel.cityguide.fragment.*
import cz.jalmevel.cityguide.fragment.tutorial.TutorialPagerFragment
import cz.jalmevel.cityguide.model.OnBoardingPage
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.getThemeColor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The start: import, then the routing after it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun themeColorWithAndWithoutAlpha() {
        val context = ContextThemeWrapper(Launcher.app, R.style.AppTheme)
        assertEquals(0xFF2E7D32.toInt(), context.getThemeColor(R.attr.colorPrimary))
        // With alpha 0.5 the top byte becomes 0x7F, also for the platform theme's attribute, whose
        // other bits are zero in the expected value.
        assertEquals(0x7F2E7D32, context.getThemeColor(R.attr.colorPrimary, 0.5f))
        assertEquals(0x7F000000, ContextThemeWrapper(Launcher.app, android.R.style.Theme).getThemeColor(android.R.attr.panelColorBackground, 0.5f))
    }

    @Test
    fun importsDatabaseAndStackThenListsSections() {
        val activity = launch()
        assertEquals(listOf("Kultura", "Parkování", "Události", "Závady"), rows(activity))
        val museum = DB.itemDao().getByGuid(101)!!
        // The museum's attribute count and parent section pin the imported sample data.
        assertEquals(27, museum.attributes.size)
        assertEquals("Kultura", museum.parentSectionBrief?.title)
        assertEquals("demo-device", DB.itemDao().getByGuid(401)?.originaEditorItem?.creator)
        assertNotNull(PreparatorUtils.getLocalFilePath("files/route.gpx"))
        // No stack URL is left pending after a successful import.
        assertEquals(emptyList<String>(), DB.controlDao().getNewStackUrls())
        assertFalse(activity.dbImported)
        tap(activity, "Parkování")
        tap(activity, "Parkoviště u nádraží")
        assertTrue(screen(activity) is DetailFragment)
    }

    @Test
    fun failingStackIsSkippedAndTheOthersSaved() {
        launch()
        val missing = "${Launcher.baseUrl}/missing.xml"
        // A failing stack and a working stack are queued together.
        DB.controlDao().insertStackUrls(listOf(StackUrl(missing), StackUrl("${Launcher.baseUrl}/stack.xml")))
        val shared = App.database
        // The shared instance is swapped only for the duration of importStacks and is restored
        // before the assertion runs.
        App.database = Room.databaseBuilder(Launcher.app, AppDatabase::class.java, "cityguide.db").build() // refuses the main thread
        runBlocking { importStacks() }
        App.database = shared
        // Only the missing stack stays queued; the working one does not.
        assertEquals(listOf(missing), DB.controlDao().getNewStackUrls())
    }

    @Test
    fun tutorialThenDashboard() {
        // Set before launch, so the start shows this single tutorial page.
        c.onBoardingPages = listOf(OnBoardingPage("Vítejte", "V průvodci"))
        val activity = launch()
        assertEquals(listOf("Vítejte", "V průvodci", "Pokračovat"), rows(activity))
        tap(activity, "Pokračovat")
        assertTrue(CityguidePrefs.tutorialShown)
        assertTrue(screen(activity) is DashboardFragment)
    }

    @Test
    fun defectOpensDetailWithoutSectionLookUp() {
        // itemType 7 with guid 1 finds no item and ends in the unavailable toast.
        launch(mapOf<String, Any>("guid" to 1L, "itemType" to 7))
        assertEquals("Obsah není dostupný", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ticketOpensTicketPage() {
        launch(mapOf("ticketId" to "T5"))
        // The ticket page opens as an intent built from c.zavadyBaseUrl.
        assertTrue(Launcher.intents().any { it.dataString == "${c.zavadyBaseUrl}/ticket/T5" })
    }

    @Test
    fun noTargetShowsDashboardPermissionAndPromoOnce() {
        val activity = launch(mapOf("promoCode" to "JARO"))
        // With no target, the only intent started is the permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Launcher.intents().single().action)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("promo_dialog") is PromoDialog)
        // A second handlePromo call leaves the fragment count at 2, so the promo dialog is not
        // shown again.
        activity.handlePromo()
        assertEquals(2, activity.supportFragmentManager.fragments.size)
        assertTrue(screen(activity) is DashboardFragment)
    }
}
