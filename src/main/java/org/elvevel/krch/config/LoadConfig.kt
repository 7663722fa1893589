/*
 * Applies a config file to the environment by walking its parsed entries in file order. A command
 * entry sets the prefix that is put on later property and flag keys. A non-global command also
 * registers its alias in commandMap, and the alias is put at the front of args.
 */
package org.elvevel.krch.config

import kotlinx.io.files.SystemFileSystem
import org.elvevel.krch.KCommandMap
import org.elvevel.krch.KEnvironment
import org.elvevel.krch.log

/*
[archive.org]
command=global
--concurrency=1
typeFilter=text
altFilter=.*(video).*

*/
internal fun KEnvironment.loadConfig(commandMap: KCommandMap) {
  if (!SystemFileSystem.exists(configFilePath)) {
    log.d { "configPath $configFilePath not found" }
    return
  }

  log.d { "loadConfig(): configPath:'$configFilePath'" }

  var prefix = ""
  val extraArgs = mutableListOf<String>()

  parseConfigFile(configFilePath).forEach { (type,key,value) ->
    log.d {
      buildString {
        append("config: ").append(type).append(": ")
        // Keys containing "password" have their value masked in the debug log.
        if (key.contains("password"))
          append(key).append("=*****")
        else
          append(key).append("=").append(value)
      }
    }
    when (type) {

      ConfigType.PROPERTY -> {
        valueMap["${prefix}${key}"] = value!!
      }

      ConfigType.COMMAND -> {
        // With no colon both parts equal the whole key, so entry "x" gives alias "x" and prefix
        // "x.".
        val alias = key.substringAfter(':')
        val cmdName = key.substringBefore(':')
        if (cmdName == "global") {
          prefix = ""
        } else {
          prefix = "$alias."
          log.t { "adding alias: $cmdName -> $alias to extra args" }
          extraArgs.add(alias)
          commandMap.alias(cmdName, alias)
        }
      }

      ConfigType.FLAG -> {
        (prefix + key.removePrefix("--")).let { flag ->
          log.t { "setting flag: $flag" }
          // A flag "--v" read after alias "a" stores key "a.v" with value "1".
          valueMap[flag] = "1"
        }
      }
    }
  }
  log.t { "args: [${args.joinToString(" ")}] extra args: [${extraArgs.joinToString(" ")}]" }
  // Aliases go in front of the existing args, in the order they appear in the file.
  args.addAll(0, extraArgs)
}
