/*
 * Maps command names to constructors that take a string argument, so each lookup builds a new
 * Command. Aliases reuse the constructor of a name that already exists.
 */
package org.elvevel.krch

import org.elvevel.krch.KrchContext.Command

class CommandMap private constructor(
  private val map: MutableMap<String, (String) -> Command> = mutableMapOf()
) {
  // Keys have the form "name:argument"; the part after ':' is passed to the constructor.
  operator fun get(key: String): Command? = map[key.substringBefore(':')]?.invoke(key.substringAfter(':'))

  operator fun set(key: String, constructor: (String) -> Command) {
    map[key.substringBefore(':')] = constructor
  }

  /**
   * A key with no ':' is passed whole as the argument, because substringAfter then returns the
   * full string: "quit" is built with "quit".
   */
  fun commands(): List<Command> = map.keys.map { get(it)!! }

  fun alias(name: String, alias: String) {
    // Throws if name has not been registered.
    if (alias != name) map[alias] = map[name]!!
  }

  fun addAll(vararg commands: Pair<String, (String) -> Command>): CommandMap {
    map.putAll(commands)
    return this
  }

  constructor(vararg commands: Pair<String, (String) -> Command>) : this(mutableMapOf(*commands))
}
