/*
 * Checks whether this app's AccessibilityScene component appears in the secure setting that lists
 * enabled accessibility services.
 */
package com.selvetor.library.basic

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.selvetor.vtools.services.AccessibilityScene

class AccessibilityServiceUtils {
    /** Whether the app's accessibility service is enabled. */
    fun isServiceRunning(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val service = ComponentName(context, AccessibilityScene::class.java)
        // The setting holds colon-separated flattened names. Comparing parsed ComponentNames also
        // matches the short "pkg/.Class" form.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }
}
