// Stand-in for the logging package klog, which no reachable registry serves: only the members
// that krch calls. Each logger writes to stderr the messages at or above the level named by the
// environment variable that has the logger's name (TRACE, DEBUG, INFO, WARN or ERROR; unset means
// ERROR).
package klog

enum class Level { TRACE, DEBUG, INFO, WARN, ERROR }

class Logger(val name: String) {
  private val threshold = getEnv(name)?.let { value ->
    Level.entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
  } ?: Level.ERROR

  fun log(level: Level, throwable: Throwable? = null, message: () -> String) {
    if (level < threshold) return
    System.err.println("$level $name: ${message()}")
    throwable?.printStackTrace()
  }

  fun trace(message: () -> String) = log(Level.TRACE, message = message)
  fun debug(message: () -> String) = log(Level.DEBUG, message = message)
  fun info(message: () -> String) = log(Level.INFO, message = message)
  fun warn(message: () -> String) = log(Level.WARN, message = message)
  fun error(message: () -> String) = log(Level.ERROR, message = message)
  fun error(throwable: Throwable, message: () -> String) = log(Level.ERROR, throwable, message)
  fun d(message: () -> String) = debug(message)
  fun t(message: () -> String) = trace(message)
}

fun logger(name: String) = Logger(name)

fun getEnv(name: String): String? = System.getenv(name)
