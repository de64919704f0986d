/*
 * Builds one PromotionsListFragment page per section, in list order, and uses each section's title
 * as its page title. The page count follows the sections list passed in.
 */
package ui.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter

import chapters.promotions.fragment.PromotionsListFragment

import ru.norrevel.shopper.model.Section

class SectionsPromoPagerAdapter(val sections: List<Section>, fm: FragmentManager)
    : FragmentStatePagerAdapter(fm) {


    override fun getItem(position: Int): Fragment {
        // A new fragment is created whenever the pager asks for this page.
        return PromotionsListFragment.newInstance(sections[position])
    }

    override fun getCount(): Int = sections.size


    override fun getPageTitle(position: Int): CharSequence = sections[position].title

}
