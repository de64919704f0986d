package ru.pelraro.libnotify.storage;

/**
 * Whether the application's state allows a notification to be shown now.
 */
enum AppStateCheckResult {
    OK,
    REQUIRED_FOREGROUND,
    REQUIRED_BACKGROUND,
    FOREGROUND_TIME_INVALID,
    BACKGROUND_TIME_INVALID,
    UNKNOWN
}
