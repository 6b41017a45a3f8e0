/*
 * Contract for code that consumes a string key-value data payload.
 */
package com.zenladex.ddot

interface PushMessageHandler {
    fun handleDataPayload(data: Map<String, String>)
}
