package ru.pelraro.libnotify.storage;

/**
 * States of a NotifyLogic, in the order a notification passes them.
 */
public enum NotifyState {
    INITIAL,
    WAITING_FOR_CONTENT,
    WAITING_FOR_EVENT,
    READY,
    NOTIFIED,
    LANDED,
    COMPLETED
}
