package org.elvevel.krch

import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.terminal
import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import kotlinx.coroutines.Dispatchers
import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base class that encapsulates
 * configuration, scheduling, and environment resolution.
 */
abstract class KEnvironment(
    /**
     * The [Settings] block governing environment configuration paths and prefixes.
     */
    val settings: Settings = Settings()
) {

    /**
     * Configuration block determining custom execution behaviors and default text values.
     */
    data class Settings(
        val envVarPrefix: String = "KRCH",
        val rootCommandName: String = envVarPrefix.lowercase(),
        val defaultHomeDirName: String = ".$rootCommandName",
        val defaultConfigName: String = "$rootCommandName.properties",
        val defaultHistoryName: String = "$rootCommandName.history"
    )

    /**
     * Coroutine context used for IO work.
     */
    abstract val coroutineContextIO: CoroutineContext

    /**
     * Coroutine context used for main thread work.
     */
    open val coroutineContextMain: CoroutineContext = Dispatchers.Unconfined

    /**
     * Coroutine context used for default work.
     */
    open val coroutineContextDefault: CoroutineContext = EmptyCoroutineContext

    /**
     * Applied to every Clikt context of the root command, so options can also be read from env
     * vars named with this prefix. Replacing this lambda drops both defaults.
     */
    var contextBuilder: Context.Builder.() -> Unit = {
        autoEnvvarPrefix = settings.envVarPrefix
        terminal = Terminal(ansiLevel = AnsiLevel.TRUECOLOR, interactive = false)
    }

    /**
     * Looks up an environment variable.
     * @return the value of the variable, or null if it is not set.
     */
    abstract fun getEnv(name: String): String?

    /**
     * @return the name of the current thread.
     */
    abstract fun threadName(): String

    /**
     * Config file location, taken in order from the `{envVarPrefix}_CONFIG_PATH` env var,
     * a `--config=` arg, a `-c` or `-config` arg followed by the path, an existing file given
     * as first arg, or `$HOME/{defaultHomeDirName}/{defaultConfigName}`.
     * Consumed args are removed from [args].
     */
    open val configFilePath: Path by lazy {
        log.trace { "configFilePath: checking ${settings.envVarPrefix}_CONFIG_PATH from environment.." }
        // The env var takes precedence over every argument, and on this path nothing is removed
        // from args.
        val envConfig = getEnv("${settings.envVarPrefix}_CONFIG_PATH")
        
        val pathCandidate: Path? = if (envConfig != null) {
            log.debug { "FOUND CONFIG IN ENV: $envConfig" }
            Path(envConfig)
        } else {
            // Matched by substring, so an arg such as "--config=a.properties" is found. The value
            // is the text after the first '='.
            val configFlagIndex = args.indexOfFirst { it.contains("--config") }
            if (configFlagIndex > -1) {
                val pathStr = args[configFlagIndex].substringAfter('=').trim()
                args.removeAt(configFlagIndex)
                Path(pathStr)
            } else {
                val shortCIndex = args.indexOf("-c")
                // A "-c" with no arg after it is left in args for the command line to report.
                if (shortCIndex > -1 && shortCIndex < args.lastIndex) {
                    args.removeAt(shortCIndex)
                    // After the flag is removed, its value shifts to the same index.
                    val pathStr = args.removeAt(shortCIndex)
                    Path(pathStr)
                } else {
                    val longCIndex = args.indexOf("-config")
                    if (longCIndex > -1 && longCIndex < args.lastIndex) {
                        args.removeAt(longCIndex)
                        // Same shift as "-c": the value now sits at the flag's old index.
                        val pathStr = args.removeAt(longCIndex)
                        Path(pathStr)
                    } else {
                        val firstArg = args.firstOrNull()
                        if (firstArg != null) {
                            val firstArgPath = Path(firstArg)
                            // The first arg is taken only if it names an existing regular file, so
                            // a subcommand name there is left in args.
                            if (SystemFileSystem.exists(firstArgPath) && SystemFileSystem.metadataOrNull(firstArgPath)?.isRegularFile == true) {
                                args.removeAt(0)
                                firstArgPath
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                }
            }
        }
        
        val finalPath = pathCandidate ?: run {
            // With HOME unset, the default is relative to the working directory. With HOME=/home/u
            // and default settings, the result is /home/u/.krch/krch.properties.
            val homePath = getEnv("HOME") ?: "."
            Path(homePath, settings.defaultHomeDirName, settings.defaultConfigName)
        }
        
        // SystemFileSystem.resolve throws for a missing path, so a path that does not exist is
        // returned unresolved.
        if (SystemFileSystem.exists(finalPath)) SystemFileSystem.resolve(finalPath) else finalPath
    }

    /**
     * Opens a Buffered Source for the provided path.
     * @return a buffered kotlinx.io source
     */
    open fun pathToSource(path: String): Source =
        SystemFileSystem.source(Path(path)).buffered()

    /**
     * Opens a Buffered Sink for the provided path.
     * @return a buffered kotlinx.io sink
     */
    open fun pathToSink(path: String): Sink =
        SystemFileSystem.sink(Path(path)).buffered()

    /**
     * Read by the root command's MapValueSource, so entries here act as option values.
     */
    internal val valueMap = mutableMapOf<String, String>()

    /**
     * Mutable so that configFilePath can remove the args it consumes; this happens once, on first
     * access.
     */
    open val args = mutableListOf<String>()
}
