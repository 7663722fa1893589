/*
 * Base for suspending Clikt commands: run() launches the subclass's execute() as a child job on
 * the dispatcher and waits for it, logging any failure except a closed-shell exception, while
 * stop() cancels that job from outside. kContext must be assigned before run(), because the lazy
 * logger reads it.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.rendering.TextStyles
import com.github.ajalt.mordant.terminal.Terminal
import java.util.Locale
import java.util.concurrent.CancellationException
import klog.Logger
import klog.logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

abstract class KCommand(name: String) : SuspendingCliktCommand(name = name) {

  companion object {
	protected val terminal = Terminal()
	val style = TextStyles.bold + TextColors.cyan
  }

  lateinit var kContext: KContext

  /**
   * The logger name joins the settings prefix and the upper-cased command name, e.g. prefix KRCH
   * and command ls give KRCH_LS.
   */
  protected val log: Logger by lazy {
	logger("${kContext.env.settings.envVarPrefix}_${commandName.uppercase(Locale.ROOT)}")
  }

  protected open val dispatcher: CoroutineContext = Dispatchers.IO

  /**
   * Arguments are joined with spaces after the command name, so printLine("a", 1) in command ls
   * prints ls::a 1 in bold cyan.
   */
  fun printLine(vararg args: Any?) {
	terminal.println(style("$commandName::${args.joinToString(" ")}"))
  }

  abstract suspend fun execute()


  protected var commandJob: Job? = null

  private val scope = CoroutineScope(dispatcher)

  override suspend fun run() {

	val kShell = currentCoroutineContext().kShell
	log.debug { "$commandName::run() kShell: ${kShell}" }

	// The job is kept while execute() runs, so stop() can cancel it; coroutineScope returns only
	// after execute() finishes.
	coroutineScope {
	  commandJob = launch(dispatcher) {
		try {
		  execute()
		} catch (err: Throwable) {
		  if (err !is KShell.Companion.KShellClosedException) {
			log.error(err) { err.message ?: "Error in $commandName::execute()" }
		  }
		}
	  }
	}
	log.warn { "run finished" }
  }

  /**
   * Clearing the job after cancelling it makes a second stop() do nothing.
   */
  fun stop() {
	log.trace { "stop()" }
	commandJob?.let {
	  it.cancel(CancellationException("$commandName::stop() called"))
	  commandJob = null
	}
  }
}
