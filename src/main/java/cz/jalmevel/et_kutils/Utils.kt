package cz.jalmevel.et_kutils

import android.annotation.SuppressLint
import android.content.*
import android.content.res.Resources
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import timber.log.Timber

@SuppressLint("StaticFieldLeak")
lateinit var appContext: Context

val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()
val Float.dp: Float get() = this * Resources.getSystem().displayMetrics.density
val Float.pxToDp: Float get() = this / Resources.getSystem().displayMetrics.density

fun etColor(@ColorRes res: Int): Int = ContextCompat.getColor(appContext, res)
fun Context.getETColor(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)
fun Int.EtColorRes(): Int = etColor(this)

fun etDrawable(@DrawableRes res: Int, tint: Int? = null): Drawable? =
    ContextCompat.getDrawable(appContext, res)?.mutate()?.let { d -> DrawableCompat.wrap(d).also { w -> tint?.let { DrawableCompat.setTint(w, it) } } }

fun <A, B, R> lets(a: A?, b: B?, block: (A, B) -> R): R? = if (a != null && b != null) block(a, b) else null

fun String?.notBlank(): String? = this?.takeIf { it.isNotBlank() }

fun String?.spaceAfterChar(): String = this?.toList()?.joinToString(" ") ?: ""

fun <T> LiveData<T>.observeOnce(onChanged: (T) -> Unit) {
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            removeObserver(this)
            onChanged(value)
        }
    })
}

fun Context.showOkDialog(title: String, text: String) {
    AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
}

fun Context.showYesNoDialog(title: String, text: String, onYes: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, onYes)
        .setNegativeButton(android.R.string.cancel, null).show()
}

@Suppress("unused")
fun Any.toast(text: String, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(appContext, text, duration).show()

@Suppress("unused")
fun Any.startSafe(fragment: Fragment, intent: Intent) = IntentUtils.startSafe(fragment.requireContext(), intent)

object Defaults {
    @JvmField val paddingTop = 8.dp
    @JvmField val paddingBottom = 8.dp
    @JvmField val paddingRight = 16.dp
}

object DisplayUtils {
    fun spToPx(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, appContext.resources.displayMetrics)
}

object ColorsUtils {
    fun darken(color: Int, percent: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= (100 - percent) / 100f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}

object NetworkUtils {
    @Suppress("DEPRECATION")
    val isOnline: Boolean
        get() = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}

object ChromeTabUtils {
    fun launch(url: String, toolbarColor: Int, context: Context = appContext) {
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build())
            .build().intent.setData(Uri.parse(url))
        IntentUtils.startSafe(context, intent)
    }
}

object IntentUtils {
    fun startSafe(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
        }
    }

    fun callPhoneNumber(number: String): Intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace(" ", "")))

    fun sendEmail(address: String?): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address ?: "")))

    fun sendSms(text: String, phone: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", text)
}
