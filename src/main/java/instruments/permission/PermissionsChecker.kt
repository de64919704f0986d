package instruments.permission

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

/**
 * Класс, отвечающий за проверку разрешений
 */
class PermissionsChecker(private val context: Context) {

    /**
     * Функция проверяет, есть ли указанные в разрешения, и возвращает true, если хотя бы одного напрва нет
     * @param permissions - массив с разрешениями, которые необходимо проверить
     * @return [Boolean] - true, если передан хотя бы одного разрешения нет, false - если есть все
     */
    fun lacksPermissions(permissions: Array<String>): Boolean {
        // An empty array gives false, so delegates report success without prompting.
        return permissions.any { permission -> lacksPermission(permission) }
    }

    private fun lacksPermission(permission: String): Boolean {
        // Only PERMISSION_DENIED counts as missing.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED
    }
}
