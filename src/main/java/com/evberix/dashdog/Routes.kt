/*
 * Route name strings, visible only inside this file.
 */
package com.evberix.dashdog

private object Routes {
    const val CONNECT = "connect"
    const val COCKPIT = "cockpit"
    const val EDITOR = "editor"
    const val SETTINGS = "settings"
}
