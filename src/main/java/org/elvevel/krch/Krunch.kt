/*
 * Starts the command-line program from a KrchContext by feeding arguments to the root Clikt
 * command. It first reads an optional config file, which can prepend command aliases to the
 * arguments and fill valueMap with values. It then rewrites "command:alias" arguments into
 * registered aliases. loadConfig must run before the alias scan, because it edits both args and
 * commandMap.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.subcommands
import kotlinx.io.files.SystemFileSystem
import org.elvevel.krch.config.ConfigType
import org.elvevel.krch.config.parseConfigFile

fun KrchContext<*>.main(
    cmdLineArgs: Array<String>,
    commandMap: CommandMap
) {
    log.info { "${this}::main() cmdLineArgs: [${cmdLineArgs.joinToString(" ")}]" }

    // The command-line arguments are stored first so that loadConfig can insert config aliases
    // ahead of them at index 0.
    args.addAll(cmdLineArgs)

    loadConfig(commandMap)

    // Arguments of the form "command:alias" register the command under the alias
    args.forEachIndexed { index, arg ->
        if (!arg.startsWith('-')) {
            val command = arg.substringBefore(':')
            val alias = arg.substringAfter(':')
            // Without a ':' both halves equal the whole argument, so plain commands and config
            // aliases are skipped; "build:b" gives command "build" and alias "b".
            if (command != alias) {
                log.warn { "commandMap.alias($command, $alias)" }
                commandMap.alias(command, alias)
                rootCommand.subcommands(
                    commandMap[alias]!!
                        .also { log.error { "adding command: $it" } }
                )
                // Setting an element in place keeps the list size unchanged during iteration, and
                // the parser then sees the alias name.
                args[index] = alias
            }
        }
    }

    log.trace { "modified args: $args" }

    log.trace { "registered commands: ${rootCommand.registeredSubcommands().joinToString(",") { it.commandName }}" }

    commandMap.
        commands().also { commands ->

        log.info { "commandMap commands: ${commands.joinToString(",") { it.commandName }}" }

        rootCommand.subcommands(commands)
    }

    log.info { "calling: rootCommand.main(args) .." }
    rootCommand.main(args)
    log.info { "${this@main::class}.main(args) finished." }
}

private fun KrchContext<*>.loadConfig(commandMap: CommandMap) {
    if (!SystemFileSystem.exists(configFilePath)) {
        log.debug { "configPath $configFilePath not found" }
        return
    }
    log.debug { "loadConfig(): configPath:'$configFilePath'" }

    // Scopes flags and properties to the current command section; a "global" section resets it to
    // empty.
    var configPrefix = ""
    val loadedCommands = mutableListOf<String>()

    parseConfigFile(configFilePath).forEach { (type, key, value) ->
        log.debug { "config: $type: ${if (key.contains("password")) "$key=*****" else "$key=$value"}" }
        when (type) {
            // Under section "deploy:d", "--force" is stored as key "d.force" with value "1".
            ConfigType.FLAG -> "$configPrefix${key.removePrefix("--")}".apply {
                log.trace { "setting flag: $this" }
                valueMap[this] = "1"
            }

            ConfigType.COMMAND -> {
                val alias = key.substringAfter(':')
                val command = key.substringBefore(':')
                if (command == "global") configPrefix = "" else {
                    configPrefix = "$alias."
                    log.trace { "adding alias: $command -> $alias to extra args" }
                    loadedCommands.add(alias)
                    commandMap.alias(command, alias)
                }
            }

            ConfigType.PROPERTY -> valueMap[configPrefix + key] = value!!
        }
    }
    log.trace { "args: [${args.joinToString(" ")}] extra args: [${loadedCommands.joinToString(" ")}]" }
    // Section aliases are added in file order, ahead of all command-line arguments.
    args.addAll(0, loadedCommands)
}
