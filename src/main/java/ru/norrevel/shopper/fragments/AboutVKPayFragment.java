/*
 * Shows a static information screen with a clickable link and a back arrow. onCreateView inflates
 * the layout, sets the toolbar and top padding only when the host is a BaseActivity, and wires up
 * the link and the back arrow. onClick passes the back tap to the host activity.
 */
package ru.norrevel.shopper.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import base.BaseActivity;

import ru.norrevel.shopper.R;

public class AboutVKPayFragment extends Fragment implements View.OnClickListener {

    @NonNull
    public static AboutVKPayFragment newInstance() {
        return new AboutVKPayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about_vkpay, container, false);

        FragmentActivity activity = getActivity();
        // Under any other kind of host, the toolbar call and the status bar padding are skipped
        // and the layout stays unpadded.
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            View layoutRoot = root.findViewById(R.id.layout_root);

            baseActivity.showToolbarWithDarkIcons(true);
            layoutRoot.setPadding(0, baseActivity.getStatusBarHeight(), 0, 0);
        }

        TextView textView = (TextView) root.findViewById(R.id.textView_vkpay_link);
        // Without a LinkMovementMethod, links in the text are shown but do not respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        root.findViewById(R.id.iv_back).setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: {
                FragmentActivity activity = getActivity();
                // getActivity() is null once the fragment is detached, so a tap at that point is
                // ignored.
                if (activity != null) {
                    activity.onBackPressed();
                }
                break;
            }
        }
    }
}
