/*
 * Declares the callback that permission delegates call with the outcome of a permission request.
 */
package instruments.permission

interface PermissionCallback {
    fun onPermissionGranted()
    fun onPermissionDenied()
}
