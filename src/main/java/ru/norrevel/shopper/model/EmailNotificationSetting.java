/*
 * One named email notification toggle with a title; ApiList starts its list empty rather than
 * null.
 */
package ru.norrevel.shopper.model;

import java.util.ArrayList;
import java.util.List;

public class EmailNotificationSetting {

    public String name;
    public String title;
    public Boolean value;

    public static class ApiList {
        public List<EmailNotificationSetting> email_notification_settings = new ArrayList<>();
    }

}
