/*
 * Mutable holder for a deferred 2AAC write packet, a readiness flag and an enable timestamp.
 */
package com.zenladex.ddot

class ControlPointRuntimeState {
    var deferred2AacWritePacket: ByteArray? = null
    var is2AacIndicationReady: Boolean = false
    var last2AacIndicationEnabledAtMillis: Long? = null
}
