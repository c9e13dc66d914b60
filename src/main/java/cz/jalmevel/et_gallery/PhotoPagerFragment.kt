package cz.jalmevel.et_gallery

import android.os.Bundle
import android.view.*
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.fragment.arg
import cz.jalmevel.cityguide.fragment.withArgs
import cz.jalmevel.cityguide.widget.loadImage
import java.io.Serializable

/** The photos in a pager, opened at the selected one; [showToolbarOnClose] brings the hidden toolbar back. */
class PhotoPagerFragment : Fragment() {
    class Photo : Serializable {
        var id: Long? = null
        var path: String? = null
        var url: String? = null
    }

    companion object {
        fun newInstance(photos: ArrayList<Photo>, selectedPhotoId: Long, showToolbarOnClose: Boolean) =
            PhotoPagerFragment().withArgs("photos" to photos, "selected" to selectedPhotoId, "showToolbarOnClose" to showToolbarOnClose)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ViewPager(requireContext()).apply {
        @Suppress("UNCHECKED_CAST")
        val photos = arg("photos") as List<Photo>
        adapter = object : PagerAdapter() {
            override fun getCount() = photos.size
            override fun isViewFromObject(view: View, any: Any) = view === any
            override fun instantiateItem(container: ViewGroup, position: Int) = ImageView(context).also {
                it.loadImage(photos[position].path ?: photos[position].url)
                container.addView(it)
            }
            override fun destroyItem(container: ViewGroup, position: Int, any: Any) = container.removeView(any as View)
        }
        currentItem = photos.indexOfFirst { it.id == arg("selected") }.coerceAtLeast(0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (arg("showToolbarOnClose") == true) (activity as? MainActivity)?.supportActionBar?.show()
    }
}
