/*
 * Defines a closed set of navigation destinations, each a singleton object carrying its own fixed
 * route string.
 */
package com.melmeza.relayterm.navigation

/**
 * Navigation routes
 */
sealed class Screen(val route: String) {
    data object HostList : Screen("host_list")
    data object Sessions : Screen("sessions")
    data object Workspace : Screen("workspace")
    data object Terminal : Screen("terminal")
    data object Settings : Screen("settings")
}
