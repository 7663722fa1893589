/*
 * Provides a JVM TCP backend for KSocket. nativeConnect opens a keep-alive socket on the IO
 * dispatcher and stores it, lines streams that socket's input as text lines, and close shuts and
 * clears it. Connect must finish before lines is collected, because collection dereferences the
 * stored socket.
 */
package org.elvevel.krch.socket

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket

import javax.net.SocketFactory

import klog.logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class KSocketImplementationJVM : KSocket.Implementation() {
    private val log = logger(this::class.simpleName!!)

    private var socket: Socket? = null

    /**
     * The flow is cold, so each collection wraps the socket in a new reader. It ends at end of
     * stream, and any failure, including a null socket, is logged and ends the flow without being
     * rethrown.
     */
    override val lines: Flow<String> = flow {
        log.error { "STARTED CREATTING LINES FLOW" }
        runCatching {
            BufferedReader(InputStreamReader(socket!!.getInputStream())).use {
                var line: String? = it.readLine()
                while (line != null) {
                    emit(line)
                    line = it.readLine()
                }
            }
        }.onFailure {
            log.error { "LINES ERROR: ${it.message}" }
        }

    }.flowOn(Dispatchers.IO)


    override suspend fun nativeConnect(host: String, port: Int) {
        log.trace { "connect(): $host:$port" }

        withContext(Dispatchers.IO) {
            socket = SocketFactory.getDefault().createSocket(host, port).apply {
                keepAlive = true
            }
        }
        log.trace { "created socket: $socket connected: ${socket?.isConnected}" }
    }

    override fun close() {
        log.warn { "close()" }
        socket?.apply {
            close()
            // Clearing the field makes a repeated close do nothing.
            socket = null
        }
    }

}

internal fun createSocketImplementation(): KSocket.Implementation =
    KSocketImplementationJVM()
