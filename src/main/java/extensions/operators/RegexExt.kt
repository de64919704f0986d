/*
 * Joins every match of this regex in input into one string; null when nothing matches.
 */
package extensions.operators

fun Regex.allMatchesAsString(input: String): String? {
    var matchResult = find(input)
    var result: String? = matchResult?.value
    matchResult = matchResult?.next()
    while (matchResult != null) {
        result += matchResult?.value
        matchResult = matchResult?.next()
    }
    return result
}
