package instruments.permission

import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat

/**
 * Класс-делегат, который вызовет коллбэк в случае, если все переданные в него разрешения
 * будут предоставлены
 *
 * Для начала работы необходимо заполнить [permissions]
 */
class PermissionDelegate(val context: Activity, val callback: PermissionCallback) {

    var permissions: Array<String> = emptyArray()

    private var checker = PermissionsChecker(context)

    /**
     * The request code is always 0. Results carrying any other code count as a denial.
     */
    private var PERMISSION_REQUEST_CODE = 0
    private var requiresCheck = true

    /**
     * Call from the activity's onResume. While every permission is held, onPermissionGranted fires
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
            // After a denial, the resume that follows the closed dialog skips one check, so the
            // user is not prompted again at once. The next resume checks normally.
            requiresCheck = true
        }
    }

    private fun requestPermissions(permissions: Array<String>) {
        ActivityCompat.requestPermissions(context, permissions, PERMISSION_REQUEST_CODE)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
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
        // Empty results come from an interrupted request and count as a denial.
        if (grantResults.isEmpty()) {
            return false
        }
        return grantResults.none { it == PackageManager.PERMISSION_DENIED }
    }
}
