/*
 * Robolectric tests that open DetailFragment through Launcher on the stubbed sample data. They
 * check the sections and their order, the intents and screens that rows open, sharing, favourites,
 * editing and deleting, and rating. Each test launches a fresh MainActivity with a guid extra and
 * drives it by tapping shown texts. The menu helper builds the options menu itself and performs an
 * item chosen by title, and dialogButton presses a button of the latest AlertDialog.
 */
package cz.jalmevel.cityguide

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import cz.jalmevel.cityguide.Launcher.intents
import cz.jalmevel.cityguide.Launcher.launch
import cz.jalmevel.cityguide.Launcher.rows
import cz.jalmevel.cityguide.Launcher.screen
import cz.jalmevel.cityguide.Launcher.settle
import cz.jalmevel.cityguide.Launcher.tap
import cz.jalmevel.cityguide.Launcher.views
import cz.jalmevel.cityguide.fragment.*
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_gallery.PhotoPagerFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** DetailFragment in MainActivity, on the sample data. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    /**
     * Read on each access, so values written by the app during a test are visible.
     */
    private val prefs get() = Launcher.app.getSharedPreferences("cityguide", Context.MODE_PRIVATE)

    private fun museum() = launch(mapOf("guid" to 101L))

    private fun menu(activity: MainActivity, title: String) = MenuBuilder(activity).run {
        screen(activity)!!.onCreateOptionsMenu(this, activity.menuInflater)
        // Items are matched by their shown title; first throws when no item has that title.
        performItemAction((0 until size()).map { getItem(it) }.first { it.title == title }, 0)
        settle()
    }

    /**
     * Works only when the latest dialog is an AlertDialog; settle then runs what the click posted.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick().also { settle() }

    @Test
    fun showsEverySectionInOrder() {
        val order = listOf("Městské muzeum", "297/330 obsazeno", "MPLA platba", "Papír 60 %", "20. 12. 2026 18:00", "Galerie", "Rezervovat",
            "Zobrazit na mapě", "O muzeu", "Otevírací doba", "Zobrazit online", "Vstupenky", "Místa", "Galerie Sladovna",
            "Parkoviště u nádraží", "Slevové kódy", "Přílohy", "Kontaktní informace", "Pokladna", "Informace", "Kontakty",
            "Odpověď úřadu\nDěkujeme, vstupné je nově levnější.", "Hodnocení", "Ohodnotit", "Platby", "Typy kontejnerů", "Papír, Sklo")
        val rows = rows(museum())
        // Filtering to the known texts and dropping repeats checks the relative order of the
        // sections without pinning every row, because distinct keeps each text's first occurrence.
        assertEquals(order, rows.filter { it in order }.distinct())
        // The event date must also appear after the about section, and plain text that is not
        // meant to show must be absent.
        assertTrue("20. 12. 2026 18:00" in rows.subList(rows.indexOf("O muzeu"), rows.size))
        assertFalse("Prostý text, který se neukáže." in rows)
        assertTrue(prefs.getBoolean("opened_101", false))
    }

    /**
     * Runs with native graphics because the last check expects a decoded bitmap in the detail's
     * first ImageView.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rulesOfTheSections() {
        val gallery = rows(launch(mapOf("guid" to 102L)))
        assertEquals(listOf("Galerie Sladovna", "Ve Sladovně 1", "Výstavy", "Aktuální výstavy pro děti."), gallery.take(4))
        val parking = launch(mapOf("guid" to 201L))
        // Arrow-only rows are filtered out, so the first four texts are the visible content.
        assertEquals(listOf("Parkoviště u nádraží", "12/120 volných míst", "Zobrazit na mapě",
            "Parkoviště je otevřené nonstop, více na https://parking.example."), rows(parking).filter { it != "›" }.take(4))
        tap(parking, "Zobrazit na mapě")
        assertEquals(1, (screen(parking)!!.view as MapView).overlays.size)
        launch(mapOf("guid" to 999L))
        assertEquals("Obsah není dostupný", ShadowToast.getTextOfLatestToast())
        val museum = launch()
        // With the local photo deleted, opening the museum through its section must still load an
        // image.
        PreparatorUtils.localFile("files/photo1.png").delete()
        tap(museum, "Kultura")
        tap(museum, "Městské muzeum")
        assertNotNull((views(screen(museum)!!.requireView()).filterIsInstance<ImageView>()[0].drawable as BitmapDrawable).bitmap)
    }

    @Test
    fun rowsOpenTheirApps() {
        val activity = museum()
        val expected = mapOf("Rezervovat" to "https://booking.example/muzeum", "DMS platba" to "smsto:87777",
            "20. 12. 2026 18:00" to "content://com.android.calendar/events", "Pokladna" to "tel:+420123456789",
            "muzeum@example.cz" to "mailto:muzeum@example.cz", "https://muzeum.example" to "https://muzeum.example",
            "Ceník" to "${Launcher.baseUrl}/files/cenik.pdf", "Leták" to "${Launcher.baseUrl}/files/letak.pdf",
            "Vstupenky" to "https://tickets.example/muzeum", "abc123x" to null)
        // Drains the intents left by the launch, so each tap below yields exactly one.
        intents()
        expected.forEach { (row, data) ->
            tap(activity, row)
            val intent = intents().single()
            // The row text serves as the assertion message, naming the row that opened the wrong
            // data.
            assertEquals(row, data, intent.dataString)
            // The last row has no data: it starts a chooser whose inner intent carries the row's
            // text as EXTRA_TEXT.
            if (data == null) assertEquals("abc123x", intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun rowsOpenTheirScreens() {
        val activity = museum()
        fun opens(row: String?, screen: Class<*>) {
            // A null row means tapping the first clickable ImageView on the detail.
            row?.let { tap(activity, it) } ?: views(screen(activity)!!.requireView()).first { it is ImageView && it.hasOnClickListeners() }.performClick()
            settle()
            assertEquals(screen, screen(activity)!!.javaClass)
            activity.onBackPressed()
            settle()
        }
        opens(null, PhotoPagerFragment::class.java)
        opens("Příloha 2", PhotoPagerFragment::class.java)
        // The promo dialog opened by this row is dismissed to uncover the detail.
        tap(activity, "MUZEUM10")
        (screen(activity)!!.childFragmentManager.findFragmentByTag("promo_dialog") as PromoDialog).dismiss()
        tap(activity, "QR platba vstupného")
        // The last shown view of the QR screen carries the payment string as its content
        // description.
        assertEquals("SPD*1.0*ACC:123456789/0800*AM:100*CC:CZK*MSG:Vstupne", views(screen(activity)!!.requireView()).last().contentDescription)
        activity.onBackPressed()
        settle()
        // Without a card in preferences, the payment row leads to the profile screen; once
        // mplaCard is set, it opens the price list.
        opens("MPLA platba", ProfileFragmentEmailNotVerified::class.java)
        prefs.edit().putString("mplaCard", "card").commit()
        opens("MPLA platba", MplaPriceListFragment::class.java)
        tap(activity, "Zobrazit na mapě")
        // Polylines report their point count and any other overlay counts as 2. The expected list
        // therefore means a two-point line or a non-polyline, followed by a three-point line.
        assertEquals(listOf(2, 3), (screen(activity)!!.view as MapView).overlays.map { (it as? Polyline)?.actualPoints?.size ?: 2 })
        activity.onBackPressed()
        settle()
        tap(activity, "Galerie")
        assertEquals("Galerie Sladovna", rows(activity).first())
    }

    @Test
    fun shareWhenOnline() {
        val activity = museum()
        menu(activity, "Sdílet")
        // The share chooser is the first started intent, and its inner intent holds the share link
        // for guid 101.
        val chooser = intents().first().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${Launcher.baseUrl}/share?guid=101", chooser.getStringExtra(Intent.EXTRA_TEXT))
        // Removing the active network makes sharing show the offline toast instead.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        menu(activity, "Sdílet")
        assertEquals("Nejste připojeni k internetu", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun favouriteWithUndo() {
        val activity = museum()
        menu(activity, "Oblíbené")
        assertEquals(setOf(101L), CityguidePrefs.getFavoriteItems())
        tap(activity, "Zpět")
        assertEquals(emptySet<Long>(), CityguidePrefs.getFavoriteItems())
    }

    @Test
    fun editAndDeleteOwnItem() {
        // Set to the creator recorded on item 401 in the sample data, which is the item edited
        // below.
        prefs.edit().putString("deviceId", "demo-device").commit()
        val activity = launch(mapOf("guid" to 4L))
        tap(activity, "Nesvítí lampa")
        menu(activity, "Editovat")
        views(screen(activity)!!.requireView()).filterIsInstance<EditText>().single().setText("Nesvítí dvě lampy")
        tap(activity, "Uložit")
        // The save is checked against the stub server's items API rather than local state.
        assertTrue(URL("${Launcher.baseUrl}/api/items?guids=401").readText().contains("Nesvítí dvě lampy"))
        menu(activity, "Smazat")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Úspěšně smazáno", ShadowToast.getTextOfLatestToast())
        assertTrue(screen(activity) is SectionFragment)
        tap(activity, "Nesvítí lampa")
        // A second delete of the same item must end in the unknown-error toast.
        menu(activity, "Smazat")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Došlo k neznámé chybě"))
    }

    @Test
    fun rateWhenSignedIn() {
        val activity = museum()
        tap(activity, "Ohodnotit")
        // While signed out, confirming the rating dialog leads to the profile screen.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(screen(activity) is ProfileFragmentEmailNotVerified)
        activity.onBackPressed()
        settle()
        // With a signed-in user, the 4-star rating and its text must appear as the summary row and
        // a review row.
        FirebaseAuth.getInstance().currentUser = FirebaseUser()
        tap(activity, "Ohodnotit")
        val dialog = views(ShadowDialog.getLatestDialog().window!!.decorView)
        dialog.filterIsInstance<RatingBar>().single().rating = 4f
        dialog.filterIsInstance<EditText>().single().setText("Pěkné")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        settle()
        assertTrue(rows(activity).containsAll(listOf("★ 4.0 (1)", "★★★★ Pěkné")))
        // Reset so that later tests start signed out.
        FirebaseAuth.getInstance().currentUser = null
    }
}
