package com.melmeza.relayterm.ui.components

/** One entry of the bottom tab bar: an emoji icon and its label. */
data class TabItem(val icon: String, val label: String)
