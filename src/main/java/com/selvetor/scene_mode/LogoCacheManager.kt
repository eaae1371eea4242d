/*
 * Renders an app's icon into a PNG in private storage once. Later calls find the file and return,
 * so a changed icon is not re-rendered.
 */
package com.selvetor.scene_mode

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/** Keeps each app's icon as logo/<package>.png in the app's files. */
class LogoCacheManager(private val context: Context) {
    fun cacheLogo(packageName: String) {
        val file = File(context.filesDir, "logo/$packageName.png")
        if (file.exists()) return
        try {
            val icon = context.packageManager.getApplicationIcon(packageName)
            // Drawables without an intrinsic size report -1, so each side is kept at least 1 px.
            val bitmap = Bitmap.createBitmap(icon.intrinsicWidth.coerceAtLeast(1), icon.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // Without bounds the drawable would draw nothing into the canvas.
            icon.setBounds(0, 0, bitmap.width, bitmap.height)
            icon.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (ex: PackageManager.NameNotFoundException) {
        }
    }
}
