/*
 * Builds an osmdroid map showing the items as markers and, when a path is given, a GPX route read
 * from its local file. Every marker position and route point is collected, and the map opens at
 * zoom 15 on the first of them.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_importer.util.PreparatorUtils
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.xmlpull.v1.XmlPullParser
import java.io.File

/** The items as markers and the GPX route, read from the downloaded file, on a map. */
class SectionMapFragment : Fragment() {
    companion object {
        enum class MapType(val type: String) { OCCUPIED("occupied"), FREE_SPACES("free") }

        fun newInstance(items: ArrayList<ItemFull>, title: String, mapColor: Int, path: String?) =
            SectionMapFragment().withArgs("items" to items, "title" to title, "color" to mapColor, "path" to path)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): MapView {
        val color = arg("color") as Int
        (activity as? MainActivity)?.showToolbar(color, arg("title") as String, true)
        // osmdroid reads the user agent and cache directories from this shared configuration, so
        // they are set before the MapView is created.
        Configuration.getInstance().apply {
            userAgentValue = requireContext().packageName
            osmdroidBasePath = File(requireContext().cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        return MapView(requireContext()).apply {
            // Marker positions first, then route points, so the center is the first marker, or the
            // route start when no item has coordinates.
            val points = mutableListOf<GeoPoint>()
            @Suppress("UNCHECKED_CAST")
            (arg("items") as List<ItemFull>).filter { it.latitude != null && it.longitude != null }.forEach { item ->
                overlays.add(Marker(this).apply {
                    // Items without both latitude and longitude were already filtered out, so the
                    // !! cannot fail here.
                    position = GeoPoint(item.latitude!!, item.longitude!!).also { points.add(it) }
                    title = item.title
                })
            }
            (arg("path") as String?)?.let { PreparatorUtils.getLocalFilePath(it) }?.let { file ->
                val parser = Xml.newPullParser().apply { setInput(File(file).reader()) }
                val route = mutableListOf<GeoPoint>()
                // Only trkpt start tags are read; their lat and lon attributes become route points
                // in file order.
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "trkpt")
                        route.add(GeoPoint(parser.getAttributeValue(null, "lat").toDouble(), parser.getAttributeValue(null, "lon").toDouble()))
                }
                overlays.add(Polyline(this).apply {
                    // The route is drawn in the same color as the toolbar.
                    setPoints(route.also { points.addAll(it) })
                    outlinePaint.color = color
                })
            }
            controller.setZoom(15.0)
            // With no markers and no route the map keeps osmdroid's default center.
            points.firstOrNull()?.let { controller.setCenter(it) }
        }
    }
}
