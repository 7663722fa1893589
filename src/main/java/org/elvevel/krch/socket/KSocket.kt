/*
 * Keeps a connection to host and port open while running is true, reports its status through state
 * and exposes the implementation's lines flow unchanged. Setting running to true cancels any
 * earlier attempt and launches connect on the IO dispatcher. That loop retries failed connects
 * with a growing delay. Setting running to false cancels the job, closes the implementation and
 * resets state to Initial.
 */
package org.elvevel.krch.socket

import klog.logger
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ln
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class KSocket(val scope: CoroutineScope, val host: String, val port: Int) {

    private val log = logger("KSocket")

    /**
     * description feeds toString, so an error prints as State:Error[message].
     */
    sealed class State(val description: String) {
        object Initial : State("Initial")
        object Connected : State("Connected")
        object Disconnected : State("Disconnected")
        data class Error(val message: String) : State("Error[$message]")

        override fun toString(): String {
            return "State:$description"
        }
    }

    private val mState = MutableStateFlow<State>(State.Initial)
    val state: StateFlow<State> = mState

    internal val impl: Implementation = createSocketImplementation()

    /**
     * Writes equal to the current value are ignored, so setting true twice does not restart a
     * pending connect.
     */
    var running: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (field) start() else stop()
        }

    val lines: Flow<String> = impl.lines

    private var startJob: Job? = null

    private fun start() {
        log.info { "start()" }
        // Stopping first keeps at most one connect job per instance and resets state to Initial
        // before the new attempt.
        stop()
        startJob = scope.launch(Dispatchers.IO) {
            connect()
        }
    }

    private fun stop() {
        startJob?.let {
            it.cancel("Stopping ..")
            startJob = null
        }
        // The implementation is closed whether or not a job existed.
        impl.close()
        log.trace { "changing state to initial .." }
        mState.value = State.Initial
    }


    private suspend fun connect() {
        log.trace { "connect(): $host:$port" }

        var retryCount = 0

        // Retries without limit; only a successful connect or cancellation of startJob ends the
        // loop.
        do {
            runCatching {
                log.trace { "connecting to $host:$port" }
                impl.nativeConnect(host, port)
            }.onSuccess {
                log.error { "changing state to connected .." }
                mState.value = State.Connected
                return
            }.onFailure { error ->
                // stop() cancels a connect that may still open a socket: close it and end here.
                if (error is CancellationException) {
                    impl.close()
                    throw error
                }
                log.error { "Error in connect: ${error.message}" }
                mState.value = State.Error("Error in connect: ${error.message}")
            }
            // After the first failure the wait is ln 4 ≈ 1.39 s, then ln 8 ≈ 2.08 s, then ln 12 ≈
            // 2.48 s.
            retryCount++
            // wait a little longer after each failed attempt before retrying
            delay(ln((retryCount * 4).toDouble()).seconds)
        } while (true)
    }


    /**
     * connect treats a normal return from nativeConnect as connected, and any other exception than
     * cancellation as a failed attempt to retry.
     */
    abstract class Implementation {
        abstract val lines: Flow<String>
        abstract suspend fun nativeConnect(host: String, port: Int)
        abstract fun close()
    }

}
