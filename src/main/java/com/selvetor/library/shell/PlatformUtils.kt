/*
 * Reads a system property through reflection on the hidden SystemProperties class. Reflection
 * failures propagate to the caller.
 */
package com.selvetor.library.shell

class PlatformUtils {
    /** ro.board.platform */
    fun getPlatform(): String {
        return Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, "ro.board.platform") as String
    }
}
