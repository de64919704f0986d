/*
 * Covers the "write to support" flows from a check's detail screen, which openCheck reaches
 * through the profile history. A processed check with items leads to item selection, and the
 * request text there lists the ticked items followed by the trimmed comment. A rejected check
 * without items goes straight to the support contact screen. Both tests read the single support
 * request the fake server received, including its custom fields.
 */
package modules.itemsSelection

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.norrevel.shopper.R
import ru.norrevel.shopper.activity.DetailCheckActivity
import ru.norrevel.shopper.activity.DetailRefusedCheckActivity
import testing.AppTest

/** "Write to support" about a check of the profile's history: the items the service missed. */
class MissingItemsJobsTest : AppTest() {

    @Test
    fun tickedItemsAndTheCommentGoToSupportAndTheThanksShowNothingTickedShowsTheBanner() {
        val detail = openCheck<DetailCheckActivity>("check_processed") { it.findViewById(R.id.btnViewFillBill) }
        tap(detail.findViewById(R.id.tv_write_to_support))
        val selection = follow<ItemsSelectionActivity>()
        val items = selection.findViewById<RecyclerView>(R.id.recyclerView)!!
        val send = selection.findViewById<View>(R.id.btnSend)!!

        // With nothing ticked, send shows the error and records no request.
        tap(send)
        assertEquals(View.VISIBLE, selection.findViewById<View>(R.id.tvError)!!.visibility)
        assertTrue(server.supportRequests().isEmpty())

        // Rows 0 and 2 are ticked and appear in the request numbered 1) and 2), each with its
        // quantity, name and price.
        tap(items.getChildAt(0))
        tap(items.getChildAt(2))
        selection.findViewById<EditText>(R.id.editText)!!.setText(" Оба были в чеке ")
        tap(send)
        waitFor("the thanks") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btn_close)?.isShown == true }
        val request = server.supportRequests().single()
        // The comment is trimmed and follows the item list after a blank line.
        assertEquals("Вы не нашли товары в моём чеке:\n1) 2 шт. Молоко Утро 3,2% 1 л 89.00 ₽\n" +
                "2) 1 шт. Хлеб ржаной 140.00 ₽\n\nОба были в чеке", request["comment"].asString)
        val fields = request.getAsJsonObject("custom_fields")
        // The custom fields carry the check's admin link and the user's phone, keyed by numeric
        // field ids.
        assertEquals("https://store.example/admin/checks/1201/edit", fields["80954747"].asString)
        assertEquals("79161234567", fields["81355228"].asString)

        // Closing the thanks dialog finishes the selection screen.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_close))
        assertTrue(selection.isFinishing)
    }

    @Test
    fun aCheckWithoutItemsOpensTheSupportScreenWithTheCheckLink() {
        val detail = openCheck<DetailRefusedCheckActivity>("check_rejected_no_promotions_found") { it }
        tap(detail.findViewById(R.id.tv_write_to_support))
        val contact = follow<ContactZendeskActivity>()
        // The contact screen must hold exactly one EditText and one Button, or single throws.
        views(contact.window.decorView).filterIsInstance<EditText>().single().setText("Где мой кешбэк?")
        tap(views(contact.window.decorView).filterIsInstance<Button>().single())
        waitFor("the request") { contact.isFinishing }
        val request = server.supportRequests().single()
        assertEquals("Где мой кешбэк?", request["comment"].asString)
        assertEquals("https://store.example/admin/checks/1150/edit", request.getAsJsonObject("custom_fields")["80954747"].asString)
    }

    /** Signed in, Home's profile tab: taps [button] of the history row of the first check of [type]. */
    private fun <T : Activity> openCheck(type: String, button: (View) -> View?): T {
        val home = profileTab()
        // The history adapter has one row ahead of the notifications, so notification n sits at
        // row n + 1. If no notification matches, indexOfFirst gives -1 and the leading row is
        // used.
        val position = 1 + server.notifications("ivan@example.com").indexOfFirst { it["type"].asString == type }
        val list = home.findViewById<RecyclerView>(R.id.rvNotifications)!!
        // The history loads asynchronously, so the wait holds until the row at that position
        // exists.
        waitFor("the history") { (list.adapter?.itemCount ?: 0) > position }
        // The caller picks what to tap: a button inside the row, or the row itself.
        tap(button(row(list, position)))
        return follow()
    }
}
