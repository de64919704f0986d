/*
 * Opens support screens and sends feedback through the Zendesk SDK. The user's phone, an order
 * admin link and the titles of checked items are attached as custom fields. Each entry point first
 * builds its field list and then calls initZenDesk, which sets the shared ZendeskConfig with those
 * fields and an identity derived from the stored token. Only after that does it open a screen or
 * send feedback. getConfiguration supplies the fixed subject used for every request, and
 * startFeedbackActivity falls back to the web feedback page when no profile is stored.
 */
package utils;

import android.content.Context;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ZendeskFeedbackConnector;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.norrevel.shopper.R;
import ru.norrevel.shopper.activity.CustomWebActivity;
import ru.norrevel.shopper.impl.App;
import ru.norrevel.shopper.model.Notification;
import ru.norrevel.shopper.model.Profile;

public class ZendeskUtils {

    public static void startFeedbackActivity(Context context) {

        Profile profile = App.instance.getSettingsProvider().getProfile();
        // Without a profile there is no phone to attach, so the web form is shown instead of the
        // SDK screen.
        if (profile == null) {
            startFeedbackWebActivity(context);
            return;
        }
        String phone = profile.getPhone();
        List<CustomField> customFields = Collections.singletonList(new CustomField(81355228L, phone));
        // This must come before the builder call, because the support screen uses the global
        // config set here.
        initZenDesk(context, customFields);

        new SupportActivity.Builder()
                .withContactConfiguration(getConfiguration())
                .show(context);
    }

    private static void startFeedbackWebActivity(Context context) {
        String url = "https://store.example/feedback";
        String label = context.getString(R.string.label_feedback);
        CustomWebActivity.launchWithUrl(context, url, label);
    }

    public static void startFeedbackWebView(Context context) {
        startFeedbackWebActivity(context);
    }


    public static void startPromotionFeedbackActivity(Context context, String orderId) {
        // The order id is inserted into a fixed admin path; for example, orderId "A7" gives a link
        // ending in /checks/A7/edit.
        String link = "https://store.example/admin/checks/" + orderId + "/edit";
        Profile profile = App.instance.getSettingsProvider().getProfile();
        List<CustomField> customFields = new ArrayList<>();
        // Here a missing profile only drops the phone field. The link field is always added, and
        // the contact screen opens directly, without the support screen.
        if (profile != null) {
            String phone = profile.getPhone();
            customFields.add(new CustomField(81355228L, phone));
        }
        customFields.add(new CustomField(80954747L, link));
        initZenDesk(context, customFields);
        ContactZendeskActivity.startActivity(context, getConfiguration());
    }


    /**
     * Called by every entry point, so the global config always receives that call's custom fields
     * and an identity built from the token stored at that moment.
     */
    private static void initZenDesk(Context context, List<CustomField> customFields) {
        String zendeskUrl = context.getString(R.string.zndsk_company_url);
        String appId = context.getString(R.string.zndsk_app_id);
        String clientId = context.getString(R.string.zndsk_sdk_client);
        ZendeskConfig.INSTANCE.init(context, zendeskUrl, appId, clientId);
        ZendeskConfig.INSTANCE.setDeviceLocale(Locale.getDefault());
        ZendeskConfig.INSTANCE.setIdentity(getIdentity());
        ZendeskConfig.INSTANCE.setCustomFields(customFields);
    }

    private static ZendeskFeedbackConfiguration getConfiguration() {
        return new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getRequestSubject() {
                return "Ticket from New Android";
            }
        };
    }

    public static void sendItemsData(Context context,
                                     int orderId,
                                     String feedbackText,
                                     List<Notification.Description.Item> items,
                                     ZendeskCallback<CreateRequest> zdummy) {
        final List<CustomField> customFields = new ArrayList<>();
        String link = "https://store.example/admin/checks/" + orderId + "/edit";
        Profile profile = App.instance.getSettingsProvider().getProfile();
        customFields.add(new CustomField(80954747L, link));
        if (profile != null) {
            String phone = profile.getPhone();
            customFields.add(new CustomField(81355228L, phone));
        }
        // Each checked item adds its own field under the same id. For example, three items with
        // two checked and a stored profile give four fields: the link, the phone and two titles.
        for (Notification.Description.Item i : items) {
            if (i.isChecked()) {
                customFields.add(new CustomField(81487688L, i.getTitle()));
            }
        }

        initZenDesk(context, customFields);

        // The outcome is reported to the caller only through zdummy, since this method returns
        // nothing.
        final ZendeskFeedbackConnector connector = ZendeskFeedbackConnector.defaultConnector(context, getConfiguration(), new ArrayList<>());
        connector.sendFeedback(feedbackText, null, zdummy);
    }


    private static Identity getIdentity() {
        String token = App.instance.getSettingsProvider().getToken();
        // A null or empty token gives an anonymous identity; any other token is passed on as a JWT
        // identity.
        if (token == null || token.isEmpty()) {
            return new AnonymousIdentity();
        }
        return new JwtIdentity(token);
    }

}
