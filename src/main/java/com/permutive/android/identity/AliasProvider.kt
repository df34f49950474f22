/*
 * The host app implements this to feed one tagged alias to the SDK; identity is nullable, so an
 * alias may have no current value.
 */
package com.permutive.android.identity

import app.identity.AliasListener

/**
 * Supplies one alias of the user (a tag and its current identity) from the host app. The SDK
 * registers a listener so the provider can report later changes; null detaches it.
 */
interface AliasProvider {
    val tag: String

    val identity: String?

    fun register(listener: AliasListener?)
}
