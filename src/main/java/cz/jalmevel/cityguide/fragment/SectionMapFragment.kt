package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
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

        fun newInstance(items: ArrayList<ItemFull>, title: String, mapColor: Int, path: String?) = SectionMapFragment().apply {
            arguments = Bundle().apply {
                putSerializable("items", items)
                putString("title", title)
                putInt("color", mapColor)
                putString("path", path)
            }
        }

        fun readGpx(file: File): List<GeoPoint> = file.reader().use { reader ->
            val parser = Xml.newPullParser().apply { setInput(reader) }
            val points = mutableListOf<GeoPoint>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name in listOf("trkpt", "rtept", "wpt"))
                    points.add(GeoPoint(parser.getAttributeValue(null, "lat").toDouble(), parser.getAttributeValue(null, "lon").toDouble()))
            }
            points
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        (activity as? MainActivity)?.showToolbar(args.getInt("color"), args.getString("title"), true)
        Configuration.getInstance().apply {
            userAgentValue = requireContext().packageName
            osmdroidBasePath = File(requireContext().cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        return MapView(requireContext()).apply {
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            val items = args.getSerializable("items") as ArrayList<ItemFull>
            val points = mutableListOf<GeoPoint>()
            items.filter { it.latitude != null && it.longitude != null }.forEach { item ->
                overlays.add(Marker(this).apply {
                    position = GeoPoint(item.latitude!!, item.longitude!!).also { points.add(it) }
                    title = item.title
                })
            }
            args.getString("path")?.let { PreparatorUtils.getLocalFilePath(it) }?.let { file ->
                overlays.add(Polyline(this).apply {
                    setPoints(readGpx(File(file)).also { points.addAll(it) })
                    outlinePaint.color = args.getInt("color")
                })
            }
            controller.setZoom(15.0)
            points.firstOrNull()?.let { controller.setCenter(it) }
        }
    }
}
