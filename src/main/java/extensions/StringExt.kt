package extensions

import android.util.Patterns

/**
 * True when every value is non-null and non-empty.
 */
fun isAllNotEmpty(vararg values: String?): Boolean = values.all { !it.isNullOrEmpty() }

/**
 * True when at least one value is non-null and non-empty.
 */
fun isOneOfNotEmpty(vararg values: String?): Boolean = values.any { !it.isNullOrEmpty() }

/**
 * The receiver counts as one of the values.
 */
fun String?.isOneOfNotEmpty(vararg others: String?): Boolean = !isNullOrEmpty() || others.any { !it.isNullOrEmpty() }

fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
