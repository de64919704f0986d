/*
 * A single-line phone field that keeps a fixed prefix in front of the digits and reformats them as
 * the user types. The init block applies the styling, puts the prefix in the text and attaches a
 * PhoneNumberFormatter. That formatter watches every edit: it records the caret's distance from
 * the end, caps the length, notifies the listener once the text reaches full length, and rebuilds
 * the text into grouped digits. The listener is notified when a number is complete.
 * onSelectionChanged keeps the caret out of the prefix. On devices whose manufacturer is
 * "samsung", long-click and action modes are suppressed.
 */
package ui.views

import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Gravity
import android.widget.EditText
import com.zendesk.sdk.R
import ru.norrevel.shopper.utils.FontCache

class EnterPhoneNumberEditText @JvmOverloads constructor(context: Context,
                                                         attrs: AttributeSet? = null,
                                                         defStyleAttr: Int = R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {

    var phoneNumberListener: IOnPhoneEnterListener? = null
        /**
         * Renames the generated setter on the JVM because it would otherwise have the same
         * signature as the explicit setPhoneNumberListener below.
         */
        @JvmName("setPhoneNumberListenerValue") set

    /**
     * The setter form that callers write.
     */
    fun setPhoneNumberListener(listener: IOnPhoneEnterListener?) {
        phoneNumberListener = listener
    }

    /**
     * Exact, case-sensitive match against Build.MANUFACTURER.
     */
    val isSamsungDevice:Boolean = Build.MANUFACTURER == "samsung"

    companion object {
        /**
         * Shared by every instance, and its length is the boundary used by onSelectionChanged.
         */
        private var prefix = "+7 "
    }

    init {
        maxLines = 1
        gravity = Gravity.CENTER
        inputType = InputType.TYPE_CLASS_PHONE
        typeface = FontCache.getFontFromCache(context.assets, "fonts/avenir_next_regular.ttf")
        // Captured by the focus lambda, so only the first focus gain resets the text to the
        // prefix.
        var focused = false
        setText(prefix)
        setBackgroundResource(ru.norrevel.shopper.R.drawable.shape_rounded_gray)
        addTextChangedListener(PhoneNumberFormatter())
        onFocusChangeListener = OnFocusChangeListener({ _, p1 ->
            if (p1){
                if (!focused){
                    setText(prefix)
                    focused = true
                }
            }
        })

        ignorePastingForSamsungDevices()

        // A gravity given in XML replaces the CENTER set above, and CENTER stays when the
        // attribute is absent.
        val typedArray = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.gravity))
        gravity = typedArray.getInt(0, Gravity.CENTER)
        typedArray.recycle()
    }

    private fun ignorePastingForSamsungDevices(){
        if (isSamsungDevice){
            isLongClickable =false
            // Returning true consumes the long click, so it starts no selection or paste handling.
            setOnLongClickListener {
                return@setOnLongClickListener true
            }
        }
    }

    override fun startActionMode(callback: ActionMode.Callback?): ActionMode? {
        // A null ActionMode means no copy/paste toolbar is shown.
        if(isSamsungDevice){
            return null
        }
        return super.startActionMode(callback)
    }

    override fun startActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {
        if(isSamsungDevice){
            return null
        }
        return super.startActionMode(callback, type)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)

        // keep the cursor out of the prefix
        if(selStart < prefix.length){
            setSelection(text.length)
        }
    }

    inner class PhoneNumberFormatter : TextWatcher {

        private var editedFlag = false
        private var backspacingFlag = false
        /**
         * This is the caret's distance from the end before the edit, so it can be restored after
         * the text is rebuilt.
         */
        private var cursorComplement: Int = 0
        private var lastText = prefix

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            cursorComplement = p0!!.length - selectionStart
            // Here p2 is the count of characters replaced and p3 the count added, so a net removal
            // marks a deletion and reformatting is skipped.
            backspacingFlag = p2 > p3
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            if( text.length > 0) {
                if (text.length < 18) {
                    lastText = text.toString();
                    // 17 is the full formatted length: "+7 " (3) + "(916) " (6) + "123-" (4) +
                    // "4567" (4). A longer text is replaced by the last accepted one.
                    if (text.length == 17) {
                        phoneNumberListener?.onPhoneNumberEntered()
                    }
                }else{
                    setText(lastText)
                }
            }
        }

        override fun afterTextChanged(p0: Editable?) {
            var newString = p0.toString()
            newString = newString.replace(prefix, "")
            // The digits are counted without the prefix, so the 7 in "+7 " is not taken as part of
            // the number.
            var phoneString = newString.replace("[^\\d]".toRegex(), "")
            if (hasFocus()){
                if (!p0.toString().startsWith(prefix)){
                    setText(prefix)
                }
            }
            // setText below re-enters this watcher, and editedFlag makes that nested call only
            // reset the flag instead of formatting again.
            if (!editedFlag) {
                if (phoneString.length >= 6 && !backspacingFlag) {
                    editedFlag = true
                    // For example, the digits "9161234" become "+7 (916) 123-4".
                    val phone = prefix + "(" +
                            phoneString.substring(0, 3) + ") " +
                            phoneString.substring(3, 6) +"-"+
                            phoneString.substring(6)
                    setText(phone)
                    setSelection(text.length - cursorComplement)

                } else if (phoneString.length >= 3 && !backspacingFlag) {
                    editedFlag = true
                    val phone = prefix + "(" +
                            phoneString.substring(0, 3) + ") " +
                            phoneString.substring(3)
                    setText(phone)
                    setSelection(text.length - cursorComplement)
                }
            } else {
                editedFlag = false
            }
        }

    }
    interface IOnPhoneEnterListener{
        fun onPhoneNumberEntered()
    }
}
