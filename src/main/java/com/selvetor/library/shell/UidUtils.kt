/*
 * Looks up a package's uid through the PackageManager reached via Scene.context, so Scene.onCreate
 * must have run first.
 */
package com.selvetor.library.shell

import android.content.pm.PackageManager
import com.selvetor.Scene

class UidUtils {
    /** The package's uid, or null when it isn't installed. */
    fun getUid(packageName: String): Int? {
        return try {
            Scene.context.packageManager.getApplicationInfo(packageName, 0).uid
        } catch (ex: PackageManager.NameNotFoundException) {
            null
        }
    }
}
