/*
 * Renders the landing screen of an "image with text" notification template. It reads a
 * notification id and a landing id from the launching intent, then asks the notify manager over
 * the message bus for the message. It fills a title, an HTML body, two images and up to three
 * buttons from the landing's template. The message arrives through NotifyMessageListener and
 * images through ImageLoadCallback; both defer view work to the activity's Handler, and any render
 * error finishes the screen and posts a render-failed message. Each user action (close, back,
 * button, link) sets actionTaken and posts its own bus message, so onDestroy reports a plain close
 * only when none happened.
 */
package ru.pelraro.libnotify.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import ru.pelraro.libnotify.R;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage.IllegalContentException;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage.Notification;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage.Notification.Landing;
import ru.pelraro.libnotify.gcm.NotifyGcmMessage.Notification.Landing.Template;
import ru.pelraro.libnotify.storage.NotifyCallback;
import ru.pelraro.libnotify.ui.notification.ImageLoader;
import ru.pelraro.notify.core.api.InternalFactory;
import ru.pelraro.notify.core.utils.FileLog;
import ru.pelraro.notify.core.utils.Utils;
import ru.pelraro.notify.core.utils.components.BusMessageType;
import ru.pelraro.notify.core.utils.components.MessageBusUtils;

/**
 * "Image and text" activity, responsible for rendering landing activity of "Image with Text" template
 */
public class ImageAndTextActivity
    extends AppCompatActivity
{
    /**
     * Tag passed to every FileLog call in this activity, including those made from the nested
     * callback classes.
     */
    private static final String FILE_LOG_TAG = "ImageAndTextActivity";

    /**
     * Built at field initialisation so it exists before onCreate posts the data request; it holds
     * the activity only through a weak reference, so the listener itself does not keep the
     * activity reachable.
     */
    private final NotifyCallback messageListener = new NotifyMessageListener(this);
    private NotifyGcmMessage message;
    private ImageLoader imageLoader;
    /**
     * Set by every explicit user action before the activity finishes; onDestroy reads it to decide
     * whether to post NOTIFY_MANAGER_LANDING_CLOSED, so each exit is reported as exactly one of
     * dismiss, button, URL click or closed.
     */
    boolean actionTaken = false;
    /**
     * Both ids come from intent extras and are copied into every bus message this activity posts,
     * so the manager can match events to the notification and landing.
     */
    String notificationId;
    String activityId;
    /**
     * Created in onCreate on the main thread; both nested callbacks post their view updates
     * through it.
     */
    private Handler handler;
    private RoundedImageView imageView;

    private ImageButton closeButton;
    private RelativeLayout closeButtonRegion;
    private TextView richTextView;
    private TextView titleTextView;
    /**
     * Holds the three button views found in onCreate; the deliver code fills only as many as the
     * landing defines, and the rest keep their layout state.
     */
    private Button[] buttons;
    private ImageView logoView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_and_text);

        // Must be assigned before the data request is posted further down, because deliver posts
        // to this handler.
        handler = new Handler();

        closeButton = (ImageButton) findViewById(R.id.closeButton);
        logoView = (ImageView) findViewById(R.id.logoView);
        imageView = (RoundedImageView) findViewById(R.id.imageView);
        richTextView = (TextView) findViewById(R.id.richTextView);
        buttons = new Button[] {
                (Button) findViewById(R.id.button0),
                (Button) findViewById(R.id.button1),
                (Button) findViewById(R.id.button2),
        };
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        richTextView = (TextView) findViewById(R.id.richTextView);
        closeButtonRegion = (RelativeLayout) findViewById(R.id.closeButtonRegion);

        // Without an intent, or without both ids, there is nothing to request, so the activity
        // finishes before any listener is set or request posted.
        final Intent intent = getIntent();
        if (intent == null) {
            FileLog.e(FILE_LOG_TAG, "Null intent is not allowed");
            finish();
            return;
        }
        FileLog.v(FILE_LOG_TAG, "create with %s", Utils.bundleToString(intent.getExtras()));
        this.notificationId = intent.getStringExtra("notification_id");
        this.activityId = intent.getStringExtra("activity_id");
        if (TextUtils.isEmpty(notificationId) || TextUtils.isEmpty(activityId)) {
            FileLog.e(FILE_LOG_TAG, "Empty notificationId or activityId are not allowed");
            finish();
            return;
        }

        // One listener shared by the close icon and its larger surrounding region; it sets
        // actionTaken before finish so onDestroy does not also post a closed event.
        final View.OnClickListener closeButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                actionTaken = true;

                final Bundle params = new Bundle();
                params.putString("notification_id", notificationId);
                params.putString("activity_id", activityId);
                InternalFactory.post(
                        ImageAndTextActivity.this,
                        MessageBusUtils.createOneArg(
                                BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                                params
                        )
                );

                finish();
            }
        };

        closeButton.setOnClickListener(closeButtonListener);
        closeButtonRegion.setOnClickListener(closeButtonListener);

        // Asks the notify manager for the message with this notification id; the reply comes back
        // through messageListener.deliver, which does all rendering.
        InternalFactory.post(
                this,
                MessageBusUtils.createMultipleArgs(
                        BusMessageType.NOTIFY_MANAGER_REQUEST_DATA,
                        notificationId,
                        messageListener
                )
        );
    }

    /**
     * The superclass call finishes the activity; the back key is then reported as a dismiss, the
     * same as the close button, and marks actionTaken.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        actionTaken = true;
        final Bundle params = new Bundle();
        params.putString("notification_id", notificationId);
        params.putString("activity_id", activityId);
        InternalFactory.post(
                ImageAndTextActivity.this,
                MessageBusUtils.createOneArg(
                        BusMessageType.NOTIFY_MANAGER_DISMISS_ACTION,
                        params
                )
        );
    }

    /**
     * Posts NOTIFY_MANAGER_LANDING_CLOSED only when the activity is destroyed without any of the
     * explicit actions having set actionTaken.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!actionTaken) {
            final Bundle params = new Bundle();
            params.putString("notification_id", notificationId);
            params.putString("activity_id", activityId);
            InternalFactory.post(
                    ImageAndTextActivity.this,
                    MessageBusUtils.createOneArg(
                            BusMessageType.NOTIFY_MANAGER_LANDING_CLOSED,
                            params
                    )
            );
        }
    }

    /**
     * Runs each time the activity becomes visible, so NOTIFY_MANAGER_OPEN_ACTION is posted again
     * if the user leaves and returns to the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        final Bundle params = new Bundle();
        params.putString("notification_id", notificationId);
        params.putString("activity_id", activityId);
        InternalFactory.post(
                ImageAndTextActivity.this,
                MessageBusUtils.createOneArg(
                        BusMessageType.NOTIFY_MANAGER_OPEN_ACTION,
                        params
                )
        );
    }

    /**
     * Notification message delivery callback
     */
    private static final class NotifyMessageListener
            implements NotifyCallback
    {
        /**
         * Weak, so a delivery that arrives after the activity is gone finds null and is dropped.
         */
        private final WeakReference<ImageAndTextActivity> activityRef;

        private NotifyMessageListener(@NonNull final ImageAndTextActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void deliver(@Nullable final NotifyGcmMessage message,
                            @Nullable final ImageLoader imageLoader) {
            final ImageAndTextActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // All checks and view changes run inside the runnable posted to the activity's
            // handler, not on the thread that called deliver.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A missing message or loader, or a push id that differs from the requested
                    // notificationId, ends the screen without rendering anything.
                    if (message == null || imageLoader == null ||
                        !TextUtils.equals(message.getPushId(), activity.notificationId))
                    {
                        FileLog.e(
                                FILE_LOG_TAG,
                                "Unexpected message id: %s (expected: %s)",
                                message == null ? null : message.getPushId(), activity.notificationId
                        );
                        activity.finish();
                        return;
                    }
                    // Stored only after the id check passes, so these fields always refer to the
                    // message for this activity's notificationId.
                    activity.message = message;
                    activity.imageLoader = imageLoader;
                    // Every failure inside this block, including the IllegalContentException and
                    // IllegalStateException thrown here and any exception from the require
                    // helpers, goes to the catch below, which finishes and reports a render
                    // failure.
                    try {
                        if (message.type != NotifyGcmMessage.MessageType.NOTIFICATION) {
                            throw new IllegalStateException("No notification for type " + message.type);
                        }
                        final Notification notification = message.notification;
                        if (notification == null) {
                            throw new IllegalContentException(new StringBuilder().append(Notification.class.getSimpleName()).append(" must be set").toString());
                        }
                        final String landingId = activity.activityId;
                        final Map<String, Landing> landings = NotifyGcmMessage.requireValue(notification.landing, "LandingMap");
                        // A null landing dictionary or an empty landing id is treated as
                        // misconfigured content rather than silently closing.
                        if (landings == null || TextUtils.isEmpty(landingId)) {
                            FileLog.e("ERROR", "%s - %s", landingId, landings);
                            throw new IllegalContentException("Landing must be configured");
                        }
                        // reserved landing ids take precedence over the landing dictionary
                        final Landing landing;
                        // Reserved ids are compared case-insensitively with the enum names, so
                        // "dismiss" or "DISMISS" selects the built-in dismiss landing even if the
                        // dictionary has its own entry under that key.
                        if (Landing.Type.DISMISS.name().equalsIgnoreCase(landingId)) {
                            landing = NotifyGcmMessage.getDismissLanding();
                        } else if (Landing.Type.OPEN_MAIN.name().equalsIgnoreCase(landingId)) {
                            landing = NotifyGcmMessage.getOpenMainLanding();
                        } else {
                            landing = landings.get(landingId);
                            if (landing == null) {
                                throw new IllegalContentException("Landing not found in dictionary");
                            }
                        }
                        if (landing == null) {
                            FileLog.e(FILE_LOG_TAG, "No landing for message: %s", message);
                            activity.finish();
                            return;
                        }
                        // For an ACTIVITY landing the activity section is required; for other
                        // types it is taken as is and its template is read on the next line, where
                        // a null ends in the catch block.
                        final Landing.Activity landingActivity = landing.type == Landing.Type.ACTIVITY
                                ? NotifyGcmMessage.requireValue(landing.activity, "Activity")
                                : landing.activity;
                        final Template template2 = NotifyGcmMessage.requireValue(landingActivity.template, "Template");

                        // Either colour may come back null; each null skips its tinting below,
                        // leaving the layout's default close button, status bar and button
                        // styling.
                        final Integer accentColor = Utils.getResourceColor(activity, NotifyGcmMessage.toColor(landingActivity.accent_color), R.string.libnotify_resource_color_id);
                        final Integer contrastColor = Utils.getResourceColor(activity, NotifyGcmMessage.toColor(landingActivity.contrast_color), R.string.libnotify_resource_contrast_color_id);

                        // The contrast colour tints the close icon, while the accent colour tints
                        // the close button background and, on API 21 and later, the status bar.
                        if (contrastColor != null) {
                            Drawable drawable = activity.getResources().getDrawable(R.drawable.libnotify_ic_close);
                            drawable.setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP);
                            activity.closeButton.setImageDrawable(drawable);
                        }
                        if (accentColor != null) {
                            Drawable drawable = activity.getResources().getDrawable(R.drawable.libnotify_close_button_background);
                            drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                            activity.closeButton.setBackgroundDrawable(drawable);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final Window window = activity.getWindow();
                                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                window.setStatusBarColor(accentColor);
                            }
                        }

                        // Image loads are asynchronous and independent of each other; each
                        // callback writes its own view, so the top image and main image may appear
                        // in either order.
                        if (!TextUtils.isEmpty(template2.top_image_url)) {
                            imageLoader.loadBitmapAsync(
                                    template2.top_image_url,
                                    new ImageLoadCallback(activity, activity.logoView)
                            );
                        }
                        if (!TextUtils.isEmpty(template2.image_url)) {
                            // The image is made oval only when use_round_image is exactly 1; null
                            // or any other value gives the rounded-rectangle shape. It is set
                            // before the load so the bitmap appears in the right shape.
                            activity.imageView.setOval(template2.use_round_image != null && template2.use_round_image.intValue() == 1);
                            imageLoader.loadBitmapAsync(
                                    template2.image_url,
                                    new ImageLoadCallback(activity, activity.imageView)
                            );
                        }
                        // The title is optional: an empty title leaves the title view as the
                        // layout defines it, whereas the content is always set.
                        if (!TextUtils.isEmpty(NotifyGcmMessage.requireSet(template2.title, "Title"))) {
                            activity.setHtmlText(
                                    activity.titleTextView,
                                    NotifyGcmMessage.requireSet(template2.title, "Title")
                            );
                        }
                        activity.setHtmlText(
                                activity.richTextView,
                                NotifyGcmMessage.requireSet(template2.content, "Content")
                        );

                        final Button[] buttonViews = activity.buttons;
                        // A null button list becomes the empty array, so the loop below runs zero
                        // times and no button is shown.
                        final Notification.Button[] buttonsObj = landingActivity.buttons == null
                                ? NotifyGcmMessage.getEmptyButtons()
                                : landingActivity.buttons;
                        // Only as many buttons as both sides allow are filled: with five message
                        // buttons the three views show the first three; with two, views 0 and 1
                        // are shown and view 2 is left untouched.
                        final int count = Math.min(buttonViews.length, buttonsObj.length);
                        for (int i = 0; i < count; i++) {
                            final Button view = buttonViews[i];
                            final Notification.Button buttonObj = buttonsObj[i];

                            if (accentColor != null) {
                                view.setBackgroundColor(accentColor);
                            }

                            if (contrastColor != null) {
                                view.setTextColor(contrastColor);
                            }

                            view.setText(NotifyGcmMessage.requireSet(buttonObj.text, "Text"));
                            if (contrastColor != null) {
                                view.setTextColor(contrastColor);
                            }

                            view.setVisibility(View.VISIBLE);
                            // Copied into a final local so each click listener captures its own
                            // index rather than the loop variable.
                            final int buttonIndex = i;
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    activity.actionTaken = true;

                                    final Bundle params = new Bundle();
                                    params.putString("notification_id", activity.notificationId);
                                    params.putString("activity_id", activity.activityId);
                                    // The index tells the manager which of the landing's buttons
                                    // was pressed; it matches the position in the message's button
                                    // array.
                                    params.putInt("button_index", buttonIndex);

                                    InternalFactory.post(
                                            activity,
                                            MessageBusUtils.createOneArg(
                                                    BusMessageType.NOTIFY_MANAGER_BUTTON_ACTION,
                                                    params
                                            )
                                    );
                                    activity.finish();
                                }
                            });
                            // The last shown button loses its end margin so the row ends flush;
                            // with count 2, button 1 gets margin 0 while button 0 keeps its
                            // margin. Before API 17 the right margin is cleared instead.
                            if (i == count - 1) {
                                final ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    layout.setMarginEnd(0);
                                } else {
                                    layout.rightMargin = 0;
                                }
                                view.setLayoutParams(layout);
                            }
                        }
                    } catch (final Throwable e) {
                        // The activity finishes first, and then the failure is posted with the
                        // bare notification id rather than the id Bundle the other messages use.
                        FileLog.e(FILE_LOG_TAG, e, "Filed to process notification message: %s", message);
                        activity.finish();
                        InternalFactory.post(
                                activity,
                                MessageBusUtils.createOneArg(
                                        BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                                        activity.notificationId
                                )
                        );
                    }
                }
            });
        }

    }

    /**
     * Parses the HTML and swaps every URLSpan for a ClickableSpan over the same range, so tapping
     * a link reports its URL to the manager and finishes, instead of the link opening on its own.
     */
    private void setHtmlText(@NonNull final TextView view, @NonNull final String text) {
        final CharSequence processed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and later use the flag-taking variant; older releases only have the
            // single-argument form.
            processed = Html.fromHtml(text, 319);
        } else {
            processed = Html.fromHtml(text);
        }
        // A mutable copy is needed because spans are replaced in place; the URLSpan array is
        // collected first, so the loop only visits the original links, not the new clickable
        // spans.
        final SpannableStringBuilder builder = new SpannableStringBuilder(processed);
        final URLSpan[] spans = builder.getSpans(0, processed.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            final int start = builder.getSpanStart(span);
            final int end = builder.getSpanEnd(span);
            final int flags = builder.getSpanFlags(span);
            final ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // A link tap counts as an explicit action, so onDestroy will not also post a
                    // closed event.
                    actionTaken = true;

                    final Bundle params = new Bundle();
                    params.putString("notification_id", notificationId);
                    params.putString("activity_id", activityId);

                    InternalFactory.post(
                            ImageAndTextActivity.this,
                            MessageBusUtils.createMultipleArgs(
                                    BusMessageType.NOTIFY_MANAGER_URL_CLICK_ACTION,
                                    params, span.getURL()
                            )
                    );

                    finish();
                }
            };
            // The replacement keeps the original start, end and flags so the link text looks and
            // behaves the same; the URLSpan is then removed so only the reporting span reacts to
            // taps.
            builder.setSpan(clickable, start, end, flags);
            builder.removeSpan(span);
        }
        view.setText(builder);
        // LinkMovementMethod is what delivers taps to ClickableSpans; without it onClick would
        // never fire.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Puts a loaded bitmap into one target view; it holds the activity and the view weakly so a
     * pending load keeps neither reachable.
     */
    private static final class ImageLoadCallback
            implements ImageLoader.ImageCallback
    {
        private final WeakReference<ImageAndTextActivity> activityRef;
        private final WeakReference<ImageView> viewRef;

        private ImageLoadCallback(@NonNull final ImageAndTextActivity activity,
                                  @NonNull final ImageView view) {
            activityRef = new WeakReference<>(activity);
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onComplete(@Nullable final Bitmap loadedBitmap, @Nullable final IOException exception) {
            final ImageView view = viewRef.get();
            final ImageAndTextActivity activity = activityRef.get();
            // If either reference has been cleared the result is dropped, since there is no view
            // or activity left to update.
            if (view == null || activity == null) {
                return;
            }

            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A single failed image, either an exception or a null bitmap, finishes the
                    // whole landing and reports a render failure, so a half-loaded landing is
                    // never left on screen.
                    if (exception != null || loadedBitmap == null) {
                        FileLog.e(
                                FILE_LOG_TAG,
                                exception,
                                "Filed to render notification: %s",
                                activity.notificationId
                        );
                        activity.finish();
                        InternalFactory.post(
                                activity,
                                MessageBusUtils.createOneArg(
                                        BusMessageType.NOTIFY_MANAGER_LANDING_RENDER_FAILED,
                                        activity.notificationId
                                )
                        );
                        return;
                    }
                    // On success only this callback's own view is updated, on the handler's
                    // thread.
                    view.setImageBitmap(loadedBitmap);
                }
            });
        }
    }
}
