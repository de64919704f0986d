/* Stand-in for the push library's core (ru.pelraro.notify.core), which can't be had: written from its callers. */
package ru.pelraro.notify.core.ui.notifications;

/**
 * Kinds of the library's notifications; ordinal() is the notification id next to the tag.
 */
public enum NotificationId {
    CONTENT
}
