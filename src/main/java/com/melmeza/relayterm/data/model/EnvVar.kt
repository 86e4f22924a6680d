/*
 * Serializable key/value pair for one environment variable.
 */
package com.melmeza.relayterm.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EnvVar(val key: String, val value: String)
