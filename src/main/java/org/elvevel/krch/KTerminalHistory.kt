/*
 * Keeps a list of commands with the newest first, plus an index for arrow navigation, where -1
 * means nothing is selected. The list is read from the file at construction and written back one
 * command per line by save.
 */
package org.elvevel.krch

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readLine
import kotlinx.io.writeString

class KTerminalHistory(val file: Path? = null, val maxLength: Int = -1) {
  private val commands = mutableListOf<String>()
  var index = -1

  init {
    file?.also(::load)
  }

  fun load(path: Path) {
    if (!SystemFileSystem.exists(path)) return
    SystemFileSystem.source(path).buffered().use { source ->
      while (true) { source.readLine()?.also { commands.add(it) } ?: break }
    }
  }

  fun save() {
    val path = file?: return
    // The sink is opened without append, so the file is rewritten from the list.
    SystemFileSystem.sink(path).buffered().use { sink ->
      commands.forEach { sink.writeString(it+"\n") }
      sink.flush()
    }
  }

  fun onUpArrow(block: (String?) -> Unit) {
    if (commands.isEmpty()) return
    // Up moves toward older entries and stops at the oldest. For example, with 3 commands the
    // index goes -1, 0, 1, 2, 2.
    if (index < commands.size - 1) index++
    block(commands[index])
  }

  fun onDownArrow(block: (String?) -> Unit) {
    if (commands.isEmpty()) return
    // Down from index 0 or from -1 resets the index and passes null, which the caller shows as an
    // empty line.
    if (index > 0) block(commands[--index]) else {
      index = -1
      block(null)
    }
  }

  fun add(cmd: String) {
    // A repeated command is moved to the front instead of being added again, so each command
    // appears once.
    val i = commands.indexOf(cmd)
    if (i == -1) {
      commands.add(0, cmd)
      index = -1
    } else {
      commands.removeAt(i)
      commands.add(0, cmd)
      index = -1
    }
    // A maxLength of -1 means no limit.
    if (maxLength != -1 && commands.size > maxLength) commands.removeAt(commands.size - 1)
  }

  override fun toString() = "History[$index,$commands]"
}
