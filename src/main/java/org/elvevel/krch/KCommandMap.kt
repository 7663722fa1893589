/*
 * Maps command names to constructors; the text of a key before ':' selects the constructor, and
 * the text after it becomes the constructor's argument.
 */
package org.elvevel.krch

typealias KCommandConstructor = (String) -> KCommand

class KCommandMap private constructor(
	private val map: MutableMap<String, KCommandConstructor> = mutableMapOf(),
) {
	constructor(vararg commands: Pair<String, KCommandConstructor>) :
			this(mutableMapOf(*commands))

	operator fun get(key: String) =
		map[key.substringBefore(':')]

	operator fun set(key: String, constructor: KCommandConstructor) {
		map[key.substringBefore(':')] = constructor
	}

	/**
	 * Without a colon the whole key is passed, so getCommand("ls") calls the constructor with "ls"
	 * and commands() builds each command with its own name.
	 */
	fun getCommand(key: String) =
		this[key]?.invoke(key.substringAfter(':')) ?: error("KCommandConstructor $key not found")

	fun commands() = map.keys.map {
		getCommand(it)
	}

	/**
	 * name must already be registered, otherwise the !! throws.
	 */
	fun alias(name: String, alias: String) {
		if (alias != name)
			map[alias] = map[name]!!
	}

	fun addAll(vararg commands: Pair<String, KCommandConstructor>): KCommandMap {
		map.putAll(commands)
		return this
	}
}

fun commandMap(vararg commands: Pair<String, KCommandConstructor>) = KCommandMap(*commands)
