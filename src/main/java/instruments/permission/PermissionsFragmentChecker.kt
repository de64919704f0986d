package instruments.permission

import android.content.pm.PackageManager
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

/**
 * Класс, отвечающий за проверку разрешений
 */
class PermissionsFragmentChecker(private val frag: Fragment) {

    /**
     * Функция проверяет, есть ли указанные в разрешения, и возвращает true, если хотя бы одного напрва нет
     * @param permissions - массив с разрешениями, которые необходимо проверить
     * @return [Boolean] - true, если передан хотя бы одного разрешения нет, false - если есть все
     */
    fun lacksPermissions(permissions: Array<String>): Boolean {
        // An empty array gives false, so the fragment delegate reports success without prompting.
        return permissions.any { permission -> lacksPermission(permission) }
    }

    private fun lacksPermission(permission: String): Boolean {
        // Throws if the fragment is not attached to an activity.
        return ContextCompat.checkSelfPermission(frag.activity!!, permission) == PackageManager.PERMISSION_DENIED
    }
}
