/*
 * Turns a config file into a lazy sequence of (type, name, value) triples for bracketed commands,
 * name=value properties and bare flags. Lines are read in order, and a property value spanning
 * lines is held in configName and configValue until its last line arrives. Comments, blank lines
 * and "exec " lines are skipped, and malformed lines fail a check that reports the path and line
 * number.
 */
package org.elvevel.krch.config

import klog.logger
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readLine

val log = logger("KRCH_CONFIG")

internal fun parseConfigFile(path: Path): Sequence<Triple<ConfigType, String, String?>> = sequence {
  log.debug { "parseConfigFile(): '$path'" }

  // The sequence builder is lazy, so the file is opened only when the sequence is first iterated.
  SystemFileSystem.source(SystemFileSystem.resolve(path)).buffered().use { src ->
    var configName: String? = null
    var configValue: String? = null
    var lineNumber = 0
    while (true) {
      var line = src.readLine()
      if (line == null) break
      lineNumber++

      //line continuation
      if (configValue != null) {
        check(configName != null) { "$path:$lineNumber: expected a name to be set" }
        check(line.isNotBlank()) { "$path:$lineNumber: expecting more content for value $configValue" }

        // Continuation lines are appended untrimmed, without their backslash, and only the final
        // line is trimmed, so "v = a\\" followed by "  b" gives "ab".
        if (line.endsWith('\\')) {
          configValue = configValue + line.dropLast(1)
        } else {
          configValue += line.trim()
          yield(Triple(ConfigType.PROPERTY, configName, configValue))
          configName = null
          configValue = null
        }
        continue
      }

      line = line.trim()
      log.trace { "$path:$lineNumber:line: '$line'" }

      //ignore comments
      if (line.startsWith('#')) {
        log.trace { "$path:$lineNumber: ignoring comment line: '$line'" }
        continue
      }

      if (line.startsWith("exec ")) {
        log.trace { "$path:$lineNumber: ignoring exec line: '$line'" }
        continue
      }
      //ignore empty line
      if (line.isBlank()) {
        log.trace { "$path:$lineNumber: skipping blank line" }
        continue
      }

      //look for command
      if (line.startsWith('[')) {
        val end = line.indexOf(']')
        check(end != -1) { "$path:$lineNumber: expecting closing ']'" }
        configName = line.substring(1, end).trim().replace("\\n", "\n")
        line = line.substring(end + 1)
        check(line.isBlank() || line.trim().startsWith('#')) { "$path:$lineNumber: extra content '$line'" }
        // If there is no ':', substringAfter returns the whole name, so "[foo]" yields a null
        // alias and "[foo:bar]" yields "bar".
        val aliasName = configName.substringAfter(':')
        yield(Triple(ConfigType.COMMAND, configName, aliasName.takeIf { aliasName != configName }))
        configName = null
        continue
      }


      //look for assignments
      val delimIndex = line.indexOf('=')
      if (delimIndex > -1) {
        configName = line.take(delimIndex).trim()
        log.trace { "$path:$lineNumber: found name: '$configName'" }
        configValue = line.substring(delimIndex + 1).trim()
        // An inline comment needs a space before '#', so "k = v # x" gives "v"; a value cut at a
        // comment never continues onto the next line.
        val commentIndex = configValue.indexOf(" #")
        if (commentIndex > -1) {
          configValue = configValue.take(commentIndex).trim()
        } else if (configValue.endsWith('\\')) {
          configValue = configValue.dropLast(1)
          log.trace { "$path:$lineNumber: is multiline '$configValue'" }
          continue
        }
        yield(Triple(ConfigType.PROPERTY, configName, configValue))
        configName = null
        configValue = null
        continue
      }

      //handle flags
      val values = line.split("\\s".toRegex())
      log.trace { "$path:$lineNumber: reading flags: ${values.joinToString(",")}" }
      // Only the first whitespace-separated token becomes the flag.
      yield(Triple(ConfigType.FLAG, values[0], null))
    }
  }
}
