/*
 * getId returns the stored id when one exists. Otherwise it creates a random UUID string, saves it
 * with apply (an asynchronous write) and returns it, so later calls read the same value.
 */
package com.melmeza.relayterm.network

import android.content.Context
import java.util.UUID

/** This install's client id, made once and kept in the app's preferences. */
object ClientIdentity {
    private const val PREFS = "relayterm"
    private const val KEY = "client_id"

    fun getId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }
    }
}
