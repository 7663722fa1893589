package org.elvevel.krch

import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class Record(name: String) : KCommand(name) {
  val prefix by option().default("-")
  val upper by option().flag()

  override suspend fun execute() {
    runs += "$commandName:$prefix" + if (upper) "!" else ""
  }

  companion object {
    val runs = mutableListOf<String>()
  }
}

class KContextTest {

  @Test
  fun runsSeveralSubcommandsAliasesAndTheRootFlag() {
    Record.runs.clear()
    val context = KContext(KEnvironmentJVM())
    context.main(arrayOf("--verbose", "rec", "--prefix", "a", "rec:r2", "--prefix", "b"), "rec" to ::Record)
    assertEquals(listOf("rec:a", "r2:b"), Record.runs)
    assertTrue(context.rootCommand.verbose)

    Record.runs.clear()
    val other = KContext(KEnvironmentJVM())
    other.main(arrayOf("nope", "rec"), "rec" to ::Record)
    assertEquals(emptyList(), Record.runs)
  }
}
