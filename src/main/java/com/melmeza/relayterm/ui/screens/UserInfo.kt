/*
 * Pairs a user's name with an isMe flag; data-class equality compares both fields.
 */
package com.melmeza.relayterm.ui.screens

data class UserInfo(val name: String, val isMe: Boolean)
