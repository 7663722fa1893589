/*
 * Runs an interactive shell: a terminal reads lines, and each non-blank line becomes a coroutine
 * that resolves the command and runs it through the root command. A command is registered lazily
 * from the command map, optionally under an alias. execute installs the shell into the coroutine
 * context, and the terminal's close handler cancels the shell job with KShellClosedException.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.command.main
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.versionOption
import com.github.ajalt.clikt.parameters.types.int
import klog.getEnv
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.io.files.Path

/**
 * Also a coroutine context element under ContextKey, so code running inside execute's withContext
 * can find it through kShell.
 */
class KShell(name: String = "shell") : KCommand(name), CoroutineContext.Element {

    init {
        versionOption("0.0.1")
    }

    companion object {
        class KShellClosedException() : CancellationException("KShell closed")

        object ContextKey : CoroutineContext.Key<KShell>
    }


    override val key: CoroutineContext.Key<*> = ContextKey

    val maxHistorySize by option().int().default(1024)


    /**
     * Assigned in execute before terminal.run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var terminal: KTerminal


    override fun help(context: Context): String =
        "Opens a shell to execute commands with. (Ctrl-C or Ctrl-D to exit)"



    /**
     * Parsing runs on the caller, and an empty parse result launches nothing. Each command runs in
     * its own coroutine on dispatcher, so this returns without waiting.
     */
    fun processCommand(scope: CoroutineScope, cmdLine: String) {
        CommandLineParser(cmdLine).parse().takeIf { it.isNotEmpty() }?.also { args ->

            scope.launch(dispatcher) {
                // "name:alias" registers the command "name" under the name "alias"
                val cmdName = args[0].split(':').let {
                    // "ls:l" gives ("ls", "l"), "ls" gives ("ls", "ls"), and "a:b:c" has three
                    // parts, so it falls back to ("a", "a").
                    it[0] to (if (it.size == 2) it[1] else it[0])
                }

                val hasAlias = cmdName.first != cmdName.second

                log.trace { "cmdName: $cmdName hasAlias: $hasAlias" }

                // Registers only when no subcommand already has the target name, so repeating
                // "ls:l" reuses the first registration.
                if (kContext.rootCommand.registeredSubcommands()
                        .find { it.commandName == cmdName.second }.also {
                            log.trace { "existing command: $it" }
                        } == null
                ) {

                    (kContext.commandMap[cmdName.first])?.invoke(cmdName.second)?.also { command ->
                        log.warn { "registering command $cmdName" }
                        command.kContext = kContext
                        kContext.rootCommand.subcommands(command)
                    }

                }


                args.toMutableList().apply {
                    // Swaps in the alias so the root command dispatches to the subcommand
                    // registered under it.
                    this[0] = cmdName.second
                    log.trace { "running command line: $this" }
                    kContext.rootCommand.main(this)
                    log.trace { "kContext.rootCommand.main(args) finished" }
                }
            }
        }
    }


    override suspend fun execute() {
        log.info { "execute()" }
        val historyFile = Path(getEnv("HOME") ?: error("Environment variable HOME not set"), ".krch_history")
        // Captured outside withContext, so onClose cancels the whole execute job.
        val shellJob = currentCoroutineContext().job

        val onClose: () -> Unit = {
            log.info { "KTerminal onClose. Closing shell job.." }
            shellJob.cancel(KShellClosedException())
        }

        withContext(this) {
            coroutineScope {
                val shell = currentCoroutineContext().kShell
                log.warn {"SHELL IS $shell"}
                terminal = KTerminal(
                    historyFile, maxHistorySize = maxHistorySize, closeHandler = onClose
                ) { cmdLine -> processCommand(this, cmdLine) }
                // An error from run is only logged, not rethrown.
                runCatching { terminal.run() }.exceptionOrNull().also { err -> log.warn { "terminal.run finished err:" + err?.message } }
            }
        }
    }
}

/**
 * Null when the context holds no KShell.
 */
val CoroutineContext.kShell: KShell?
    get() = this[KShell.Companion.ContextKey]
