/*
 * Cash-out screen for sending money to a VK Pay account. It shows the balance, minimum and
 * commission passed in its arguments, and it collects the recipient id and the amount. Edits,
 * focus changes and clicks go to a presenter, which calls back through the VKPayContract.View
 * methods. The presenter is looked up by a UUID that UUIDHolder restores from saved state. It is
 * attached to this view in onCreateView and detached in onDestroyView, so every view setter
 * null-checks its widget, because callbacks may come while no layout exists.
 */
package ru.norrevel.shopper.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import base.BaseActivity;

import chapters.home.activity.HomeActivity;

import extensions.ActivityExtKt;

import modules.cashOut.smsConfirmation.SmsConfirmationFragment;
import modules.profileEdit.ProfileEditActivity;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.UUIDHolder;
import ru.norrevel.shopper.contracts.VKPayContract;
import ru.norrevel.shopper.presenters.VKPayPresenter;
import ru.norrevel.shopper.utils.StaticMethods;

public final class VKPayFragment
        extends Fragment
        implements VKPayContract.View, View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener
{
    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    @NonNull
    private static final String BALANCE_ARG = "balance_arg",
            MIN_CASH_OUT_ARG = "min_cash_out_arg",
            COMMISSION_ARG = "commission_arg";

    /**
     * Fallbacks used when arguments are missing or lack a key, so the presenter always gets a
     * number.
     */
    private static final double DEFAULT_BALANCE = 0,
            DEFAULT_COMMISSION = 0;
    private static final int DEFAULT_MIN_CASH_OUT = 0;

    /**
     * After a successful edit the first code retries the send; the second goes on to the SMS
     * screen, as the phone's confirmation code was sent.
     */
    private static final int PROFILE_EDIT_REQUEST = 250,
            PROFILE_EDIT_WITH_PHONE_CONFIRMATION = 129;

    /**
     * Shared with VKPayAuthorizationFragment in onClick, so both screens drive the same presenter.
     */
    @Nullable
    VKPayContract.Presenter presenter;

    /**
     * Null before onCreateView; the presenter's setters may run then and skip the update.
     */
    @Nullable
    TextView balanceTextView,
            minCashOutTextView,
            commissionTextView,
            userIdErrorTextView,
            amountErrorTextView;

    @Nullable
    EditText userIdEditText, amountEditText;

    @Nullable
    View loadingLayout;

    @Nullable
    Button sendButton;

    /**
     * Created in onCreate and saved in onSaveInstanceState, so a recreated fragment asks for the
     * presenter with the same UUID.
     */
    @Nullable
    UUIDHolder uuidHolder;

    /**
     * Int constants that tell a TextWatcherImpl which EditText it serves.
     */
    @interface FieldType
    {
        int USER_ID = 0;
        int AMOUNT = 1;
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they survive when the framework
     * recreates the fragment, and onCreate reads them from there.
     */
    @NonNull
    public static VKPayFragment newInstance(final int minCashOut, final double balance,
            final double commission)
    {
        final Bundle arguments = new Bundle();
        arguments.putInt(MIN_CASH_OUT_ARG, minCashOut);
        arguments.putDouble(BALANCE_ARG, balance);
        arguments.putDouble(COMMISSION_ARG, commission);

        final VKPayFragment fragment = new VKPayFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        // Must come before the presenter lookup, which needs the UUID restored from
        // savedInstanceState.
        uuidHolder = new UUIDHolder(savedInstanceState);

        int minCashOut = DEFAULT_MIN_CASH_OUT;
        double balance = DEFAULT_BALANCE, commission = DEFAULT_COMMISSION;

        final Bundle arguments = getArguments();
        if (arguments != null)
        {
            minCashOut = arguments.getInt(MIN_CASH_OUT_ARG, DEFAULT_MIN_CASH_OUT);
            balance = arguments.getDouble(BALANCE_ARG, DEFAULT_BALANCE);
            commission = arguments.getDouble(COMMISSION_ARG, DEFAULT_COMMISSION);
        }

        // The presenter receives the raw numbers and pushes formatted strings back through
        // setBalance, setMinCashOut and setCommission.
        presenter = VKPayPresenter.getInstance(uuidHolder.uuid, minCashOut, balance, commission);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void setBalance(@Nullable final String balance)
    {
        if (balanceTextView != null)
            balanceTextView.setText(balance);
    }

    @Override
    public void setMinCashOut(@Nullable final String minCashOut)
    {
        if (minCashOutTextView != null)
            minCashOutTextView.setText(minCashOut);
    }

    @Override
    public void setCommission(@Nullable final String commission)
    {
        if (commissionTextView != null)
            commissionTextView.setText(commission);
    }

    /**
     * The presenter sends the text and its error message together, so field and error label are
     * updated in one call.
     */
    @Override
    public void setUserId(@Nullable final String field, @Nullable final String userIdError)
    {
        StaticMethods.setEditTextData(userIdEditText, userIdErrorTextView, field, userIdError);
    }

    @Override
    public void setAmount(@Nullable final String field, @Nullable final String amountError)
    {
        StaticMethods.setEditTextData(amountEditText, amountErrorTextView, field, amountError);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden loading layout takes no space.
     */
    @Override
    public void setIsLoading(final boolean isLoading)
    {
        if (loadingLayout != null)
            loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showError(@NonNull final String errorMessage)
    {
        // Without a context (fragment detached) the error is dropped rather than shown.
        final Context context = getContext();
        if (context == null)
            return;

        new AlertDialog.Builder(context)
                .setTitle(R.string.ShowErrorAlertDialog_Title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }

    @Override
    public void editProfile(final boolean withPhoneConfirmation)
    {
        // The request code records which path onActivityResult takes once the profile editor
        // returns.
        startActivityForResult(new Intent(getContext(), ProfileEditActivity.class),
                withPhoneConfirmation ? PROFILE_EDIT_WITH_PHONE_CONFIRMATION
                        : PROFILE_EDIT_REQUEST);
    }

    @Override
    public void confirmWithSms(@NonNull final String phone, final int confirmationId)
    {
        // Assumes the host is HomeActivity; the SMS screen replaces this one in its
        // rlContentContainer, and the back stack lets Back return here.
        final HomeActivity activity = (HomeActivity) getActivity();
        if (activity == null) return;

        ActivityExtKt.replaceFragmentWithBackStack(activity, R.id.rlContentContainer,
                SmsConfirmationFragment.Companion.newInstance(phone, confirmationId,
                        "vkpay"), null);
    }

    @Override
    public void finish()
    {
        // Closing goes through the activity's back handling, which pops this fragment or ends the
        // activity.
        final FragmentActivity activity = getActivity();
        if (activity != null)
            activity.onBackPressed();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // A cancelled or failed profile edit changes nothing; the user stays on the form.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (presenter == null)
            return;

        // A plain edit retries the send, now with the updated profile.
        if (requestCode == PROFILE_EDIT_REQUEST)
            presenter.requestSend();
        // The profile editor has sent the SMS that confirms the phone; its code confirms the
        // cash-out as well, so the validated fields go straight to the SMS screen.
        else if (requestCode == PROFILE_EDIT_WITH_PHONE_CONFIRMATION && userIdEditText != null
                && amountEditText != null)
            confirmWithSms(userIdEditText.getText().toString(),
                    Integer.parseInt(amountEditText.getText().toString()));
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_vkpay, container, false);

        final FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity)
        {
            final BaseActivity baseActivity = (BaseActivity) activity;

            // Read only inside this branch, where the host can report its status bar height.
            final View rootLayout = view.findViewById(R.id.layout_root);

            baseActivity.showToolbarWithDarkIcons(true);

            // Pads the root by the status bar height so the content starts below it.
            rootLayout.setPadding(0, baseActivity.getStatusBarHeight(), 0, 0);
        }

        balanceTextView = (TextView) view.findViewById(R.id.textView_balance);
        minCashOutTextView = (TextView) view.findViewById(R.id.textView_minCashOut);
        commissionTextView = (TextView) view.findViewById(R.id.textView_commission);
        userIdEditText = (EditText) view.findViewById(R.id.textEdit_userId);
        // The user id field reports typing and focus loss; the amount field also handles the
        // keyboard Done action.
        userIdEditText.addTextChangedListener(new TextWatcherImpl(FieldType.USER_ID));
        userIdEditText.setOnFocusChangeListener(this);
        amountEditText = (EditText) view.findViewById(R.id.textEdit_amount);
        amountEditText.addTextChangedListener(new TextWatcherImpl(FieldType.AMOUNT));
        amountEditText.setOnFocusChangeListener(this);
        amountEditText.setOnEditorActionListener(this);
        userIdErrorTextView = (TextView) view.findViewById(R.id.textView_userIdError);
        amountErrorTextView = (TextView) view.findViewById(R.id.textView_amountError);
        sendButton = (Button) view.findViewById(R.id.button_send);
        // The send button listens for focus as well as clicks, so moving focus onto it also sends
        // (see onFocusChange).
        sendButton.setOnClickListener(this);
        sendButton.setOnFocusChangeListener(this);
        loadingLayout = view.findViewById(R.id.elementLoading_layout);

        view.findViewById(R.id.textView_currentVkId).setOnClickListener(this);
        view.findViewById(R.id.imageView_back).setOnClickListener(this);

        // Attached only after every widget is found, so presenter callbacks that run at once
        // already see the fields.
        if (presenter != null) presenter.setView(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        // Stores the UUID so the next onCreate gets the same presenter.
        if (uuidHolder != null)
            uuidHolder.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView()
    {
        // Detaches before the views go away, so the presenter stops calling setters on widgets
        // that are being destroyed.
        if (presenter != null)
            presenter.setView(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Tells the presenter the screen is gone for good once the fragment itself is destroyed.
        if (presenter != null)
            presenter.requestFinish();

        super.onDestroy();
    }

    /**
     * One watcher per field, told apart by fieldType, forwards every edit to the presenter.
     */
    private final class TextWatcherImpl
            implements TextWatcher
    {
        @FieldType
        private final int fieldType;

        private TextWatcherImpl(@FieldType final int fieldType)
        {
            this.fieldType = fieldType;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after)
        {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before,
                final int count)
        {
        }

        @Override
        public void afterTextChanged(final Editable editable)
        {
            if (presenter == null)
                return;

            // Read before the presenter call, which may rewrite the field.
            final String field = editable.toString();

            final EditText editText;
            switch (fieldType)
            {
                case FieldType.USER_ID:
                    editText = userIdEditText;
                    break;
                case FieldType.AMOUNT:
                    editText = amountEditText;
                    break;
                // An unknown field type is ignored.
                default:
                    return;
            }

            // The presenter's reply through setUserId or setAmount can reset the field text and
            // cursor, so the caret position is saved first.
            final int selectionStart = editText == null ? 0 : editText.getSelectionStart();
            switch (fieldType)
            {
                case FieldType.USER_ID:
                    // Typing passes false; leaving the field (onFocusChange) passes true for the
                    // same text.
                    presenter.setUserId(field, false);
                    break;
                case FieldType.AMOUNT:
                    presenter.setAmount(field, false);
                    break;
            }

            // Restores the caret, clamped to the new length; e.g. a caret at 5 in text cut to 3
            // characters goes to 3.
            if (editText != null)
                editText.setSelection(Math.min(selectionStart, editText.length()));
        }
    }

    @Override
    public void onClick(final View view)
    {
        if (presenter == null)
            return;

        // The current VK id opens the authorization dialog on the same presenter; send and back
        // are left to the presenter.
        switch (view.getId())
        {
            case R.id.textView_currentVkId:
                final VKPayAuthorizationFragment fragment =
                        VKPayAuthorizationFragment.newInstance();
                fragment.presenter = presenter;
                fragment.show(getFragmentManager(), null);
                break;
            case R.id.button_send:
                presenter.requestSend();
                break;
            case R.id.imageView_back:
                presenter.requestFinish();
                break;
        }
    }

    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event)
    {
        // Only Done is handled; other actions return false so the editor keeps its default
        // behaviour.
        if (actionId != EditorInfo.IME_ACTION_DONE)
            return false;

        // Moving focus to the send button makes onFocusChange hide the keyboard and request the
        // send, so Done on the amount field submits the form.
        if (sendButton != null)
            sendButton.requestFocus();

        return true;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus)
    {
        if (presenter == null)
            return;

        final int fieldResId = view.getId();

        if (hasFocus)
        {
            // Gaining focus matters only for the send button; the fields react only when they lose
            // focus.
            if (fieldResId == R.id.button_send)
            {
                final InputMethodManager imm = (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                presenter.requestSend();
            }
        }
        else
        {
            // Losing focus passes the field's final text with true; the cast holds because only
            // these two EditText ids get focus losses that reach this switch.
            switch (fieldResId)
            {
                case R.id.textEdit_userId:
                    presenter.setUserId(((EditText) view).getText()
                            .toString(), true);
                    break;
                case R.id.textEdit_amount:
                    presenter.setAmount(((EditText) view).getText()
                            .toString(), true);
                    break;
            }
        }
    }
}
