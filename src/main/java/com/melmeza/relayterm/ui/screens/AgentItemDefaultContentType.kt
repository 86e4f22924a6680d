/*
 * Default content-type function that returns null for any item it is given.
 */
package com.melmeza.relayterm.ui.screens

internal object AgentItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
