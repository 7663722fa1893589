/*
 * Tests the interactive parts: KShell turning a line into a command run, KTerminal reacting to key
 * events, the ordering and saving of KTerminalHistory, and how CommandLineParser splits a line.
 * The terminal writes to a TerminalRecorder, so no real console is needed, and the history file
 * lives in a temporary folder.
 */
package org.elvevel.krch

import com.github.ajalt.mordant.input.InputReceiver
import com.github.ajalt.mordant.input.KeyboardEvent
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.io.files.Path
import org.junit.Rule
import org.junit.rules.TemporaryFolder

class ShellTest {

  @get:Rule
  val tmp = TemporaryFolder()

  @Test
  fun shellLineRegistersAnAliasOnceAndReusesIt() {
    events.clear()
    val context = KContext(KEnvironmentJVM())
    context.commandMap.addAll("rec" to ::Record)
    val shell = KShell().apply { kContext = context }
    fun aliases() = context.rootCommand.registeredSubcommands().filter { it.commandName == "r5" }

    // The first line registers the alias r5 under the root command; the second line, with extra
    // spaces, must reuse that same instance.
    runBlocking { shell.processCommand(this, "rec:r5 --prefix v") }
    val first = aliases().single()
    runBlocking { shell.processCommand(this, " rec:r5  --prefix w ") }
    assertSame(first, aliases().single())
    assertEquals(listOf("r5:v", "r5:w"), events)
  }

  @Test
  fun terminalKeysEditSubmitBrowseAndClose() {
    val historyFile = Path(tmp.root.path, "history")
    val handled = mutableListOf<String>()
    var closed = 0
    val terminal = KTerminal(
      historyFile, Terminal(terminalInterface = TerminalRecorder()),
      closeHandler = { closed++ }, commandHandler = { handled += it }
    )
    fun press(vararg keys: String) = keys.map { terminal.onKeyEvent(KeyboardEvent(it)) }

    // Backspace removes c; the second Enter submits an empty line, which is not passed to the
    // handler.
    press("a", "b", "c", "Backspace", "Enter", "Enter", "x", "Enter")
    assertEquals(listOf("ab", "x"), handled)
    // Two Ups reach "ab"; after Up then Down there is nothing to submit, so the last Enter adds
    // nothing.
    press("ArrowUp", "ArrowUp", "Enter", "ArrowUp", "ArrowDown", "Enter")
    assertEquals(listOf("ab", "x", "ab"), handled)

    // Ctrl+D and Ctrl+C both finish input and call closeHandler; the repeated "ab" appears only
    // once in the saved history file.
    assertEquals(InputReceiver.Status.Finished, terminal.onKeyEvent(KeyboardEvent("d", ctrl = true)))
    assertEquals(listOf("ab", "x"), tmp.root.resolve("history").readLines())
    assertEquals(InputReceiver.Status.Finished, terminal.onKeyEvent(KeyboardEvent("c", ctrl = true)))
    assertEquals(2, closed)
  }

  /**
   * Returns the value each key passed to the callback, or "untouched" when the callback was not
   * called.
   */
  private fun KTerminalHistory.browse(vararg keys: String) = keys.map { key ->
    var shown: String? = "untouched"
    if (key == "Up") onUpArrow { shown = it } else onDownArrow { shown = it }
    shown
  }

  @Test
  fun historyIsNewestFirstBoundedAndSaved() {
    val file = Path(tmp.root.path, "history")
    val history = KTerminalHistory(file, maxLength = 3)
    listOf("a", "b", "c", "a", "d").forEach(history::add)
    // Adding a again moves it to newest, and maxLength 3 drops b; Up stops at the oldest entry,
    // repeating c, and Down past the newest gives null.
    assertEquals(listOf("d", "a", "c", "c", "a", "d", null), history.browse("Up", "Up", "Up", "Up", "Down", "Down", "Down"))

    history.save()
    // A new history loaded from the saved file browses in the same order.
    assertEquals(listOf("d", "a", "c"), KTerminalHistory(file).browse("Up", "Up", "Up"))
  }

  @Test
  fun commandLineParserSplitsOnWhiteSpaceOutsideQuotes() {
    // Quoted runs keep their spaces and quotes; an escaped quote loses its backslash and does not
    // open a quoted run.
    assertEquals(
      listOf("a", "\"b  c\"", "d\"e", "f"),
      CommandLineParser("  a  \"b  c\" d\\\"e f  ").parse()
    )
    assertTrue(CommandLineParser("   ").parse().isEmpty())
    assertTrue(CommandLineParser("").parse().isEmpty())
  }
}
