/*
 * Immutable counters of traffic and sent or received items, all starting at zero.
 */
package com.galveza.app.data

data class UsageStats(
    val bytesSent:         Long = 0,
    val bytesReceived:     Long = 0,
    val messagesSent:      Long = 0,
    val messagesReceived:  Long = 0,
    val photosSent:        Long = 0,
    val stickersSent:      Long = 0,
)
