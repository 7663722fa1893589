package org.elvevel.krch

import java.io.FileNotFoundException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.io.readString
import kotlinx.io.writeString
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * use closes the sink before the source is opened, so the read sees the finished write.
 */
private fun KEnvironment.writeAndRead(path: String, text: String): String {
  pathToSink(path).use { it.writeString(text) }
  return pathToSource(path).use { it.readString() }
}

@RunWith(RobolectricTestRunner::class)
class EnvironmentIOTest {

  @get:Rule
  val tmp = TemporaryFolder()

  @Test
  fun androidReadsAndWritesContentUris() {
    val env = KEnvironmentAndroid(RuntimeEnvironment.getApplication())
    assertEquals("android text", env.writeAndRead("file://${tmp.root}/a.txt", "android text"))
    // Opening a URI that does not exist is expected to throw FileNotFoundException.
    assertFailsWith<FileNotFoundException> { env.pathToSource("file://${tmp.root}/missing") }
  }

  @Test
  fun jvmReadsAndWritesFiles() {
    assertEquals("jvm text", KEnvironmentJVM().writeAndRead(tmp.root.resolve("b.txt").path, "jvm text"))
  }
}
