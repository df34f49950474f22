package com.permutive.android.event.api.model

/**
 * Where an event was tracked: the client type and the page or screen it came from. It is sent as
 * the "client" property of every event.
 */
data class ClientInfo(
    val type: String,
    val url: String?,
    val referrer: String?,
    val title: String?,
    val userAgent: String?
)
