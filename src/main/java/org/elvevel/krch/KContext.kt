/*
 * Acts as a coroutine context element that carries the environment, the extensions and a root
 * command, and runs the program's entry point inside a blocking coroutine. `main` must run first
 * because it sets the scope that `runInBackground` launches into. Background and foreground runs
 * both record their jobs in one shared list. Setting `running` to false runs the chained stop
 * handlers, which close AutoCloseable subcommands and cancel each recorded job.
 */
package org.elvevel.krch

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds the environment, extensions and commands and tracks the coroutine jobs started through it.
 */
class KContext(
    val env: KEnvironment,
    vararg extns: Any
) : CoroutineContext.Element {

    val extensions = extns.toList()

    interface Aware {
        var kContext: KContext
    }

    init {

        // This runs before `jobs`, `rootCommand` and the later properties are initialized, so an
        // Aware setter must not touch them.
        for (it in extensions) {
            if (it is Aware) {
                it.kContext = this
            }
        }
    }

    // Background jobs add and remove themselves from IO threads.
    private val jobs = CopyOnWriteArrayList<Job>()

    var rootCommand = KRootCommand(this)

    companion object KeyKContext : CoroutineContext.Key<KContext>

    private var stopHandler: () -> Unit = {
        log.trace {
            "${this::class.simpleName}: running stop handler: ${
                rootCommand.registeredSubcommands().joinToString(",") { it.commandName }
            }"
        }
        rootCommand.registeredSubcommands().forEach {
            (it as? AutoCloseable)?.close()
        }

        for (job in jobs) {
            job.cancel("${this::class.simpleName} is stopping")
        }
    }

    var running: Boolean = true
        set(value) {
            // Only a change from true to false runs the stop handler, so repeated false
            // assignments do nothing.
            if (field != value) {
                field = value
                if (!field) stopHandler()
            }
        }

    val commandMap = commandMap(
        "shell" to ::KShell
    )

    override val key: CoroutineContext.Key<*> = KContext.KeyKContext

    private lateinit var scope: CoroutineScope

    /** Returns the first extension of type [T]. */
    inline fun <reified T> extension(): T = extensions.firstOrNull {
        // If no extension matches, `error` throws IllegalStateException.
        it is T
    } as? T ?: error("No extension with type: ${T::class}")


    fun onStop(handler: () -> Unit) {
        val oldHandler = stopHandler
        // The new handler runs before the older ones, so the most recent registration runs first
        // and the default close-and-cancel handler runs last.
        stopHandler = {
            handler()
            oldHandler()
        }
    }

    fun runInBackground(
        coroutineContext: CoroutineContext = env.coroutineContextIO,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        val job = scope.launch(coroutineContext) {
            // The job adds itself only once it starts, and the completion handler below removes
            // it.
            jobs += this.coroutineContext.job
            log.trace { "runInBackground() started: jobs: $jobs" }
            try {
                // Any Throwable from the block, cancellation included, is logged rather than
                // rethrown.
                block()
            } catch (e: Throwable) {
                log.error { "runInBackground received an error: ${e.message}" }
            }

        }

        job.invokeOnCompletion { error ->
            log.trace {
                "runInBackground() finished job: $job error: ${error?.message} thread: ${env.threadName()}"
            }
            jobs.remove(job)
        }

        return job
    }


    fun runInForeground(
        coroutineContext: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit
    ) {

        // This blocks the calling thread until the block and its children finish.
        runBlocking(coroutineContext){
            jobs += this.coroutineContext.job
            log.trace { "runInForeground() jobs:$jobs" }
            try {
                block()
            } catch (e: Throwable) {
                log.error { "runInForeground received an error: ${e.message}" }
            }

        }.let {
            log.trace { "runInForeground() finished on thread: ${env.threadName()}" }
        }
    }

    fun main(args: Array<String>, vararg commands: Pair<String, (String) -> KCommand>) {
        commandMap.addAll(*commands)

        runBlocking {
            // Because runBlocking waits for child coroutines, main returns only after the
            // background jobs launched into this scope have completed.
            scope = this
            log.debug { "KContext::main() thread: ${env.threadName()}" }
            krchMain(args)
        }

        log.trace { "${this::class.simpleName}::main() finished" }
    }


}

val CoroutineContext.kContext: KContext?
    get() = get(KContext)
