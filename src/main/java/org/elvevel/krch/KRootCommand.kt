/*
 * Defines the root suspending Clikt command, named from the environment settings, which accepts
 * several subcommands in one invocation and stores its KContext as the context object when run, so
 * subcommands can reach it.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.core.obj
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.sources.MapValueSource

open class KRootCommand(val kContext: KContext) :
    SuspendingCliktCommand(name = kContext.env.settings.rootCommandName) {

    override val allowMultipleSubcommands: Boolean
        get() = true

    val verbose by option().flag()

    init {
        context {
            kContext.env.contextBuilder.invoke(this)
            // Options missing from the command line fall back to values in the environment's
            // valueMap; the empty exitProcess below keeps parse errors from ending the process.
            valueSource = MapValueSource(kContext.env.valueMap)
            exitProcess = {}
        }
    }

    override suspend fun run() {
        log.debug { "$commandName::run() verbose:$verbose currentContext.obj = ${currentContext.obj}" }
        currentContext.obj = kContext
    }
}
