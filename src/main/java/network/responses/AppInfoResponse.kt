/*
 * Plain holder for a version string and a description string, both empty by default.
 */
package network.responses

class AppInfoResponse {
    var version = ""
    var description = ""
}
