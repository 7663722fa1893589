/*
 * Tests config loading: how the config file is found from the environment and the arguments, how
 * its lines parse into commands and properties, and how a section runs as an alias before the
 * command line. TestEnvironment answers getEnv from a fixed map, so each lookup case sees only the
 * variables it sets. Files are created in a TemporaryFolder with their common indentation trimmed.
 */
package org.elvevel.krch

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import org.elvevel.krch.config.ConfigType
import org.elvevel.krch.config.loadConfig
import org.elvevel.krch.config.parseConfigFile
import org.junit.Rule
import org.junit.rules.TemporaryFolder

/** An environment whose variables are the given map. */
class TestEnvironment(private val vars: Map<String, String> = emptyMap()) : KEnvironment() {
  override val coroutineContextIO = Dispatchers.IO
  override fun getEnv(name: String) = vars[name]
  override fun threadName(): String = Thread.currentThread().name
}

class ConfigTest {

  @get:Rule
  val tmp = TemporaryFolder()

  private fun file(text: String): File = tmp.newFile().apply { writeText(text.trimIndent()) }

  @Test
  fun configFileRunsItsAliasFirstWithItsValues() {
    events.clear()
    // The backslash joins "ab" with the "cd" on the next line, so prefix is "abcd"; [global]
    // passes --verbose to the root command, and [rec:loud] becomes an alias of rec with its own
    // values.
    val config = file(
      """
      # a comment
      [global]
      --verbose
      [rec:loud]
      prefix=ab\
        cd
      --upper
      """
    )
    val context = KContext(KEnvironmentJVM())
    context.main(arrayOf("--config=$config", "rec", "--prefix", "x"), "rec" to ::Record)
    // loud runs first with the section's prefix and --upper, which gives "loud:abcd!"; rec keeps
    // the prefix x given on the command line.
    assertEquals(listOf("loud:abcd!", "rec:x"), events)
    assertTrue(context.rootCommand.verbose)
  }

  /**
   * Returns the config path that was chosen, paired with the args left after lookup has removed
   * the config option from them.
   */
  private fun lookup(vars: Map<String, String>, vararg args: String) = TestEnvironment(vars).run {
    this.args.addAll(args)
    configFilePath to this.args
  }

  @Test
  fun configFileLookupOrder() {
    val home = mapOf("HOME" to "/home/u")
    // KRCH_CONFIG_PATH takes precedence over --config, and in that case the option stays in the
    // args.
    assertEquals(
      Path("env.properties") to listOf("--config=a", "rec"),
      lookup(home + ("KRCH_CONFIG_PATH" to "env.properties"), "--config=a", "rec")
    )
    assertEquals(Path("a") to listOf("rec"), lookup(home, "rec", "--config=a"))
    assertEquals(Path("b") to listOf("rec"), lookup(home, "-c", "b", "rec"))
    assertEquals(Path("c") to listOf("rec"), lookup(home, "rec", "-config", "c"))
    // A first argument naming an existing file is taken as the config path; with no hint at all,
    // the default is .krch/krch.properties under HOME.
    val existing = file("")
    assertEquals(
      SystemFileSystem.resolve(Path(existing.path)) to listOf("rec"),
      lookup(home, existing.path, "rec")
    )
    assertEquals(Path("/home/u/.krch/krch.properties") to listOf("rec"), lookup(home, "rec"))
  }

  @Test
  fun parseRules() {
    val config = file(
      """
      exec something

      [plain]
      key = value # comment
      """
    )
    // The line before any section yields no entry, and the trailing # comment is stripped from the
    // property value.
    assertEquals(
      listOf(Triple(ConfigType.COMMAND, "plain", null), Triple(ConfigType.PROPERTY, "key", "value")),
      parseConfigFile(Path(config.path)).toList()
    )

    for (text in listOf("# c\n[open", "# c\n[a] b")) {
      val bad = file(text)
      val error = assertFailsWith<IllegalStateException> { parseConfigFile(Path(bad.path)).toList() }
      assertTrue(error.message!!.startsWith("$bad:2: "), error.message)
    }
  }

  @Test
  fun missingConfigFileLoadsNothing() {
    // A missing file must leave args untouched and load no values.
    val env = TestEnvironment(mapOf("KRCH_CONFIG_PATH" to "${tmp.root}/missing.properties"))
    env.args += "rec"
    env.loadConfig(commandMap("rec" to ::Record))
    assertEquals(listOf("rec"), env.args)
    assertTrue(env.valueMap.isEmpty())
  }
}
