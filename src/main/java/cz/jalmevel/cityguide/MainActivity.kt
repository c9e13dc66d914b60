/*
 * The single activity: onCreate shows a spinner, imports content on a worker thread, then routes
 * to the first screen on the UI thread. Screens are fragments swapped in R.id.container, mostly
 * through navigator, and fragments call back here to show or hide the toolbar and the bottom bar.
 * Links go either to in-app screens through SchemeHandler or to a Chrome tab.
 */
package cz.jalmevel.cityguide

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import cz.jalmevel.cityguide.fragment.*
import cz.jalmevel.cityguide.fragment.tutorial.TutorialPagerFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.etColor
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {
    val navigator = Navigator(this)
    /**
     * Set only when the whole import finished without an exception; routing happens either way.
     */
    var dbImported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnItemSelectedListener {
            // Any bottom-bar tap clears the whole fragment back stack, returning to the root
            // screen; true lets the tap select the item.
            supportFragmentManager.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
            true
        }
        val container = findViewById<FrameLayout>(R.id.container)
        // The spinner fills the container only while the import runs; removeAllViews drops it
        // afterwards.
        container.addView(ProgressBar(this))
        // The import blocks, so it runs off the UI thread; the stacks saved first are then
        // followed by importStacks, run to completion with runBlocking.
        thread {
            try {
                saveImported(listOf(CityguideClient.instance.importSync(c.preparatorUrl)))
                runBlocking { importStacks() }
                dbImported = true
            } catch (e: Exception) {
                Timber.e(e, "Import failed")
            }
            // Views may only be touched on the UI thread, so clearing and routing are posted
            // there.
            runOnUiThread {
                container.removeAllViews()
                initAfterImport()
            }
        }
    }

    fun initAfterImport() = intent.extras.let {
        // Bundle.getLong and getInt give 0 for a missing key, so guid and itemType are null only
        // when the intent has no extras at all.
        initAfterImport(it?.getLong("guid"), it?.getInt("itemType"), it?.getString("ticketId"), it?.getString("surveyId"), it?.getString("url"))
    }

    fun initTutorial() {
        supportFragmentManager.beginTransaction().replace(R.id.container, TutorialPagerFragment()).commitAllowingStateLoss()
    }

    fun initDashboard() {
        supportFragmentManager.beginTransaction().replace(R.id.container, DashboardFragment(), DashboardFragment.TAG).commitAllowingStateLoss()
    }

    fun navigateToDefect(guid: Long) = navigator.navigate(DetailFragment.newInstance(itemGuid = guid))

    fun navigateToSection(section: SectionBrief) = navigator.navigate(SectionFragment.newInstance(section))

    fun navigateToDetail(guid: Long? = null, url: String? = null) {
        // A guid wins over a url; when both are null nothing happens.
        guid?.let { return navigator.navigate(DetailFragment.newInstance(itemGuid = it)) }
        // Known piseckem links open inside the app; any other url opens in a Chrome tab in the
        // primary color.
        url?.let { if (!SchemeHandler.handleSpecials(SchemeHandler.parseUrl(it), navigator)) ChromeTabUtils.launch(it, etColor(R.color.colorPrimary), this) }
    }

    fun navigateToTicket(id: String) = ChromeTabUtils.launch("${c.zavadyBaseUrl}/ticket/$id", etColor(R.color.colorPrimary), this)

    fun navigateToSurvey(id: String) = ChromeTabUtils.launch("${c.zavadyBaseUrl}/survey/$id", etColor(R.color.colorPrimary), this)

    fun requestLocationPermissionForGeofencing() {
        // Asks only when fine location is not granted yet; the request code is 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
    }

    /** A launch extra promoCode opens the promo dialog once. */
    fun handlePromo() {
        intent.getStringExtra("promoCode")?.let {
            // The extra is removed before the dialog is shown, so a later call with the same
            // intent does nothing.
            intent.removeExtra("promoCode")
            PromoDialog.newInstance(it).show(supportFragmentManager, "promo_dialog")
        }
    }

    fun showToolbar(color: Int, title: String?, back: Boolean) {
        supportActionBar?.apply {
            show()
            setBackgroundDrawable(ColorDrawable(color))
            this.title = title
            setDisplayHomeAsUpEnabled(back)
        }
    }

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    fun handleBottomNavigation(show: Boolean) {
        // The bar is visible only when the screen asks for it and c.showBottomTabBar is also set.
        findViewById<View>(R.id.bottomNavigation).visibility = if (show && c.showBottomTabBar) View.VISIBLE else View.GONE
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as back, popping the last screen from the back stack.
        onBackPressed()
        return true
    }
}
