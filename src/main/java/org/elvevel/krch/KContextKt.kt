@file:JvmName("KContextKt")

package org.elvevel.krch

import kotlin.coroutines.CoroutineContext

/**
 * Null when no KContext is in this context.
 */
val CoroutineContext.kContext: KContext?
    get() = get(KContext) as KContext?
