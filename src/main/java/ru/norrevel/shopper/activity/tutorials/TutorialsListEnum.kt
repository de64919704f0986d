/*
 * Pairs each help-list entry with a fixed position index and the string resource that labels it.
 */
package ru.norrevel.shopper.activity.tutorials

import android.support.annotation.StringRes

import ru.norrevel.shopper.R

enum class TutorialsListEnum(val position: Int, @StringRes val resId: Int) {
    WRITE_SUPPORT(0, R.string.Text_Help_Item_1),
    HOW_IT_WORKS(1, R.string.Text_Help_Item_2),
    QR_SCANNING(2, R.string.Text_Help_Item_3),
    FAQ(3, R.string.Text_Help_Item_4),
    RULES(4, R.string.Text_Help_Item_5)
}
