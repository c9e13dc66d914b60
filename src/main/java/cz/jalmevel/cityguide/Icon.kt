/*
 * Builds an Icon's drawable from its url on every read of drawable: only the assets scheme is
 * understood, the image is decoded from the app's asset png named by the url's host, and a tint is
 * applied if one is given.
 */
package cz.jalmevel.cityguide

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.core.graphics.drawable.DrawableCompat
import cz.jalmevel.et_kutils.appContext

/** An icon by url: `assets://NAME?tint=RRGGBB` is the asset NAME.png; a tint given here wins over the url's. */
class Icon(val url: String?, val tint: Int? = null) {
    val drawable: Drawable?
        get() {
            // A null url or any scheme other than assets gives no drawable instead of an error.
            val uri = Uri.parse(url ?: return null)
            if (uri.scheme != "assets") return null
            val bitmap = appContext.assets.open(uri.host + ".png").use { android.graphics.BitmapFactory.decodeStream(it) }
            // The tint argument is used first; otherwise tint=ff0000 in the query becomes
            // Color.parseColor("#ff0000"). With neither, the image keeps its own colors.
            return DrawableCompat.wrap(BitmapDrawable(appContext.resources, bitmap)).also { d ->
                (tint ?: uri.getQueryParameter("tint")?.let { Color.parseColor("#$it") })?.let { DrawableCompat.setTint(d, it) }
            }
        }
}
