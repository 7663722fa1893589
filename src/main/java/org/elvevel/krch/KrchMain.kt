/*
 * Starts the program. It appends the command-line arguments to env, loads the configuration into
 * commandMap, turns name:alias arguments into aliases, gives each command from commandMap this
 * context, and then adds them as subcommands of rootCommand and runs it with the rewritten
 * arguments.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.command.main
import com.github.ajalt.clikt.core.subcommands
import klog.logger
import org.elvevel.krch.config.loadConfig

val log = logger("KRCH")

suspend fun KContext.krchMain(cmdLineArgs: Array<String>) {

  log.info { "$this::krchMain() cmdLineArgs: [${cmdLineArgs.joinToString(" ")}] thread:${env.threadName()}" }
  env.args.addAll(cmdLineArgs)
  env.loadConfig(commandMap)

  env.args.forEachIndexed { index, name ->
    if (!name.startsWith('-')) {
      // For "build:b", cmdName is "build" and alias is "b", so the alias is registered and the
      // argument becomes "b". Without a colon, both calls return the whole string and nothing
      // changes.
      val cmdName = name.substringBefore(':')
      val alias = name.substringAfter(':')
      log.trace { "cmdName: $cmdName alias: $alias" }
      if (cmdName != alias) {
        commandMap.alias(cmdName, alias)
        env.args[index] = alias
      }
    }
  }


  log.trace { "modified args: ${env.args}" }

  log.trace { "registered commands: ${rootCommand.registeredSubcommands().joinToString(",") { it.commandName }}" }
  val commands = commandMap.commands()

  log.info { "commandMap commands: ${commands.joinToString(",") { it.commandName }}" }

  commands.forEach {
    // Each command gets this context before rootCommand can run it.
    it.kContext = this
  }

  rootCommand.subcommands(commands)
  log.info { "calling: rootCommand.main(args) .." }
  rootCommand.main(env.args)
  log.info { "${this::class}.krchMain(args) finished." }
}
