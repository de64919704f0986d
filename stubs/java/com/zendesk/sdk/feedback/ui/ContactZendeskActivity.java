/*
 * Stand-in for the Zendesk support SDK's contact screen
 * (com.zendesk.sdk.feedback.ui.ContactZendeskActivity), which no package registry serves: one plain
 * screen, built in code, with a text field and a Send button that creates a support request through
 * ZendeskFeedbackConnector and closes the screen once the request is created.
 */
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConnector;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;

public class ContactZendeskActivity extends Activity {

    private static final String EXTRA_CONFIGURATION = "com.zendesk.sdk.feedback.configuration";

    private ZendeskFeedbackConfiguration configuration;

    private EditText feedbackText;

    private Button sendButton;

    public static void startActivity(Context context, ZendeskFeedbackConfiguration configuration) {
        context.startActivity(intent(context, ContactZendeskActivity.class, configuration));
    }

    /**
     * An intent for the screen, carrying the configuration its requests are sent with.
     */
    public static Intent intent(Context context, Class<? extends ContactZendeskActivity> screen,
                                ZendeskFeedbackConfiguration configuration) {
        final Intent intent = new Intent(context, screen)
                .putExtra(EXTRA_CONFIGURATION, configuration);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = (ZendeskFeedbackConfiguration) getIntent()
                .getSerializableExtra(EXTRA_CONFIGURATION);

        feedbackText = new EditText(this);
        feedbackText.setGravity(Gravity.TOP | Gravity.START);
        feedbackText.setMinLines(5);
        sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(v -> send());

        final LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(feedbackText, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        screen.addView(sendButton, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(screen);
    }

    /**
     * Sends the typed text; an empty text sends nothing. The button stays off while a request is
     * on its way and comes back if it fails.
     */
    private void send() {
        final String text = feedbackText.getText().toString().trim();
        if (text.isEmpty()) return;
        sendButton.setEnabled(false);
        ZendeskFeedbackConnector.defaultConnector(this, configuration, new ArrayList<>())
                .sendFeedback(text, null, new ZendeskCallback<CreateRequest>() {
                    @Override
                    public void onSuccess(CreateRequest result) {
                        finish();
                    }

                    @Override
                    public void onError(ErrorResponse error) {
                        sendButton.setEnabled(true);
                        Toast.makeText(ContactZendeskActivity.this, error.getReason(),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
