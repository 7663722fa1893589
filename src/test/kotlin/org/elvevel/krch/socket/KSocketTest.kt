package org.elvevel.krch.socket

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class KSocketTest {

  private val loopback = InetAddress.getByName("127.0.0.1")

  private fun server(port: Int = 0, backlog: Int = 50) = ServerSocket(port, backlog, loopback).apply { soTimeout = 5000 }

  private suspend fun KSocket.awaitState(predicate: (KSocket.State) -> Boolean) =
    withTimeout(5.seconds) { state.first(predicate) }

  @Test
  fun receivesTheLinesAServerSends() = runBlocking<Unit> {
    server().use { server ->
      thread { server.accept().use { it.getOutputStream().write("one\ntwo\nthree\n".toByteArray()) } }
      val socket = KSocket(this, "127.0.0.1", server.localPort)
      socket.running = true
      socket.awaitState { it == KSocket.State.Connected }
      // lines is expected to complete once the peer closes after three lines, so toList returns.
      assertEquals(listOf("one", "two", "three"), withTimeout(5.seconds) { socket.lines.toList() })
      socket.running = false
      // state must already be Initial right after running is set to false.
      assertEquals(KSocket.State.Initial, socket.state.value)
    }
  }

  @Test
  fun retriesWhileNoServerListensAndStopResets() = runBlocking<Unit> {
    // Takes a free port and then closes the server, so connects to that port fail.
    val port = server().use { it.localPort }
    val socket = KSocket(this, "127.0.0.1", port)
    socket.running = true
    val error = socket.awaitState { it is KSocket.State.Error }
    assertTrue((error as KSocket.State.Error).message.startsWith("Error in connect: "))

    server(port).use { server ->
      server.accept().use { peer ->
        socket.awaitState { it == KSocket.State.Connected }
        // Setting running to true while already connected must leave the connection as it is.
        socket.running = true
        assertEquals(KSocket.State.Connected, socket.state.value)
        socket.running = false
        assertEquals(KSocket.State.Initial, socket.state.value)
        // read returning -1 shows that KSocket closed its end of the connection on stop.
        assertEquals(-1, peer.getInputStream().read())
      }
    }

    socket.running = true
    socket.awaitState { it is KSocket.State.Error }
    socket.running = false
    assertEquals(KSocket.State.Initial, socket.state.value)
    server(port).use { server ->
      server.soTimeout = 2500
      // No connection arrives within 2.5 s, which shows that stopping from the Error state also
      // ends the retries.
      assertFailsWith<SocketTimeoutException> { server.accept() }
    }
  }

  @Test
  fun stopDuringAConnectClosesTheSocketItOpens() = runBlocking<Unit> {
    server(backlog = 1).use { server ->
      // With the listen queue full, the next connect waits until the queue has room.
      val queued = List(2) { Socket(loopback, server.localPort) }
      val socket = KSocket(this, "127.0.0.1", server.localPort)
      socket.running = true
      delay(300)
      // While its connect is pending, the socket is still Initial, not Connected or Error.
      assertEquals(KSocket.State.Initial, socket.state.value)
      socket.running = false
      // Accepting the two queued clients makes room, so the pending connect completes; the third
      // peer is KSocket's, and reading -1 from it shows the socket was closed because of the stop.
      repeat(2) { server.accept().close() }
      server.accept().use { peer ->
        peer.soTimeout = 3000
        assertEquals(-1, peer.getInputStream().read())
      }
      assertEquals(KSocket.State.Initial, socket.state.value)
      queued.forEach { it.close() }
    }
  }
}
