/*
 * Supplies the Android implementation of the environment: work runs on the main and IO
 * dispatchers, environment variables and thread names come from the JVM, and every path given to
 * pathToSource or pathToSink is parsed as a content URI and opened through the context's
 * ContentResolver, so callers must pass URI strings rather than file system paths.
 */
package org.elvevel.krch

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered
import kotlin.coroutines.CoroutineContext

/**
 * Android-specific environment resolution using ContentResolver and standard Java IO.
 */
class KEnvironmentAndroid(
    val context: Context
) : KEnvironment() {

    override val coroutineContextMain: CoroutineContext = Dispatchers.Main

    override val coroutineContextIO: CoroutineContext = Dispatchers.IO

    override fun getEnv(name: String): String? {
        // Standard environment resource check
        return System.getenv(name)
    }

    override fun threadName(): String {
        // Standard threadName checker
        return Thread.currentThread().name
    }

    override fun pathToSource(path: String): Source {
        val contentResolver = context.contentResolver
        // The string is parsed as a URI, so a plain path with no scheme is not opened from the
        // file system the way the base class does it; a null stream from the resolver makes the !!
        // below throw NullPointerException.
        val inputStream = contentResolver.openInputStream(Uri.parse(path))

        // Convert standard java.io.InputStream into kotlinx.io.Source
        return inputStream!!
            .asSource()
            .buffered()
    }

    override fun pathToSink(path: String): Sink {
        val contentResolver = context.contentResolver
        // As with the source, a null stream from the resolver makes the !! throw
        // NullPointerException.
        val outputStream = contentResolver.openOutputStream(Uri.parse(path))

        // Convert standard java.io.OutputStream into kotlinx.io.Sink
        return outputStream!!
            .asSink()
            .buffered()
    }
}
