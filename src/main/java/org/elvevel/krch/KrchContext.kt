/*
 * Holds the shared runtime for a Clikt-based command-line program: a coroutine scope with the jobs
 * launched on it, objects to close, a chain of stop handlers, the config file path and the
 * leftover command-line args. Setting running from true to false runs the handler chain once.
 * Handlers added later run first, then the default one closes the closeables and root subcommands
 * and cancels the jobs. The root command applies the context builder, reads environment variables
 * by prefix, and takes option values from valueMap. Subclasses supply the environment lookup and
 * the thread name.
 */
package org.elvevel.krch

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.core.terminal
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.sources.MapValueSource
import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class KrchContext<R : KrchContext.Command>(
  val scope: CoroutineScope,
  val envVarPrefix: String = "KRCH",
  val rootCommandName: String = "krch",
  val defaultHomeDirName: String = ".krch",
  val defaultConfigName: String = "krch.properties",
  private val contextBuilder: Context.Builder.() -> Unit = {
    this.autoEnvvarPrefix = envVarPrefix
    this.terminal = Terminal(AnsiLevel.TRUECOLOR)
  },
) {

  // These defaults exist on every platform, and subclasses swap in dispatchers their platform has;
  // the empty default context makes launches inherit the scope's own context.
  open val coroutineContextIO: CoroutineContext = Dispatchers.Default
  open val coroutineContextMain: CoroutineContext = Dispatchers.Unconfined
  open val coroutineContextDefault: CoroutineContext = EmptyCoroutineContext

  abstract fun getEnv(name: String): String?

  internal val valueMap: MutableMap<String, String> = mutableMapOf()

  protected val closeables = mutableListOf<AutoCloseable>()

  // Default handler: closes the registered closeables, then each root subcommand that is a
  // Command, then cancels every kept job; registerStopHandler wraps it so newer handlers run
  // before it.
  private var stopHandler: () -> Unit = {
    log.trace { "${this::class.simpleName}: running stop handler: ${rootCommand.registeredSubcommands().joinToString(",") { it.commandName }}" }
    closeables.forEach { it.close() }
    closeables.clear()
    rootCommand.registeredSubcommands().forEach {
      (it as? Command)?.close()
    }

    jobs.forEach {
      it.cancel("${this::class.simpleName} is stopping")
    }
  }

  var running = true
    set(value) {
      // Only a true-to-false change runs the stop handler; the field is set first, so setting
      // false again from inside a handler does nothing, while setting true re-arms it.
      if (!value && field) {
        field = value
        stopHandler()
      } else field = value
    }

  abstract fun threadName(): String


  fun registerStopHandler(handler: () -> Unit) {
    val oldHandler = stopHandler
    stopHandler = {
      handler()
      oldHandler()
    }
  }

  fun registerCloseable(closeable: AutoCloseable) {
    closeables.add(closeable)
  }

  // Checked in order: <prefix>_CONFIG_PATH env var, --config=, -c, -config, an existing file as first arg,
  // then $HOME/<defaultHomeDirName>/<defaultConfigName>. Consumed args are removed.
  open val configFilePath: Path by lazy {
    // Computed once, on first access, so args must be filled before then; an env var path wins and
    // leaves args untouched.
    var cPath: Path? = null
    log.trace { "configFilePath: checking ${envVarPrefix}_CONFIG_PATH from environment.." }
    val env = getEnv("${envVarPrefix}_CONFIG_PATH")

    if (env != null) {
      log.debug { "FOUND CONFIG IN ENV: $env" }
      cPath = Path(env)
      return@lazy if (SystemFileSystem.exists(cPath)) SystemFileSystem.resolve(cPath) else cPath
    }

    var index = args.indexOfFirst { it.contains("--config") }
    if (index > -1) {
      // For example, --config=/tmp/a.properties gives /tmp/a.properties, and that element is
      // dropped from args.
      val value = args[index].substringAfter('=').trim()
      args.removeAt(index)
      cPath = Path(value)
    } else {
      index = args.indexOf("-c")
      if (index > -1 && index < args.lastIndex) {
        args.removeAt(index)
        // The next arg is taken as the path; a last "-c" is left in args.
        cPath = Path(args.removeAt(index))
      }

      if (cPath == null) {
        index = args.indexOf("-config")
        if (index > -1 && index < args.lastIndex) {
          args.removeAt(index)
          cPath = Path(args.removeAt(index))
        }
      }

      if (cPath == null && args.isNotEmpty()) {
        val arg = Path(args[0])
        if (SystemFileSystem.exists(arg) && SystemFileSystem.metadataOrNull(arg)?.isRegularFile == true) {
          args.removeAt(0)
          cPath = arg
        }
      }

    }

    // With HOME=/home/u and the defaults this gives /home/u/.krch/krch.properties; without HOME it
    // is relative to the working directory.
    if (cPath == null) cPath = Path(getEnv("HOME") ?: ".", defaultHomeDirName, defaultConfigName)
    // A missing file is returned as given, not resolved.
    if (SystemFileSystem.exists(cPath)) SystemFileSystem.resolve(cPath) else cPath

  }

  internal val args = mutableListOf<String>()

  // Jobs may start more jobs while waitForAllToFinish or the stop handler goes through the list.
  private val jobs = CopyOnWriteArrayList<Job>()

  suspend fun waitForAllToFinish() {
    log.debug { "${this::class}::waitForAllToFinish()" }
    // joinAll walks a snapshot of the list, so jobs added after it starts are not awaited;
    // finished jobs stay listed and join at once.
    jobs.joinAll()
    log.debug { "${this::class}::waitForAllToFinish() finished" }
  }

  /**
   * Run a block in the background, keeping its job
   */
  fun runInBackground(
    coroutineContext: CoroutineContext = coroutineContextDefault,
    block: suspend CoroutineScope.() -> Unit
  ) {
    // The job is kept so the stop handler can cancel it and waitForAllToFinish can join it.
    jobs += this.scope.launch(coroutineContext, block = block)
  }

  /**
   * Run a block in the foreground, blocking until it completes
   */

  fun <T> runInForeground(block: suspend CoroutineScope.() -> T): T {
    // Runs on its own blocking event loop rather than on scope, so this work is not in jobs and
    // the stop handler does not cancel it.
    return runBlocking(block = block)
  }

  abstract class Command(name: String) : CliktCommand(name), AutoCloseable {
    /**
     * No-op by default; the stop handler calls it for each registered root subcommand.
     */
    override fun close() {
    }
  }

  // The cast is unchecked, so a subclass whose R is not a RootCommand type has to override this,
  // or a ClassCastException appears only where the value is used as R.
  @Suppress("UNCHECKED_CAST")
  open val rootCommand: R = RootCommand() as R

  open inner class RootCommand : Command(rootCommandName) {
    /**
     * Lets one command line name several subcommands in a row.
     */
    override val allowMultipleSubcommands: Boolean = true
    val verbose by option().flag()

    init {
      context {
        this@KrchContext.contextBuilder(this)
        // Set after contextBuilder, so this map source replaces any value source set there;
        // options can then take values from valueMap.
        valueSource = MapValueSource(valueMap)
      }
    }


    override fun run() {
      log.debug { "${this@RootCommand.commandName}::run() verbose:$verbose" }
    }
  }

  // Both return buffered streams that the caller closes; the sink replaces an existing file's
  // contents.
  open fun pathToSource(path: String): Source = SystemFileSystem.source(Path(path)).buffered()
  open fun pathToSink(path: String): Sink = SystemFileSystem.sink(Path(path)).buffered()
}
