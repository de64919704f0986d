package utils

// No-op
fun libNotifyEnableDebug() {}
