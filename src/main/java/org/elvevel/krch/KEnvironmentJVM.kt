package org.elvevel.krch

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * JVM environment: process environment variables, the current thread and Dispatchers.IO.
 */
class KEnvironmentJVM : KEnvironment() {

    override val coroutineContextIO: CoroutineContext = Dispatchers.IO

    override fun getEnv(name: String): String? = System.getenv(name)

    override fun threadName(): String = Thread.currentThread().name
}
