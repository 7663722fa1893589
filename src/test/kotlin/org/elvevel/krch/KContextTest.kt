/*
 * Defines the shared events log and the Record command that the other tests use. It also checks
 * that one main call runs several subcommands, an alias and the root --verbose flag.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** What the test commands did, in order. */
val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

class Record(name: String) : KCommand(name) {
  val prefix by option().default("-")
  val upper by option().flag()

  override suspend fun execute() {
    events += "$commandName:$prefix" + if (upper) "!" else ""
  }
}

class KContextTest {

  @Test
  fun runsSeveralSubcommandsAliasesAndTheRootFlag() {
    events.clear()
    val context = KContext(KEnvironmentJVM())
    context.main(arrayOf("--verbose", "rec", "--prefix", "a", "rec:r2", "--prefix", "b"), "rec" to ::Record)
    assertEquals(listOf("rec:a", "r2:b"), events)
    assertTrue(context.rootCommand.verbose)

    events.clear()
    val other = KContext(KEnvironmentJVM())
    // An unknown subcommand is expected to stop the whole run, so the rec after it never executes.
    other.main(arrayOf("nope", "rec"), "rec" to ::Record)
    assertEquals(emptyList(), events)
  }
}
