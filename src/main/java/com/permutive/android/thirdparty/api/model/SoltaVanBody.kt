package com.permutive.android.thirdparty.api.model

/**
 * Asks for third-party data by the user's aliases (tag to identity).
 */
data class SoltaVanBody(
    val aliases: Map<String, String>
)
