/*
 * Defines an echo command that prints its text argument, uppercased when the upper flag is set,
 * and runs it through a KContext built on the JVM environment.
 */
package org.elvevel.krch.example

import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import org.elvevel.krch.KCommand
import org.elvevel.krch.KContext
import org.elvevel.krch.KEnvironmentJVM

class Echo(name: String) : KCommand(name) {
  val upper by option().flag()
  val text by argument()

  override suspend fun execute() {
    printLine(if (upper) text.uppercase() else text)
  }
}

fun main(args: Array<String>) {
  KContext(KEnvironmentJVM()).main(args, "echo" to ::Echo)
}
