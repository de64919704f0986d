/*
 * Shows a small dialog that gives a VK user id to a VKPayContract.Presenter. If the VK SDK already
 * has a session, confirm passes the current token's user id at once and closes. Otherwise confirm
 * starts the SDK login, and a token tracker passes the new id when the token changes. The tracker
 * only sets forceDismiss, and onResume closes the dialog. The presenter field is set from outside;
 * while it is null, ids are dropped.
 */
package ru.norrevel.shopper.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.contracts.VKPayContract;
import ru.norrevel.shopper.impl.App;

public class VKPayAuthorizationFragment extends DialogFragment implements View.OnClickListener {

    @NonNull
    public static VKPayAuthorizationFragment newInstance() {
        return new VKPayAuthorizationFragment();
    }

    /**
     * May be null; each use copies it to a local and skips the call when it is null.
     */
    @Nullable
    VKPayContract.Presenter presenter;

    /**
     * Set by the tracker and checked in onResume. It is never reset, so once it is set, every
     * later resume dismisses the dialog.
     */
    private boolean forceDismiss;

    @NonNull
    private final VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(@Nullable VKAccessToken oldToken, @Nullable VKAccessToken newToken) {
            // A null newToken passes no id but still marks the dialog for dismissal.
            if (newToken != null) {
                VKPayContract.Presenter p = presenter;
                if (p != null) {
                    p.setUserId(newToken.userId, true);
                }
            }

            forceDismiss = true;

            // Stops after the first change, so each login attempt handles only one token change.
            stopTracking();
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_vkpay_authorization, container, false);

        TextView textViewDescription = (TextView) root.findViewById(R.id.textView_description);

        Button confirm = (Button) root.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(this);
        root.findViewById(R.id.button_cancel).setOnClickListener(this);

        if (VKSdk.isLoggedIn()) {
            confirm.setText(R.string.VKPayAuthorization_UseId);
            // The label and width depend on the login state at view creation. A login that
            // finishes later does not relabel the button; the tracker closes the dialog instead.
            confirm.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

            VKAccessToken accessToken = VKAccessToken.currentToken();
            String userId = accessToken.userId;
            textViewDescription.setText(App.instance.getString(R.string.VKPayAuthorization_UserIdDescription, userId));
        } else {
            confirm.setText(R.string.VKPayAuthorization_Authorize);
            confirm.getLayoutParams().width = 0;

            textViewDescription.setText(R.string.VKPayAuthorization_Description);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (forceDismiss) {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the tracker in case login started but never produced a token, so no callback
        // reaches a destroyed fragment.
        vkAccessTokenTracker.stopTracking();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel: {
                dismiss();

                break;
            }

            case R.id.button_confirm: {
                // The login state is checked again at tap time rather than relying on the label
                // set in onCreateView.
                if (VKSdk.isLoggedIn()) {
                    VKPayContract.Presenter p = presenter;
                    if (p != null) {
                        p.setUserId(VKAccessToken.currentToken().userId, true);
                    }

                    dismiss();
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // Tracking starts before login so that a token change arriving during the
                        // login flow is caught.
                        vkAccessTokenTracker.startTracking();
                        VKSdk.login(activity);
                    }
                }

                break;
            }
        }
    }
}
