/*
 * Tests the KContext lifecycle around background work. main is expected to return only after the
 * background jobs finish or set running to false; stopping then runs the stop handlers newest
 * first, closes the command and cancels the jobs still waiting. Each command writes what happened
 * to the shared events list, which each test clears first. Sleeper passes its instance and a start
 * latch to the test through its companion object, so the test thread can call stop on it.
 */
package org.elvevel.krch

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

class Worker(name: String) : KCommand(name), AutoCloseable {
  override suspend fun execute() {
    val context = kContext
    context.runInForeground { delay(10); events += "foreground" }
    context.onStop { events += "first handler" }
    context.onStop { events += "second handler" }
    context.runInBackground { delay(100); events += "finished" }
    // A failing job is expected not to end main early: the asserted events still include
    // "finished" and the whole stop sequence.
    context.runInBackground { error("boom") }
    // Setting running to false after 300 ms is what starts stopping; the expected order has the
    // handlers, close and cancellation only after "finished".
    context.runInBackground { delay(300); context.running = false }
    context.runInBackground {
      try { awaitCancellation() } finally { events += "cancelled" }
    }
  }

  override fun close() {
    events += "closed"
  }
}

class Crowd(name: String) : KCommand(name) {
  override suspend fun execute() {
    val context = kContext
    // All 200 jobs wait at the same time, and the test requires each one to be cancelled, which
    // gives exactly 200 events.
    repeat(200) { context.runInBackground { try { awaitCancellation() } finally { events += "cancelled" } } }
    context.runInBackground { delay(300); context.running = false }
  }
}

class Sleeper(name: String) : KCommand(name) {
  init {
    sleeper = this
  }

  override suspend fun execute() {
    started.countDown()
    try { awaitCancellation() } finally { events += "stopped" }
  }

  companion object {
    lateinit var sleeper: Sleeper
    val started = CountDownLatch(1)
  }
}

class BackgroundTest {

  @Test
  fun mainWaitsForBackgroundWorkAndStoppingCleansUp() {
    events.clear()
    KContext(KEnvironmentJVM()).main(arrayOf("work"), "work" to ::Worker)
    assertEquals(
      listOf("foreground", "finished", "second handler", "first handler", "closed", "cancelled"),
      events
    )
  }

  @Test
  fun stoppingCancelsEveryJobStartedAtOnce() {
    events.clear()
    // main runs on a daemon thread, so a hang shows up as a failed isAlive check after the join
    // instead of blocking the test run.
    val main = thread(isDaemon = true) { KContext(KEnvironmentJVM()).main(arrayOf("crowd"), "crowd" to ::Crowd) }
    main.join(5000)
    assertFalse(main.isAlive)
    assertEquals(200, events.size)
  }

  @Test
  fun awareExtensionsGetTheContext() {
    val aware = object : KContext.Aware {
      override lateinit var kContext: KContext
    }
    val context = KContext(KEnvironmentJVM(), "other", aware)
    assertSame(context, aware.kContext)
    // extension is expected to find the object passed to the constructor by its type.
    assertSame(aware, context.extension<KContext.Aware>())
  }

  @Test
  fun stopCancelsTheRunningCommand() {
    events.clear()
    val main = thread(isDaemon = true) { KContext(KEnvironmentJVM()).main(arrayOf("sleep"), "sleep" to ::Sleeper) }
    assertTrue(Sleeper.started.await(5, TimeUnit.SECONDS))
    // Gives execute time to get from countDown into awaitCancellation, so stop finds it suspended
    // there.
    Thread.sleep(100)
    Sleeper.sleeper.stop()
    main.join(5000)
    assertFalse(main.isAlive)
    // A second stop after main has ended is expected to add nothing, so events still hold a single
    // "stopped".
    Sleeper.sleeper.stop()
    assertEquals(listOf("stopped"), events)
  }
}
