/*
 * Four-digit PIN entry built from four EditTexts inflated from a layout. Every field shares this
 * view as its text watcher and key listener. Typing into a field moves focus to the first empty
 * field, and once none is empty, focus is cleared, the keyboard hidden and the joined PIN passed
 * to the listener. Delete clears the current field, or, when that field is already empty, clears
 * and focuses the previous one. A digit key pressed in a filled field is written into the first
 * empty field instead.
 */
package ru.norrevel.shopper.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.norrevel.shopper.R;

public class PinView extends FrameLayout implements TextWatcher, View.OnKeyListener
{
    /**
     * The array order is the digit order used by getPin and by every focus move.
     */
    private EditText[] mEditTexts = new EditText[4];
    private IOnFinishListener mListener;

    private LinearLayout mParentLayout;


    public PinView(Context context)
    {
        super(context);
        initView();
    }

    public PinView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }


    /**
     * Order matters: showErrorState and setListeners iterate over mEditTexts, which findViews must
     * fill first or they hit null entries.
     */
    private void initView()
    {
        inflate(getContext(), R.layout.view_custom_pin, this);
        findViews();
        showErrorState(false);
        setListeners();
    }

    public void setOnFinishListener(IOnFinishListener listener)
    {
        mListener = listener;
    }

    public void focusViewAndOpenKeyboard()
    {
        mEditTexts[0].requestFocus();
        openKeyBoard(mEditTexts[0]);
    }

    /**
     * Applies the same red or gray background to all four fields.
     */
    public void showErrorState(boolean needError)
    {
        int res = needError ? R.drawable.shape_rounded_red : R.drawable.shape_rounded_gray;
        for (EditText t : mEditTexts)
            t.setBackgroundResource(res);
    }


    private void findViews()
    {
        mEditTexts[0] = (EditText) findViewById(R.id.et_first);
        mEditTexts[1] = (EditText) findViewById(R.id.et_second);
        mEditTexts[2] = (EditText) findViewById(R.id.et_third);
        mEditTexts[3] = (EditText) findViewById(R.id.et_fourth);

        // This layout takes focus once the PIN is complete, so no field keeps it.
        mParentLayout = (LinearLayout) findViewById(android.support.constraint.R.id.parent);
    }

    /**
     * Scans in array order; null means all four fields hold text, which callers treat as a
     * finished PIN.
     */
    private EditText getFirstEmptyView()
    {
        for (EditText e : mEditTexts)
        {
            if (e.getText().toString().isEmpty())
                return e;
        }

        return null;
    }

    private void setListeners()
    {
        for (EditText e : mEditTexts)
        {
            e.addTextChangedListener(this);
            e.setOnKeyListener(this);
        }
    }

    private void openKeyBoard(View view)
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Nothing happens when the input method service is unavailable.
        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }


    /**
     * Reached only when no empty field remains: focus is cleared, the keyboard is hidden with this
     * view's window token, focus is parked on the parent layout, and then the PIN is reported.
     */
    private void removeFocusFromAllViewsAndCallFinishListener()
    {
        for (EditText e : mEditTexts)
            e.clearFocus();

        hideKeyboard();

        mParentLayout.requestFocus();

        if (mListener != null)
            mListener.onPinEntered(getPin());
    }


    /**
     * Concatenates in field order, e.g. "1", "2", "" and "4" give "124"; empty fields add nothing,
     * so an early call can return fewer than four characters.
     */
    public String getPin()
    {
        StringBuilder pin = new StringBuilder();
        for (EditText e : mEditTexts)
            pin.append(e.getText());

        return pin.toString();
    }


    private void focusFirstEmptyView()
    {
        EditText firstEmptyEditText = getFirstEmptyView();
        if (firstEmptyEditText == null)
            removeFocusFromAllViewsAndCallFinishListener();
        else
            firstEmptyEditText.requestFocus();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    /**
     * This also fires for programmatic setText; clearing a field passes an empty text and is
     * ignored, so only entered text advances focus.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (!s.toString().isEmpty())
            focusFirstEmptyView();
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }


    /**
     * Finds the current field by view id; the first field never matches because of i != 0, so it
     * has no previous field. For the third field, i = 2 gives index 1, and the second field is
     * cleared and focused.
     */
    private void focusPreviousEditTextAndRemoveData(EditText current)
    {
        int index = -1;
        for (int i = 0; i < mEditTexts.length; i++)
        {
            if (mEditTexts[i].getId() == current.getId() && i != 0)
            {
                index = --i;
                break;
            }
        }

        // No previous field (first field or not found).
        if (index < 0)
            return;

        mEditTexts[index].setText("");
        mEditTexts[index].requestFocus();
    }


    /**
     * Only ACTION_DOWN is handled. Returning true consumes the key so the EditText does not
     * process it too; every other key returns false and gets default handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {

            EditText current = (EditText) v;
            if (keyCode == KeyEvent.KEYCODE_DEL)
            {
                // current is empty
                if (current.getText().toString().isEmpty())
                    focusPreviousEditTextAndRemoveData(current);
                    // current is not empty
                else
                    current.setText("");

                // Delete is always consumed: it clears either the current field or, when that is
                // empty, the previous one.
                return true;
            } else if (!current.getText().toString().isEmpty())
            {

                // A digit in a field that already holds text is not added there. With the first
                // two fields filled and focus on the first, pressing 5 fills the third field.
                if (keyCode == KeyEvent.KEYCODE_0 ||
                        keyCode == KeyEvent.KEYCODE_1 ||
                        keyCode == KeyEvent.KEYCODE_2 ||
                        keyCode == KeyEvent.KEYCODE_3 ||
                        keyCode == KeyEvent.KEYCODE_4 ||
                        keyCode == KeyEvent.KEYCODE_5 ||
                        keyCode == KeyEvent.KEYCODE_6 ||
                        keyCode == KeyEvent.KEYCODE_7 ||
                        keyCode == KeyEvent.KEYCODE_8 ||
                        keyCode == KeyEvent.KEYCODE_9)
                {

                    EditText firstEmptyEditText = getFirstEmptyView();

                    if (firstEmptyEditText != null)
                    {
                        // Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
                        // setText fires onTextChanged, which moves focus on or, if this filled the
                        // last field, finishes.
                        firstEmptyEditText.setText(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                        firstEmptyEditText.setSelection(1);
                        firstEmptyEditText.requestFocus();
                    } else
                        removeFocusFromAllViewsAndCallFinishListener();

                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Receives the joined PIN once no field is empty.
     */
    public interface IOnFinishListener
    {
        void onPinEntered(String pin);
    }
}
