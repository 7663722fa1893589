/*
 * Tests the KrchContext API: main with a CommandMap and a config section, then background jobs,
 * foreground calls, stop handlers and closeables on a context tied to the runBlocking scope of the
 * test. OldRecord logs both its run and its close to events, so the asserted order shows when each
 * command gets closed.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class OldRecord(name: String) : KrchContext.Command(name) {
  val prefix by option().default("-")

  override fun run() {
    events += "$commandName:$prefix"
  }

  override fun close() {
    events += "closed $commandName"
  }
}

class KrchContextTest {

  @get:Rule
  val tmp = TemporaryFolder()

  @Test
  fun mainRunsSubcommandsAliasesAndConfigSections() {
    events.clear()
    // The [rec:cfg] section becomes a command that runs before the command line, hence "cfg:c"
    // first.
    val config = tmp.newFile().apply { writeText("[rec:cfg]\nprefix=c\n") }
    KrchContextJVM<KrchContext.Command>(CoroutineScope(Dispatchers.Default)).main(
      arrayOf("--config=$config", "rec", "--prefix", "a", "rec:r2", "--prefix", "b"),
      CommandMap("rec" to ::OldRecord)
    )
    assertEquals(listOf("cfg:c", "rec:a", "r2:b"), events)
  }

  @Test
  fun backgroundJobsAndStopping() = runBlocking {
    events.clear()
    val context = KrchContextJVM<KrchContext.Command>(this)
    // A missing config file is expected not to fail main; rec then runs with the default prefix
    // "-".
    context.main(arrayOf("--config=${tmp.root}/missing", "rec"), CommandMap("rec" to ::OldRecord))
    context.runInBackground {
      delay(50)
      events += "background"
      // A job started from inside another job is still awaited by waitForAllToFinish, so "nested"
      // is logged before the stop.
      context.runInBackground { events += "nested" }
    }
    context.waitForAllToFinish()
    assertEquals(42, context.runInForeground { 42 })

    context.registerCloseable { events += "closeable" }
    context.registerStopHandler { events += "first handler" }
    context.registerStopHandler { events += "second handler" }
    context.runInBackground {
      try { awaitCancellation() } finally { events += "cancelled" }
    }
    delay(10)
    context.running = false
    // Setting running to false twice is expected to run the stop sequence only once: handlers
    // newest first, then closeables, the command's close and the cancellation.
    context.running = false
    context.waitForAllToFinish()
    assertEquals(
      listOf("rec:-", "background", "nested", "second handler", "first handler", "closeable", "closed rec", "cancelled"),
      events
    )
  }
}
