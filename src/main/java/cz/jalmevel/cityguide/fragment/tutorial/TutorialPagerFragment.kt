/*
 * Shows the onboarding pages from c.onBoardingPages in a pager, with toolbar and bottom bar
 * hidden, above a Continue button that records the tutorial as shown and hands routing back to
 * MainActivity.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.os.Bundle
import android.view.*
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.*
import cz.jalmevel.cityguide.utils.CityguidePrefs

/** The pages of c.onBoardingPages; Continue marks the tutorial shown and routes on. */
class TutorialPagerFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A null list gives a pager with no pages; only the button is left to use.
        val pages = c.onBoardingPages ?: emptyList()
        (activity as? MainActivity)?.apply { hideToolbar(); handleBottomNavigation(false) }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // Weight 1 with zero height lets the pager fill the space above the button.
            addView(ViewPager(requireContext()).apply {
                // The pager needs a view id because its page adapter stores page fragments by the
                // pager's id.
                id = View.generateViewId()
                adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    override fun getCount() = pages.size
                    override fun getItem(position: Int) = pages[position].run {
                        TutorialFragment.newInstance(title, text, imageResName, notification, accessibilityText)
                    }
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Button(requireContext()).apply {
                setText(R.string.continue_text)
                setOnClickListener {
                    // Stored before initAfterImport runs, so routing sees the tutorial as shown.
                    CityguidePrefs.tutorialShown = true
                    (activity as? MainActivity)?.apply { supportActionBar?.show(); initAfterImport() }
                }
            })
        }
    }
}
