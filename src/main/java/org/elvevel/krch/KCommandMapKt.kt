package org.elvevel.krch

import kotlin.Pair

/**
 * With duplicate keys, the later pair replaces the earlier one.
 */
fun commandMap(vararg commands: Pair<String, KCommandConstructor>) = KCommandMap(*commands)
