/*
 * A name paired with a command string, both empty until set.
 */
package com.selvetor.common.net

import java.io.Serializable

class DaemonCommand : Serializable {
    var name = ""
    var command = ""
}
