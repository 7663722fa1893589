/*
 * Three kinds of config entry the loader tells apart: command sections, key=value properties and
 * bare flags.
 */
package org.elvevel.krch.config

internal enum class ConfigType {
  COMMAND,
  PROPERTY,
  FLAG
}
