package instruments.permission

import android.content.pm.PackageManager
import android.support.v4.app.Fragment

/**
 * Класс-делегат, который вызовет коллбэк в случае, если все переданные в него разрешения
 * будут предоставлены
 *
 * Для начала работы необходимо заполнить [permissions]
 */
class PermissionFragmentDelegate(val fragment: Fragment, val callback: PermissionCallback) {

    var permissions: Array<String> = emptyArray()

    private var checker = PermissionsFragmentChecker(fragment)

    private var PERMISSION_REQUEST_CODE = 0
    private var requiresCheck = true

    /**
     * Call from the fragment's onResume. While every permission is held, onPermissionGranted fires
     * on each resume.
     */
    fun onResume() {
        if (requiresCheck) {
            if (checker.lacksPermissions(permissions)) {
                requestPermissions(permissions)
            } else {
                callback.onPermissionGranted()
            }
        } else {
            // After a denial, one resume is skipped so the dialog does not reappear at once. The
            // next resume checks again.
            requiresCheck = true
        }
    }

    private fun requestPermissions(permissions: Array<String>) {
        fragment.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Results must be forwarded from the fragment; a request code other than 0 counts as a
        // denial.
        if (requestCode == PERMISSION_REQUEST_CODE && hasAllPermissionsGranted(grantResults)) {
            requiresCheck = true
            callback.onPermissionGranted()
        } else {
            // Отменим запрос разрешений
            requiresCheck = false
            callback.onPermissionDenied()
        }
    }

    /**
     * Функция проверяет, предоставлены ли все разрешения,
     * и возвращает true
     * @param grantResults - результат запроса разрешений
     * @return [Boolean]
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        // An interrupted request yields empty results, treated as a denial.
        if (grantResults.isEmpty()) {
            return false
        }
        return grantResults.none { it == PackageManager.PERMISSION_DENIED }
    }
}
