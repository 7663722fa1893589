/*
 * A line editor for the terminal: run prints the prompt and passes every key event from the
 * receive loop to onKeyEvent, which keeps the typed line in a buffer and echoes it. Enter hands
 * the line to commandHandler and records it in KTerminalHistory. The up and down arrows replace
 * the line with entries from that history. Ctrl+C or Ctrl+D saves the history, calls closeHandler
 * and ends the loop.
 */
package org.elvevel.krch

import com.github.ajalt.mordant.input.InputReceiver
import com.github.ajalt.mordant.input.KeyboardEvent
import com.github.ajalt.mordant.input.isCtrlC
import com.github.ajalt.mordant.input.receiveKeyEvents
import com.github.ajalt.mordant.terminal.Terminal
import kotlinx.io.files.Path

open class KTerminal(
  val historyFile: Path? = null,
  val terminal: Terminal = Terminal(),
  val prompt: String = "$ ",
  val maxHistorySize: Int = 1024,
  val closeHandler: () -> Unit = {},
  val commandHandler: (String) -> Unit = {
    log.trace { "command: $it" }
  }
) {
  private val history = KTerminalHistory(historyFile, maxHistorySize)
  private val command = StringBuilder()

  // Returns Continue for every key except Ctrl+C and Ctrl+D, which are the only keys that finish
  // the receiveKeyEvents loop.
  open fun onKeyEvent(event: KeyboardEvent): InputReceiver.Status<*> {
    if (event.isCtrlC || event.isCtrlD()) {
      log.trace { "saving history.." }
      history.save()
      closeHandler()
      return InputReceiver.Status.Finished
    }

    when (event.key) {
      "Backspace" -> terminal.cursor.move {
        // With an empty buffer nothing happens, so Backspace never moves the cursor back into the
        // prompt.
        if (command.isNotEmpty()) {
          left(1)
          command.setLength(command.length - 1)
          clearLineAfterCursor()
        }
      }

      "Enter" -> {
        val cmd = command.toString()
        command.clear()
        // An empty Enter only starts a fresh prompt line, and it touches neither the history nor
        // the handler.
        if (cmd.isNotEmpty()) {
          history.add(cmd)
          println()
          commandHandler(cmd)
          // The line is cleared after the handler returns, and then the prompt is printed again.
          terminal.cursor.move {
            startOfLine()
            clearLineAfterCursor()
          }
          terminal.rawPrint(prompt)
        } else {
          println()
          terminal.rawPrint(prompt)
        }
      }

      "ArrowRight" -> terminal.cursor.move {
        right(1)
      }

      "ArrowUp" -> history.onUpArrow { cmd ->
        command.clear()
        // The clear starts at the start of the line and so removes the prompt too, which is why
        // the prompt is printed again together with the recalled command.
        terminal.cursor.move {
          startOfLine()
          clearLineAfterCursor()
        }

        if (cmd != null) {
          command.append(cmd)
          terminal.rawPrint(prompt + cmd)
        }
      }

      "ArrowDown" -> history.onDownArrow { cmd ->
        command.clear()
        terminal.cursor.move {
          startOfLine()
          clearLineAfterCursor()
        }
        // When the history returns null after going past its newest entry, this leaves just the
        // prompt with an empty buffer.
        terminal.rawPrint(prompt)
        if (cmd != null) {
          command.append(cmd)
          terminal.rawPrint(cmd)
        }
      }

      "ArrowLeft" -> terminal.cursor.move {
        left(1)
      }

      else -> {
        // Keys that are named by more than one character are ignored, so only printable single
        // characters reach the buffer.
        if (event.key.length == 1) {
          command.append(event.key)
          terminal.rawPrint(event.key)
        }
      }
    }
    return InputReceiver.Status.Continue
  }

  fun run() {
    terminal.rawPrint(prompt)
    // non-keyboard events are ignored and keep the loop running
    terminal.receiveKeyEvents { onKeyEvent(it) }
  }
}

/**
 * Ctrl+D only counts when alt and shift are not held.
 */
fun KeyboardEvent.isCtrlD(): Boolean = key == "d" && ctrl && !alt && !shift
