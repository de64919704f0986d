package modules.authorization

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import org.robolectric.Shadows.shadowOf
import ru.norrevel.shopper.R
import ru.norrevel.shopper.views.PinView
import ui.views.EnterPhoneNumberEditText

/** What the account tests do on the screens' forms, as a user does it. */

/** Taps the field (it takes the focus, which the activity reports) and enters [text] in place of what it held. */
fun type(activity: Activity, id: Int, text: String) {
    val field = activity.findViewById<EditText>(id)!!
    field.requestFocus()
    shadowOf(activity).setCurrentFocus(field)
    field.setText(text)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the phone field and types [digits] one by one after its "+7 " prefix. */
fun typePhone(activity: Activity, digits: String) {
    val field = activity.findViewById<EnterPhoneNumberEditText>(R.id.inputPhoneNumber)!!
    field.requestFocus()
    digits.forEach { field.append(it.toString()) }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Enters [pin] in the four boxes of the code screen, after clearing them. */
fun typePin(activity: Activity, pin: String) {
    val boxes = activity.findViewById<PinView>(R.id.pin_view)!!.getChildAt(0) as ViewGroup
    (0 until 4).forEach { (boxes.getChildAt(it) as EditText).setText("") }
    pin.forEachIndexed { i, c -> (boxes.getChildAt(i) as EditText).setText(c.toString()) }
    shadowOf(Looper.getMainLooper()).idle()
}
